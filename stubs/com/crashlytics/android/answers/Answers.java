// Stand-in for Crashlytics / Answers (Fabric SDK, com.crashlytics.sdk.android), written for this app.
package com.crashlytics.android.answers;

/** Events are dropped. */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
