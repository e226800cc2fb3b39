/*
 * Sets up app-wide services when the process starts: multidex, Crashlytics crash reporting, the
 * Firebase database, presence tracking and two install trackers.
 */
package com.nordedor.app;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.appnext.tracking.AppnextTrack;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.kochava.base.Tracker;
import com.nordedor.app.utils.PresenceTracker;

import io.fabric.sdk.android.Fabric;

public class ApplicationLife extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called from attachBaseContext so that classes in secondary dex files can load before any
        // other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("AppLifeCycle Class");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Firebase only accepts this setting before the database instance is first used, so it
        // comes before PresenceTracker.start.
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
        PresenceTracker.start(getResources().getString(R.string.users), getResources().getString(R.string.presence));

        Tracker.configure(new Tracker.Configuration(getApplicationContext()).setAppGuid("YOUR_KOCHAVA_APP_GUID"));
        AppnextTrack.track(this);
        AppnextTrack.postInstall(this,"User engagement");
    }
}
