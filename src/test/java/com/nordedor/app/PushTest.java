/*
 * Tests the FCM messaging service by handing it data-message intents directly and checking the
 * notifications it posts and what a tap on them does. A local HTTP server serves a small PNG for
 * the big-picture style; only release messages produce a notification. A web link is opened
 * through a broadcast to NotificationActions, while a link equal to the app's package opens the
 * Splash launcher screen. An image that fails to load still gives a notification, just without a
 * picture.
 */
package com.nordedor.app;

import static com.nordedor.app.Host.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.nordedor.app.activities.Splash;
import com.nordedor.app.utils.CloudMessaging;
import com.nordedor.app.utils.NotificationActions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** FCM data messages as the messaging service receives them, the notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Serves an 8 by 8 PNG at /big.png; any other path is not routed, so it fails to load.
     */
    private static HttpServer imageServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, byte[]> routes = new HashMap<>();
        routes.put("/big.png", png.toByteArray());
        return Host.serve(routes);
    }

    /** What FCM hands the service for a data message. */
    private static void deliver(CloudMessaging service, String environment, String link, String image) {
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("environment", environment).putExtra("link", link).putExtra("bigImage", image)
                .putExtra("title", "Kick-off").putExtra("description", "The derby starts now"));
    }

    @Test
    public void releasePushOpensItsLink() throws Exception {
        Host.firebase();
        HttpServer server = imageServer();
        // The service is created through Robolectric so it has a context for posting
        // notifications.
        CloudMessaging service = Robolectric.buildService(CloudMessaging.class).create().get();
        deliver(service, "release", "https://news.example/derby", Host.url(server, "/big.png"));
        // The picture is fetched asynchronously, so the test waits until the notification is
        // posted.
        Host.await(() -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Notification", notification.getChannelId());
        assertEquals("Kick-off", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The derby starts now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        // The tap goes through a broadcast to NotificationActions, not straight to an activity.
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        notification.contentIntent.send();
        Host.idle();
        assertEquals(NotificationActions.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receiver starts the view intent from the application context, so it is recorded
        // there rather than on an activity.
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/derby", view.getDataString());
        server.stop(0);
    }

    @Test
    public void packageLinkOpensSplashImageFailureShowsNoPictureOtherEnvironmentsShowNothing() throws Exception {
        Host.firebase();
        HttpServer server = imageServer();
        CloudMessaging service = Robolectric.buildService(CloudMessaging.class).create().get();
        // Debug and missing environments must post nothing; only the third, release message with
        // an image that answers 404, posts.
        deliver(service, "debug", "https://news.example/derby", Host.url(server, "/big.png"));
        deliver(service, null, "https://news.example/derby", Host.url(server, "/big.png"));
        deliver(service, "release", "com.nordedor.app", Host.url(server, "/gone.png")); // answers 404
        // Waits for the first notification, then idles a while longer so any late one from the
        // other messages would be counted too.
        Host.await(() -> notifications().size() >= 1);
        Host.idleFor(500);
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Kick-off", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notification", notification.getChannelId());
        // The failed image download leaves the notification without a picture rather than dropping
        // it.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The new-token path is only run here; the test checks just that it completes without
        // throwing.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        server.stop(0);
    }
}
