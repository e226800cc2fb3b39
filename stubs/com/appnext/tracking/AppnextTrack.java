// Stand-in for Appnext tracking (com.appnext.tracking), written for this app.
package com.appnext.tracking;

import android.content.Context;

/** Tracks nothing. */
public final class AppnextTrack {

    public static void track(Context context) {
    }

    public static void postInstall(Context context, String event) {
    }
}
