// Stand-in for Realtime Database's com.google.firebase.database.DatabaseReference: a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String path) {
        // Keys are not checked here, while Firebase rejects paths containing . # $ [ or ].
        return new DatabaseReference(database, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put(path, value);
        database.write(write);
        return Tasks.forResult(null);
    }

    /** Keys may be paths below this node; each named child is replaced, the others stay. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) write.put(path + "/" + e.getKey(), e.getValue());
        database.write(write);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(path, listener);
        return listener;
    }

    /** Removes the listener from this location only. */
    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }
}
