/*
 * Firebase Realtime Database listener that writes a user's presence into a header holder's status
 * text, reaching resources through holder.adapter.context. A true presence child gives green text,
 * a false one with a time child gives grey "Online" plus a relative time, and anything else gives
 * grey offline text. onCancelled does nothing, so the last status stays.
 */
package com.nordedor.app.adapters;

import androidx.annotation.NonNull;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.nordedor.app.R;
import com.nordedor.app.utils.TextSanitizer;

class PresenceListener implements ValueEventListener {

  final PostFeedAdapter.UserHeaderViewHolder holder;

  PresenceListener(PostFeedAdapter.UserHeaderViewHolder viewHolder) {
    this.holder = viewHolder;
  }

  @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

    if (dataSnapshot.hasChild(
        holder.adapter.context.getResources().getString(R.string.presence))) {

      // The value is cast to Boolean and unboxed without a null check, so this relies on the
      // presence child holding a boolean.
      if ((Boolean) dataSnapshot.child(
          holder.adapter.context.getResources().getString(R.string.presence)).getValue()) {
        holder.statusText.setTextColor(holder.adapter.context.getResources().getColor(R.color.positive_green));
        holder.statusText.setText("Status : " + TextSanitizer.format(
            holder.adapter.context.getResources().getString(R.string.presence)));
      } else if (dataSnapshot.child(holder.adapter.context
          .getResources()
          .getString(R.string.time))
          .getValue() != null) {
        // The time child is read as a Long and passed to TimeAgo as a millisecond timestamp, e.g.
        // a value five minutes old yields "5 minutes ago".
        String time = TimeAgo.using((Long) dataSnapshot.child(holder.adapter.context
            .getResources()
            .getString(R.string.time))
            .getValue());
        holder.statusText.setTextColor(holder.adapter.context.getResources().getColor(android.R.color.darker_gray));
        holder.statusText.setText("Status : Online " + time);
      } else {
        holder.statusText.setTextColor(holder.adapter.context.getResources().getColor(android.R.color.darker_gray));
        holder.statusText.setText("Status : " + TextSanitizer.format(
            holder.adapter.context.getResources().getString(R.string.offline)));
      }
    } else {
      // A snapshot with no presence child at all is shown as offline, like a false presence with
      // no time.
      holder.statusText.setTextColor(holder.adapter.context.getResources().getColor(android.R.color.darker_gray));
      holder.statusText.setText("Status : " + TextSanitizer.format(
          holder.adapter.context.getResources().getString(R.string.offline)));
    }
  }

  @Override public void onCancelled(@NonNull DatabaseError databaseError) {
  }
}
