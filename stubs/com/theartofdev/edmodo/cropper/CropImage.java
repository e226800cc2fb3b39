// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), written for this app.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/** Starts the crop screen (CropImageActivity) for a result and reads that result back. */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    /** Result extras: the cropped image's Uri, or on error code 204 a Serializable Exception. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
    public static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        // The result carries only the cropped Uri and the error, unlike the library's, which also
        // holds the original Uri, crop rectangle, rotation and sample size.
        return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT),
                (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
    }

    public static final class ActivityResult extends CropImageView.CropResult {
        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }
    }

    /** The crop options travel as extras of the Intent that opens CropImageActivity. */
    public static final class ActivityBuilder {
        private final Intent options = new Intent();

        ActivityBuilder() {
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            options.putExtra("title", title);
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            options.putExtra("menuIconColor", color);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putExtra("guidelines", guidelines.name());
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putExtra("aspectRatioX", aspectRatioX).putExtra("aspectRatioY", aspectRatioY);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent intent(Context context) {
            return new Intent(options).setClass(context, CropImageActivity.class);
        }
    }
}
