// Stand-in for Cloud Firestore's FieldValue, written for this app: only increment() is used.
package com.google.firebase.firestore;

public final class FieldValue {
    private final long delta;

    private FieldValue(long delta) {
        this.delta = delta;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    /** The stored value after the increment; a missing or non-numeric field becomes the operand. */
    Object applyTo(Object old) {
        if (old instanceof Long || old instanceof Integer) return ((Number) old).longValue() + delta;
        if (old instanceof Number) return ((Number) old).doubleValue() + delta;
        return delta;
    }
}
