// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), written for this app.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The crop screen. Picking and cropping a picture is the person's part, so this screen finishes at
 * once: RESULT_OK with the Uri a test or the runner gave through completeNextCrop, else RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {

    private static Uri nextCrop;

    /** What a person does on the crop screen: pick a picture and confirm the crop, giving this Uri. */
    public static synchronized void completeNextCrop(Uri croppedImage) {
        nextCrop = croppedImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri cropped;
        synchronized (CropImageActivity.class) {
            // Each given Uri serves one crop screen only, so the next one opens cancelled unless
            // completeNextCrop is called again.
            cropped = nextCrop;
            nextCrop = null;
        }
        if (cropped != null)
            setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped));
        else setResult(RESULT_CANCELED);
        finish();
    }
}
