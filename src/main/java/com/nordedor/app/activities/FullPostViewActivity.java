/*
 * Shows one post full screen from values passed in the launching intent, and keeps its like and
 * comment counts and the viewer's own like state current through three Firestore snapshot
 * listeners that onCreate registers and onDestroy removes. Tapping the like area reads the
 * viewer's like document and then either deletes it or writes it, while the listeners redraw the
 * counters. A context menu offers edit and delete to the post's author and image download to
 * everyone, with the download waiting on storage write permission. Tapping the image shows or
 * hides the overlay of post details.
 */
package com.nordedor.app.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.nordedor.app.R;
import com.nordedor.app.utils.CountFormatter;
import com.nordedor.app.utils.DownloadTask;
import com.nordedor.app.utils.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FullPostViewActivity extends AppCompatActivity
        implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
    /**
     * Set in onCreate and removed in onDestroy; this one stays null when nobody was signed in at
     * creation, so every removal is null-checked.
     */
    private ListenerRegistration likesRegistration;
    private ListenerRegistration userLikeRegistration;
    private ListenerRegistration commentsRegistration;
    /**
     * Overlay holding the post details; the image tap toggles it, and it anchors the context menu
     * and the permission snackbar.
     */
    private RelativeLayout immersiveView;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final CountFormatter numberFormat = new CountFormatter();
    /**
     * All read from the launching intent in onCreate; postPath is built from postId and used by
     * every listener and like write.
     */
    private String postPath, postId, userId, imageUrl, description;
    private AppCompatImageView likeButton, likesSmallIcon, commentSmallIcon;
    private TextSwitcher likesCounterSwitcher, commentCounterSwitcher;
    private AppCompatTextView likeCounter, commentCounter, likeText;
    private LinearLayout summaryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_post_view);
        Intent intent = getIntent();
        postId = intent.getStringExtra(getString(R.string.itemId));
        String name = intent.getStringExtra(getString(R.string.sample_name));
        String timePosted = intent.getStringExtra(getString(R.string.time));
        description = intent.getStringExtra(getString(R.string.description));
        String profileImageUrl = intent.getStringExtra(getString(R.string.userImage));
        imageUrl = intent.getStringExtra(getString(R.string.image));
        String thumbnailUrl = intent.getStringExtra(getString(R.string.thumbnail));
        userId = intent.getStringExtra(getString(R.string.uid));
        // Without an id no Firestore path can be built, so the screen closes before any view or
        // listener is set up.
        if (postId == null) {
            finish();
            return;
        }
        // The posts resource string, a slash, then the id, giving a collection/document path;
        // Firestore's document() needs an even number of segments, so the resource must name a
        // single collection.
        postPath = getResources().getString(R.string.posts) + "/" + postId;
        immersiveView = findViewById(R.id.immersiveView);
        ImageButton btnMore = findViewById(R.id.btnMore);
        // This activity fills the menu for the button, which is what makes onCreateContextMenu run
        // when the button's click opens the menu.
        btnMore.setOnCreateContextMenuListener(this);
        likeButton = findViewById(R.id.btnLike);
        likesSmallIcon = findViewById(R.id.likesSmall);
        commentSmallIcon = findViewById(R.id.commentSmall);
        AppCompatTextView nameTxt = findViewById(R.id.userName);
        AppCompatTextView timePostedTxt = findViewById(R.id.timePosted);
        likeText = findViewById(R.id.likeTxt);
        FrameLayout likeFrame = findViewById(R.id.likeFrame);
        likeCounter = findViewById(R.id.likeCounter);
        FrameLayout commentFrame = findViewById(R.id.commentFrame);
        AppCompatTextView descriptionTxt = findViewById(R.id.descriptionTxt);
        commentCounter = findViewById(R.id.commentCounter);
        summaryLayout = findViewById(R.id.summaryLinear);
        likesCounterSwitcher = findViewById(R.id.tsLikesCounter);
        commentCounterSwitcher = findViewById(R.id.tsCommentCounter);
        CircleImageView userProfileImage = findViewById(R.id.ivUserProfile);
        PhotoView imageView = findViewById(R.id.fullImage);
        nameTxt.setText(name);
        timePostedTxt.setText(timePosted);
        nameTxt.setBackground(null);
        timePostedTxt.setBackground(null);
        descriptionTxt.setText(description);
        Linkify.addLinks(descriptionTxt, Linkify.ALL);
        imageView.setOnClickListener(v -> toggleImmersiveView());
        if (profileImageUrl != null) {
            // Both listener methods return false, so the loader goes on with its normal handling
            // and puts the result or the error into the view itself.
            ImageLoader.with(this)
                    .load(profileImageUrl)
                    .placeholder(R.drawable.ic_user)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(userProfileImage);
        } else {
            userProfileImage.setImageResource(R.drawable.ic_user);
        }
        // Runs when either address is present, so a post that arrives with only a thumbnail still
        // gets a load request.
        if (imageUrl != null || thumbnailUrl != null) {
            // The thumbnail is shown while the full image loads
            ImageLoader.with(this)
                    .load(imageUrl)
                    .thumbnail(ImageLoader.with(this).load(thumbnailUrl))
                    .placeholder(R.drawable.ic_full_image)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        }
        // The listener fires once with the current comments and again on every change; size()
        // counts every comment document, errors skip the update, and exceptions thrown while
        // updating views are swallowed.
        commentsRegistration = firestore.document(postPath).collection(getResources().getString(R.string.comments))
                .addSnapshotListener((value, e) -> {
                    if (e != null) return;
                    if (value != null)
                        try {
                            updateCommentCount(value.size());
                        } catch (Exception ignored) {
                        }
                });
        // Same pattern for the likes subcollection, where each document is one user's like.
        likesRegistration = firestore.document(postPath).collection(getResources().getString(R.string.likes))
                .addSnapshotListener((value, e) -> {
                    if (e != null) return;
                    if (value != null)
                        try {
                            updateLikeCount(value.size());
                        } catch (Exception ignored) {
                        }
                });
        // Registered only for a signed-in user, since the listened document is keyed by that
        // user's uid; the icon and text colour follow whether the document exists, including
        // changes made from other devices.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            // Tracks whether the signed-in user has liked this post
            userLikeRegistration = firestore.document(postPath).collection(getResources().getString(R.string.likes))
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .addSnapshotListener((snapshot, e) -> {
                        if (e != null) return;
                        if (snapshot != null && snapshot.exists()) {
                            likeButton.setImageResource(R.drawable.ic_favorite_solid);
                            likeText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                            likeText.setTextColor(Color.WHITE);
                        }
                    });
        // The animation plays at once, before the Firestore read and write finish, and plays even
        // when the user is signed out.
        likeFrame.setOnClickListener(v -> {
            toggleLike(postPath);
            animate(likeButton, Techniques.RubberBand);
        });
        commentFrame.setOnClickListener(v -> startActivity(
                new Intent(this, CommentsActivity.class)
                        .putExtra(getString(R.string.itemId), postId)
                        .putExtra(getString(R.string.sample_name), name)));
        // Asks the parent to show a menu for the button; the menu items come from
        // onCreateContextMenu.
        btnMore.setOnClickListener(v -> immersiveView.showContextMenuForChild(v));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && user.getUid().equals(userId)) {
            menu.add(0, 0, 0, getString(R.string.edit_post)).setOnMenuItemClickListener(this);
            menu.add(0, 1, 1, getString(R.string.delete_post)).setOnMenuItemClickListener(this);
        }
        menu.add(0, 2, 2, getString(R.string.download_image)).setOnMenuItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userLikeRegistration != null) userLikeRegistration.remove();
        if (likesRegistration != null) likesRegistration.remove();
        if (commentsRegistration != null) commentsRegistration.remove();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Passes the post's current text, id, owner and image address so the create screen
                // can open in its update mode; this screen then finishes.
                Intent intent = new Intent(this, CreatePostActivity.class);
                intent.setAction("update_p");
                intent.putExtra("desc", description);
                intent.putExtra(getString(R.string.itemId), postId);
                intent.putExtra("user_id", userId);
                intent.putExtra("uri", imageUrl);
                startActivity(intent);
                finish();
                break;
            case 1:
                // The delete is not awaited: the screen goes back at once and a failed delete goes
                // unreported.
                firestore.collection(getString(R.string.posts)).document(postId).delete();
                onBackPressed();
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // From Android O on, a service started from the app must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(this, DownloadTask.class)
                                .putExtra("extra_download_path", imageUrl));
                    else
                        startService(new Intent(this, DownloadTask.class)
                                .putExtra("extra_download_path", imageUrl));
                } else
                    requestWritePermission(immersiveView);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0)
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Successful! You can now save images.", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: a count of 1 gives the " Like" suffix, 2 or more give " Likes", and 0 also gives "
     * Like" but the icon and switcher are hidden. The text is set on likeCounter, and showNext
     * advances the switcher between its children. The bounce plays on every update, and the
     * summary row is made visible by the first snapshot from either listener.
     */
    private void updateLikeCount(int count) {
        boolean hasLikes = count > 0;
        String suffix = count > 1 ? " Likes" : " Like";
        likeCounter.setText(" " + numberFormat.format(count) + suffix);
        likesCounterSwitcher.showNext();
        animate(likesSmallIcon, Techniques.Bounce);
        if (hasLikes) {
            likesSmallIcon.setVisibility(View.VISIBLE);
            likesCounterSwitcher.setVisibility(View.VISIBLE);
        } else {
            likesSmallIcon.setVisibility(View.GONE);
            likesCounterSwitcher.setVisibility(View.GONE);
        }
        summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * When the system says a rationale should be shown, typically after an earlier denial, the
     * request waits for the snackbar's ALLOW tap; otherwise it is made at once after a short
     * toast.
     */
    private void requestWritePermission(View v) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            Snackbar.make(v, "Write permission is required to save image to gallery",
                    Snackbar.LENGTH_LONG)
                    .setAction("ALLOW", actionView -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0))
                    .show();
        else {
            Toast.makeText(this, "Permission Required!", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Only INVISIBLE switches to VISIBLE; any other state, GONE included, becomes INVISIBLE, which
     * hides the overlay but keeps its layout space.
     */
    private void toggleImmersiveView() {
        if (immersiveView.getVisibility() == View.INVISIBLE)
            immersiveView.setVisibility(View.VISIBLE);
        else
            immersiveView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the user's like document first: if it exists the like is removed, otherwise it is
     * written with the current time in epoch milliseconds under the time key. The icon changes
     * only after the write or delete succeeds, and any failure shows the error and sets the icon
     * back.
     */
    private void toggleLike(String postPath) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Shadows the field userId, which holds the post owner's id, with the viewer's own
            // uid.
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Map<String, Object> timestamp = new HashMap<>();
            timestamp.put(getResources().getString(R.string.time), new Date().getTime());
            firestore.document(postPath).collection(getResources().getString(R.string.likes))
                    .document(userId)
                    .get()
                    .addOnSuccessListener(likeDocument -> {
                        // A null snapshot leaves both the icon and the stored like unchanged.
                        if (likeDocument == null) return;
                        if (likeDocument.exists())
                            removeLike(userId, postPath);
                        else
                            firestore.document(postPath).collection(getResources().getString(R.string.likes))
                                    .document(userId)
                                    .set(timestamp)
                                    .addOnSuccessListener(unused -> likeButton
                                            .setImageResource(R.drawable.ic_favorite_solid))
                                    .addOnFailureListener(e -> {
                                        Toast.makeText(this, "Error : " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                        likeButton
                                                .setImageResource(R.drawable.ic_favorite_stroke);
                                    });
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(this, "Error : " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        likeButton.setImageResource(R.drawable.ic_favorite_stroke);
                    });
        } else
            Toast.makeText(this, "Sorry, you need to sign in first.",
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * On failure the like still exists, so the icon is set back to filled.
     */
    private void removeLike(String userId, String postPath) {
        firestore.document(postPath).collection(getResources().getString(R.string.likes))
                .document(userId).delete()
                .addOnSuccessListener(aVoid -> likeButton.setImageResource(R.drawable.ic_favorite_stroke))
                .addOnFailureListener(e -> {
                    Toast.makeText(FullPostViewActivity.this, "Error : " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    likeButton.setImageResource(R.drawable.ic_favorite_solid);
                });
    }

    /**
     * Works like updateLikeCount, but the label after the number is the same for every count.
     */
    private void updateCommentCount(int count) {
        commentCounter.setText(" " + numberFormat.format(count) + " Komentar");
        commentCounterSwitcher.showNext();
        animate(commentSmallIcon, Techniques.Bounce);
        if (count > 0) {
            commentSmallIcon.setVisibility(View.VISIBLE);
            commentCounterSwitcher.setVisibility(View.VISIBLE);
        } else {
            commentSmallIcon.setVisibility(View.GONE);
            commentCounterSwitcher.setVisibility(View.GONE);
        }
        summaryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each call plays the given YoYo technique on the view for 700 ms.
     */
    private void animate(View view, Techniques techniques) {
        YoYo.with(techniques)
                .duration(700)
                .playOn(view);
    }
}
