// Stand-in for Cloud Firestore's SnapshotMetadata, written for this app: every write commits at once, so nothing is ever pending.
package com.google.firebase.firestore;

/**
 * There is no isFromCache(), which Firestore's SnapshotMetadata also offers.
 */
public class SnapshotMetadata {
    static final SnapshotMetadata COMMITTED = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    /** hasPendingWrites() */
    public boolean a() {
        return false;
    }
}
