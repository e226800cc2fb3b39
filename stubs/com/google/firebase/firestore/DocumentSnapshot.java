// Stand-in for Cloud Firestore's DocumentSnapshot, written for this app: one document's data as read, with toObject onto the app's models.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String d() {
        return getId();
    }

    public boolean exists() {
        return data != null;
    }

    public boolean a() {
        return exists();
    }

    /** get(field) */
    public Object a(String field) {
        return data == null ? null : data.get(field);
    }

    /** getData(), null when the document does not exist */
    public Map<String, Object> b() {
        return data == null ? null : new HashMap<>(data);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Boolean b(String field) {
        return getBoolean(field);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public String c(String field) {
        return getString(field);
    }

    /** getMetadata() */
    public SnapshotMetadata e() {
        // Always the same metadata object here. Firestore's metadata tells whether the snapshot
        // came from cache or holds local writes.
        return SnapshotMetadata.COMMITTED;
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = a(field);
        if (value == null || type.isInstance(value)) return type.cast(value);
        throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
    }

    /** Builds the model with its no-arg constructor and sets its fields (inherited ones too) by name; static and @Exclude fields are skipped. */
    public <T> T toObject(Class<T> type) {
        if (data == null) return null;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Fields of any visibility are set directly here, whereas Firestore uses setters and
            // public fields only. A private field without a setter is filled here but not by
            // Firestore.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(Exclude.class) || !data.containsKey(f.getName())) continue;
                    Object value = fit(data.get(f.getName()), f.getType(), f.getName());
                    if (value == null && f.getType().isPrimitive()) continue;
                    f.setAccessible(true);
                    f.set(object, value);
                }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName() + ": " + e, e);
        }
    }

    public <T> T a(Class<T> type) {
        return toObject(type);
    }

    private static Object fit(Object v, Class<?> t, String name) {
        if (v == null) return null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == long.class || t == Long.class) return n.longValue();
            // A long beyond the int range wraps here through intValue(), whereas Firestore throws.
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
        }
        if (t == boolean.class && v instanceof Boolean) return v;
        if (t.isInstance(v)) return v;
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + t.getName() + " (found in field '" + name + "')");
    }
}
