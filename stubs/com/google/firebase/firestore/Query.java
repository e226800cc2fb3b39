// Stand-in for Cloud Firestore's Query, written for this app: whereEqualTo, orderBy, startAfter and limit over the in-process store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    /**
     * Only DESCENDING exists; Firestore's Direction also has ASCENDING.
     */
    public enum Direction { DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<String> whereFields = new ArrayList<>();
    private final List<Object> whereValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private long limit = -1;
    private DocumentSnapshot after;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.whereFields.addAll(whereFields);
        q.whereValues.addAll(whereValues);
        q.orderFields.addAll(orderFields);
        q.orderDirections.addAll(orderDirections);
        q.limit = limit;
        q.after = after;
        return q;
    }

    /** whereEqualTo(field, value) */
    public Query a(String field, Object value) {
        Query q = copy();
        q.whereFields.add(field);
        q.whereValues.add(FirebaseFirestore.convert(value));
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.orderDirections.add(direction);
        return q;
    }

    public Query a(String field, Direction direction) {
        return orderBy(field, direction);
    }

    /** limit(n) */
    public Query a(long n) {
        // n is not checked here: zero gives an empty result and a negative value drops the limit,
        // whereas Firestore's limit() throws IllegalArgumentException for any value that is not
        // positive.
        Query q = copy();
        q.limit = n;
        return q;
    }

    /** startAfter(document): the results that come after that document in this query's order. */
    public Query a(DocumentSnapshot document) {
        Query q = copy();
        q.after = document;
        return q;
    }

    public Task<QuerySnapshot> get() {
        synchronized (db) {
            List<QueryDocumentSnapshot> docs = run();
            return FirebaseFirestore.later(new QuerySnapshot(docs, DocumentChange.diff(Collections.emptyList(), docs)));
        }
    }

    public Task<QuerySnapshot> a() {
        return get();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(this, null, listener, null);
    }

    public ListenerRegistration a(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(listener);
    }

    /** The current result; called with the store locked. */
    List<QueryDocumentSnapshot> run() {
        String prefix = path + "/";
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        // Any mix of filters and orders runs here, whereas Firestore fails a query that pairs an
        // equality filter with orderBy on another field until a composite index exists.
        for (Map.Entry<String, Map<String, Object>> e : db.docs.subMap(prefix, prefix + '\uffff').entrySet())
            if (e.getKey().indexOf('/', prefix.length()) < 0 && matches(e.getValue()))
                out.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
        out.sort(this::compare);
        if (after != null) out.removeIf(d -> compare(d, after) <= 0);
        if (limit >= 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, (int) limit));
        return out;
    }

    private boolean matches(Map<String, Object> data) {
        for (int i = 0; i < whereFields.size(); i++)
            if (!data.containsKey(whereFields.get(i)) || !FirebaseFirestore.sameValue(data.get(whereFields.get(i)), whereValues.get(i)))
                return false;
        // As in Firestore, ordering on a field leaves out documents without it.
        return data.keySet().containsAll(orderFields);
    }

    /** The orderBy fields in turn, then the document id in the direction of the last orderBy. */
    private int compare(DocumentSnapshot x, DocumentSnapshot y) {
        boolean descending = false;
        for (int i = 0; i < orderFields.size(); i++) {
            descending = orderDirections.get(i) == Direction.DESCENDING;
            int c = FirebaseFirestore.compareValues(x.a(orderFields.get(i)), y.a(orderFields.get(i)));
            if (c != 0) return descending ? -c : c;
        }
        int c = x.path.compareTo(y.path);
        return descending ? -c : c;
    }
}
