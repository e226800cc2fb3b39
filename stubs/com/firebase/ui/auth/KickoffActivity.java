// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), written for this app.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The sign-in screen. Signing in is the person's part, so this screen finishes at once with the
 * outcome a test or the runner gave through completeNextSignIn; with none given, it is as if the
 * person pressed back (RESULT_CANCELED, no response).
 */
public class KickoffActivity extends Activity {

    private static Intent nextResult;
    private static int nextResultCode = RESULT_CANCELED;

    /**
     * What a person does on the sign-in screen. RESULT_OK: signed in (the test signs the user in on
     * the Auth stand-in itself). RESULT_CANCELED with an error: sign-in failed with that error.
     * RESULT_CANCELED with null: backed out.
     */
    public static synchronized void completeNextSignIn(int resultCode, FirebaseUiException error) {
        nextResultCode = resultCode;
        nextResult = resultCode != RESULT_OK && error == null ? null
                : new Intent().putExtra(IdpResponse.EXTRA_IDP_RESPONSE, true)
                        .putExtra(IdpResponse.EXTRA_ERROR_CODE, error == null ? -1 : error.getErrorCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (KickoffActivity.class) {
            setResult(nextResultCode, nextResult);
            nextResultCode = RESULT_CANCELED;
            nextResult = null;
        }
        finish();
    }
}
