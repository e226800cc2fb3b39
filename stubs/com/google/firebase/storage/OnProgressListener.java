// Stand-in for Cloud Storage's com.google.firebase.storage.OnProgressListener.
package com.google.firebase.storage;

public interface OnProgressListener<S> {
    void onProgress(S snapshot);
}
