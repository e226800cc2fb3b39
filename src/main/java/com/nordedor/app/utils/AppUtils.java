package com.nordedor.app.utils;

/**
 * Called by the players before setup; nothing reads what these calls would do, and the code does
 * not say, so they have no body.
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
}
