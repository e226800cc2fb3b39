/*
 * A Robolectric shadow that adds the Android 14 descriptor-based ImageDecoder.nCreate on top of
 * ShadowImageDecoder and sends that call to the inherited stream-based nCreate. The nested picker
 * decides when this shadow applies at all.
 */
package com.nordedor.app;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's legacy-graphics ImageDecoder lacks Android 14+'s nCreate(fd, length, ...), which
 * ImageView.setImageURI(file:// or content://) reaches; without it the decoder is null. This
 * reads the file as a stream, as ImageDecoder does for a descriptor it cannot seek. Native
 * graphics keep Robolectric's own shadow.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28, shadowPicker = HostImageDecoder.Picker.class)
public class HostImageDecoder extends ShadowImageDecoder {

    /**
     * length is not passed on. The stream overload gets a new 16 KiB array as its scratch buffer
     * on every call.
     */
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        // Robolectric's legacy decoder reads streams only; the fd stays owned by the caller's AssetFileDescriptor.
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            // GraphicsShadowPicker picks the first class under legacy graphics mode and
            // ShadowNativeImageDecoder under native graphics mode.
            super(HostImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }
}
