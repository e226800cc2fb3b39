package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.nordedor.app.activities.AdRoll;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.Splash;
import com.nordedor.app.feed.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

/** Starts the app the way Android does: the Application, then the launcher, on to the home tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class LaunchTest {

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The host's part: Firebase's declared start-up provider, a granted permission, a fix and the geocoder's answer. */
    static void hostAnswers(String countryCode, String countryName) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.nordedor.app.firebaseinitprovider");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-6.2, 106.8));
        Address address = new Address(Locale.getDefault());
        address.setCountryCode(countryCode);
        address.setCountryName(countryName);
        HostGeocoder.answer = Collections.singletonList(address);
    }

    @Test
    public void launcherReachesHomeTab() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordedor.app");
        assertNotNull(launch);
        hostAnswers("ID", "Indonesia");

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent signIn = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        shadowOf(splash.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent adRollIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AdRoll.class.getName(), adRollIntent.getComponent().getClassName());
        assertTrue(adRollIntent.getBooleanExtra("isTarget", false));

        ActivityController<AdRoll> adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent mainIntent = shadowOf(adRoll.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle());
    }
}
