/*
 * Foreground service that downloads a Firebase Storage file, named by the extra_download_path
 * extra, into the app's external Downloads folder under a random .png name. Each start command has
 * its own progress notification, keyed by its startId and driven by the task's progress callbacks.
 * Success or failure then posts a separate result notification and an UpdateMainActivityView
 * event. The running counter ties the starts together, so the service stops only after the last
 * download ends, and one shared builder serves every notification.
 */
package com.nordedor.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;


import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.nordedor.app.R;
import com.nordedor.app.models.UpdateMainActivityView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

public class DownloadTask extends Service {

    /**
     * This builder is shared across progress and result states and across concurrent downloads.
     * Each state method therefore resets the fields the other one changes, such as sound, content
     * intent, content info and ongoing.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Download");
    private NotificationManager notificationManager;
    /**
     * Holds the last built notification; startForeground in onStartCommand reads it right after
     * updateProgress rebuilds it.
     */
    private Notification notification;
    /** Downloads started and not yet finished; the service stops when the last one ends. */
    private int running;

    /**
     * Returns at once. The Firebase task reports through listeners that each carry the startId, so
     * every callback updates and closes the right notification.
     */
    private void startDownload(int id, String downloadPath) {

        Log.i("Download Task", downloadPath);

        String storageState = Environment.getExternalStorageState();
        final File rootDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "");
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            try {
                // mkdirs returns false when the folder already exists, so this log line appears
                // only when the folder is created.
                if (rootDir.mkdirs()) {
                    Log.i("Download Task", "New folder is created.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A random UUID name keeps concurrent downloads apart; every file gets the .png suffix,
        // whatever its content.
        final File localFile = new File(rootDir, UUID.randomUUID() + ".png");

        final FileDownloadTask task = FirebaseStorage
                .getInstance()
                .getReferenceFromUrl(downloadPath)
                .getFile(localFile);

        task.addOnProgressListener(taskSnapshot -> updateProgress(taskSnapshot.getBytesTransferred(), taskSnapshot.getTotalByteCount(), id));

        task.addOnSuccessListener(taskSnapshot -> {
            Log.i("Download Task", "Download Success");
            onDownloadFinished(localFile, downloadPath, true, id);
        });

        task.addOnFailureListener(e -> {
            Log.wtf("Download Task", "download:FAILURE", e);
            onDownloadFinished(null, downloadPath, false, id);
        });
    }

    /**
     * Low importance keeps progress updates silent, and recreating an existing channel keeps the
     * user's settings. onDownloadFinished calls this again before notifying.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = new NotificationChannel("Download", "Download", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Same check as in CloudMessaging, applied to the Download channel.
     */
    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel("Download") : null;
            final int importance = notificationChannel != null ? notificationChannel.getImportance() : NotificationManager.IMPORTANCE_NONE;
            return importance != NotificationManager.IMPORTANCE_NONE;
        } else {
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        createChannel();
        // This is only a warning; downloads still run, with their notifications hidden.
        if (!isNotificationEnabled()) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Please turn on the notification in the app settings.", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must run before startForeground, which needs a built notification; 0 of 0 bytes shows as
        // 0%.
        updateProgress(0, 0, startId);
        // The startId doubles as the notification id, so each download gets its own progress
        // entry.
        startForeground(startId, notification);
        running++;
        startDownload(startId, Objects.requireNonNull(intent.getStringExtra("extra_download_path")));
        // If the process is killed, the system restarts the service with this same intent, so the
        // download starts over.
        return START_REDELIVER_INTENT;
    }

    private void updateProgress(long bytesTransferred, long totalBytes, int id) {

        // The bar and the label are the share of bytes transferred, 0% while
        // the total is unknown.
        // The result's sound and tap action are cleared from the shared builder.
        notificationBuilder.setProgress(100, (int) (totalBytes == 0 ? 0 : bytesTransferred * 100 / totalBytes), false);
        notificationBuilder.setSound(null);
        notificationBuilder.setContentIntent(null);
        // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25, shown as 25%. The product is
        // computed as a long, so large byte counts don't overflow before the division.
        notificationBuilder.setContentInfo((totalBytes == 0 ? 0 : bytesTransferred * 100 / totalBytes) + "%");
        notificationBuilder.setSmallIcon(R.drawable.ic_file_download);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Downloading...");
        notificationBuilder.setAutoCancel(false);
        // Ongoing and not auto-cancelling, so the user can't dismiss it mid-download.
        notificationBuilder.setOngoing(true);

        notification = notificationBuilder.build();

        notificationManager.notify(id, notification);
    }

    /**
     * Called when the file download has succeeded or failed.
     */
    private void onDownloadFinished(File file, String downloadUrl, boolean success, int id) {

        // This time-based id is also the PendingIntent request code, so each result keeps its own
        // tap intent.
        final int notificationID = (int) System.currentTimeMillis();
        final Intent intent = new Intent()
                .putExtra("extra_download_path", downloadUrl);

        // Only a successful download has a file. It is shared through the
        // com.nordedor.app.provider FileProvider authority with read and write grants, so a viewer
        // app can open it as an image. After a failed download the intent has no action or data.
        if (file != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.nordedor.app.provider", file), "image/*");
        }

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, 0);
        createChannel();

        final String message = success ? "Download success!" : "Download Failed!";
        // Subscribers receive 1 for success and 2 for failure.
        final int status = success ? 1 : 2;
        EventBus.getDefault().post(new UpdateMainActivityView(status));

        final int icon = success ? R.drawable.ic_cloud_done : R.drawable.ic_cloud_off;
        // The result plays the default sound at high priority. Clearing progress and content info
        // removes the bar and percentage left behind by updateProgress.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentInfo(null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setOngoing(false);

        notification = notificationBuilder.build();

        // The progress notification is cancelled, and once no other download runs, foreground
        // state ends and the service stops, before the result is
        // posted. Because the result uses a different id, it stays visible.
        notificationManager.cancel(id);
        if (--running == 0) {
            stopForeground(true);
            stopSelf();
        }
        notificationManager.notify(notificationID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
