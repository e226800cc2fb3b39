package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.nordedor.app.activities.AdRoll;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.Splash;
import com.nordedor.app.feed.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** Starts the app the way Android does: the Application, then the launcher, on to the home tab. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesHomeTab() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordedor.app");
        assertNotNull(launch);
        Host.firebase();
        Host.location("ID", "Indonesia");

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        Host.idleFor(2000);
        Intent signIn = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        shadowOf(splash.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent adRollIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(AdRoll.class.getName(), adRollIntent.getComponent().getClassName());
        assertTrue(adRollIntent.getBooleanExtra("isTarget", false));

        ActivityController<AdRoll> adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup();
        Host.idleFor(6000);
        Intent mainIntent = shadowOf(adRoll.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle());
    }
}
