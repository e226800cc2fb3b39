/*
 * Shows a feed of posts whose author details come either from a HelperClass cached on the post or
 * from a Firestore user document. onBindViewHolder binds straight from the cache when it exists.
 * Otherwise it shows a rounded-background skeleton, reads the author by uid, and binds once the
 * read returns. PostViewHolder.bind stores a new HelperClass on the post, so later binds of that
 * row skip the read. It then fills the text, loads the profile and post images with Glide, and
 * makes the card open FullPostViewActivity when the post has an image. The detached flag stops
 * binding once the adapter leaves its RecyclerView.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.R;
import com.nordedor.app.activities.FullPostViewActivity;
import com.nordedor.app.models.HelperClass;
import com.nordedor.app.models.Post;
import com.nordedor.app.utils.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("Convert2Lambda")
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

  /**
   * bind writes into these Post objects through setHelperClass, so the list also acts as the
   * per-row author cache.
   */
  private final List<Post> posts;
  private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
  private final Context context;
  /**
   * Set in onDetachedFromRecyclerView and never reset; bind then returns immediately, including
   * for Firestore reads that finish late.
   */
  private boolean detached;

  public PostAdapter(Context context, List<Post> posts) {
    this.context = context;
    this.posts = posts;
  }

  @Override public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new PostViewHolder(
        LayoutInflater.from(context).inflate(R.layout.home_card_post, parent, false));
  }

  @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    detached = true;
  }

  @Override public void onBindViewHolder(final PostViewHolder holder, int position) {
    int i = holder.getAdapterPosition();

    // A holder with no adapter position is left as it is.
    if (i == RecyclerView.NO_POSITION) return;

    // Cached path: the stored formatted time is reused as is, so "time ago" text is not recomputed
    // on later binds.
    if (posts.get(i).getHelperClass() != null) {
      holder.bind(posts.get(i).DocumentID, posts.get(i).getUid(),
          posts.get(i).getHelperClass().getName(), posts.get(i).getDescription(),
          posts.get(i).getHelperClass().getFormattedTime(),
          posts.get(i).getHelperClass().getImage(),
          posts.get(i).getHelperClass().getThumbnail(), posts.get(i).getImage(),
          posts.get(i).getThumbnail(), i);
      return;
    }

    // Skeleton state: sample text on rounded backgrounds, a white avatar and no post image, until
    // the author read completes.
    holder.postImage.setVisibility(View.GONE);
    holder.userNameText.setText(context.getResources().getString(R.string.sample_name));
    holder.timeText.setText(context.getResources().getString(R.string.sample_time));
    holder.descriptionText.setText(
        context.getResources().getString(R.string.this_is_a_sample_content));

    holder.profileImage.setImageResource(android.R.color.white);
    holder.userNameText.setBackground(
        context.getResources().getDrawable(R.drawable.bg_solid_rounded));
    holder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
    holder.descriptionText.setBackground(
        context.getResources().getDrawable(R.drawable.bg_solid_rounded));

    // The author document is keyed by the post's uid; each uncached bind issues its own read.
    firestore.collection(context.getResources().getString(R.string.users))
        .document(posts.get(i).getUid())
        .get()
        .addOnSuccessListener(snapshot -> {
          // A holder recycled for another row while the read ran is left to that row's own bind.
          if (holder.getAdapterPosition() != i) return;
          if (snapshot == null) return;
          // So does a missing author document, rather than showing "null null" as the name.
          if (!snapshot.exists()) return;

          // Capitalises only the first character and lowercases the rest, e.g. "about an hour ago"
          // becomes "About an hour ago".
          String time = TimeAgo.using(posts.get(i).getTime());
          // A name field the document lacks is left out of the name, not shown as "null".
          holder.bind(posts.get(i).DocumentID, posts.get(i).getUid(),
              (Objects.toString(snapshot.getString(context.getResources().getString(R.string.fname)), "")
                  + " "
                  + Objects.toString(snapshot.getString(context.getResources().getString(R.string.lname)), "")).trim(),
              posts.get(i).getDescription(),

              time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(),
              snapshot.getString(context.getResources().getString(R.string.image)),
              snapshot.getString(context.getResources().getString(R.string.thumbnail)),

              posts.get(i).getImage(), posts.get(i).getThumbnail(), i);
        })
        .addOnFailureListener(e -> Snackbar.make(holder.profileImage, "Error : " + e.getMessage(),
            Snackbar.LENGTH_LONG).show());
  }

  @Override public int getItemCount() {
    return posts.size();
  }

  class PostViewHolder extends RecyclerView.ViewHolder {

    private final AppCompatTextView userNameText;
    private final AppCompatTextView descriptionText;
    private final AppCompatTextView timeText;
    private final AppCompatImageView postImage;
    private final CircleImageView profileImage;

    PostViewHolder(View view) {
      super(view);
      this.userNameText = view.findViewById(R.id.userName);
      this.descriptionText = view.findViewById(R.id.descriptionTxt);
      this.timeText = view.findViewById(R.id.timePosted);
      this.postImage = view.findViewById(R.id.postImage);
      this.profileImage = view.findViewById(R.id.ivUserProfile);
    }

    void bind(String DocumentID, String uid, String userName, String description, String time,
        String userImage, String userThumbnail, String image, String thumbnail, final int i) {

      // Returning here also skips caching, so the post keeps no HelperClass from this call.
      if (detached || context == null) return;

      // Caches the author fields on the post so the next bind of this row takes the direct path in
      // onBindViewHolder.
      posts.get(i).setHelperClass(new HelperClass(userName, userImage, userThumbnail, time, false));

      userNameText.setText(userName);
      timeText.setText(time);
      descriptionText.setText(description);
      // Clearing the backgrounds removes the skeleton look set for uncached rows.
      userNameText.setBackground(null);
      timeText.setBackground(null);
      descriptionText.setBackground(null);

      // Turns any URLs, email addresses and phone numbers in the description into clickable links.
      Linkify.addLinks(descriptionText, Linkify.ALL);

      if (userImage != null || userThumbnail != null) {
        try {
          // The thumbnail request shows while the full image loads, and ic_user stands in until
          // either arrives.
          ImageLoader.with(context)
              .load(userImage)
              .thumbnail(ImageLoader.with(context).load(userThumbnail))
              .placeholder(R.drawable.ic_user)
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
              .into(profileImage);
        } catch (Exception e) {
        }
      } else {
        profileImage.setImageResource(R.drawable.ic_user);
      }

      // Checked again after the avatar load, so a detach in between stops the post image from
      // loading.
      if (detached) return;

      // Needs either URL; without both, the image view collapses and the card click below does
      // nothing.
      if (image != null || thumbnail != null) {
        try {
          postImage.setVisibility(View.VISIBLE);
          ImageLoader.with(context)
              .load(image)
              .placeholder(R.drawable.nonton_banner)
              .thumbnail(ImageLoader.with(context).load(thumbnail))
              .diskCacheStrategy(DiskCacheStrategy.DATA)
              .into(postImage);
        } catch (Exception e) {
        }
      } else {
        postImage.setVisibility(View.GONE);
      }

      // A new listener is set on every bind so it captures this row's values; text-only posts
      // ignore taps.
      itemView.setOnClickListener(view -> {

        if (image != null || thumbnail != null) {

          // The author name travels under the sample_name key and the post's document ID under
          // itemId.
          context.startActivity(new Intent(context, FullPostViewActivity.class).putExtra(
              context.getString(R.string.uid), uid)
              .putExtra(context.getString(R.string.image), image)
              .putExtra(context.getString(R.string.time), time)
              .putExtra(context.getString(R.string.description), description)
              .putExtra(context.getString(R.string.thumbnail), thumbnail)
              .putExtra(context.getString(R.string.userImage), userImage)
              .putExtra(context.getString(R.string.sample_name), userName)
              .putExtra(context.getString(R.string.itemId), DocumentID));
        }
      });
    }
  }
}
