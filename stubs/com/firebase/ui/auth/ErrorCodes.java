// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), written for this app.
package com.firebase.ui.auth;

/** The error codes of FirebaseUiException that callers test. */
public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;
    public static final int ERROR_USER_DISABLED = 12;

    private ErrorCodes() {
    }
}
