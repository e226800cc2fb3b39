/*
 * start registers one Firebase auth listener that compares each new uid with the last one seen;
 * release removes it and marks the last user offline. All state is static, so one tracker serves
 * the whole process. start must run before any write, because write reads usersKey and
 * presenceKey.
 */
package com.nordedor.app.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the signed-in user's presence node, /{users}/{uid}/{presence} and its time, up to date:
 * true when a user signs in, false with the time when that user signs out or the app lets go.
 */
public class PresenceTracker {

    private static String usersKey, presenceKey;
    private static String currentUid;
    private static FirebaseAuth.AuthStateListener listener;

    public static void start(String users, String presence) {
        usersKey = users;
        presenceKey = presence;
        listener = firebaseAuth -> {
            String uid = firebaseAuth.getCurrentUser() == null ? null : firebaseAuth.getCurrentUser().getUid();
            // Switching from uid A to uid B writes A false, then B true; a repeat callback with
            // the same uid writes nothing.
            if (currentUid != null && !currentUid.equals(uid)) write(currentUid, false);
            if (uid != null && !uid.equals(currentUid)) write(uid, true);
            currentUid = uid;
        };
        FirebaseAuth.getInstance().addAuthStateListener(listener);
    }

    public static void release() {
        if (listener == null) return;
        FirebaseAuth.getInstance().removeAuthStateListener(listener);
        listener = null;
        if (currentUid != null) write(currentUid, false);
        currentUid = null;
    }

    private static void write(String uid, boolean online) {
        Map<String, Object> value = new HashMap<>();
        value.put(presenceKey, online);
        // The time comes from the device clock in epoch milliseconds, not from a server timestamp.
        value.put("time", new Date().getTime());
        FirebaseDatabase.getInstance().getReference().child(usersKey).child(uid).updateChildren(value);
    }
}
