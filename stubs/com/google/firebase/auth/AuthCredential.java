// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential: a provider's token for signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
