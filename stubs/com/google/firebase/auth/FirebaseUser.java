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

    /** getUid() */
    public String F() {
        return getUid();
    }

    /** getEmail() */
    public String B() {
        return email;
    }

    /** getPhoneNumber() */
    public String C() {
        return phoneNumber;
    }

    /** isEmailVerified(); set by FirebaseAuth#followVerificationLink. */
    public boolean a() {
        return emailVerified;
    }

    /** sendEmailVerification(): no mail leaves this machine; the link is "followed" by FirebaseAuth#followVerificationLink. */
    public Task<Void> H() {
        if (email == null) return Tasks.forException(new IllegalStateException("This user has no email address."));
        return Tasks.forResult(null);
    }
}
