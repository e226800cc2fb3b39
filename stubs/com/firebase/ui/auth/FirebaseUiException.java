// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), written for this app.
package com.firebase.ui.auth;

/** A sign-in failure with one of the ErrorCodes. */
public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        super("FirebaseUI sign-in error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
