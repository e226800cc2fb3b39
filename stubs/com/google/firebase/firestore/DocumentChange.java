// Stand-in for Cloud Firestore's DocumentChange, written for this app: one ADDED, MODIFIED or REMOVED document in a query snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    /**
     * No old or new index is kept here, unlike Firestore's getOldIndex() and getNewIndex().
     */
    private final QueryDocumentSnapshot document;
    private final Type type;

    private DocumentChange(QueryDocumentSnapshot document, Type type) {
        this.document = document;
        this.type = type;
    }

    /** getDocument(); for REMOVED, the document as it was last reported */
    public QueryDocumentSnapshot a() {
        return document;
    }

    /** getType() */
    public Type b() {
        return type;
    }

    /** Removals first, then additions and modifications in the order of the new result. */
    static List<DocumentChange> diff(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        for (QueryDocumentSnapshot d : before) old.put(d.path, d);
        Set<String> now = new HashSet<>();
        for (QueryDocumentSnapshot d : after) now.add(d.path);
        List<DocumentChange> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : before)
            if (!now.contains(d.path)) out.add(new DocumentChange(d, Type.REMOVED));
        for (QueryDocumentSnapshot d : after) {
            QueryDocumentSnapshot o = old.get(d.path);
            if (o == null) out.add(new DocumentChange(d, Type.ADDED));
            else if (!o.b().equals(d.b())) out.add(new DocumentChange(d, Type.MODIFIED));
        }
        return out;
    }
}
