/*
 * Screen for writing or editing a post or a comment, with an optional cropped image. The intent
 * action sets the title and the path the text is written to, and the p_up and c_up actions open
 * the image picker straight away. The desc and uri extras prefill an existing description and
 * image. Submitting requires a non-blank description, then passes the path, user id, image URI and
 * text to the UploadTask service, posts an UpdateMainActivityView event and closes. Picking an
 * image goes through the permission check and the crop screen to onActivityResult, which sets
 * attachmentUri.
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
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nordedor.app.R;
import com.nordedor.app.models.UpdateMainActivityView;
import com.nordedor.app.utils.UploadTask;
import com.nordedor.app.utils.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class CreatePostActivity extends AppCompatActivity {

    /**
     * Image to upload; set from the crop result or the uri extra, and reset to null by the remove
     * button.
     */
    private Uri attachmentUri;
    private AppCompatButton submitButton;
    private TextInputLayout descriptionLayout;
    private TextInputEditText descriptionEditText;
    private AppCompatImageView postImageView;
    private AppCompatImageButton addImageButton;
    /**
     * Taken from the user_id extra and passed unchanged to UploadTask; null if the extra is
     * missing.
     */
    private String userId;
    /**
     * Write location handed to UploadTask, chosen from the intent action in onCreate; stays null
     * when there is no action, no action bar or an action not listed below.
     */
    private String postPath;
    private CircleImageView removeImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        userId = getIntent().getStringExtra("user_id");
        submitButton = findViewById(R.id.submitPost);
        addImageButton = findViewById(R.id.addImage);
        postImageView = findViewById(R.id.postImage);
        removeImageButton = findViewById(R.id.removeImage);
        descriptionEditText = findViewById(R.id.descriptionPost);
        descriptionLayout = findViewById(R.id.postDescription);

        // Request runtime permission and crop image when the user click on the camera button
        addImageButton.setOnClickListener(view -> {
            // Below Android 6.0 there is no runtime permission, so cropping starts directly;
            // request code 1 is matched in onRequestPermissionsResult.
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

        // All action handling, including the description prefill, needs both an action and an
        // action bar; otherwise the title, postPath and prefill are all skipped.
        if (getIntent().getAction() != null) {
            if (getSupportActionBar() != null) {

                // p_up and c_up start the image flow immediately, then get the same title and path
                // as post and comment below.
                if (getIntent().getAction().equals("p_up")){
                    addImageButton.performClick();
                }

                if (getIntent().getAction().equals("c_up")){
                    addImageButton.performClick();
                }

                // A new post writes to the posts resource alone; a new comment writes to the posts
                // resource, the itemId extra and the comments resource joined with slashes.
                if (getIntent().getAction().equals("post") || getIntent().getAction().equals("p_up")) {
                    getSupportActionBar().setTitle("Write your new post");
                    postPath = getString(R.string.posts);
                } else if (getIntent().getAction().equals("comment") || getIntent().getAction().equals("c_up")) {
                    getSupportActionBar().setTitle("Write your new comment");
                    postPath = getString(R.string.posts)
                            + "/" + getIntent().getStringExtra(
                                getString(R.string.itemId)
                    )
                            + "/" + getString(R.string.comments);
                }

                // Updates point at an existing document: update_p at the itemId post, and update_c
                // at the commentId comment under that post.
                if (getIntent().getAction().equals("update_p")) {
                    getSupportActionBar().setTitle("Update your post");
                    postPath = getString(R.string.posts)
                            + "/" + getIntent().getStringExtra(
                                    getString(R.string.itemId)
                    );
                } else if (getIntent().getAction().equals("update_c")) {
                    getSupportActionBar().setTitle("Update your comment");
                    postPath = getString(R.string.posts)
                            + "/" + getIntent().getStringExtra(
                                getString(R.string.itemId)
                    )
                            + "/" + getString(R.string.comments)
                            + "/" + getIntent().getStringExtra(
                                getString(R.string.commentId)
                    );
                }
 
                // Prefill the description when one is passed in
                if (getIntent().getStringExtra("desc") != null) {
                    descriptionEditText.setText(getIntent().getStringExtra("desc"));
                }
            }
        }
 
        // A uri extra loads the image through ImageLoader with the DATA disk cache strategy and
        // keeps the same URI as attachmentUri, so submitting without changes sends it again.
        if (getIntent().getStringExtra("uri") != null) {
            ImageLoader.with(this)
                    .load(getIntent().getStringExtra("uri"))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(postImageView);
            attachmentUri = Uri.parse(getIntent().getStringExtra("uri"));
            removeImageButton.setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(view -> {
            descriptionEditText.clearFocus();
            descriptionLayout.setError(null);
            // A null Editable leaves isAllDataComplete true, so only blank non-null text blocks
            // the submit; an image alone is not enough here.
            boolean isAllDataComplete = true;
            if (descriptionEditText.getText() != null) {
                if (descriptionEditText.getText().toString().trim().isEmpty()) {
                    descriptionEditText.requestFocus();
                    descriptionLayout.setError("This field is required.");
                    playWobble(descriptionLayout);
                    isAllDataComplete = false;
                }
            }
            if (isAllDataComplete) {
                // Disabled before the upload starts, so a second tap cannot start a duplicate
                // UploadTask while the screen closes.
                submitButton.setEnabled(false);
                // From Android 8.0 (O) the upload starts as a foreground service; is_update is
                // true only for the update_p and update_c actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     startForegroundService(new Intent(this, UploadTask.class)
                                .putExtra("is_update", getIntent().getAction().equals("update_p") ||
                                        getIntent().getAction().equals("update_c"))
                                .putExtra("user_id", userId)
                                .putExtra("path", postPath)
                                .putExtra("attachment", attachmentUri)
                                .putExtra("time_posted", new Date())
                                .putExtra("description", descriptionEditText.getText().toString()));
                } else { 
                     startService(new Intent(this, UploadTask.class)
                                .putExtra("is_update", getIntent().getAction().equals("update_p") ||
                                        getIntent().getAction().equals("update_c"))
                                .putExtra("user_id", userId)
                                .putExtra("path", postPath)
                                .putExtra("attachment", attachmentUri)
                                .putExtra("time_posted", new Date())
                                .putExtra("description", descriptionEditText.getText().toString()));
                }
                // The event is posted right after the service is started, not when the upload
                // finishes, and onBackPressed then closes this screen.
                EventBus.getDefault().post(new UpdateMainActivityView(0));
                onBackPressed();
            }
        });

        // Removes the selected image and set attachmentUri to null
        removeImageButton.setOnClickListener(view -> {
            // Clears any ImageLoader request on the view, including a prefilled uri image, before
            // the bitmap is removed; INVISIBLE keeps the button's layout space.
            ImageLoader.with(this).clear(postImageView);
            removeImageButton.setVisibility(View.INVISIBLE);
            postImageView.setImageURI(null);
            attachmentUri = null;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from the add-image button is handled; a grant starts cropping, and a
        // denial shows the settings Snackbar anchored on that button.
        switch (requestCode) {
            case 1: {
                // Crop when granted, otherwise show a SnackBar with an action opening settings
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_LONG).show();
                    startImageCrop();
                    
                } else {
                    showPermissionDenied(this, addImageButton);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Crop results arrive under the library's request code; RESULT_OK replaces attachmentUri
        // and the preview, the error code shows a Snackbar, and a cancel keeps the previous image.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                attachmentUri = result.getUri();
                postImageView.setImageURI(attachmentUri);
                removeImageButton.setVisibility(View.VISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(addImageButton, "Error: " + result.getError().getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Crop screen with guidelines and a fixed 4:3 ratio; the result is handled in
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

    /**
     * Shows a Permission denied Snackbar with an action that opens settings to grant the permission
     */
    private void showPermissionDenied(final Context context, View view) {
        Snackbar snackbar = Snackbar.make(view,
                "Permission denied.", Snackbar.LENGTH_LONG);
        // The Settings action opens this app's details page in system settings, where the
        // permission can be turned on manually.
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
     * Shakes the view for 700 ms to draw attention to the field error set just before.
     */
    private void playWobble(View view) {
        YoYo.with(Techniques.Wobble)
                .duration(700)
                .playOn(view);
    }
}
