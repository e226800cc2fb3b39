/*
 * Feeds a RecyclerView of posts. Adapter position 0 is a header row, either a profile header for
 * userId or a post composer, and each later position maps to the posts index one lower. A post row
 * binds at once from the post's cached HelperClass, or it shows a shimmer placeholder until the
 * author's user document arrives; bindPost then stores that author data back into the post, so the
 * next bind of the row skips the lookup. bindPost also attaches snapshot listeners for the comment
 * count, the like count and the current user's like; each holder keeps them in registrations and
 * the adapter keeps every holder in postHolders, so a rebind or onDetachedFromRecyclerView removes
 * them. Remote Config decides whether a random banner ad link is picked, and qualifying rows whose
 * data index is divisible by five show it.
 */
package com.nordedor.app.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.activities.CommentsActivity;
import com.nordedor.app.activities.CreatePostActivity;
import com.nordedor.app.activities.FullPostViewActivity;
import com.nordedor.app.activities.UserListActivity;
import com.nordedor.app.feed.UserPostsFragment;
import com.nordedor.app.models.HelperClass;
import com.nordedor.app.models.Post;
import com.nordedor.app.utils.DownloadTask;
import com.nordedor.app.utils.CountFormatter;
import com.nordedor.app.utils.ImageLoader;
import com.nordedor.app.utils.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter owns the header and post holders it creates, and the Remote Config ad state they
 * share. Holders read adapter fields such as userThumbnail, adImageUrl and isDetached at bind
 * time, so those values act as shared state across rows.
 */
