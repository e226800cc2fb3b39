// Stand-in for Cloud Storage's com.google.firebase.storage.UploadTask: writes bytes to the stored object's file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference reference;
    private final Callable<InputStream> source;
    private final long total;

    public class TaskSnapshot {
        public StorageMetadata getMetadata() {
            return new StorageMetadata(reference);
        }
    }

    UploadTask(StorageReference reference, Callable<InputStream> source, long total) {
        this.reference = reference;
        this.source = source;
        this.total = total;
    }

    /**
     * Writes to the local file from reference.file() instead of uploading to Cloud Storage's
     * servers.
     */
    @Override TaskSnapshot run() throws Exception {
        File file = reference.file(), parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        copy(source.call(), new FileOutputStream(file), total);
        return new TaskSnapshot();
    }

    @Override TaskSnapshot snapshot(long transferred, long total) {
        return new TaskSnapshot();
    }
}
