// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: one in-memory account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    final String uid;
    String email, phoneNumber, password;
    boolean emailVerified;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The flag set by FirebaseAuth#followVerificationLink. */
    public boolean isEmailVerified() {
        // This changes at once here; Firebase Auth shows a new verification only after reload().
        return emailVerified;
    }

    /** No mail leaves this machine; the link is "followed" by FirebaseAuth#followVerificationLink. */
    public Task<Void> sendEmailVerification() {
        if (email == null) return Tasks.forException(new IllegalStateException("This user has no email address."));
        return Tasks.forResult(null);
    }
}
