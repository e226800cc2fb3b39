// Stand-in for Cloud Firestore's ListenerRegistration, written for this app.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; no callback runs after this. */
    void remove();
}
