// Stand-in for Crashlytics / Answers (Fabric SDK, com.crashlytics.sdk.android), written for this app.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Reports go to logcat only. */
public class Crashlytics extends Kit {

    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
