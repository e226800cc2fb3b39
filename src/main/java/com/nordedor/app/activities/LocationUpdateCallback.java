/*
 * Ignores a null result or one without a last location and leaves updates running. The first
 * usable fix unregisters this callback from Splash's locationClient, then calls handleLocation, so
 * Splash must have that client set.
 */
package com.nordedor.app.activities;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Hands the first location fix to Splash and stops the updates.
 */
class LocationUpdateCallback extends LocationCallback {

    private final Splash splash;

    LocationUpdateCallback(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        Location location = locationResult == null ? null : locationResult.getLastLocation();
        if (location == null) return;
        splash.locationClient.removeLocationUpdates(this);
        splash.handleLocation(location);
    }
}
