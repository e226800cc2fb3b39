// Stand-in for Kochava Tracker (com.kochava.base), written for this app.
package com.kochava.base;

import android.content.Context;

/** Configuring tracks nothing. */
public final class Tracker {

    public static void configure(Configuration configuration) {
    }

    public static final class Configuration {
        public Configuration(Context context) {
        }

        /**
         * Ignores the GUID, which Kochava requires.
         */
        public Configuration setAppGuid(String appGuid) {
            return this;
        }
    }
}
