/*
 * Shows news-feed cards in a RecyclerView, one of which, highlightIndex, is collapsed out of view.
 * onCreateViewHolder captures the context that both binding and the click handler rely on.
 * onBindViewHolder sizes each card and passes the item's fields to TrendingViewHolder.bind. bind
 * loads the image, strips HTML from the description and fills the text. Its read button logs to
 * Firebase Analytics and Answers, then opens BlogView with the whole list, and finishes the
 * current activity when highlightIndex is not -1.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedor.app.R;
import com.nordedor.app.activities.BlogView;
import com.nordedor.app.models.NewsFeed;
import com.nordedor.app.utils.ImageLoader;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("Convert2Lambda") public class TrendingAdapter
    extends RecyclerView.Adapter<TrendingAdapter.TrendingViewHolder> {

  private final List<NewsFeed> newsFeeds;
  /**
   * Null until the first onCreateViewHolder, which is why bind checks it before using it.
   */
  private Context context;
  private boolean detached;
  /**
   * This position is collapsed; -1 matches no position, so every card shows and the tap handler
   * does not finish the activity.
   */
  private final int highlightIndex;

  public TrendingAdapter(List<NewsFeed> newsFeeds, int highlightIndex) {
    this.highlightIndex = highlightIndex;
    this.newsFeeds = newsFeeds;
  }

  @NonNull @Override
  public TrendingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    context = parent.getContext();
    return new TrendingViewHolder(
        LayoutInflater.from(context).inflate(R.layout.trending_card, parent, false));
  }

  @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    detached = true;
  }

  @Override
  public void onBindViewHolder(@NonNull TrendingViewHolder holder, int i) {
    // Clears the previous row's listener first, so a recycled holder whose bind returns early is
    // not left opening another article.
    holder.readButton.setOnClickListener(null);

    int pos = holder.getAdapterPosition();

    if (pos == highlightIndex) {
      holder.cardParent.setVisibility(View.GONE);
      // A zero-size, GONE card takes no space; the else branch restores size and visibility for
      // holders recycled from the hidden slot.
      holder.cardParent.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
    } else {
      holder.cardParent.setVisibility(View.VISIBLE);

      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          context.getResources().getDimensionPixelSize(R.dimen.cardWidth),
          FrameLayout.LayoutParams.WRAP_CONTENT);
      // Margins are raw pixels, not dp.
      layoutParams.setMargins(10, 10, 10, 10);
      holder.cardParent.setLayoutParams(layoutParams);
    }

    holder.bind(newsFeeds.get(pos).getTitle(), newsFeeds.get(pos).getDate(),
        newsFeeds.get(pos).getDescription(), newsFeeds.get(pos).getImage(),
        newsFeeds.get(pos).getLink());
  }

  @Override public int getItemCount() {
    return newsFeeds.size();
  }

  class TrendingViewHolder extends RecyclerView.ViewHolder {

    private final CardView cardParent;
    private final AppCompatTextView postTimeText;
    private final AppCompatTextView postTitleText;
    private final AppCompatTextView postDescriptionText;
    private final AppCompatImageView postImage;
    private final AppCompatButton readButton;

    TrendingViewHolder(View view) {
      super(view);
      this.cardParent = view.findViewById(R.id.cardParent);
      this.postTimeText = view.findViewById(R.id.postTime);
      this.postTitleText = view.findViewById(R.id.postTitle);
      this.postDescriptionText = view.findViewById(R.id.postDescription);
      this.postImage = view.findViewById(R.id.postImage);
      this.readButton = view.findViewById(R.id.readBtn);
    }

    void bind(String title, String date, String description, String image, String link) {

      if (detached || context == null) {
        return;
      }

      // Any exception is printed and the rest of bind is skipped, so the holder may keep text and
      // button state from its previous row.
      try {

        ImageLoader.with(context)
            .load(image)
            .placeholder(R.drawable.nonton_banner)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onResourceReady(Drawable resource, Object model,
                  Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onLoadFailed(@Nullable GlideException e, Object model,
                  Target<Drawable> target, boolean isFirstResource) {
                return false;
              }
            })
            .into(postImage);

        postTitleText.setBackground(null);
        postTimeText.setBackground(null);
        postDescriptionText.setBackground(null);

        // The calendar label, two spaces, then the date string as provided, e.g. label + "  " +
        // "Mon, 3 Jun".
        String calendar =
            context.getResources().getString(R.string.calendar) + "  " + date;
        // Jsoup parses the HTML and text() returns only its text, e.g. "<p>Hello <b>world</b></p>"
        // becomes "Hello world".
        String desc = org.jsoup.Jsoup.parse(description).text();

        postTitleText.setText(title);
        postTimeText.setText(calendar);
        postDescriptionText.setText(desc);

        postTitleText.setTextColor(Color.WHITE);
        postTimeText.setTextColor(Color.WHITE);
        postDescriptionText.setTextColor(Color.WHITE);

        Linkify.addLinks(postDescriptionText, Linkify.ALL);

        readButton.setVisibility(View.VISIBLE);

        readButton.setOnClickListener(view -> {

          // Analytics click event
          Bundle bundle = new Bundle();
          // The title and image URL are sent to Firebase Analytics; Answers gets only the title.
          bundle.putString("blog_title", title);
          bundle.putString("blog_image", image);

          FirebaseAnalytics.getInstance(context)
              .logEvent("clicked_read_more_btn", bundle);

          // Logging custom event
          Answers.getInstance()
              .logCustom(
                  new CustomEvent("Read More Button").putCustomAttribute("Blog Title", title));

          // The position is taken at tap time with getAdapterPosition, which can differ from the
          // bind-time position if the list has changed since.
          context.startActivity(new Intent(context, BlogView.class).putExtra(
              context.getString(R.string.date), date)
              .putExtra(context.getString(R.string.title), title)
              .putExtra(context.getString(R.string.image), image)
              .putExtra(context.getResources().getString(R.string.read_more), link)
              .putExtra("i", getAdapterPosition())
              .putExtra(context.getString(R.string.trending), (Serializable) newsFeeds)
              .putExtra(context.getString(R.string.description),
                  description));

          // The cast requires the parent view's context to be an AppCompatActivity, as it must be
          // whenever highlightIndex is not -1.
          if (highlightIndex != -1) {
            ((AppCompatActivity) context).finish();
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
