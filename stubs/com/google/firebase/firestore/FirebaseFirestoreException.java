// Stand-in for Cloud Firestore's FirebaseFirestoreException, written for this app (the in-process store raises none).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    /**
     * There is no public constructor and no getCode(), unlike Firestore's exception, which carries
     * a Code.
     */
    private FirebaseFirestoreException(String message) {
        super(message);
    }
}
