// Stand-in for Cloud Firestore's DocumentReference, written for this app: set (optionally merged), delete, get and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Objects;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        // A null id here gives a collection named "null", where Firestore throws.
        return db.collection(path + "/" + id);
    }

    public CollectionReference a(String id) {
        return collection(id);
    }

    public Task<Void> set(Object data) {
        return db.write(path, asMap(data), false);
    }

    public Task<Void> a(Object data) {
        return set(data);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return db.write(path, asMap(data), Objects.requireNonNull(options, "Provided options must not be null.").merge);
    }

    public Task<Void> a(Object data, SetOptions options) {
        return set(data, options);
    }

    public Task<Void> delete() {
        return db.write(path, null, false);
    }

    public Task<Void> a() {
        return delete();
    }

    public Task<DocumentSnapshot> get() {
        synchronized (db) {
            return FirebaseFirestore.later(new DocumentSnapshot(path, db.docs.get(path)));
        }
    }

    public Task<DocumentSnapshot> b() {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(null, path, null, listener);
    }

    public ListenerRegistration a(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(listener);
    }

    /** The app only ever writes maps, so this stand-in stores maps only. */
    private static Map<?, ?> asMap(Object data) {
        if (data instanceof Map) return (Map<?, ?>) data;
        throw new IllegalArgumentException(data == null ? "Provided data must not be null."
                : "This stand-in stores maps only, not " + data.getClass().getName());
    }
}
