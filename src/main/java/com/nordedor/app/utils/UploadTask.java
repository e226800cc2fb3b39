/*
 * Foreground service that publishes a post from intent extras. It builds a field map, optionally
 * uploads a local image and a smaller JPEG thumbnail to Firebase Storage, adds their download URLs
 * to the map, and hands the map to savePost. Each stage moves one progress notification, keyed by
 * startId, through 20, 40, 60, 80 and 100 percent; a post without an upload jumps from 0 to 100.
 * Reaching 100 calls onUploadFinished, as does each failure listener. That method posts an
 * UpdateMainActivityView event, swaps in a result notification and stops the service once running
 * reaches zero.
 */
package com.nordedor.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;


import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.nordedor.app.R;
import com.nordedor.app.models.UpdateMainActivityView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class UploadTask extends Service {

    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    /**
     * This builder is shared by the progress and result states and by concurrent uploads. Each
     * state therefore resets sound, progress, content info, ongoing and auto-cancel.
     */
    private final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Upload");
    /**
     * Produces hyphen-joined day name, month name, day, year, hour, minute, second and
     * millisecond. The result names the Storage folder and objects and is passed to savePost as
     * the title. Month and day names follow the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    private NotificationManager notificationManager;
    private Notification notification;
    /** Uploads started and not yet finished; the service stops when the last one ends. */
    private int running;

    /**
     * Low importance keeps progress updates silent; onUploadFinished calls this again before
     * notifying.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel notificationChannel = new NotificationChannel("Upload", "Upload", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Same check as in DownloadTask, applied to the Upload channel.
     */
    private boolean isNotificationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel("Upload") : null;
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
        if (!isNotificationEnabled()) {
            showToast("Please turn on the notification in the app settings.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before startForeground so that a notification exists. The startId is the
        // notification id for every later update of this upload.
        updateProgress(0, startId);
        startForeground(startId, notification);
        running++;
        // description and time_posted must be present, or requireNonNull throws. path, user_id and
        // attachment may be null, and is_update defaults to false.
        uploadPost(
                intent.getStringExtra("path"),
                intent.getStringExtra("user_id"),
                Objects.requireNonNull(intent.getStringExtra("description")),
                (Uri) intent.getParcelableExtra("attachment"),
                (Date) Objects.requireNonNull(intent.getSerializableExtra("time_posted")),
                startId,
                intent.getBooleanExtra("is_update", false)
        );
        // If the process dies, the service is not restarted and the upload is not retried.
        return START_NOT_STICKY;
    }

    /**
     * Toasts need the main looper, so posting there lets this be called from any thread.
     */
    private void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    private void uploadPost(
            String path,
            String userId,
            String description,
            Uri uri,
            Date date,
            int id,
            boolean isUpdate
    ) {
        // Keys come from string resources, and the description is trimmed first. An update sends
        // no uid or time, only the description plus whatever image fields are added below.
        final Map<String, Object> postObject = new HashMap<>();
        postObject.put(getString(R.string.description), description.trim());
        if (!isUpdate) {
            postObject.put(getString(R.string.uid), userId);
            postObject.put(getString(R.string.time), date.getTime());
        }

        final String uploadTime = dateFormat.format(date);

        // Only a local URI with a path is uploaded. A null URI means no image, and a URI starting
        // with https counts as already stored, so both cases go straight to savePost.
        if (uri != null && !uri.toString().startsWith("https") && uri.getPath() != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height; a 4000x3000 photo becomes
            // 2000x1500 before compression.
            options.inSampleSize = 2;

            // The base folder is Posts Image, then userId, then uploadTime. The full image goes to
            // its uploadTime child, and the thumbnail goes to the thumbnail-named child and then
            // uploadTime.
            final StorageReference reference = FirebaseStorage
                    .getInstance()
                    .getReference()
                    .child("Posts Image")
                    .child(userId)
                    .child(uploadTime);
            final com.google.firebase.storage.UploadTask task = reference.child(uploadTime).putFile(uri);

            task.addOnSuccessListener(taskSnapshot -> {
                updateProgress(20, id);

                // The chain continues only when the snapshot has metadata with a reference that a
                // URL can be requested from.
                if (taskSnapshot.getMetadata() != null && taskSnapshot.getMetadata().getReference() != null) {
                    taskSnapshot.getMetadata().getReference()
                            .getDownloadUrl()
                            .addOnSuccessListener(imageUri -> {
                                postObject.put(getString(R.string.image), imageUri.toString());

                                updateProgress(40, id);

                                // The thumbnail is decoded from the same local file, read through
                                // the URI's path.
                                final File file = new File(uri.getPath());
                                final String filePath = file.getAbsolutePath();
                                final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // JPEG at quality 50 keeps the thumbnail small, and the bytes are
                                // uploaded from memory with putBytes.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                final byte[] data = baos.toByteArray();

                                final com.google.firebase.storage.UploadTask uploadTask = reference
                                        .child(getResources().getString(R.string.thumbnail))
                                        .child(uploadTime)
                                        .putBytes(data);

                                uploadTask.addOnSuccessListener(snapshot -> {

                                    // Progress is 60 once the thumbnail is stored and 80 once its
                                    // URL is in the map.
                                    updateProgress(60, id);

                                    Objects.requireNonNull(Objects.requireNonNull(snapshot.getMetadata()).getReference())
                                            .getDownloadUrl()
                                            .addOnSuccessListener(thumbnailUri -> {
                                                postObject.put(getString(R.string.thumbnail), thumbnailUri.toString());

                                                updateProgress(80, id);

                                                // The map now holds the description and the image
                                                // and thumbnail URLs, plus uid and time for a new
                                                // post.
                                                savePost(path, uploadTime, postObject, id, isUpdate);
                                            })
                                            .addOnFailureListener(e -> {

                                                // Every failure in the chain reports through
                                                // onUploadFinished and shows the error text, and no
                                                // later stage runs.
                                                onUploadFinished(false, id);
                                                showToast("Error : " + e.getMessage());

                                            });
                                });

                                uploadTask.addOnFailureListener(e -> {
                                    onUploadFinished(false, id);
                                    showToast("Error : " + e.getMessage());
                                });


                            }).addOnFailureListener(e -> {

                        onUploadFinished(false, id);
                        showToast("Error : " + e.getMessage());

                    });
                }
            });

            task.addOnFailureListener(e -> {
                onUploadFinished(false, id);
                showToast("Error : " + e.getMessage());
            });

        } else {

            // No attachment stores explicit nulls, while an https attachment leaves both keys out
            // of the map.
            if (uri == null) {
                postObject.put(getString(R.string.image), null);
                postObject.put(getString(R.string.thumbnail), null);
            }

            savePost(path, uploadTime, postObject, id, isUpdate);

        }
    }

    /**
     * isUpdate picks between two chains of calls on firestore, and new posts also receive the path
     * and the formatted time as the title. Either way, success sets progress to 100, which
     * finishes the upload, and failure reports it with a toast.
     */
    private void savePost(String path, String title, Map<String, Object> postObject, int id, boolean isUpdate) {
        if (!isUpdate) {
            firestore.a(path)
                    .a(title)
                    .a(postObject)
                    .addOnSuccessListener(unused -> updateProgress(100, id))
                    .addOnFailureListener(e -> {
                        onUploadFinished(false, id);
                        showToast("Error : " + e.getMessage());
                    });
        } else {
            firestore.b(path)
                    .a(postObject, SetOptions.c())
                    .addOnSuccessListener(unused -> updateProgress(100, id))
                    .addOnFailureListener(e -> {
                        onUploadFinished(false, id);
                        showToast("Error : " + e.getMessage());
                    });
        }
    }

    /**
     * The caller passes fixed stage percentages, not measured bytes. At 100 the notification is
     * posted first, and then onUploadFinished replaces it.
     */
    private void updateProgress(int progress, int id) {

        notificationBuilder.setProgress(100, progress, false);
        notificationBuilder.setSound(null);
        notificationBuilder.setContentInfo(progress + "%");
        notificationBuilder.setSmallIcon(R.drawable.ic_file_upload);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText("Uploading...");
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);

        notification = notificationBuilder.build();

        notificationManager.notify(id, notification);

        if (progress == 100) {
            onUploadFinished(true, id);
        }
    }

    /**
     * Called once per upload, either from progress 100 or from one failure callback. Its decrement
     * of running pairs with the increment in onStartCommand.
     */
    private void onUploadFinished(boolean success, int id) {

        createChannel();

        final String message = success ? "Publishing success!" : "Publishing Failed!";
        final int status = success ? 1 : 2;

        EventBus.getDefault().post(new UpdateMainActivityView(status));

        final int icon = success ? R.drawable.ic_cloud_done : R.drawable.ic_cloud_off;
        // The result plays the default sound, drops the bar and percentage, and becomes
        // dismissible.
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentInfo(null);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setOngoing(false);

        notification = notificationBuilder.build();

        // The progress entry is removed. Foreground state ends and the service stops only when no
        // other upload is running.
        notificationManager.cancel(id);
        if (--running == 0) {
            stopForeground(true);
            stopSelf();
        }
        // Hashing the message together with the current time gives an id that normally differs
        // from any startId and from earlier results, so each result stays visible.
        int notifyID = (message + System.currentTimeMillis()).hashCode();
        notificationManager.notify(notifyID, notification);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
