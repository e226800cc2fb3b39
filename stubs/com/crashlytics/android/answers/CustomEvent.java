// Stand-in for Crashlytics / Answers (Fabric SDK, com.crashlytics.sdk.android), written for this app.
package com.crashlytics.android.answers;

/** A named event with string attributes. */
public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
