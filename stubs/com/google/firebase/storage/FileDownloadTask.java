// Stand-in for Cloud Storage's com.google.firebase.storage.FileDownloadTask: copies the stored object's file to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final StorageReference reference;
    private final File destination;

    public class TaskSnapshot {
        private final long transferred, total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    FileDownloadTask(StorageReference reference, File destination) {
        this.reference = reference;
        this.destination = destination;
    }

    @Override TaskSnapshot run() throws Exception {
        File file = reference.file();
        // A missing object fails with FileNotFoundException, whereas Cloud Storage fails the task
        // with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
        if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location.");
        copy(new FileInputStream(file), new FileOutputStream(destination), file.length());
        return new TaskSnapshot(file.length(), file.length());
    }

    @Override TaskSnapshot snapshot(long transferred, long total) {
        return new TaskSnapshot(transferred, total);
    }
}
