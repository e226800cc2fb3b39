// Stand-in for Cloud Firestore, written for this app: an in-process document store. Writes commit at once, results come back as real Tasks, listener callbacks run on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Object owner;

    /** Every stored document, keyed by its full path ("posts/{id}/comments/{cid}"). Stored maps are never changed in place. */
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    private FirebaseFirestore() {
    }

    /** One store per running Application (a new process, or a new Robolectric test, starts empty). */
    public static synchronized FirebaseFirestore getInstance() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (instance == null || app != owner) {
            instance = new FirebaseFirestore();
            owner = app;
        }
        return instance;
    }

    public static FirebaseFirestore f() {
        return getInstance();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, checkPath(path, 1));
    }

    public CollectionReference a(String path) {
        return collection(path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, checkPath(path, 0));
    }

    public DocumentReference b(String path) {
        return document(path);
    }

    /** Collection paths have an odd number of segments, document paths an even one (as in Firestore). */
    private static String checkPath(String path, int parity) {
        String p = Objects.requireNonNull(path, "Provided path must not be null.").replaceAll("^/+|/+$", "");
        String[] segments = p.split("/", -1);
        for (String s : segments)
            if (s.isEmpty()) throw new IllegalArgumentException("Invalid path (" + path + "): it contains an empty segment");
        if (segments.length % 2 != parity)
            throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document") + " reference. "
                    + path + " has " + segments.length + " segments");
        return p;
    }

    /** Sets (data != null) or deletes (data == null) one document, then refreshes every live listener. */
    synchronized Task<Void> write(String path, Map<?, ?> data, boolean merge) {
        if (data == null) docs.remove(path);
        else {
            Map<String, Object> old = docs.get(path);
            Map<String, Object> next = merge && old != null ? new HashMap<>(old) : new HashMap<>();
            apply(next, data, merge);
            docs.put(path, next);
        }
        for (Watch w : new ArrayList<>(watches)) w.refresh();
        // The task always succeeds on a later main-loop turn. Cloud Firestore completes a write's
        // task only when the backend acknowledges the write, and fails it if the write is
        // rejected.
        return later(null);
    }

    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> target, Map<?, ?> source, boolean merge) {
        for (Map.Entry<?, ?> e : source.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue(), old = target.get(key);
            if (value instanceof FieldValue) target.put(key, ((FieldValue) value).applyTo(old));
            else if (value instanceof Map) {
                Map<String, Object> nested = merge && old instanceof Map ? new HashMap<>((Map<String, Object>) old) : new HashMap<>();
                apply(nested, (Map<?, ?>) value, merge);
                target.put(key, nested);
            } else target.put(key, convert(value));
        }
    }

    /** Stores numbers the way Firestore does: whole numbers as Long, others as Double. */
    static Object convert(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            apply(m, (Map<?, ?>) v, false);
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(convert(o));
            return l;
        }
        return v;
    }

    /** Firestore's value order: null, booleans, numbers, dates, strings, then anything else. */
    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a == null) return 0;
        if (a instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            // Mixed Long and Double values compare as doubles, and Double.compare ranks NaN above
            // every number, whereas Firestore orders NaN before all other numbers.
            return x instanceof Long && y instanceof Long ? Long.compare(x.longValue(), y.longValue())
                    : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable<Object>) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    private static int rank(Object v) {
        // Everything past strings (bytes, references, geo points, arrays, maps) shares one rank
        // and is ordered by toString(), whereas Firestore gives each of these types its own rank
        // and ordering rule.
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Date ? 3 : v instanceof String ? 4 : 5;
    }

    static boolean sameValue(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compareValues(a, b) == 0 : Objects.equals(a, b);
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A Task that completes on a later turn of the main loop, after the listener events already posted. */
    static <T> Task<T> later(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> source.setResult(result));
        return source.getTask();
    }

    synchronized ListenerRegistration watch(Query query, String path, EventListener<QuerySnapshot> onQuery, EventListener<DocumentSnapshot> onDocument) {
        Watch w = new Watch(query, path, onQuery, onDocument);
        watches.add(w);
        w.refresh();
        return w;
    }

    /** One snapshot listener: reports its first result, then each change against the result it last reported. */
    private final class Watch implements ListenerRegistration {
        private final Query query;
        private final String path;
        private final EventListener<QuerySnapshot> onQuery;
        private final EventListener<DocumentSnapshot> onDocument;
        private List<QueryDocumentSnapshot> lastResult;
        private Map<String, Object> lastDocument;
        private boolean started;
        private volatile boolean active = true;

        Watch(Query query, String path, EventListener<QuerySnapshot> onQuery, EventListener<DocumentSnapshot> onDocument) {
            this.query = query;
            this.path = path;
            this.onQuery = onQuery;
            this.onDocument = onDocument;
        }

        /** Called with the store locked. */
        void refresh() {
            if (query != null) {
                List<QueryDocumentSnapshot> now = query.run();
                List<DocumentChange> changes = DocumentChange.diff(started ? lastResult : Collections.emptyList(), now);
                if (started && changes.isEmpty()) return;
                started = true;
                lastResult = now;
                QuerySnapshot snapshot = new QuerySnapshot(now, changes);
                onMain(() -> {
                    // The error is always null, and each event shows committed data only, whereas
                    // Cloud Firestore can pass an exception and can first report a snapshot with
                    // pending local writes.
                    if (active) onQuery.onEvent(snapshot, null);
                });
            } else {
                Map<String, Object> now = docs.get(path);
                if (started && Objects.equals(now, lastDocument)) return;
                started = true;
                lastDocument = now;
                DocumentSnapshot snapshot = new DocumentSnapshot(path, now);
                onMain(() -> {
                    if (active) onDocument.onEvent(snapshot, null);
                });
            }
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                active = false;
                watches.remove(this);
            }
        }
    }
}
