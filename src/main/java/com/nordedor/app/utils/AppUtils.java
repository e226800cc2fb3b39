/*
 * Static helpers only. isNetworkAvailable asks the connectivity system service for the active
 * network and reports whether that network is connected.
 */
package com.nordedor.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The players call the four setup methods before setup; nothing reads what these calls would do,
 * and the code does not say, so they have no body. The network check is true when there is an
 * active, connected network.
 */
public class AppUtils {

    public static void prepare() {
    }

    public static void initialize() {
    }

    public static void initLiveStreamUrl() {
    }

    public static void loadLiveStreamUrl() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false rather than throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
