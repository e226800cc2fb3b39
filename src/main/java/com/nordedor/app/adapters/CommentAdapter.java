/*
 * Shows the comments of one post as comment_card rows, one Post object per row. When a post
 * already carries a HelperClass with its author's details, onBindViewHolder passes them straight
 * to CommentViewHolder.bind. Otherwise it shows a shimmer placeholder, waits on a task built from
 * the users resource and the author's uid, and then binds with values read from that snapshot.
 * bind stores a new HelperClass on the post, so later binds of that row skip the lookup. Each bind
 * attaches two Firestore snapshot callbacks for the comment's likes and keeps their registrations
 * in the holder; bind itself and onViewRecycled remove them. Long press or the more button opens a
 * context menu to edit, delete or download the comment's image.
 */
package com.nordedor.app.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.Target;
import com.github.marlonlom.utilities.timeago.TimeAgo;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.nordedor.app.R;
import com.nordedor.app.activities.CreatePostActivity;
import com.nordedor.app.activities.UserListActivity;
import com.nordedor.app.models.HelperClass;
import com.nordedor.app.models.Post;
import com.nordedor.app.utils.DownloadTask;
import com.nordedor.app.utils.CountFormatter;
import com.nordedor.app.utils.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    /**
     * Parent post of every comment shown. It is the second argument of every Firestore chain here
     * and is passed to the edit screen.
     */
    private final String postId;
    /**
     * Held by reference from the caller. bind writes a HelperClass and two listener fields back
     * into these entries, and getItemCount reads its size.
     */
    private final List<Post> posts;
    private final Context context;
    /**
     * Every Firestore chain in this adapter and its holders begins from this one instance.
     */
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    /**
     * Turns like counts into the number text shown by updateLikeCount.
     */
    private final CountFormatter numberFormatter = new CountFormatter();
    // Set once the adapter leaves its RecyclerView; late callbacks then skip binding
    private boolean isDetached;

    /**
     * Only stores references; no listener exists until a row binds.
     */
    public CommentAdapter(Context context, List<Post> posts, String postId){
        this.postId = postId;
        this.context = context;
        this.posts = posts;
    }

    /**
     * Holds one comment_card's views and the ids of the comment it last bound. Until the first
     * bind, authorId and imageUrl are null, so a menu built then holds only the close item.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

        /**
         * Copied in bind and read later by the context menu and like handlers, so they describe
         * the last bound comment, not the current adapter position.
         */
        private String authorId;
        private String commentId;
        private String imageUrl;
        private final AppCompatImageButton moreButton;
        private final TextSwitcher likesSwitcher;
        private final AppCompatTextView timeText;
        private final AppCompatTextView likeCountText;
        private final AppCompatTextView userNameText;
        private final AppCompatImageView likeButton;
        private final AppCompatTextView descriptionText;
        private final CircleImageView profileImage;
        private final CircleImageView userBadge;
        private final ShimmerLayout shimmerLayout;
        private final PhotoView feedImage;
        private final LinearLayout summaryLayout;
        // The like listeners this holder registered last, removed when it binds again or is recycled.
        private final List<ListenerRegistration> registrations = new ArrayList<>();

        CommentViewHolder(View itemView) {
            super(itemView);
            // Registered on itemView so that a menu requested from a view inside the card is
            // filled by onCreateContextMenu below.
            itemView.setOnCreateContextMenuListener(this);
            shimmerLayout = itemView.findViewById(R.id.shimmer_Post);
            userBadge = itemView.findViewById(R.id.userBadge);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            moreButton = itemView.findViewById(R.id.btnMore);
            timeText = itemView.findViewById(R.id.timePosted);
            likeCountText = itemView.findViewById(R.id.likeCounter);
            userNameText = itemView.findViewById(R.id.userName);
            likeButton = itemView.findViewById(R.id.likeButton);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            likesSwitcher = itemView.findViewById(R.id.tsLikesCounter);
            feedImage = itemView.findViewById(R.id.feedImage);
            summaryLayout = itemView.findViewById(R.id.summaryLinear);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

            // Edit and delete appear only when the signed-in uid equals the bound authorId; a null
            // authorId never matches.
            if (currentUser != null && currentUser.getUid().equals(authorId)) {
                // Current User is the author
                menu.add(0, 0, 0, context.getString(R.string.edit_comment)).setOnMenuItemClickListener(this);
                menu.add(0, 1, 1, context.getString(R.string.delete_comment)).setOnMenuItemClickListener(this);
            }
            // Item 2 is added for every user. Its title says download when the comment has an
            // image URL and close otherwise, and onMenuItemClick branches on the same null test.
            menu.add(0, 2, 2, (imageUrl == null) ? context.getString(R.string.close) : context.getString(R.string.download_image)).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Ids 0, 1 and 2 are those given in onCreateContextMenu. Returning false leaves the
            // click unconsumed, so the activity's own context-item handling can still see it.
            switch (item.getItemId()){
                case 0:
                    // Hands the current text, both ids, the author id and the image URL to
                    // CreatePostActivity under action update_c. The description is taken from the
                    // TextView, not from the Post.
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("update_c")
                            .putExtra("desc", descriptionText.getText().toString())
                            .putExtra(context.getString(R.string.commentId), commentId)
                            .putExtra(context.getString(R.string.itemId), postId)
                            .putExtra("user_id", authorId)
                            .putExtra("uri", imageUrl));
                    break;
                case 1:
                    // Takes the posts resource, postId, the comments resource and commentId in
                    // that order. The adapter attaches no callback to the result.
                    firestore.a(context.getString(R.string.posts))
                            .a(postId)
                            .a(context.getString(R.string.comments))
                            .a(commentId)
                            .a();
                    break;
                case 2:
                    // With no image this entry is the close item and does nothing beyond
                    // collapseActionView.
                    if (imageUrl == null) {
                        item.collapseActionView();
                        break;
                    }
                    // With write permission granted, DownloadTask gets the image URL under
                    // extra_download_path. On API 26 (O) and later it starts as a foreground
                    // service, and on earlier versions as a plain service.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, DownloadTask.class)
                                    .putExtra("extra_download_path", imageUrl));
                        } else {
                            context.startService(new Intent(context, DownloadTask.class)
                                    .putExtra("extra_download_path", imageUrl));
                        }
                    } else {
                        // Nothing downloads on this path; the user has to pick the item again
                        // after granting.
                        requestStoragePermission(feedImage);
                    }
                    break;
            }
            return false;
        }

        /**
         * Fills the row for one comment and renews its like listeners. It returns at once after
         * the adapter is detached. When context or the isRegularUser Boolean is null, it changes
         * nothing and the row keeps whatever it showed before. position must index posts, because
         * the cached HelperClass and both listeners are stored on that entry. description must not
         * be null.
         */
        void bind(String commentId, String authorId, String name, String description, String time, String profileUrl, String thumbnailProfile, String imageUrl, String imageThumbnail, Boolean isRegularUser, int position){
            if (isDetached) return;
            if (context != null && isRegularUser != null) {
                // Drops the listeners from this holder's previous bind. Without this, a reused
                // holder would keep updating its views from an older comment's likes.
                for (ListenerRegistration registration : registrations) registration.remove();
                registrations.clear();
                // Caching the author details on the post lets onBindViewHolder skip the users
                // lookup next time. time is already the formatted string.
                posts.get(position).setHelperClass(new HelperClass(name, profileUrl, thumbnailProfile, time, isRegularUser));
                this.authorId = authorId;
                this.commentId = commentId;
                this.imageUrl = imageUrl;
                // An image-only comment has an empty description, so the text view is hidden
                // rather than left as a blank line.
                if (description.isEmpty()) descriptionText.setVisibility(View.GONE);
                else descriptionText.setVisibility(View.VISIBLE);
                userNameText.setText(name);
                timeText.setText(time);
                descriptionText.setText(description);
                // Clears the rounded placeholder backgrounds set by the shimmer branch of
                // onBindViewHolder.
                userNameText.setBackground(null);
                descriptionText.setBackgroundDrawable(null);
                // Loads the full profile image with the thumbnail request as a quicker preview.
                // When both URLs are null, the default user icon is set directly.
                if (profileUrl != null || thumbnailProfile != null)
                    ImageLoader.with(context)
                            .load(profileUrl)
                            .thumbnail(ImageLoader.with(context)
                                    .load(thumbnailProfile))
                            .placeholder(R.drawable.ic_user)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                // Both hooks return false, which leaves Glide's default handling
                                // in place: the target shows its failure state or receives the
                                // loaded drawable.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(profileImage);
                else profileImage.setImageResource(R.drawable.ic_user);
                // The attached image is shown when either URL exists, with the banner placeholder
                // until it loads; otherwise the view is removed from layout.
                if (imageUrl != null || imageThumbnail != null) {
                    feedImage.setVisibility(View.VISIBLE);
                    ImageLoader.with(context)
                            .load(imageUrl)
                            .thumbnail(ImageLoader.with(context)
                                    .load(imageThumbnail))
                            .placeholder(R.drawable.nonton_banner)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(feedImage);
                }
                else feedImage.setVisibility(View.GONE);
                // The badge marks authors whose isRegularUser is false.
                if (!isRegularUser) userBadge.setVisibility(View.VISIBLE);
                else userBadge.setVisibility(View.GONE);
                // Ends the shimmer that the placeholder branch started.
                shimmerLayout.stopShimmerAnimation();
                // Click handlers are replaced on every bind, so they always act on this bind's
                // commentId.
                likeButton.setOnClickListener(v -> {
                    toggleLike(commentId);
                    animateView(likeButton, Techniques.RubberBand);
                });
                // The more button asks summaryLayout to show a context menu, which reaches
                // onCreateContextMenu through itemView. A long press on the card does the same by
                // clicking the more button.
                moreButton.setOnClickListener(summaryLayout::showContextMenuForChild);
                itemView.setOnLongClickListener(v -> {
                    moreButton.performClick();
                    return true;
                });
                // Attached only when someone is signed in. Its chain ends with that user's uid and
                // uses the post's DocumentID rather than the commentId argument. The callback
                // decides which heart icon and count colour this user sees.
                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    posts.get(position).likeListener = firestore
                            .a(context.getResources().getString(R.string.posts))
                            .a(CommentAdapter.this.postId)
                            .a(context.getResources().getString(R.string.comments))
                            .a(posts.get(position).DocumentID)
                            .a(context.getResources().getString(R.string.likes))
                            .a(FirebaseAuth.getInstance()
                                    .getCurrentUser()
                                    .getUid())
                            .a((snapshot, e) -> {
                                // On error the icon and colour stay as they were.
                                if (e != null) return;
                                if (snapshot != null && snapshot.a()) {
                                    likeButton.setImageResource(R.drawable.ic_favorite_solid);
                                    likeCountText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                } else {
                                    likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                    likeCountText.setTextColor(Color.WHITE);
                                }
                            });
                // Attached whether or not anyone is signed in. Each callback passes the snapshot's
                // size to updateLikeCount, or 0 when it is empty, and any exception thrown inside
                // is swallowed.
                posts.get(position).getLikeListener = firestore
                        .a(context.getResources().getString(R.string.posts))
                        .a(CommentAdapter.this.postId)
                        .a(context.getResources().getString(R.string.comments))
                        .a(posts.get(position).DocumentID)
                        .a(context.getResources().getString(R.string.likes))
                        .a((querySnapshot, e) -> {
                            if (e != null) return;
                            try{
                                if (querySnapshot != null) {
                                    if (querySnapshot.isEmpty()) updateLikeCount(0);
                                    else updateLikeCount(querySnapshot.size());
                                }
                            } catch (Exception ignored){}
                        });
                // The registrations also stay on the Post fields, but only this list is used to
                // remove them. likeListener is added only under the same signed-in check that
                // created it in this bind.
                registrations.add(posts.get(position).getLikeListener);
                if (FirebaseAuth.getInstance().getCurrentUser() != null) registrations.add(posts.get(position).likeListener);
                // Revealing these marks the row as fully bound, since the placeholder branch had
                // made them invisible.
                moreButton.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Example: 0 and 1 take " Like", and 3 takes " Likes", each preceded by a space and the
         * formatted number.
         */
        void updateLikeCount(int likes) {
            String likesPluralize;
            if (likes > 1 & likes != 0) likesPluralize = " Likes";
            else likesPluralize = " Like";
            likeCountText.setText(" " + numberFormatter.format(likes) + likesPluralize);
            // showNext advances the switcher to its next child on each count update. The handler
            // is rebuilt each time, so it uses the commentId of the latest bind.
            likesSwitcher.showNext();
            // For postId p1 and commentId c1 the extra reads <posts>/p1/<comments>/c1/<likes>,
            // each bracket standing for that string resource.
            likesSwitcher.setOnClickListener(v -> context.startActivity(new Intent(context, UserListActivity.class)
                    .putExtra(context.getString(R.string.itemId), context.getString(R.string.posts) +
                            "/" + CommentAdapter.this.postId +
                            "/" + context.getString(R.string.comments) +
                            "/" + commentId +
                            "/" + context.getString(R.string.likes))));
            animateView(likesSwitcher, Techniques.Bounce);
        }

        /**
         * The snapshot from the first task decides the direction. When its a() is true, removeLike
         * runs; otherwise likeMap is written under the user's uid. likeMap has one entry, keyed by
         * the time string resource, holding the current epoch milliseconds. The icon changes only
         * after the second task succeeds, and the bind listener may also update it.
         */
        void toggleLike(String itemId) {
            // Liking requires a current user whose e-mail is non-null and non-empty. Anyone
            // else only gets a toast.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Map<String, Object> likeMap = new HashMap<>();
            likeMap.put(context.getResources().getString(R.string.time), new Date().getTime());
            firestore
                    .a(context.getResources().getString(R.string.posts))
                    .a(postId)
                    .a(context.getResources().getString(R.string.comments))
                    .a(itemId)
                    .a(context.getResources().getString(R.string.likes))
                    .a(userId)
                    .b()
                    .addOnSuccessListener((snapshot) -> {
                        if (snapshot == null) return;
                        if (snapshot.a()) {
                            removeLike(userId, itemId);
                        }
                        else {
                            firestore
                                    .a(context.getResources().getString(R.string.posts))
                                    .a(CommentAdapter.this.postId)
                                    .a(context.getResources().getString(R.string.comments))
                                    .a(itemId)
                                    .a(context.getResources().getString(R.string.likes))
                                    .a(userId)
                                    .a(likeMap)
                                    .addOnSuccessListener((aVoid) -> likeButton.setImageResource(R.drawable.ic_favorite_solid))
                                    .addOnFailureListener(e -> {
                                        // A failed add shows the stroke icon, the not-liked state.
                                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                    });
                        }
                    }).addOnFailureListener(e -> {
                // A failure of the first task also falls back to the stroke icon, whatever was
                // shown before.
                Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                likeButton.setImageResource(R.drawable.ic_favorite_stroke);
            });
        }

        /**
         * Counterpart of the add branch in toggleLike. The chain takes the posts, comments and
         * likes segments with itemId and userId and ends in a(). On success it shows the stroke
         * icon; on failure it shows a toast and goes back to solid.
         */
        void removeLike(String userId, String itemId) {
            firestore
                    .a(context.getResources().getString(R.string.posts))
                    .a(CommentAdapter.this.postId)
                    .a(context.getResources().getString(R.string.comments))
                    .a(itemId)
                    .a(context.getResources().getString(R.string.likes))
                    .a(userId)
                    .a()
                    .addOnSuccessListener((aVoid) -> likeButton.setImageResource(R.drawable.ic_favorite_stroke))
                    .addOnFailureListener(e -> {
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        likeButton.setImageResource(R.drawable.ic_favorite_solid);
                    });
        }
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        // Uses the holder's live adapter position instead of the position argument, and skips the
        // row while it is NO_POSITION, for example during removal.
        int vhPosition = holder.getAdapterPosition();
        if (vhPosition == RecyclerView.NO_POSITION) return;
        // Cached author details allow an immediate bind with no lookup.
        if (posts.get(vhPosition).getHelperClass() != null)
            holder.bind(
                    posts.get(vhPosition).DocumentID,
                    posts.get(vhPosition).getUid(),
                    posts.get(vhPosition).getHelperClass().getName(),
                    posts.get(vhPosition).getDescription(),
                    posts.get(vhPosition).getHelperClass().getFormattedTime(),
                    posts.get(vhPosition).getHelperClass().getImage(),
                    posts.get(vhPosition).getHelperClass().getThumbnail(),
                    posts.get(vhPosition).getImage(),
                    posts.get(vhPosition).getThumbnail(),
                    posts.get(vhPosition).getHelperClass().getRegular(),
                    vhPosition);
        else {
            // Show a placeholder card while the author's profile is loaded
            holder.shimmerLayout.startShimmerAnimation();
            // INVISIBLE rather than GONE keeps the row's layout space while the placeholder shows.
            holder.summaryLayout.setVisibility(View.INVISIBLE);
            holder.moreButton.setVisibility(View.INVISIBLE);
            holder.userBadge.setVisibility(View.GONE);
            holder.feedImage.setVisibility(View.GONE);
            // Sample text on rounded backgrounds forms the shimmer bars; bind later clears those
            // backgrounds.
            holder.userNameText.setText(context.getResources().getString(R.string.sample_name));
            holder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
            holder.profileImage.setImageResource(android.R.color.white);
            holder.userNameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            holder.descriptionText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
            firestore
                    .a(context.getResources().getString(R.string.users))
                    .a(posts.get(vhPosition).getUid())
                    .b()
                    .addOnSuccessListener(userSnapshot -> {
                        // Dropped when the holder has been bound to another comment since.
                        if (holder.getAdapterPosition() != vhPosition) return;
                        if (userSnapshot == null) return;
                        // Only the first letter is upper-cased and the rest lower-cased; for
                        // example, "about an hour ago" becomes "About an hour ago".
                        String formattedTime = TimeAgo.using(posts.get(vhPosition).getTime());
                        // The author name joins the values read for the fname and lname keys with
                        // one space. This bind then caches them on the post for later binds.
                        holder.bind(
                                posts.get(vhPosition).DocumentID,
                                posts.get(vhPosition).getUid(),
                                userSnapshot.c(context.getResources().getString(R.string.fname)) + " " +
                                        userSnapshot.c(context.getResources().getString(R.string.lname)),
                                posts.get(vhPosition).getDescription(),
                                formattedTime.substring(0, 1).toUpperCase() + formattedTime.substring(1).toLowerCase(),
                                userSnapshot.c(context.getResources().getString(R.string.image)),
                                userSnapshot.c(context.getResources().getString(R.string.thumbnail)),
                                posts.get(vhPosition).getImage(),
                                posts.get(vhPosition).getThumbnail(),
                                userSnapshot.b(context.getResources().getString(R.string.isRegularUser)),
                                vhPosition);
                    })
                    .addOnFailureListener(e -> {
                        // The error appears as a Snackbar anchored on the row's more button, and
                        // the placeholder stays in place.
                        Snackbar.make(holder.moreButton, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    });
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for its layout params but not attached, because RecyclerView
        // attaches holders itself.
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_card, parent, false));
    }

    // A holder going back to the pool stops following its comment's likes; its next bind follows
    // the comment it then shows.
    @Override
    public void onViewRecycled(CommentViewHolder holder) {
        super.onViewRecycled(holder);
        // These are the same objects stored on the Post fields, so removing them here also stops
        // the callbacks that post refers to.
        for (ListenerRegistration registration : holder.registrations) registration.remove();
        holder.registrations.clear();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The flag is never reset in this class, so bind stays a no-op for this instance once it
        // has been detached.
        isDetached = true;
    }

    @Override
    public long getItemId(int position) {
        // Returns the base class value, RecyclerView.NO_ID; this adapter supplies no stable ids.
        return super.getItemId(position);
    }

    /**
     * Plays the chosen YoYo technique on v for 700 ms. It is used for the like button and the
     * count switcher.
     */
    private void animateView(View v, Techniques type_animation){
        YoYo.with(type_animation)
                .duration(700)
                .playOn(v);
    }

    private void requestStoragePermission(final View view) {
        // context must be an AppCompatActivity instance, or these casts throw. Request code 0 is passed to the
        // activity's permission callback.
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Snackbar snackbar;
            // Shown when Android reports that a rationale is due, typically after an earlier
            // denial. The request runs only if the user taps ALLOW.
            snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG);
            snackbar.setAction("ALLOW", v -> ActivityCompat.requestPermissions((AppCompatActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0));
            snackbar.show();
        } else {
            // Otherwise a short toast is shown and the system permission dialog is requested at
            // once.
            Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions((AppCompatActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    @Override
    public int getItemCount() {
        // Counts every post in the shared list, including rows whose author details are still
        // loading.
        return posts.size();
    }
}
