/*
 * Shows channel cards in a RecyclerView and reacts to taps on them. The constructor sets up
 * Firebase Remote Config and, when the network is available, picks a random VAST link in the
 * background into vastUrl. onBindViewHolder chooses the title and collapses cards whose
 * getIsFull() is 0, then ChannelViewHolder.bind loads the cover and wires the watch button. In
 * selectable mode a tap moves the highlighted index and posts a LastSelectedChannel event;
 * otherwise it opens FullScreenPlayer with the whole list. Both tap paths then increment the
 * channel's view counter in Firestore. The shared mutable state is currentIndex, isDetached and
 * vastUrl.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.models.Channel;
import com.nordedor.app.models.LastSelectedChannel;
import com.nordedor.app.utils.AppUtils;
import com.nordedor.app.utils.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Lambda")
public class ChannelAdapter2 extends RecyclerView.Adapter<ChannelAdapter2.ChannelViewHolder> {
  /**
   * Held by reference: positions from the holders index into it, and the whole list is handed to
   * the player on a tap.
   */
  private final List<Channel> channels;
  private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

  private final Context context;
  private final boolean selectable;
  /**
   * -1 means no channel is highlighted. Only a watch-button tap in selectable mode changes it.
   */
  private int currentIndex;
  /**
   * Set once when the adapter leaves its RecyclerView and never cleared; afterwards bind no longer
   * loads cover images.
   */
  private boolean isDetached;
  /**
   * Written later from the Remote Config success callback, so a tap before that callback runs
   * sends the initial value to the player.
   */
  private String vastUrl = "";

  public ChannelAdapter2(List<Channel> channels, Context context, int currentIndex, boolean selectable) {

    this.currentIndex = currentIndex;
    this.channels = channels;
    this.selectable = selectable;
    this.context = context;
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
    // Fetches within 60 seconds of the previous one may return cached config instead of contacting
    // the server.
    configSettings.setMinimumFetchIntervalInSeconds(60L);
    remoteConfig.setConfigSettingsAsync(configSettings.build());
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    if (AppUtils.isNetworkAvailable(context)) {
      // This listener runs after the constructor returns, so vastUrl is filled asynchronously, and
      // only if the fetch succeeds.
      remoteConfig.fetchAndActivate().addOnSuccessListener(task -> {
        if (remoteConfig.getBoolean("isToFetch")) {
          JSONObject json = null;
          try {
            json = new JSONObject(remoteConfig.getString("vast"));
            JSONArray jsonArray = json.getJSONArray("links");
            // One entry is chosen uniformly; with three links, nextInt(3) gives index 0, 1 or 2.
            JSONObject links = jsonArray.getJSONObject(new Random().nextInt(jsonArray.length()));
            vastUrl = links.getString("url");
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ChannelViewHolder(
        LayoutInflater.from(context).inflate(R.layout.home_card_channel, parent, false));
  }

  @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    isDetached = true;
  }

  @Override
  public void onBindViewHolder(ChannelViewHolder channelViewHolder, int i) {

    // Uses the holder's current adapter position rather than the bind argument; NO_POSITION means
    // the holder no longer maps to a row, so nothing is bound.
    int pos = channelViewHolder.getAdapterPosition();
    if (pos == RecyclerView.NO_POSITION) return;

    // The fetch text and app icon show first and are replaced by bind with the real title and
    // cover.
    String title = context.getString(R.string.fetch);

    channelViewHolder.channelNameText.setText(title);
    channelViewHolder.previewImage.setImageResource(R.drawable.app_icon);

    // The "Currently Watching" prefix appears only in selectable mode on the highlighted index;
    // every other row shows the plain title.
    if (this.currentIndex != -1 && this.currentIndex == pos && selectable) {
      title = "Currently Watching " + channels.get(pos).getTitle();
    } else {
      title = channels.get(pos).getTitle();
    }

    // A zero-size, GONE card takes no room in the row. The else branch restores visibility and the
    // fixed card width, because a recycled holder may come from a collapsed row.
    if (channels.get(pos).getIsFull() == 0) {
      channelViewHolder.parentLayout.setVisibility(View.GONE);
      channelViewHolder.parentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    } else {
      channelViewHolder.parentLayout.setVisibility(View.VISIBLE);

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
          context.getResources().getDimensionPixelSize(R.dimen.cardWidth),
          LinearLayout.LayoutParams.WRAP_CONTENT);
      // Margins are raw pixels, not dp.
      layoutParams.setMargins(5, 5, 5, 5);
      channelViewHolder.parentLayout.setLayoutParams(layoutParams);
    }

    channelViewHolder.bind(title, channels.get(pos).getCoverPhoto(), pos);
  }

  @Override
  public int getItemCount() {
    return this.channels.size();
  }

  class ChannelViewHolder extends RecyclerView.ViewHolder {
    private final AppCompatTextView channelNameText;
    private final AppCompatImageView previewImage;
    private final LinearLayout watchButton;
    private final LinearLayout parentLayout;

    ChannelViewHolder(View view) {
      super(view);
      this.channelNameText = view.findViewById(R.id.channelName);
      this.parentLayout = view.findViewById(R.id.parentView);
      this.previewImage = view.findViewById(R.id.previewImage);
      this.watchButton = view.findViewById(R.id.watchBtn);
    }

    void bind(String channelName, String coverPhoto, final int i) {

      // context is final and set in the constructor, so this only returns early if the adapter was
      // built with a null context.
      if (context == null) return;

      // A missing cover URL, or an adapter already detached, falls back to the launcher icon
      // instead of starting a Glide load.
      if (coverPhoto != null && !isDetached) {

        ImageLoader.with(context)
            .load(coverPhoto)
            .placeholder(R.drawable.nonton_banner)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(new RequestListener<Drawable>() {
              // Both callbacks return false, so Glide handles the result itself.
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
            .into(previewImage);
      } else {
        previewImage.setImageResource(R.mipmap.ic_launcher);
      }

      channelNameText.setText(channelName);

      // Listeners are re-set on every bind so they capture this row's index. A tap on the row
      // already highlighted, or on a collapsed card, does nothing.
      watchButton.setOnClickListener(view -> {
        if (i != currentIndex && parentLayout.getVisibility() != View.GONE) {

          if (selectable) {
            // Un-select Current Selected Item
            notifyItemChanged(currentIndex);
            currentIndex = i;
            // Select New Item
            notifyItemChanged(currentIndex);

            // Subscribers receive the newly selected index.
            EventBus.getDefault().post(new LastSelectedChannel(currentIndex));
          } else {
            // The list is sent as one Serializable extra, so its runtime class must implement
            // Serializable or the cast throws. vastUrl travels under the project_id key.
            context.startActivity(new Intent(context, FullScreenPlayer.class).putExtra(
                context.getString(R.string.project_id), vastUrl)
                .putExtra(context.getString(R.string.exo_item_list), (Serializable) channels)
                .putExtra(context.getString(R.string.itemId), i));
          }

          // FieldValue.increment adds 1 on the server, so concurrent taps are not lost.
          // SetOptions.merge creates the document if needed and keeps its other fields. Because
          // the document ID is the channel title, two channels with the same title share one
          // counter.
          Map<String, Object> map = new HashMap<>();
          map.put(context.getString(R.string.views).toLowerCase(), FieldValue.increment(1L));
          firestore.collection(context.getString(R.string.Channels))
              .document(channels.get(i).getTitle())
              .set(map, SetOptions.merge());
        }
      });

      // A tap anywhere on the card goes through the watch button's listener, so the same checks
      // apply.
      itemView.setOnClickListener(view -> watchButton.performClick());
    }
  }
}
