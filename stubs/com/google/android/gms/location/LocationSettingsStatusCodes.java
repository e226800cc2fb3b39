// Stand-in for Google Play services location (play-services-location), written for this app: it
// needs the Google Play services app on a device; this one reads the platform LocationManager.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
