/*
 * Glide request listener for post-feed card images that leaves every load outcome to Glide's own
 * handling. It takes a header holder but keeps nothing from it.
 */
package com.nordedor.app.adapters;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class CardImageListener implements RequestListener<Drawable> {

  CardImageListener(PostFeedAdapter.PostHeaderViewHolder feedItemViewHolder) {
  }

  /**
   * Returning false tells Glide the failure was not handled here, so Glide applies its own error
   * or placeholder drawable to the target.
   */
  @Override public boolean onLoadFailed(@Nullable GlideException e, Object model,
      Target<Drawable> target, boolean isFirstResource) {
    return false;
  }

  /**
   * Returning false lets Glide set the loaded drawable on the target itself.
   */
  @Override public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
      DataSource dataSource, boolean isFirstResource) {
    return false;
  }
}
