// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: accounts kept in memory, one instance per Application.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts live in memory. The instance belongs to the current Application (found through
 * android.app.ActivityThread.currentApplication()), so a new Application (a new process, or a new
 * Robolectric test) starts with no accounts. Auth-state listeners are called on the main thread
 * when added and after every sign-in and sign-out. Google credentials: the ID token's e-mail is
 * read from its JWT payload ("email" claim), or the token itself when it is an e-mail address.
 * Extras for tests only: {@link #followVerificationLink(String)} and {@link #confirmPhoneNumber(String)}.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static Object owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, FirebaseUser> byEmail = new HashMap<>(), byPhone = new HashMap<>(), byToken = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser current;

    public static synchronized FirebaseAuth getInstance() {
        Object app = null;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (instance == null || app != owner) {
            instance = new FirebaseAuth();
            owner = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    /** Creates the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return fail("The email address is badly formatted.");
        if (password == null || password.length() < 6)
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        if (byEmail.containsKey(email.toLowerCase()))
            return fail("The email address is already in use by another account.");
        FirebaseUser user = newUser();
        user.email = email;
        user.password = password;
        byEmail.put(email.toLowerCase(), user);
        return signIn(user);
    }

    /** Fails on an unknown e-mail or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : byEmail.get(email.toLowerCase());
        if (user == null)
            return fail("There is no user record corresponding to this identifier. The user may have been deleted.");
        if (user.password == null || !user.password.equals(password))
            return fail("The password is invalid or the user does not have a password.");
        return signIn(user);
    }

    /** Succeeds for a known e-mail; no mail leaves this machine. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !byEmail.containsKey(email.toLowerCase()))
            return fail("There is no user record corresponding to this identifier. The user may have been deleted.");
        return Tasks.forResult(null);
    }

    /** Signs in with a Google credential; an account with the same e-mail is reused and counts as verified. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.idToken == null || credential.idToken.isEmpty())
            return fail("The supplied auth credential is malformed or has expired.");
        String email = credential.idToken.contains("@") ? credential.idToken : null;
        String[] parts = credential.idToken.split("\\.");
        if (parts.length == 3) {
            try {
                email = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8")).optString("email", null);
            } catch (Exception ignored) {
            }
        }
        // A token without an email claim is matched by its exact text here, so a new token for the
        // same Google account gives a new user. Firebase Auth matches on the Google account's
        // subject.
        FirebaseUser user = email != null ? byEmail.get(email.toLowerCase()) : byToken.get(credential.idToken);
        if (user == null) {
            user = newUser();
            user.email = email;
            if (email != null) byEmail.put(email.toLowerCase(), user);
            else byToken.put(credential.idToken, user);
        }
        user.emailVerified |= email != null;
        return signIn(user);
    }

    public void signOut() {
        current = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Test extra: the person opens the verification link mailed to this address. */
    public synchronized void followVerificationLink(String email) {
        FirebaseUser user = email == null ? null : byEmail.get(email.toLowerCase());
        if (user == null) throw new IllegalArgumentException("No account for " + email);
        user.emailVerified = true;
    }

    /** Test / FirebaseUI stand-in extra: the person confirms this number with the SMS code; that phone user is signed in. */
    public synchronized FirebaseUser confirmPhoneNumber(String phoneNumber) {
        FirebaseUser user = byPhone.get(phoneNumber);
        if (user == null) {
            user = newUser();
            user.phoneNumber = phoneNumber;
            byPhone.put(phoneNumber, user);
        }
        signIn(user);
        return user;
    }

    private FirebaseUser newUser() {
        return new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        current = user;
        notifyListeners();
        // The Task is already complete when returned, before any auth-state listener has run.
        // Firebase Auth completes sign-in tasks later, once the server replies.
        return Tasks.forResult(() -> user);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners)
            main.post(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
    }

    /**
     * Every failure here is a plain FirebaseException with the message. Firebase Auth raises
     * specific subclasses, such as FirebaseAuthUserCollisionException or
     * FirebaseAuthInvalidUserException, so callers can tell causes apart by type.
     */
    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseException(message));
    }
}
