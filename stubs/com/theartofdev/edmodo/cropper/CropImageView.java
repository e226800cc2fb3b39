// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), written for this app.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/** Only the nested types callers use; the crop view itself belongs to the (stand-in) crop screen. */
public class CropImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    /**
     * Unlike the library's, holds no bitmap or crop geometry.
     */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
