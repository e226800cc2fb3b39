// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), written for this app.
package com.firebase.ui.auth;

import android.content.Intent;

/** The sign-in screen's answer, read from its result Intent; null when the person backed out. */
public class IdpResponse {
    static final String EXTRA_IDP_RESPONSE = "extra_idp_response";
    static final String EXTRA_ERROR_CODE = "extra_idp_error_code";

    private final FirebaseUiException error;

    IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.getBooleanExtra(EXTRA_IDP_RESPONSE, false)) return null;
        int code = resultIntent.getIntExtra(EXTRA_ERROR_CODE, -1);
        return new IdpResponse(code < 0 ? null : new FirebaseUiException(code));
    }

    public FirebaseUiException getError() {
        return error;
    }
}
