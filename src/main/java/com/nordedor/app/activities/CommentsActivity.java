/*
 * Shows the comments under one post and lets the signed-in user add a comment with an optional
 * cropped image. onCreate checks the intent, loads a first page of comments ordered descending by
 * the time field, and registers a live listener on the same posts/postId/comments path. Scrolling
 * to the bottom calls loadMorePosts, which continues from lastDocument and appends to the end of
 * posts. The listener inserts new comments at the top, replaces modified ones and drops removed
 * ones, so both paths share posts and the adapter. Sending does not write here; it hands the text,
 * image URI and comments path to the UploadTask service.
 */
package com.nordedor.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;
import com.nordedor.app.R;
import com.nordedor.app.adapters.CommentAdapter;
import com.nordedor.app.models.Post;
import com.nordedor.app.utils.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class CommentsActivity extends AppCompatActivity {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Backing list shared with CommentAdapter; page loads append to its end and the listener
     * inserts at index 0, so every change must be followed by the matching adapter notify call to
     * keep positions in step.
     */
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * Stays true until the first page has been handled or has come back empty; while it is true
     * the listener does not insert ADDED comments, so a comment is not shown twice during the
     * initial load.
     */
    private boolean firstLoad = true;
    /**
     * Set while a loadMorePosts request is running, so repeated onScrolled calls at the bottom
     * start only one request.
     */
    private boolean isLoading;
    /**
     * True until the listener's first non-null snapshot has been processed; ADDED changes in that
     * snapshot are skipped.
     */
    private boolean firstSnapshot = true;

    /**
     * Cropped image for the next comment; null means no attachment, and send accepts a comment
     * with only an image when the text is blank.
     */
    private Uri attachmentUri;
    private String postId;
    private String commentsPath;

    private AppCompatEditText commentEditText;
    private AppCompatImageButton cameraButton;
    private AppCompatImageView postImageView;
    private CircleImageView removeImageButton;
    private RecyclerView commentRecycler;
    /**
     * Last document of the most recently loaded page and the continuation point for loadMorePosts;
     * while it is null, loadMorePosts returns at once.
     */
    private DocumentSnapshot lastDocument;
    private ListenerRegistration commentListener;
    private Query commentQuery;
    private RelativeLayout postImageWrapper;
    private AppCompatTextView noContentText;
    private CommentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        postId = getIntent().getStringExtra(getString(R.string.itemId));

        // Both the post id and the sample_name extra are required, and so is an action bar because
        // the title is set on it; without any of them the activity closes before any view or query
        // is set up.
        if (postId == null || getIntent().getStringExtra(getString(R.string.sample_name)) == null ||
                getSupportActionBar() == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(getIntent().getStringExtra(getString(R.string.sample_name)) + "'s post");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Built from the posts and comments string resources around the post id, matching the
        // query and listener paths below, and passed to UploadTask as the write location.
        commentsPath = getString(R.string.posts) + "/" + postId + "/" + getString(R.string.comments);

        AppCompatImageButton sendButton = findViewById(R.id.sendBtn);
        cameraButton = findViewById(R.id.cameraBtn);
        commentEditText = findViewById(R.id.commentEditTxt);
        postImageView = findViewById(R.id.postImage);
        removeImageButton = findViewById(R.id.removeImage);
        commentRecycler = findViewById(R.id.commentRecycler);
        postImageWrapper = findViewById(R.id.postImageWrapper);
        noContentText = findViewById(R.id.noContent);

        commentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list cannot move further down; this
                // fires on every scroll event at the bottom, so loadMorePosts relies on its own
                // guards to avoid duplicate requests.
                if (!recyclerView.canScrollVertically(1) && !isDestroyed()) {
                    loadMorePosts();
                }
            }
        });

        adapter = new CommentAdapter(this, posts, postId);
        layoutManager = new LinearLayoutManager(this);
        commentRecycler.setLayoutManager(layoutManager);
        commentRecycler.setAdapter(adapter);

        // A fixed size lets RecyclerView skip relayout of itself when items change; the view cache
        // and pool caps limit how many row views are kept.
        commentRecycler.setHasFixedSize(true);
        commentRecycler.setItemViewCacheSize(5);
        commentRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // Request runtime permission and crop image when the user click on the camera button
        cameraButton.setOnClickListener(view -> {
            // Runtime permission checks exist only from Android 6.0 (M); on older versions the
            // permission is granted at install, so cropping starts directly. Request code 1 is
            // matched in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    startImageCrop();
                }
            } else {
                startImageCrop();
            }
        });

        // Removes the selected image and set attachmentUri to null
        removeImageButton.setOnClickListener(view -> {
            postImageWrapper.setVisibility(View.GONE);
            postImageView.setImageURI(null);
            attachmentUri = null;
        });

        // Send comment with selected image and description
        sendButton.setOnClickListener(view -> {
            if (commentEditText.getText() == null) {
                return;
            }
            // A comment needs either non-blank text or an image; for example "   " with no image
            // is ignored, while "   " plus an image is sent with the raw text.
            if (commentEditText.getText().toString().trim().isEmpty() && attachmentUri == null) {
                return;
            }
            // Requires a signed-in user with a non-empty email; that user's uid is sent as
            // user_id.
            if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(this, "Sorry, you need to sign in first.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // From Android 8.0 (O) the upload is started with startForegroundService, and with
            // plain startService on older versions; both intents carry the same extras, with
            // is_update always false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, UploadTask.class)
                        .putExtra("is_update", false)
                        .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .putExtra("path", commentsPath)
                        .putExtra("attachment", attachmentUri)
                        .putExtra("time_posted", new Date())
                        .putExtra("description", commentEditText.getText().toString()));
            } else {
                startService(new Intent(this, UploadTask.class)
                        .putExtra("is_update", false)
                        .putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .putExtra("path", commentsPath)
                        .putExtra("attachment", attachmentUri)
                        .putExtra("time_posted", new Date())
                        .putExtra("description", commentEditText.getText().toString()));
            }
            // The intent extras were already built from the current text and attachmentUri, so
            // clearing afterwards does not affect the upload; performClick reuses the remove-image
            // handler to hide the preview and null attachmentUri.
            commentEditText.setText(null);
            removeImageButton.performClick();
        });

        // First-page query on posts/postId/comments, ordered descending by the time field, with
        // the argument 8L; loadMorePosts builds the same chain with lastDocument and 5L.
        commentQuery = firestore.a(getResources().getString(R.string.posts))
                .a(postId)
                .a(getResources().getString(R.string.comments))
                .a(getResources().getString(R.string.time),
                        Query.Direction.DESCENDING)
                .a(8L);

        commentQuery.a().addOnCompleteListener(result -> {
            if (result.isSuccessful()) {
                // An empty or missing result still clears firstLoad so the listener can start
                // inserting new comments, but lastDocument stays null so paging never starts, and
                // the no-content text stays visible.
                if (result.getResult() == null || result.getResult().isEmpty()) {
                    firstLoad = false;
                    return;
                }
                int i = 0;
                if (firstLoad) {
                    posts.clear();
                    // The last element of the result is kept as the continuation point; for
                    // example, with 8 results it is the one at index 7.
                    lastDocument = result.getResult().b().get(result.getResult().size() - 1);
                }
                for (DocumentSnapshot doc : result.getResult()) {
                    // requireNonNull throws if a document does not map to a Post; withId attaches
                    // the document id that the listener later matches against DocumentID.
                    Post post = Objects.requireNonNull(doc.a(Post.class)).withId(doc.d());
                    posts.add(post);
                    adapter.notifyItemInserted(posts.size() - 1);
                    Log.i("Comments", "Data fetched from " +
                            (doc.e().a() ? "Local" : "Server") +
                            "\n" + doc.b());
                    // firstLoad flips only after the last document in the loop is appended; for
                    // example, with 8 results this happens when i reaches 7.
                    if (i++ == result.getResult().size() - 1) {
                        firstLoad = false;
                    }
                }
                noContentText.setVisibility(View.GONE);
            }
        });

        // Live listener on the same comments path, with no ordering or size argument; it runs
        // until onDestroy removes the registration.
        commentListener = firestore.a(getResources().getString(R.string.posts))
                .a(postId)
                .a(getResources().getString(R.string.comments))
                .a((documentSnapshots, e) -> {
                    // Errors are only logged; a null snapshot then skips all processing and leaves
                    // firstSnapshot unchanged.
                    if (e != null) {
                        Log.w("Comments", "ERROR : ", e);
                    }
                    if (documentSnapshots != null) {
                        for (DocumentChange dc : documentSnapshots.a()) {
                            switch (dc.b()) {
                                case ADDED:
                                    // The first snapshot lists the comments the page queries load
                                    if (firstSnapshot) {
                                        break;
                                    }
                                    // New comments go to the top of the list only once the first
                                    // page is in, and only when the snapshot's c().a() check is
                                    // false.
                                    if (!firstLoad &&
                                            !documentSnapshots.c().a()) {
                                        Post post = dc.a().a(Post.class).withId(dc.a().d());
                                        posts.add(0, post);
                                        adapter.notifyItemInserted(0);
                                        // Inserting at 0 shifts every existing row down by one, so
                                        // all rows from 0 are marked changed to rebind them.
                                        adapter.notifyItemRangeChanged(0, posts.size());
                                        if (noContentText.getVisibility() == View.VISIBLE) {
                                            noContentText.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                case MODIFIED:
                                    // Linear search by document id; only comments already in posts
                                    // are updated, and changes to comments not yet paged in are
                                    // ignored.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (dc.a().d().equals(posts.get(i).DocumentID)) {
                                            Post post = dc.a().a(Post.class).withId(dc.a().d());
                                            posts.set(i, post);
                                            adapter.notifyItemChanged(i);
                                            Log.i("Comments", "Updated Post: " + posts.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;
                                case REMOVED:
                                    // Removes the first matching comment and stops; the range
                                    // change rebinds the rows from the removed index onward, which
                                    // shifted up by one.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (dc.a().d().equals(posts.get(i).DocumentID)) {
                                            Log.i("Comments", "Removed Post: " + posts.get(i).getDescription());
                                            posts.remove(i);
                                            adapter.notifyItemRemoved(i);
                                            adapter.notifyItemRangeChanged(i, posts.size());
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                        // Set only after the whole first snapshot is processed, so only ADDED
                        // changes from later snapshots are inserted.
                        firstSnapshot = false;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, which is the storage permission asked for by the camera
        // button.
        switch (requestCode) {
            case 1: {
                // Crop when granted, otherwise show a SnackBar with an action opening settings
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_LONG).show();
                    startImageCrop();

                } else {
                    showPermissionDenied(this, cameraButton);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The crop screen returns under the library's request code; RESULT_OK stores the cropped
        // URI and shows the preview, the error code shows a Snackbar, and a cancel leaves the
        // current attachment unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                attachmentUri = result.getUri();
                postImageView.setImageURI(attachmentUri);
                postImageWrapper.setVisibility(View.VISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(cameraButton, "Error: " + result.getError().getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home arrow acts; it goes through
        // onBackPressed so it shares the scroll-to-top behaviour.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // canScrollVertically(-1) is true when the list is scrolled away from the top; the first
        // back press scrolls to the newest comment, and only a press at the top leaves the
        // activity.
        if (commentRecycler.canScrollVertically(-1)) {
            commentRecycler.smoothScrollToPosition(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from touching posts and the adapter
        // after the activity is gone; the null checks cover onCreate having finished early.
        if (commentListener != null) {
            commentListener.remove();
        }
        if (commentRecycler != null) {
            commentRecycler.setAdapter(null);
        }
        if (layoutManager != null) {
            layoutManager.setRecycleChildrenOnDetach(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the next page after lastDocument and appends it to the bottom of posts; returns at
     * once when no page has loaded yet or a request is already running.
     */
    private void loadMorePosts() {
        if (lastDocument == null) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Same chain as the first page but continuing from lastDocument with the argument 5L; the
        // result replaces commentQuery.
        commentQuery = firestore.a(getResources().getString(R.string.posts))
                .a(postId)
                .a(getResources().getString(R.string.comments))
                .a(getResources().getString(R.string.time),
                        Query.Direction.DESCENDING)
                .a(lastDocument).a(5L);

        commentQuery.a().addOnCompleteListener(result -> {
            // Cleared before success is checked, so a failed request does not block later
            // scroll-triggered loads.
            isLoading = false;
            if (result.isSuccessful()) {
                // An empty page leaves lastDocument unchanged, so each later scroll to the bottom
                // repeats the same request.
                if (result.getResult() != null && !result.getResult().isEmpty()) {
                    lastDocument = result.getResult().b().get(result.getResult().size() - 1);

                    for (DocumentSnapshot doc : result.getResult()) {
                        Post post = Objects.requireNonNull(doc.a(Post.class)).withId(doc.d());
                        posts.add(post);
                        adapter.notifyItemInserted(posts.size() - 1);
                        Log.i("Comments", "Data fetched from " +
                                (doc.e().a() ? "Local" : "Server") +
                                "\n" + doc.b());
                    }
                }
            } else {
                // The toast is skipped when the callback arrives after the activity has been
                // destroyed.
                if (!isDestroyed()) {
                    Toast.makeText(this, "Error: " + Objects.requireNonNull(result.getException()).getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows a Permission denied Snackbar with an action that opens settings to grant the permission
     */
    private void showPermissionDenied(final Context context, View view) {
        Snackbar snackbar = Snackbar.make(view,
                "Permission denied.", Snackbar.LENGTH_LONG);
        // The Settings action opens this app's details screen in system settings, where the
        // permission can be granted manually.
        snackbar.setAction("Settings", v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.nordedor.app", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    /**
     * Opens the crop screen with guidelines and a fixed 4:3 aspect ratio; the result comes back in
     * onActivityResult.
     */
    private void startImageCrop() {
        CropImage.ActivityBuilder cropImage = CropImage.activity()
                .setActivityTitle("Crop it!")
                .setActivityMenuIconColor(getResources().getColor(android.R.color.white))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(4, 3);
        cropImage.start(this);
    }
}
