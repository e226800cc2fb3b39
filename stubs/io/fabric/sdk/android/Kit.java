// Stand-in for Fabric (io.fabric.sdk.android), written for this app.
package io.fabric.sdk.android;

/** A Fabric kit (Crashlytics here). */
public abstract class Kit {
}
