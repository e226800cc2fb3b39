// Stand-in for Cloud Firestore's CollectionReference, written for this app.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        // Firestore throws on a null id; this does not.
        return db.document(path + "/" + id);
    }

    public DocumentReference a(String id) {
        return document(id);
    }
}
