// Stand-in for Fabric (io.fabric.sdk.android), written for this app.
package io.fabric.sdk.android;

import android.content.Context;

/** Starts nothing. */
public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    /**
     * Ignores context and kits.
     */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
