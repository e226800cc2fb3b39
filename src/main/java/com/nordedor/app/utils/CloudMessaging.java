/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications. Each message
 * first ensures the high-importance Notification channel exists and shows a toast if notifications
 * are off. The message is then dropped unless its environment field is release. Messages that
 * remain start a Glide load of bigImage, and only the load callback builds and posts the
 * notification. Its tap action either relaunches the app through Splash or sends the link to
 * NotificationActions as a broadcast.
 */
package com.nordedor.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordedor.app.R;
import com.nordedor.app.activities.Splash;

import java.util.Map;

public class CloudMessaging extends FirebaseMessagingService {

    /**
     * Set by createChannel, which runs before any image load starts, so the load callback can post
     * through it.
     */
    private NotificationManager notificationManager;

    /**
     * Recreating a channel that already exists leaves the user's importance choice in place, so
     * calling this for every message keeps their settings. The id must match the one used by the
     * builder and by isNotificationEnabled.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = new NotificationChannel("Notification", "Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * On O and later, a missing manager, a missing channel or importance NONE all count as
     * disabled. Earlier versions have no channels, so the app-wide switch is read instead.
     */
    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel("Notification") : null;
            final int importance = notificationChannel != null ? notificationChannel.getImportance() : NotificationManager.IMPORTANCE_NONE;
            return importance != NotificationManager.IMPORTANCE_NONE;
        } else {
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

    /**
     * The token is only passed to the superclass; nothing here stores or sends it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        createChannel();

        // This callback runs off the UI thread, so the toast is posted to the main looper.
        // Processing continues afterwards, so the notification is still built even when it would
        // be hidden.
        if (!isNotificationEnabled()) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(CloudMessaging.this, "Please turn on the notification in the app settings.", Toast.LENGTH_SHORT).show());
        }

        // The keys read later are environment, bigImage, link, title and description. A missing
        // environment is null, which equalsIgnoreCase never matches, so such a message is dropped.
        final Map<String, String> data = remoteMessage.getData();

        // Only messages sent to the release environment are shown
        if (!"release".equalsIgnoreCase(data.get("environment"))) return;

        // The notification is built in the callback that receives the loaded bitmap. If
        // bigImage is missing or fails to load, the other callback builds it without the picture.
        final RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // Casting to int keeps the low 32 bits of the current time. That value serves as
                // both the notification id and the PendingIntent request code, so notifications
                // posted at different times keep separate tap intents.
                final int notID = (int) System.currentTimeMillis();
                final PendingIntent pendingIntent;

                // Any link other than this package name, including null, takes the external-link
                // branch.
                if (getPackageName().equals(data.get("link"))) {
                    final Intent notificationIntent = new Intent(CloudMessaging.this, Splash.class);
                    // NEW_TASK is required to start an activity from a service, and MAIN plus
                    // LAUNCHER makes the start look like a launcher start.
                    notificationIntent.setClass(CloudMessaging.this, Splash.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(CloudMessaging.this, notID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    // The explicit class sends the broadcast to NotificationActions, which opens
                    // the link extra. CANCEL_CURRENT replaces any earlier intent that has the same
                    // request code.
                    final Intent notificationIntent = new Intent(getResources().getString(R.string.notif_broadcast));
                    notificationIntent.setClass(CloudMessaging.this, NotificationActions.class)
                            .putExtra("link", data.get("link"))
                            .putExtra("title", data.get("title"))
                            .putExtra("id", notID);
                    pendingIntent = PendingIntent.getBroadcast(CloudMessaging.this, notID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CloudMessaging.this, "Notification");
                notificationBuilder.setSmallIcon(R.drawable.ic_rss_feed);
                notificationBuilder.setContentTitle(data.get("title"));
                notificationBuilder.setContentText(data.get("description"));
                notificationBuilder.setLargeIcon(resource);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(pendingIntent);
                final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(resource);
                style.setBigContentTitle(data.get("title"));
                style.setSummaryText(data.get("description"));
                // Passing null hides the large icon in the expanded view, leaving only the big
                // picture.
                style.bigLargeIcon((Bitmap) null);
                // A failed load reaches this point with a null bitmap, so the big-picture style is
                // skipped.
                if (resource != null) notificationBuilder.setStyle(style);

                final Notification notification = notificationBuilder.build();
                notificationManager.notify(notID, notification);

                // Returning false lets Glide still deliver the result to the submitted target.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                // Passes a null bitmap and a null data source; the null check on resource handles
                // the rest.
                return onResourceReady(null, model, target, null, isFirstResource);
            }
        };

        // Requests bigImage with the listener above. Nothing is shown until this load delivers a
        // bitmap or fails.
        ImageLoader.with(this)
                .asBitmap()
                .load(data.get("bigImage"))
                .listener(requestListener)
                .submit();

    }
}
