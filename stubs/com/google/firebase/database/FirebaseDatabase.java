// Stand-in for Realtime Database's com.google.firebase.database.FirebaseDatabase: an in-memory tree, one per Application.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The tree lives in memory; the instance belongs to the current Application (found through
 * android.app.ActivityThread.currentApplication()), so a new Application starts with an empty tree.
 * Values are stored as the real database returns them: nodes as maps (empty ones vanish), whole
 * numbers as Long, others as Double, Boolean, String. Value listeners get the current value on
 * the main thread when added and again after every write that changes their node.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Object owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        Object last;
        boolean delivered;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (instance == null || app != owner) {
            instance = new FirebaseDatabase();
            owner = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Nothing is kept on disk either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    synchronized void write(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet())
            root = put(root, e.getKey().split("/+"), 0, normalize(e.getValue()));
        for (Registration r : registrations) schedule(r);
    }

    synchronized void add(String path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        schedule(r);
    }

    synchronized void remove(String path, ValueEventListener listener) {
        registrations.removeIf(r -> r.path.equals(path) && r.listener == listener);
    }

    private void schedule(Registration r) {
        Object value = copy(get(root, r.path));
        if (r.delivered && Objects.equals(value, r.last)) return;
        r.delivered = true;
        r.last = value;
        main.post(() -> {
            synchronized (this) {
                if (!registrations.contains(r)) return;
            }
            r.listener.onDataChange(new DataSnapshot(value));
        });
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        while (i < keys.length && keys[i].isEmpty()) i++;
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/+")) {
            if (key.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Long) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) map.put(String.valueOf(i), ((List<?>) value).get(i));
        } else {
            // Other objects are rejected here, whereas Firebase also stores a bean class by
            // serializing its public fields and getters.
            throw new IllegalArgumentException("The stand-in stores maps, lists, Boolean, Number and String only, not " + value.getClass().getName());
        }
        Object node = null;
        for (Map.Entry<String, Object> e : map.entrySet()) node = put(node, e.getKey().split("/+"), 0, normalize(e.getValue()));
        return node;
    }
}
