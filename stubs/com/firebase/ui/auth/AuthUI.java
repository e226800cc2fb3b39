// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), written for this app.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

/** Builds the Intent that opens the sign-in screen (KickoffActivity); the options travel as extras. */
public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static final class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }
    }

    public static final class SignInIntentBuilder {
        private final Intent options = new Intent();

        SignInIntentBuilder() {
        }

        public SignInIntentBuilder setTheme(int theme) {
            options.putExtra("theme", theme);
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            options.putExtra("logo", logo);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            options.putExtra("smartLock", enabled);
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig config : providers) ids.add(config.providerId);
            options.putStringArrayListExtra("providers", ids);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            options.putExtra("tosUrl", tosUrl).putExtra("privacyPolicyUrl", privacyPolicyUrl);
            return this;
        }

        public Intent build() {
            return new Intent(options).setClass(appContext(), KickoffActivity.class);
        }
    }

    /** As in the library, the default FirebaseApp's context; without one, the running application. */
    private static Context appContext() {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException notInitialized) {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw notInitialized;
            }
        }
    }
}
