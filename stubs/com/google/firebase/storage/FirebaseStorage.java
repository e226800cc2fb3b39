// Stand-in for Cloud Storage's com.google.firebase.storage.FirebaseStorage: objects are files under <app files dir>/firebase-storage.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * Objects are files under {@code <filesDir>/firebase-storage/<object path>}; their download URL is
 * the file:// Uri of that file, which Glide, ContentResolver and {@link #getReferenceFromUrl(String)} read back.
 * The app Context comes from android.app.ActivityThread.currentApplication() (reflection; it is
 * the running Application on a device and under Robolectric), else from an initialized FirebaseApp.
 */
public class FirebaseStorage {
    final Context context;
    final File root;

    private FirebaseStorage(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    public static FirebaseStorage getInstance() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (context == null) context = FirebaseApp.getInstance().getApplicationContext();
        return new FirebaseStorage(context);
    }

    /** The root reference. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Reads a download URL made here (file://...) or gs://bucket/path. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        String rootPath = root.getAbsolutePath() + "/";
        if ("file".equals(uri.getScheme()) && path.startsWith(rootPath))
            return new StorageReference(this, path.substring(rootPath.length()));
        if ("gs".equals(uri.getScheme()))
            return new StorageReference(this, path.replaceFirst("^/+", ""));
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
    }
}
