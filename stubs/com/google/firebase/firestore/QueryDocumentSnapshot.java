// Stand-in for Cloud Firestore's QueryDocumentSnapshot, written for this app: a document that a query returned (it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> data) {
        super(path, data);
    }
}
