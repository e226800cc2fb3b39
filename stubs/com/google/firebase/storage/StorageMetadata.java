// Stand-in for Cloud Storage's com.google.firebase.storage.StorageMetadata: names the stored object.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    /**
     * Only the reference is kept; Cloud Storage's metadata also reports size, content type and
     * creation time.
     */
    public StorageReference getReference() {
        return reference;
    }
}