public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflating layouts, reading string resources and starting activities.
     * requestWritePermission and the profile tap cast it to AppCompatActivity, so those paths need
     * an activity context.
     */
    final Context context;
    /**
     * The caller's list. The adapter writes a HelperClass and listener registrations into its
     * entries, and post at index i is shown at adapter position i + 1.
     */
    private final List<Post> posts;
    /**
     * When true, tapping a post's profile image does nothing and the announced-by badge is never
     * shown.
     */
    private final boolean isOwnProfile;
    /**
     * The profile shown by the user header, and the realtime database path under users that the
     * detach callback cleans up.
     */
    private final String userId;
    /**
     * Picks view type 0 (user header) over 1 (post header) for position 0. It also turns off ads
     * and the announced-by badge on this feed.
     */
    private final boolean showUserHeader;
    /**
     * A caller switch for ads. Both the Remote Config success callback and bindPost check it
     * before a banner is picked or shown.
     */
    private final boolean showAds;
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * Written by whichever header holder loads a thumbnail, and used as the comment-row avatar in
     * bindPost. It stays null until a header's read succeeds, so rows bound before that show
     * ic_user.
     */
    private String userThumbnail;
    /**
     * Both ad fields are written together by fetchAdLinks from one JSON entry; bindPost skips the
     * banner while either one is null.
     */
    private String adImageUrl;
    private String adRedirectUrl;
    /**
     * Set in onDetachedFromRecyclerView. Once true, bindPost returns at its first line, so author
     * lookups that finish late no longer touch views or add listeners.
     */
    private boolean isDetached;
    /**
     * The realtime database listener the user header adds on users/userId. It is kept here so the
     * detach callback can pass the same instance to removeEventListener.
     */
    private ValueEventListener userListener;
    // The post header's sign-out listener and every post holder, so the detach callback can
    // remove what they registered.
    private FirebaseAuth.AuthStateListener authListener;
    private final List<PostViewHolder> postHolders = new ArrayList<>();
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * One formatter shared by all rows for the like and comment counts.
     */
    private final CountFormatter counterFormatter = new CountFormatter();

    /**
     * showUserHeader chooses the header type, isOwnProfile and showAds gate per-row features, and
     * userId names the profile header's user. Remote Config is set up here, and ad links are
     * picked asynchronously once a fetch succeeds.
     */
    public PostFeedAdapter(Context context, List<Post> posts, boolean showUserHeader, boolean isOwnProfile, String userId, boolean showAds) {
        this.remoteConfig = FirebaseRemoteConfig.getInstance(); // Firebase Remote Config
        this.context = context;
        this.posts = posts;
        this.userId = userId;
        this.isOwnProfile = isOwnProfile;
        this.showAds = showAds;
        this.showUserHeader = showUserHeader;

        // A 60-second minimum fetch interval lets a fetchAndActivate call within a minute of the
        // last fetch reuse cached values instead of going to the network.
        FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
        settings.setMinimumFetchIntervalInSeconds(60L);
        remoteConfig.setConfigSettingsAsync(settings.build()); // Apply settings to Firebase RemoteConfig
        // Defaults give getBoolean and getString values before any fetch completes, so the checks
        // in bindPost have something to read on the first binds.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults); // Apply the default values to Firebase RemoteConfig

        // Only request ad data when the check passes.
        if (AppUtils.isNetworkAvailable(context)) {
            // This callback runs later, so rows bound before it fires find adImageUrl null and
            // skip the banner. bindPost calls fetchAdLinks again for each ad row, so later rows
            // can still pick up links once they are active.
            remoteConfig.fetchAndActivate().addOnSuccessListener(task -> {
                // If isToFetch is true, fetch ads data and links.
                if (remoteConfig.getBoolean("isToFetch")
                        && !showUserHeader // No ads on the profile post feed.
                        && showAds) {
                    fetchAdLinks();
                }
            });
        }
    }

    /**
     * Parses the bUri Remote Config string as a JSON object whose links array holds entries with
     * url and redirect keys, and picks one entry at random. With 3 links, nextInt(3) gives 0, 1 or
     * 2. A JSONException, for example from a string that is not valid JSON or a missing key, is
     * only printed, and the two fields keep the values they held before.
     */
    private void fetchAdLinks() {
        try {
            JSONObject object = new JSONObject(remoteConfig.getString("bUri"));
            JSONArray links = object.getJSONArray("links");
            Random random = new Random();
            // nextInt returns 0 up to links.length() minus 1, so n is always a valid index into
            // the array.
            int n = random.nextInt(links.length());
            JSONObject value = links.getJSONObject(n);

            // Set the image and redirect url accordingly.
            adImageUrl = value.getString("url");
            adRedirectUrl = value.getString("redirect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The viewType values come from getItemViewType: 0 inflates the user header, 1 the post
     * composer header, and any other value a post card. Header holders start their own data loads
     * in their constructors rather than in onBindViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.user_head, parent, false);
            return new UserHeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.post_head, parent, false);
            return new PostHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.post_card, parent, false);
            return new PostViewHolder(view);
        }
    }

    /**
     * Only post rows are bound here; header holders fill themselves when they are created. A row
     * whose post has no HelperClass yet shows a placeholder while the author's user document is
     * looked up.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PostViewHolder) {
            final PostViewHolder postHolder = (PostViewHolder) holder;
            // The data index comes from the holder's current adapter position rather than the
            // position argument. For example, adapter position 3 maps to posts index 2.
            int dataPosition = toDataPosition(holder.getAdapterPosition());
            // Adapter position 0 is the header, which maps to -1 and has nothing to bind.
            if (dataPosition == -1) return; // View header which isn't dynamic

            // Reset elements
            postHolder.profileImage.setOnClickListener(null);
            postHolder.readMoreText.setVisibility(View.GONE);
            postHolder.feedImage.setVisibility(View.GONE);
            postHolder.anonText.setVisibility(View.GONE);
            postHolder.verifiedLayout.setVisibility(View.GONE);
            postHolder.commentLayout.setVisibility(View.GONE);
            postHolder.likesIcon.setVisibility(View.GONE);
            postHolder.likeCounterSwitcher.setVisibility(View.GONE);
            postHolder.commentIcon.setVisibility(View.GONE);
            postHolder.commentCounterSwitcher.setVisibility(View.GONE);
            postHolder.moreButton.setVisibility(View.INVISIBLE);
            postHolder.userBadge.setVisibility(View.GONE);
            postHolder.optionsLayout.setVisibility(View.INVISIBLE);

            // Bind post and show data on the screen. If data is null, show shimmering effect till the data is loaded.
            if (posts.get(dataPosition).getHelperClass() != null) {
                postHolder.bindPost(
                        posts.get(dataPosition).DocumentID,
                        posts.get(dataPosition).getUid(),
                        posts.get(dataPosition).getHelperClass().getName(),
                        posts.get(dataPosition).getDescription(),
                        posts.get(dataPosition).getHelperClass().getFormattedTime(),
                        posts.get(dataPosition).getHelperClass().getImage(),
                        posts.get(dataPosition).getHelperClass().getThumbnail(),
                        posts.get(dataPosition).getImage(),
                        posts.get(dataPosition).getThumbnail(),
                        posts.get(dataPosition).getHelperClass().getRegular(), dataPosition);
            } else {
                // Placeholder branch: the shimmer and sample texts stay until bindPost stops the
                // animation and replaces them.
                postHolder.shimmerLayout.startShimmerAnimation();

                // Set the sample values
                postHolder.userNameText.setText(context.getResources().getString(R.string.sample_name));
                postHolder.timeText.setText(context.getResources().getString(R.string.sample_time));
                postHolder.descriptionText.setText(context.getResources().getString(R.string.this_is_a_sample_content));
                postHolder.profileImage.setImageResource(android.R.color.white);

                // Rounded solid backgrounds make the sample texts look like grey blocks under the
                // shimmer. bindPost clears them by setting each background to null.
                postHolder.userNameText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                postHolder.timeText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));
                postHolder.descriptionText.setBackground(context.getResources().getDrawable(R.drawable.bg_solid_rounded));

                // Fetch user data from Firestore
                firestore.a(context.getResources().getString(R.string.users))
                        .a(posts.get(dataPosition).getUid())
                        .b()
                        .addOnSuccessListener(user -> {
                            // A holder recycled for another row while the read ran is left to
                            // that row's own bind.
                            if (holder.getAdapterPosition() != position) return;
                            // The guard above compares against the position argument captured when
                            // this bind started, so a result that arrives after the holder moved
                            // to another row is dropped.
                            if (user == null) return;

                            // The relative time comes from the post's timestamp, and the next line
                            // changes its case. For example, "an hour ago" becomes "An hour ago"
                            // and "AN HOUR AGO" also becomes "An hour ago".
                            String time = com.github.marlonlom.utilities.timeago.TimeAgo.using(posts.get(dataPosition).getTime());
                            time = time.substring(0, 1)
                                    .toUpperCase() + time.substring(1)
                                    .toLowerCase();

                            // The name is fname and lname joined by a space; a missing field gives
                            // the text "null" in the name. If the isRegularUser field is absent,
                            // getBoolean yields null, bindPost returns at its first check, and the
                            // row keeps shimmering.
                            postHolder.bindPost(
                                    posts.get(dataPosition).DocumentID,
                                    posts.get(dataPosition).getUid(),
                                    user.getString(context.getResources().getString(R.string.fname)) + " " + user.getString(context.getResources().getString(R.string.lname)),
                                    posts.get(dataPosition).getDescription(),
                                    time,
                                    user.getString(context.getResources().getString(R.string.image)),
                                    user.getString(context.getResources().getString(R.string.thumbnail)),
                                    posts.get(dataPosition).getImage(),
                                    posts.get(dataPosition).getThumbnail(),
                                    user.getBoolean(context.getResources().getString(R.string.isRegularUser)), dataPosition);
                        })
                        .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Delegates to RecyclerView.Adapter, which returns NO_ID unless stable ids are configured.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    // The posts plus the header row
    @Override
    public int getItemCount() {
        // For example, 4 posts give 5 rows: the header at 0 and posts at adapter positions 1 to 4.
        return posts.size() + 1;
    }

    /**
     * Every animation in the feed runs for 700 ms through the same helper.
     */
    private void animateView(View view, Techniques technique) {
        YoYo.with(technique).duration(700).playOn(view);
    }

    /**
     * Undoes everything the holders registered: the user header's realtime listener, the post
     * header's auth listener, and each holder's current snapshot registrations. isDetached is set
     * first so any bindPost that runs afterwards returns immediately.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        isDetached = true;

        if (userListener != null) {
            // The reference must be built from the same users/userId path used when the listener
            // was added, or removeEventListener would not find it.
            com.google.firebase.database.FirebaseDatabase.getInstance()
                    .getReference()
                    .child(context.getResources().getString(R.string.users))
                    .child(userId)
                    .removeEventListener(userListener);
        }
        if (authListener != null) FirebaseAuth.getInstance().removeAuthStateListener(authListener);
        // postHolders keeps every PostViewHolder ever created. Each holder's registrations holds
        // only the listeners from its latest bind, because bindPost removes and clears the earlier
        // ones.
        for (PostViewHolder postHolder : postHolders)
            for (ListenerRegistration registration : postHolder.registrations) registration.remove();
    }

    /**
     * For example, position 0 returns 0 when showUserHeader is true and 1 otherwise, and position
     * 5 returns 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && showUserHeader) {
            // Current view is the user header
            return 0;
        } else if (position == 0) {
            // Current view is the post header
            return 1;
        } else {
            // Current view is a dynamic view
            return 2;
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE with request code 0. When the system reports that a
     * rationale should be shown, the request waits behind a Snackbar's ALLOW action; otherwise a
     * toast is shown and the request is made at once. view only anchors the Snackbar.
     */
    private void requestWritePermission(View view) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Write permission has been denied previously. Please allow.
            Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_LONG)
                    .setAction("ALLOW", v -> ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0))
                    .show();
        } else {
            Toast.makeText(context, "Permission Required!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions((AppCompatActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Subtracts the single header row, so adapter position 1 is posts index 0 and position 0 gives
     * -1.
     */
    private int toDataPosition(int position) {
        return position - 1;
    }

    /**
     * Binds one post card and handles its context menu. The post, author and image fields set by
     * bindPost are what the menu and click handlers act on, so they always refer to the post bound
     * last.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        private final ShimmerLayout shimmerLayout;
        private final AppCompatTextView userNameText, timeText, descriptionText, commentText, commentCounterText, likeCounterText, likeLabelText, readMoreText, anonText;
        private final LinearLayout verifiedLayout, optionsLayout, commentLayout;
        private final CircleImageView profileImage, commentProfileImage, userBadge;
        private final AppCompatImageButton moreButton;
        private final AppCompatImageView likeButton, cameraButton, likesIcon, commentIcon, bannerImage;
        private final PhotoView feedImage;
        private final FrameLayout likeFrame, commentFrame;
        private final TextSwitcher likeCounterSwitcher, commentCounterSwitcher;
        private String postId, postUserId, imagePath;
        // The count and like-state listeners this holder registered last, removed when it binds
        // again or the adapter is detached.
        private final List<ListenerRegistration> registrations = new ArrayList<>();

        /**
         * The holder adds itself to postHolders as soon as it is created, so the detach callback
         * can reach its registrations even if it was never bound.
         */
        PostViewHolder(View itemView) {
            super(itemView);
            itemView.setOnCreateContextMenuListener(this);
            postHolders.add(this);

            commentLayout = itemView.findViewById(R.id.linearComment);
            shimmerLayout = itemView.findViewById(R.id.shimmer_Post);
            userNameText = itemView.findViewById(R.id.userName);
            likeLabelText = itemView.findViewById(R.id.likeTxt);
            timeText = itemView.findViewById(R.id.timePosted);
            readMoreText = itemView.findViewById(R.id.readMore);
            likeCounterText = itemView.findViewById(R.id.likeCounter);
            likeCounterSwitcher = itemView.findViewById(R.id.tsLikesCounter);
            descriptionText = itemView.findViewById(R.id.descriptionTxt);
            commentCounterText = itemView.findViewById(R.id.commentCounter);
            commentCounterSwitcher = itemView.findViewById(R.id.tsCommentCounter);
            verifiedLayout = itemView.findViewById(R.id.verifiedPost);
            anonText = itemView.findViewById(R.id.annonText);
            userBadge = itemView.findViewById(R.id.userBadge);
            profileImage = itemView.findViewById(R.id.ivUserProfile);
            commentProfileImage = itemView.findViewById(R.id.ivCommentProfile);
            moreButton = itemView.findViewById(R.id.btnMore);
            likeButton = itemView.findViewById(R.id.btnLike);
            cameraButton = itemView.findViewById(R.id.cameraBtn);
            feedImage = itemView.findViewById(R.id.feedImage);
            likesIcon = itemView.findViewById(R.id.likesSmall);
            bannerImage = itemView.findViewById(R.id.banner_image);
            commentIcon = itemView.findViewById(R.id.commentSmall);
            likeFrame = itemView.findViewById(R.id.likeFrame);
            commentFrame = itemView.findViewById(R.id.commentFrame);
            optionsLayout = itemView.findViewById(R.id.linearOptions);
            commentText = itemView.findViewById(R.id.commentTxt);
        }

        /**
         * Menu item ids drive onMenuItemClick: 0 edit, 1 delete, 2 download or close. The post's
         * author gets edit and delete, a user whose uid equals the su string resource gets delete
         * only, and everyone gets item 2. Item 2 is labelled close when the post has no image
         * path.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null && user.getUid()
                    .equals(postUserId)) {
                menu.add(Menu.NONE, 0, 0, context.getString(R.string.edit_post))
                        .setOnMenuItemClickListener(this);
                menu.add(Menu.NONE, 1, 1, context.getString(R.string.delete_post))
                        .setOnMenuItemClickListener(this);
            } else if (user != null && user.getUid()
                    .equals(context.getResources()
                            .getString(R.string.su))) {
                menu.add(Menu.NONE, 1, 1, context.getString(R.string.delete_post))
                        .setOnMenuItemClickListener(this);
            }
            menu.add(Menu.NONE, 2, 2, imagePath == null ? context.getString(R.string.close) : context.getString(R.string.download_image))
                    .setOnMenuItemClickListener(this);
        }

        /**
         * Returning false leaves the menu item unconsumed, so the platform carries on with its
         * default handling after this callback.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 0: // Edit option
                    // The action update_p, the current description text, the post id, the author
                    // id and the image path are passed to CreatePostActivity for editing.
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("update_p")
                            .putExtra("desc", descriptionText.getText()
                                    .toString())
                            .putExtra(context.getString(R.string.itemId), postId)
                            .putExtra("user_id", postUserId)
                            .putExtra("uri", imagePath));
                    break;
                case 1: // Delete option
                    // The chain runs on the post's document with no listener attached, so neither
                    // success nor failure is reported to the user here.
                    firestore.a(context.getString(R.string.posts))
                            .a(postId)
                            .a();
                    break;
                case 2: // Download option
                    // With no image path, the item was labelled close, and selecting it only
                    // collapses the item.
                    if (imagePath == null) {
                        item.collapseActionView();
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // From API 26 on, a background app must start the DownloadTask service as
                        // a foreground service, which then has to call startForeground promptly;
                        // older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", imagePath));
                        } else {
                            context.startService(new Intent(context, DownloadTask.class).putExtra("extra_download_path", imagePath));
                        }
                    } else {
                        // The image is not downloaded in this case; once permission is granted,
                        // the user must choose download again.
                        requestWritePermission(feedImage);
                    }
                    break;
            }
            return false;
        }

        /**
         * position is the posts index, not the adapter position. The method caches the author data
         * in the post, fills the views, attaches the snapshot listeners and click handlers, and
         * then decides whether this row shows an ad. Both the cached path and the lookup path in
         * onBindViewHolder end here.
         */
        void bindPost(String postId, String postUserId, String userName, String postDescription, String postTime, String userImage, String userThumbnail, String imagePath, String thumbnail, Boolean isRegularUser, final int position) {
            // A null isRegularUser means the author record lacked the flag; nothing is bound and
            // any shimmer keeps running.
            if (isDetached || context == null || isRegularUser == null) return;
            // Removes the listeners from this holder's previous post first, so a recycled holder
            // does not keep writing that post's counts and like state into views that now show
            // another post.
            for (ListenerRegistration registration : registrations) registration.remove();
            registrations.clear();

            // Caching the author data lets the next bind of this row take the fast path in
            // onBindViewHolder instead of repeating the user lookup.
            posts.get(position).setHelperClass(new HelperClass(userName, userImage, userThumbnail, postTime, isRegularUser));
            this.postUserId = postUserId;
            this.postId = postId;
            this.imagePath = imagePath;

            // Bind title and description data
            userNameText.setText(userName);
            timeText.setText(postTime);
            descriptionText.setText(postDescription);

            // Clears the rounded placeholder backgrounds set while the row was shimmering.
            userNameText.setBackground(null);
            timeText.setBackground(null);
            descriptionText.setBackground(null);

            // Make every link within the description text clickable
            Linkify.addLinks(descriptionText, Linkify.ALL);

            // Load images in the ImageView
            if (userImage != null || userThumbnail != null) {
                ImageLoader.with(context).load(userImage)
                        .thumbnail(ImageLoader.with(context).load(userThumbnail))
                        .placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(profileImage);
            } else {
                profileImage.setImageResource(R.drawable.ic_user);
            }

            // The feed image shows while either the full image or its thumbnail exists; otherwise
            // it is hidden so the card collapses.
            if (imagePath != null || thumbnail != null) {
                feedImage.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(imagePath)
                        .thumbnail(ImageLoader.with(context).load(thumbnail))
                        .placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(feedImage);
            } else {
                feedImage.setVisibility(View.GONE);
            }

            // The comment row's avatar is the thumbnail that a header holder stored in the
            // adapter, not the post author's image.
            if (PostFeedAdapter.this.userThumbnail != null) {
                ImageLoader.with(context).load(PostFeedAdapter.this.userThumbnail)
                        .placeholder(R.drawable.ic_user)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(commentProfileImage);
            } else {
                commentProfileImage.setImageResource(R.drawable.ic_user);
            }

            // Opens the author's UserPostsFragment dialog with their uid, except on the user's own
            // profile feed.
            profileImage.setOnClickListener(v -> {
                if (isOwnProfile) return;

                animateView(profileImage, Techniques.Pulse);
                Bundle bundle = new Bundle();
                bundle.putString(context.getString(R.string.uid), postUserId);
                UserPostsFragment fragment = new UserPostsFragment();
                fragment.setArguments(bundle);
                fragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "Profile");
            });

            commentLayout.setVisibility(View.VISIBLE);

            // The announced-by label and badge appear only for authors whose regular flag is
            // false, on a feed that is neither the user's own profile nor a profile header feed.
            // For example, a non-regular author in the main feed shows "announced by" plus the
            // name on a new line.
            if (!isOwnProfile && !isRegularUser && !showUserHeader) {
                userBadge.setVisibility(View.VISIBLE);
                anonText.setText(context.getString(R.string.announced_by_n) + "\n" + userName);
                verifiedLayout.setVisibility(View.VISIBLE);
                anonText.setVisibility(View.VISIBLE);
            } else {
                userBadge.setVisibility(View.GONE);
                verifiedLayout.setVisibility(View.GONE);
                anonText.setVisibility(View.GONE);
            }

            // Remove the shimmer layout and show data view
            shimmerLayout.stopShimmerAnimation();

            // Opens the context menu that this holder builds in onCreateContextMenu, so the more
            // button offers the same items as a long press.
            moreButton.setOnClickListener(v -> optionsLayout.showContextMenuForChild(v));

            posts.get(position).setCommentListener(firestore.a(context.getResources().getString(R.string.posts))
                    .a(posts.get(position).DocumentID)
                    .a(context.getResources().getString(R.string.comments))
                    .addSnapshotListener((value, e) -> {
                        // On a listener error or a null snapshot the count views keep what they
                        // last showed.
                        if (e != null) return;
                        if (value == null) return;

                        try {
                            // isEmpty() ? 0 : size() equals size(). For example, 3 comment
                            // documents give " 3 Komentar". Exceptions from the update are logged
                            // to Crashlytics rather than thrown on the listener thread.
                            int count = value.isEmpty() ? 0 : value.size();
                            updateComments(count);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                    }));
            // The registration is kept both on the post and in this holder, so a rebind or detach
            // can remove it.
            registrations.add(posts.get(position).commentListener);

            // Add a listener to the post
            posts.get(position).setGetLikeListener(firestore.a(context.getResources().getString(R.string.posts))
                    .a(posts.get(position).DocumentID)
                    .a(context.getResources().getString(R.string.likes))
                    .addSnapshotListener((value, e) -> {
                        if (e != null) return;
                        if (value == null) return;

                        try {
                            // The like count is the number of documents in the likes
                            // subcollection; each user's like is one document keyed by uid, as
                            // toggleLike writes it.
                            int count = value.isEmpty() ? 0 : value.size();
                            updateLikes(count);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                        }
                    }));
            registrations.add(posts.get(position).getLikeListener);

            // Listen for the current user's like and store it in posts
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Listens to the current user's own like document. Its existence paints the solid
                // heart and primary-coloured label; its absence paints the outline heart and a
                // white label. Without a signed-in user nothing is attached and the icon keeps its
                // previous state.
                posts.get(position).likeListener = firestore.a(context.getResources().getString(R.string.posts))
                        .a(posts.get(position).DocumentID)
                        .a(context.getResources().getString(R.string.likes))
                        .a(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .addSnapshotListener((documentSnapshot, e) -> {
                            if (e != null) return;

                            if (documentSnapshot != null && documentSnapshot.exists()) {
                                likeButton.setImageResource(R.drawable.ic_favorite_solid);
                                likeLabelText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                            } else {
                                likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                likeLabelText.setTextColor(Color.WHITE);
                            }
                        });
                registrations.add(posts.get(position).likeListener);
            }

            // The tap checks and flips the like in toggleLike. The like-count and like-state
            // listeners then repaint the row when the data changes.
            likeFrame.setOnClickListener(v -> {
                toggleLike(postId);
                animateView(likeButton, Techniques.RubberBand);
            });

            // The comments screen gets the post id and the author name, under the sample_name key.
            commentFrame.setOnClickListener(v -> context.startActivity(new Intent(context, CommentsActivity.class)
                    .putExtra(context.getString(R.string.itemId), postId)
                    .putExtra(context.getString(R.string.sample_name), userName)));

            // Provide support for showing read more text for long posts
            readMoreText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // Show the read more text only when the description is ellipsized
            if (descriptionText.getLayout() != null && descriptionText.getLayout().getEllipsisCount(descriptionText.getLayout().getLineCount() - 1) > 0) {
                // The check needs a layout whose last line is ellipsized. On a holder's first bind
                // the TextView usually has no layout yet, so Read more stays hidden until the row
                // is bound again.
                readMoreText.setVisibility(View.VISIBLE);
            } else {
                readMoreText.setVisibility(View.GONE);
            }

            // maxLines equal to Integer.MAX_VALUE marks the expanded state. Expanding removes the
            // ellipsis, and collapsing restores a 5-line limit with an end ellipsis; the link text
            // switches between show less and show more.
            readMoreText.setOnClickListener(v -> {
                if (descriptionText.getMaxLines() != Integer.MAX_VALUE) {
                    descriptionText.setEllipsize(null);
                    descriptionText.setMaxLines(Integer.MAX_VALUE);
                    readMoreText.setText(context.getString(R.string.show_less));
                } else {
                    descriptionText.setMaxLines(5);
                    descriptionText.setEllipsize(TextUtils.TruncateAt.END);
                    readMoreText.setText(context.getString(R.string.show_more));
                }
            });

            // Taps on the zoomable image are forwarded to the card's own click handler, so both
            // open the same full view.
            feedImage.setOnClickListener(v -> itemView.performClick());
            itemView.setOnClickListener(v -> {
                // Posts without any image do nothing on tap. Otherwise the full view receives the
                // image and thumbnail URLs, the time, the description, the author name and image,
                // and the ids.
                if (imagePath != null
                        || thumbnail != null) {
                    // Open new activity where user can scale the image easily
                    context.startActivity(new Intent(context, FullPostViewActivity.class)
                            .putExtra(context.getString(R.string.uid), postUserId)
                            .putExtra(context.getString(R.string.image), imagePath)
                            .putExtra(context.getString(R.string.time), postTime)
                            .putExtra(context.getString(R.string.description), postDescription)
                            .putExtra(context.getString(R.string.thumbnail), thumbnail)
                            .putExtra(context.getString(R.string.userImage), userImage)
                            .putExtra(context.getString(R.string.sample_name), userName)
                            .putExtra(context.getString(R.string.itemId), postId));
                }
            });

            // A long press reuses the more button's handler, so it opens the same context menu;
            // returning true consumes the press.
            itemView.setOnLongClickListener(v -> {
                moreButton.performClick();
                return true;
            });
            cameraButton.setOnClickListener(v -> {
                // Posting needs a current user whose e-mail is non-empty. The same check guards
                // commenting, liking and the header composer.
                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                } else {
                    // The action c_up, together with the post id, tells CreatePostActivity what
                    // kind of upload to start for this post.
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("c_up")
                            .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .putExtra(context.getString(R.string.itemId), postId));
                }
            });

            commentText.setOnClickListener(v -> {
                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                } else {
                    // The comment box opens CreatePostActivity with the action comment and the
                    // post id, rather than the comments list that the comment frame opens.
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("comment")
                            .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .putExtra(context.getString(R.string.itemId), postId));
                }
            });

            // The options were made INVISIBLE in onBindViewHolder and are shown again only now
            // that the post is bound.
            moreButton.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.VISIBLE);

            // Load ads once in a five post repetition. For posts only.
            if (position % 5 == 0
                    && !showUserHeader // No ads on the profile post feed.
                    && isRegularUser
                    && showAds) {
                // First we need to refresh the ad links with new ads
                fetchAdLinks();

                // Only rows at data index 0, 5, 10 and so on reach this block, not rows 4 or 6.
                // fetchAdLinks just re-picked a random entry, so two ad rows may show different
                // banners. If links are missing or isToFetch is off, the method ends here without
                // touching bannerImage.
                if (adImageUrl == null
                        || adRedirectUrl == null
                        || !remoteConfig.getBoolean("isToFetch")) {
                    return;
                }
                // The app logo is the placeholder while the banner image loads.
                ImageLoader.with(context).load(adImageUrl)
                        .placeholder(R.drawable.app_logo)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(bannerImage);
                // Each banner tap is logged to Firebase Analytics as SELECT_CONTENT, with the
                // image URL as the item id, and to Answers as a custom event, before the redirect
                // URL is opened.
                bannerImage.setOnClickListener(view -> {
                    // 1. Create a new bundle
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, adImageUrl);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "interstitial_ads");
                    // 2. Log the click to Firebase Analytics
                    FirebaseAnalytics mFAnalytics = FirebaseAnalytics.getInstance(context);
                    mFAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    // 3. Log the click to Fabric Answers
                    Answers.getInstance()
                            .logCustom(new CustomEvent("Clicked Interstitial Ads")
                                    .putCustomAttribute("Ad Type", "image"));
                    // 4. Send user to the specified link
                    try {
                        // Failures such as no app able to handle the parsed URI are caught and
                        // shown as a toast instead of crashing.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adRedirectUrl)));
                    } catch (Exception e) {
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Clear the previously added image or payload.
                bannerImage.setImageDrawable(null);
            }
        }

        /**
         * Called from the like-count snapshot listener. For example, 1 gives " 1 Like" and 3 gives
         * " 3 Likes". A count of 0 is still written, but the icon and switcher are hidden and
         * their click handlers removed.
         */
        void updateLikes(int counter) {
            // The second condition never changes the result once counter is greater than 1, so
            // plural is true exactly for counts of 2 or more.
            boolean plural = (counter > 1) & (counter != 0);
            String tag = plural ? " Likes" : " Like";
            likeCounterText.setText(" " + counterFormatter.format(counter) + tag);
            // showNext plays the switcher's transition on every update, even when the count is
            // unchanged.
            likeCounterSwitcher.showNext();

            animateView(likesIcon, Techniques.Bounce);

            if (counter > 0) {
                likesIcon.setVisibility(View.VISIBLE);
                likeCounterSwitcher.setVisibility(View.VISIBLE);

                // The likers list receives a slash-joined path of posts, the post id and likes,
                // for example posts/abc/likes, under the itemId key.
                likesIcon.setOnClickListener(v -> context.startActivity(new Intent(context, UserListActivity.class)
                        .putExtra(context.getString(R.string.itemId), context.getString(R.string.posts) + "/" + postId + "/" + context.getString(R.string.likes))));
                likeCounterSwitcher.setOnClickListener(v -> likesIcon.performClick());
            } else {
                likesIcon.setVisibility(View.GONE);
                likeCounterSwitcher.setVisibility(View.GONE);

                likesIcon.setOnClickListener(null);
                likeCounterSwitcher.setOnClickListener(null);
            }
        }

        /**
         * Called from the comment-count snapshot listener. The label is always " Komentar",
         * whatever the count; for example, 1 gives " 1 Komentar". A count of 0 hides the icon and
         * the switcher.
         */
        void updateComments(int counter) {
            commentCounterText.setText(" " + counterFormatter.format(counter) + " Komentar");
            commentCounterSwitcher.showNext();

            animateView(commentIcon, Techniques.Bounce);

            if (counter > 0) {
                commentIcon.setVisibility(View.VISIBLE);
                commentCounterSwitcher.setVisibility(View.VISIBLE);
            } else {
                commentIcon.setVisibility(View.GONE);
                commentCounterSwitcher.setVisibility(View.GONE);
            }
        }

        /**
         * Requires a signed-in user with a non-empty e-mail. It then checks for the user's like
         * document under the post: an existing one is removed through unlike, and otherwise one
         * holding the current time is added. Each failure shows a toast and repaints the heart as
         * not liked.
         */
        void toggleLike(String documentId) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                return;
            }

            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Map<String, Object> data = new HashMap<>();
            // The value is milliseconds since the epoch, stored under the key from the time string
            // resource.
            data.put(context.getResources().getString(R.string.time), new Date().getTime());
            firestore.a(context.getResources().getString(R.string.posts))
                    .a(documentId)
                    .a(context.getResources().getString(R.string.likes))
                    .a(userId)
                    .b()
                    .addOnSuccessListener(likeDocument -> {
                        // On a null result the tap changes nothing, and the icon keeps its current
                        // state.
                        if (likeDocument == null) return;
                        if (likeDocument.exists()) {
                            // Unlike if the post is already liked.
                            unlike(userId, documentId);
                        } else {
                            // Like the post since not liked already.
                            firestore.a(context.getResources().getString(R.string.posts))
                                    .a(documentId)
                                    .a(context.getResources().getString(R.string.likes))
                                    .a(userId)
                                    .a(data)
                                    .addOnSuccessListener(result -> likeButton.setImageResource(R.drawable.ic_favorite_solid))
                                    .addOnFailureListener(e -> {
                                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                                    });
                        }
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                    });
        }

        /**
         * Runs on the current user's like document for the post. Success paints the outline heart;
         * failure shows the error and restores the solid heart, since the like is still there.
         */
        void unlike(String userId, String documentId) {
            // Remove from the database
            firestore.a(context.getResources().getString(R.string.posts))
                    .a(documentId)
                    .a(context.getResources().getString(R.string.likes))
                    .a(userId)
                    .a()
                    .addOnSuccessListener(result -> likeButton.setImageResource(R.drawable.ic_favorite_stroke))
                    .addOnFailureListener(e -> {
                        Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        likeButton.setImageResource(R.drawable.ic_favorite_solid);
                    });
        }
    }

    /**
     * The composer header above the post list. Tapping the row opens CreatePostActivity with the
     * action post, and its camera button uses p_up. Both require a signed-in user with a non-empty
     * e-mail, and the holder loads the current user's thumbnail into its icon.
     */
    class PostHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CircleImageView headerIcon;

        PostHeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            headerIcon = itemView.findViewById(R.id.postHeaderIcon);
            ImageButton cameraButton = itemView.findViewById(R.id.cameraBtn);

            // Any auth listener left by an earlier header holder is removed before a new one is
            // added, so at most one header listener is registered. The listener only resets the
            // icon on sign-out; it does not load an avatar when a user signs in.
            if (authListener != null) FirebaseAuth.getInstance().removeAuthStateListener(authListener);
            FirebaseAuth.getInstance()
                    .addAuthStateListener(authListener = firebaseAuth -> {
                        if (firebaseAuth.getCurrentUser() == null)
                            headerIcon.setImageResource(R.drawable.ic_user);
                    });
            cameraButton.setOnClickListener(v -> {
                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(context, CreatePostActivity.class)
                            .setAction("p_up")
                            .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
                }
            });

            // Without a signed-in user who has an e-mail, the default icon stays and no user
            // document is looked up.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null || user.getEmail() == null || user.getEmail().isEmpty()) {
                headerIcon.setImageResource(R.drawable.ic_user);
                return;
            }

            firestore.a(context.getString(R.string.users))
                    .a(user.getUid())
                    .b()
                    .addOnSuccessListener(document -> {
                        // When the document exists, its thumbnail also goes into the adapter's
                        // userThumbnail for comment avatars. Rows that were already bound keep
                        // ic_user until they are bound again.
                        if (document.exists()) {
                            String thumbnail = document.getString(context.getString(R.string.thumbnail));
                            userThumbnail = thumbnail;

                            // Load images in the ImageView
                            if (thumbnail != null) {
                                ImageLoader.with(context).load(thumbnail)
                                        .placeholder(R.drawable.ic_user)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .listener(new CardImageListener(this))
                                        .into(headerIcon);
                            } else {
                                headerIcon.setImageResource(R.drawable.ic_user);
                            }

                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
        }

        /**
         * The same sign-in check as the camera button applies before CreatePostActivity opens with
         * the action post.
         */
        @Override
        public void onClick(View v) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(context, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
            } else {
                context.startActivity(new Intent(context, CreatePostActivity.class)
                        .setAction("post")
                        .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
            }
        }
    }

    /**
     * The profile header for userId. It loads the name, e-mail and image from the user's document
     * and then attaches a realtime database listener on users/userId. That listener is handed to
     * the adapter so the detach callback can remove it.
     */
    class UserHeaderViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView statusText;
        private final AppCompatTextView nameText;
        private final CircleImageView imageView;
        private final ProgressBar progressBar;
        private final AppCompatTextView emailText;
        /**
         * A reference to the realtime database root; the users/userId child is built from it when
         * the listener is attached.
         */
        private final com.google.firebase.database.DatabaseReference database = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        final PostFeedAdapter adapter = PostFeedAdapter.this;

        UserHeaderViewHolder(View itemView) {
            super(itemView);

            statusText = itemView.findViewById(R.id.userStatus);
            nameText = itemView.findViewById(R.id.userName);
            imageView = itemView.findViewById(R.id.userImage);
            emailText = itemView.findViewById(R.id.userEmail);
            progressBar = itemView.findViewById(R.id.userProgress);

            // Without a userId nothing is loaded, and the progress bar stays visible.
            if (userId == null) return;

            firestore.a(context.getString(R.string.users))
                    .a(userId)
                    .b()
                    .addOnSuccessListener(document -> {
                        // A missing document leaves the views empty and the progress bar visible;
                        // failures only show a toast.
                        if (document.exists()) {
                            String name = document.getString(context.getString(R.string.fname)) + " " + document.getString(context.getString(R.string.lname));
                            String image = document.getString(context.getString(R.string.image));
                            String thumbnail = document.getString(context.getString(R.string.thumbnail));
                            // The profile user's thumbnail becomes the adapter's userThumbnail, so
                            // post rows bound afterwards use it as their comment avatar.
                            userThumbnail = thumbnail;

                            // Load images in the ImageView
                            if (image != null || thumbnail != null) {
                                ImageLoader.with(context).load(image)
                                        .thumbnail(ImageLoader.with(context).load(thumbnail))
                                        .placeholder(R.drawable.ic_user)
                                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                                        .listener(new PreviewImageListener(this))
                                        .into(imageView);
                            } else {
                                imageView.setImageResource(R.drawable.ic_user);
                            }
                            nameText.setText(name);
                            emailText.setText(document.getString(context.getString(R.string.emailAd)));

                            // Listen to the user's entry in the realtime database
                            PresenceListener statusListener = new PresenceListener(this);
                            // The listener is attached only after the document read succeeds and
                            // exists. It is then stored in userListener, so
                            // onDetachedFromRecyclerView can remove it from the same path.
                            database.child(context.getResources()
                                    .getString(R.string.users))
                                    .child(userId)
                                    .addValueEventListener(statusListener);
                            userListener = statusListener;
                            // The spinner is hidden only on this success path.
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(context, "Error : " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
