// Stand-in for Realtime Database's com.google.firebase.database.DataSnapshot: an immutable copy of one node.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.get(value, path));
    }

    /** A Map<String, Object> for a node with children, else Boolean, Long, Double, String or null. */
    public Object getValue() {
        // Lists come back as maps keyed "0", "1"; Firebase gives a List.
        return FirebaseDatabase.copy(value);
    }
}
