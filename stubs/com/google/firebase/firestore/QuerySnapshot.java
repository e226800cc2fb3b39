// Stand-in for Cloud Firestore's QuerySnapshot, written for this app: a query's documents and the changes since the listener's previous result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
    }

    /** getDocumentChanges() */
    public List<DocumentChange> a() {
        return changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentSnapshot> b() {
        return getDocuments();
    }

    /** getMetadata() */
    public SnapshotMetadata c() {
        // This always reports no pending writes, so listeners never see Firestore's
        // latency-compensated local snapshots.
        return SnapshotMetadata.COMMITTED;
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
