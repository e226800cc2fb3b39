// Stand-in for Cloud Storage's com.google.firebase.storage.StorageReference: a path below the storage root.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    File file() {
        return new File(storage.root, path);
    }

    public StorageReference child(String path) {
        String joined = (this.path + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    public UploadTask putFile(Uri uri) {
        boolean local = uri.getScheme() == null || "file".equals(uri.getScheme());
        long total = local ? new File(uri.getPath()).length() : -1;
        return (UploadTask) new UploadTask(this, () -> local ? new FileInputStream(uri.getPath())
                : storage.context.getContentResolver().openInputStream(uri), total).start();
    }

    public UploadTask putBytes(byte[] bytes) {
        return (UploadTask) new UploadTask(this, () -> new ByteArrayInputStream(bytes), bytes.length).start();
    }

    public FileDownloadTask getFile(File destination) {
        return (FileDownloadTask) new FileDownloadTask(this, destination).start();
    }

    /** The file:// Uri of the stored object. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        // The task is complete before it is returned, and a missing object fails it with
        // FileNotFoundException, whereas Cloud Storage fails it with a StorageException whose code
        // is ERROR_OBJECT_NOT_FOUND.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.forException(new FileNotFoundException("Object does not exist at location."));
    }
}
