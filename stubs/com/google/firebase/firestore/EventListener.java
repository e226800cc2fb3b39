// Stand-in for Cloud Firestore's EventListener, written for this app.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
