/*
 * Robolectric tests that drive the start-up activities by hand. Each test builds Splash from the
 * package's launch intent and sets up Firebase, location and the geocoder through Host and
 * HostGeocoder. It then reads which activity Splash or AdRoll started and feeds results back
 * through shadowOf. Time only moves when a test calls Host.idle, idleFor or await, so every step
 * that waits on a timer or a background lookup is followed by one of them. The helpers start,
 * looked, signIn and dialog keep the order these steps need.
 */
package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;

import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.nordedor.app.activities.AdRoll;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.Splash;
import com.nordedor.app.feed.HomeFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;


/** Starts the app the way Android does: the Application, then the launcher, on to the home tab. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesHomeTab() {
        // The manifest must declare a launcher activity for this package, or
        // getLaunchIntentForPackage returns null and the next assertion stops the test.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordedor.app");
        assertNotNull(launch);
        Host.firebase();
        Host.location("ID", "Indonesia");

        // setup takes Splash through create, start, resume and visible, as after a launcher tap.
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        Host.idleFor(2000);
        looked(splash.get());
        // The geocoder, which blocks on the network, is asked off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), HostGeocoder.caller);
        // Splash opened the sign-in screen for a result. Answering it with RESULT_OK and an empty
        // intent is enough for Splash to go on to AdRoll.
        Intent signIn = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        shadowOf(splash.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent adRollIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AdRoll.class.getName(), adRollIntent.getComponent().getClassName());
        // Indonesia gives isTarget true here. The Malaysia run in signInAnswersAndOtherRegion
        // expects false.
        assertTrue(adRollIntent.getBooleanExtra("isTarget", false));

        ActivityController<AdRoll> adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup();
        // AdRoll moves on by itself on a timer. 6000 ms is more than the 5 s countdown timed in
        // preRollCountdownForReturningUser.
        Host.idleFor(6000);
        Intent mainIntent = shadowOf(adRoll.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The extra idle lets the fragment transaction into R.id.content commit before the
        // container is read.
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle());
    }

    /**
     * Bytes of a small PNG image that the local HTTP server returns at /ad.png as the pre-roll ad.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** A returning user (doneOTP) in the Philippines skips sign-in; the pre-roll image counts down 5 s. */
    @Test
    public void preRollCountdownForReturningUser() throws Exception {
        Host.firebase();
        Host.location("PH", "Philippines");
        // The pre-roll link points at this local server, so AdRoll's image load goes over real
        // HTTP.
        HttpServer server = Host.serve(Collections.singletonMap("/ad.png", PNG));
        String ad = Host.url(server, "/ad.png");
        Map<String, String> config = new HashMap<>();
        config.put("isToFetch", "true");
        // preRoll is JSON with a links array. AdRoll is expected to receive its url as the extra
        // keyed by the app_name string.
        config.put("preRoll", "{\"links\":[{\"url\":\"" + ad + "\"}]}");
        Host.remoteConfig(config);
        // commit writes synchronously, so the flag is stored before Splash starts. doneOTP true is
        // what lets Splash skip the sign-in screen.
        Host.app().getSharedPreferences("Nonton Pref", Context.MODE_PRIVATE).edit().putBoolean("doneOTP", true).commit();
        // ApplicationLife's PresenceTracker marks the signed-in user online.
        String uid = FirebaseAuth.getInstance().confirmPhoneNumber("+630000").getUid();
        try {
            Splash splash = start();
            // With doneOTP set, Splash finishes instead of opening sign-in, and that ends looked's
            // wait.
            looked(splash);
            Intent adRollIntent = shadowOf(splash).getNextStartedActivity();
            assertEquals(AdRoll.class.getName(), adRollIntent.getComponent().getClassName());
            assertEquals(ad, adRollIntent.getStringExtra(Host.app().getString(R.string.app_name)));
            // The users/uid node holds the presence string's key set to true once this user is
            // signed in.
            assertEquals(true, ((Map<?, ?>) Host.value("users/" + uid)).get(Host.app().getString(R.string.presence)));

            AdRoll adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup().get();
            ImageView image = adRoll.findViewById(R.id.adImage);
            // The drawable is kept before the download so that the await ends only once the loaded
            // image replaces it.
            Drawable placeholder = image.getDrawable();
            Host.await(() -> image.getDrawable() != placeholder);
            // After 4 s of the 5 s countdown the counter has left "5" and nothing has started yet.
            // One more second reaches the end and opens MainActivity with isTarget true.
            Host.idleFor(4000);
            assertNotEquals("5", ((TextView) adRoll.findViewById(R.id.counter)).getText().toString());
            assertNull(shadowOf(adRoll).getNextStartedActivity());
            Host.idleFor(1000);
            Intent main = shadowOf(adRoll).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("isTarget", false));

            // Backing out during the countdown opens nothing afterwards.
            ActivityController<AdRoll> left = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup();
            Host.idleFor(2000);
            // Back is pressed 2 s into the countdown and the activity is torn down. The following
            // 4 s pass the point where the first AdRoll moved on, so a null start shows the
            // countdown did not fire after leaving.
            left.get().onBackPressed();
            left.pause().stop().destroy();
            Host.idleFor(4000);
            assertNull(shadowOf(left.get()).getNextStartedActivity());
        } finally {
            // stop(0) closes the server with no grace period. The remoteconfig.file property is
            // cleared so this test's config does not carry into other tests.
            server.stop(0);
            System.clearProperty("remoteconfig.file");
        }
    }

    /** No network, location permission and location settings: each answer shows its dialog or goes on. */
    @Test
    public void networkPermissionAndLocationBranches() {
        Host.firebase();
        Host.country("ID", "Indonesia");
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline. online is kept so that the next
        // start can restore it.
        shadowOf(network).setActiveNetworkInfo(null);
        Splash splash = start();
        // The negative button on the no-internet dialog closes Splash.
        dialog(R.string.fui_no_internet, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        splash = start();
        // The network comes back before the positive button is pressed, so the retry goes on to
        // the location permission request.
        shadowOf(network).setActiveNetworkInfo(online);
        dialog(R.string.fui_no_internet, AlertDialog.BUTTON_POSITIVE);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // 111 is the fine-location permission request. A denial shows the denied dialog; a grant
        // gives the approve toast.
        assertEquals(111, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(111, fine, new int[]{PackageManager.PERMISSION_DENIED});
        dialog(R.string.denied, AlertDialog.BUTTON_POSITIVE);
        // grantPermissions makes the app's own permission check agree with the granted result
        // passed next.
        shadowOf(Host.app()).grantPermissions(fine);
        splash.onRequestPermissionsResult(111, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals(Host.app().getString(R.string.approve), ShadowToast.getTextOfLatestToast());

        // No last-known fix and location off: the settings resolution (request 101), then updates.
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With location off, Splash asks for the settings screen as request 101. Cancelling gives
        // the failed_loc dialog, which is left unanswered. RESULT_OK after enabling location shows
        // the loading toast.
        shadowOf(location).setLocationEnabled(false);
        splash = start();
        IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(101, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(splash).callOnActivityResult(101, Activity.RESULT_CANCELED, null);
        dialog(R.string.failed_loc, 0);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(splash).callOnActivityResult(101, Activity.RESULT_OK, null);
        Host.idle();
        assertEquals("Loading please wait...", ShadowToast.getTextOfLatestToast());
        // The simulated fix reaches the requested updates. After the geocoder answers, Splash
        // opens FirebaseUI's KickoffActivity for sign-in.
        shadowOf(location).simulateLocation(Host.fix());
        Host.idleFor(2000);
        looked(splash);
        assertEquals(KickoffActivity.class.getName(),
                shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A geocoder with no answer gives up with the location dialog.
        Host.location("ID", "Indonesia");
        // An empty answer means every lookup finds nothing, so this Splash ends on the failed_loc
        // dialog.
        HostGeocoder.answer = new ArrayList<>();
        // The dialog already shown is kept so that the await waits for a new one instead of
        // matching the old one.
        Dialog stale = ShadowDialog.getLatestDialog();
        start();
        Host.await(() -> ShadowDialog.getLatestDialog() != stale);
        dialog(R.string.failed_loc, 0);
    }

    /** Retry after the geocoder gave up looks up afresh with its own retries: one more failure, then it goes on. */
    @Test
    public void retryLooksUpAfresh() {
        Host.firebase();
        Host.location("ID", "Indonesia");
        // An empty geocoder answer drives the first start to the failed_loc dialog.
        HostGeocoder.answer = new ArrayList<>();
        Splash splash = start();
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        Host.country("ID", "Indonesia");
        // This gives one empty lookup after Retry. looked only ends if the retried lookup tries
        // again and reaches HostGeocoder.answer.
        HostGeocoder.failures = 1;
        dialog(R.string.failed_loc, AlertDialog.BUTTON_POSITIVE);
        looked(splash);
    }

    /** Location settings that cannot be met at all (no GPS or network location) end in the location dialog. */
    @Test
    public void unavailableLocationSettings() {
        Host.firebase();
        // Permission is granted up front, so the only thing in the way is that neither the GPS nor
        // the network provider exists.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(location).removeProvider(LocationManager.NETWORK_PROVIDER);
        start();
        dialog(R.string.failed_loc, 0);
    }

    /** The sign-in screen's answers; outside Indonesia and the Philippines AdRoll goes on at once. */
    @Test
    public void signInAnswersAndOtherRegion() {
        Host.firebase();
        Host.location("MY", "Malaysia");
        Splash splash = start();
        signIn(splash, Activity.RESULT_CANCELED, null);
        assertEquals(Host.app().getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());

        // Each pair is a FirebaseUiException code and the message Splash shows for it. Each pair
        // runs on a fresh Splash.
        int[][] errors = {{1, R.string.no_internet_connection}, {12, R.string.account_disabled}, {3, R.string.unknown_error}};
        for (int[] error : errors) {
            signIn(start(), Activity.RESULT_CANCELED, new FirebaseUiException(error[0]));
            dialog(error[1], 0);
        }

        splash = start();
        // A successful sign-in outside ID and PH starts AdRoll with isTarget false. AdRoll then
        // starts MainActivity with no idling, and doneOTP is stored.
        signIn(splash, Activity.RESULT_OK, null);
        Intent adRollIntent = shadowOf(splash).getNextStartedActivity();
        assertFalse(adRollIntent.getBooleanExtra("isTarget", true));
        AdRoll adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup().get();
        Intent main = shadowOf(adRoll).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.getBooleanExtra("isTarget", true));
        assertTrue(Host.app().getSharedPreferences("Nonton Pref", Context.MODE_PRIVATE).getBoolean("doneOTP", false));
    }

    /**
     * Builds a new Splash on every call, so one test can start several in turn. Each call idles
     * 2000 ms after setup.
     */
    private static Splash start() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("com.nordedor.app");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Host.idleFor(2000);
        return splash;
    }

    /** The geocoder answers off the main thread: runs the looper until the splash opens sign-in or AdRoll. */
    private static void looked(Splash splash) {
        Host.await(() -> {
            Host.idleFor(100);
            IntentForResult next = shadowOf(splash).peekNextStartedActivityForResult();
            // && binds tighter than ||, so the wait ends on finishing, or on a pending request
            // with code 100, which is sign-in. peek leaves that request queued for the caller to
            // take.
            return splash.isFinishing() || next != null && next.requestCode == 100;
        });
    }

    /** The person's part on the sign-in screen, returned to Splash as request 100. */
    private static void signIn(Splash splash, int resultCode, FirebaseUiException error) {
        looked(splash);
        // completeNextSignIn sets how the next KickoffActivity answers. The screen built from
        // Splash's request then holds that result, which is handed back to Splash.
        KickoffActivity.completeNextSignIn(resultCode, error);
        IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        KickoffActivity screen = Robolectric.buildActivity(KickoffActivity.class, request.intent).setup().get();
        shadowOf(splash).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.idle();
    }

    private static void dialog(int message, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Host.app().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A button of 0 only checks the message and leaves the dialog open. Either way, 2000 ms of
        // idle follows for whatever the dialog leads to.
        if (button != 0) ((AlertDialog) dialog).getButton(button).performClick();
        Host.idleFor(2000);
    }
}
