/*
 * Fills rows of user cards (name, relative time, avatar, badge) for a list of Reaction items. A
 * row whose Reaction already holds a HelperClass is filled straight from it. Otherwise the row
 * shows a shimmering placeholder while a Firestore request runs for the Reaction's DocumentID. On
 * success, bind() fills the row and stores a HelperClass on that Reaction, so later binds skip the
 * request. Once the adapter leaves its RecyclerView, the detached flag makes any late result do
 * nothing. Tapping an avatar opens UserPostsFragment for that user id.
 */
package com.nordedor.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.R;
import com.nordedor.app.feed.UserPostsFragment;
import com.nordedor.app.models.HelperClass;
import com.nordedor.app.models.Reaction;
import com.nordedor.app.utils.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.List;

public class ReactionAdapter extends RecyclerView.Adapter<ReactionAdapter.ReactionViewHolder> {

    /*Variables*/
    private final Context context;
    /**
     * The caller's list is kept as given, and bind() writes HelperClass objects back into its
     * items, so the caller sees the cached user data too.
     */
    private final List<Reaction> reactions;
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    /**
     * Set only in onDetachedFromRecyclerView and never cleared, so reattaching the adapter does
     * not let binds run again.
     */
    private boolean detached;

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        detached = true;
    }

    public ReactionAdapter(Context context, List<Reaction> reactions) {
        this.context = context;
        this.reactions = reactions;
    }

    @NonNull
    @Override
    public ReactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReactionViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.user_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ReactionViewHolder holder, int position) {

        // A holder with no valid position is left as it is.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        // Cached path: every field comes from the stored HelperClass, with getRegular() passed as
        // isRegular.
        if (reactions.get(adapterPosition).getHelperClass() != null) {
            holder.bind(reactions.get(adapterPosition).DocumentID,
                    reactions.get(adapterPosition).getHelperClass().getName(),
                    reactions.get(adapterPosition).getHelperClass().getFormattedTime(),
                    reactions.get(adapterPosition).getHelperClass().getImage(),
                    reactions.get(adapterPosition).getHelperClass().getThumbnail(),
                    reactions.get(adapterPosition).getHelperClass().getRegular(), adapterPosition);
        } else {

            // Start loading animation
            holder.shimmerLayout.startShimmerAnimation();
            // Sample text on rounded backgrounds fills the row until bind() sets the real text and
            // clears those backgrounds.
            holder.teamName.setText(context.getResources().getString(R.string.sample_name));
            holder.timeText.setText(context.getResources().getString(R.string.sample_time));
            holder.profileImage.setImageResource(android.R.color.white);
            holder.teamName.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));

            // The lambda captures adapterPosition, so the result is written to the Reaction it was
            // requested for, even if the list scrolls meanwhile.
            firestore.a(context.getString(R.string.users))
                    .a(reactions.get(adapterPosition).DocumentID).b().addOnSuccessListener(documentSnapshot -> {
                // A holder recycled for another row while the lookup ran is left to that row's bind.
                if (holder.getAdapterPosition() != adapterPosition) return;
                // bind() runs only when documentSnapshot.a() is true; otherwise the placeholder
                // stays and keeps shimmering.
                if (documentSnapshot.a()) {
                    // The relative time comes from the Reaction's own time, not from the looked-up
                    // user data.
                    String time = TimeAgo.using(reactions.get(adapterPosition).getTime());

                    // The name is first and last name joined by one space. The time keeps only its
                    // first character upper-cased, so "jUST NOW" becomes "Just now"; time must be
                    // non-empty for substring(0, 1). A missing isRegularUser reaches bind() as
                    // null, which leaves the row uncached.
                    holder.bind(reactions.get(adapterPosition).DocumentID,
                            documentSnapshot.c(context.getResources().getString(R.string.fname)) + " " +
                                    documentSnapshot.c(context.getResources().getString(R.string.lname)),
                            time.substring(0, 1).toUpperCase() + time.substring(1).toLowerCase(),
                            documentSnapshot.c(context.getResources().getString(R.string.image)),
                            documentSnapshot.c(context.getResources().getString(R.string.thumbnail)),
                            documentSnapshot.b(context.getResources().getString(R.string.isRegularUser)), adapterPosition);

                }
            }).addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public int getItemCount() {
        // Every reaction counts, including rows whose user data is still loading.
        return reactions.size();
    }

    /**
     * Non-static, so bind() can read the adapter's detached flag, context and reactions list.
     */
    class ReactionViewHolder extends RecyclerView.ViewHolder {

        /*Variables*/
        private final CircleImageView profileImage, badge;
        private final AppCompatTextView teamName, timeText;
        private final ShimmerLayout shimmerLayout;

        /*Constructor*/
        ReactionViewHolder(@NonNull View itemView) {
            super(itemView);

            /*Init Variables*/
            shimmerLayout = itemView.findViewById(R.id.shimmer_layout);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            badge = itemView.findViewById(R.id.userBadge);
            teamName = itemView.findViewById(R.id.teamName);
            timeText = itemView.findViewById(R.id.timeTxt);
        }

        /**
         * position indexes reactions to store the cache; any early return also skips
         * stopShimmerAnimation, so the placeholder keeps animating.
         */
        void bind(final String uid, final String name,
                  final String time, final String imgUrl, final String thumbUrl,
                  final Boolean isRegular, int position) {

            // Nothing is bound once the adapter has been detached
            if(detached || context == null || isRegular == null) return;

            // Cache the loaded user data so later binds skip the lookup
            reactions.get(position).setHelperClass(new HelperClass(name, imgUrl, thumbUrl, time, isRegular));

            teamName.setText(name);
            timeText.setText(time);

            teamName.setBackground(null);
            timeText.setBackground(null);

            // With both URLs null no request is made and the default icon is shown; otherwise the
            // thumbnail request can be shown until the full image arrives.
            if (imgUrl == null && thumbUrl == null)
                profileImage.setImageResource(R.drawable.ic_user);
            else
                ImageLoader.with(context).load(imgUrl).thumbnail(
                        ImageLoader.with(context).load(thumbUrl)).placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e,
                                     Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource,
                                     Object model, Target<Drawable> target,
                                     DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(profileImage);

            // The badge shows only for users whose isRegular is false.
            if (!isRegular)
                badge.setVisibility(View.VISIBLE);
            else badge.setVisibility(View.GONE);

            // The cast needs context to be an AppCompatActivity; with any other Context a tap
            // throws ClassCastException.
            profileImage.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString(context.getString(R.string.uid), uid);
                UserPostsFragment userPostsFragment = new UserPostsFragment();
                userPostsFragment.setArguments(bundle);
                userPostsFragment
                        .show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
            });

            // The animation stops only here, at the end of a completed bind.
            shimmerLayout.stopShimmerAnimation();
        }
    }
}
