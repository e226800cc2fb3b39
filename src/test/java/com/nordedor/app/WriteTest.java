package com.nordedor.app;

import static com.nordedor.app.Host.notifications;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.nordedor.app.activities.CreatePostActivity;
import com.nordedor.app.models.UpdateMainActivityView;
import com.nordedor.app.utils.DownloadTask;
import com.nordedor.app.utils.UploadTask;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Write, upload and download jobs: CreatePostActivity as the feed and menus open it, the
 * UploadTask it starts, and DownloadTask, each service started with its callers' extras.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteTest {

    private final List<Integer> statuses = new ArrayList<>();

    @Subscribe
    public void onStatus(UpdateMainActivityView event) {
        statuses.add(event.status);
    }

    @Before
    public void setUp() {
        Host.firebase();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    static CreatePostActivity open(String action, String... extras) {
        Intent intent = new Intent(Host.app(), CreatePostActivity.class).setAction(action).putExtra("user_id", "u1");
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        CreatePostActivity activity = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** Submits this text and returns the UploadTask start, or null when none was started. */
    static Intent submit(CreatePostActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.descriptionPost)).setText(text);
        activity.findViewById(R.id.submitPost).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) assertEquals(UploadTask.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void newPostWithCroppedImageStartsUpload() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri picture = picture(400, 300);
        CreatePostActivity activity = open("p_up");
        assertEquals("Write your new post", activity.getSupportActionBar().getTitle());

        // p_up opens the crop screen at once; the person picks and crops a picture there.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity.completeNextCrop(picture);
        ShadowActivity cropScreen = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get());
        shadowOf(activity).receiveResult(crop.intent, cropScreen.getResultCode(), cropScreen.getResultIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.removeImage).getVisibility());

        Intent upload = submit(activity, "What a goal!");
        assertFalse(upload.getBooleanExtra("is_update", true));
        assertEquals("u1", upload.getStringExtra("user_id"));
        assertEquals("posts", upload.getStringExtra("path"));
        assertEquals(picture, upload.getParcelableExtra("attachment"));
        assertEquals("What a goal!", upload.getStringExtra("description"));
        assertTrue(upload.getSerializableExtra("time_posted") instanceof Date);
        assertEquals(List.of(0), statuses);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionsSetTitleAndPathAndTheFormChecksItsInput() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String[][] cases = {
                {"comment", "Write your new comment", "posts/P/comments", "false"},
                {"c_up", "Write your new comment", "posts/P/comments", "false"},
                {"update_p", "Update your post", "posts/P", "true"},
                {"update_c", "Update your comment", "posts/P/comments/C", "true"}};
        for (String[] c : cases) {
            CreatePostActivity activity = open(c[0], "itemId", "P", "commentId", "C");
            assertEquals(c[1], activity.getSupportActionBar().getTitle());
            // Only the *_up actions go straight to the crop screen.
            assertEquals(c[0].endsWith("_up"), shadowOf(activity).getNextStartedActivityForResult() != null);
            Intent upload = submit(activity, "text");
            assertEquals(c[2], upload.getStringExtra("path"));
            assertEquals(Boolean.parseBoolean(c[3]), upload.getBooleanExtra("is_update", false));
        }

        // An edit comes with its text and image; removing the image sends no attachment.
        CreatePostActivity edit = open("update_p", "itemId", "P", "desc", "Old text", "uri", "file:///old.png");
        assertEquals("Old text", ((TextView) edit.findViewById(R.id.descriptionPost)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.removeImage).getVisibility());
        edit.findViewById(R.id.removeImage).performClick();
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.removeImage).getVisibility());

        // A blank description is refused with an error and a wobble, and nothing is sent.
        TextInputLayout layout = edit.findViewById(R.id.postDescription);
        assertNull(submit(edit, "   "));
        assertEquals("This field is required.", layout.getError().toString());
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask(); // a few frames
        assertNotEquals(0f, layout.getRotation(), 0f);
        assertFalse(edit.isFinishing());
        assertNull(submit(edit, "New text").getParcelableExtra("attachment"));

        // Leaving the crop screen without a crop keeps the post without an image.
        CreatePostActivity noCrop = open("p_up");
        ShadowActivity.IntentForResult crop = shadowOf(noCrop).getNextStartedActivityForResult();
        shadowOf(noCrop).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNotEquals(View.VISIBLE, noCrop.findViewById(R.id.removeImage).getVisibility());
        assertNull(submit(noCrop, "text").getParcelableExtra("attachment"));
        assertEquals(List.of(0, 0, 0, 0, 0, 0), statuses);
    }

    /** A picture as the crop screen leaves it: a PNG file in the cache dir. */
    static Uri picture(int width, int height) throws Exception {
        File file = File.createTempFile("cropped", ".png", Host.app().getCacheDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** The extras CreatePostActivity sends. */
    static Intent upload(String path, Uri attachment, Date time, boolean isUpdate) {
        return new Intent(Host.app(), UploadTask.class).putExtra("is_update", isUpdate).putExtra("user_id", "u1")
                .putExtra("path", path).putExtra("attachment", attachment).putExtra("time_posted", time)
                .putExtra("description", " Goal! ");
    }

    static Map<String, Object> document(String path) {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().document(path).get();
        Host.idle();
        return read.getResult().b();
    }

    /** The one notification left (the result), after the progress one is cancelled. */
    static Notification result() {
        Host.await(() -> notifications().size() == 1 && notifications().getNotification(1) == null);
        return notifications().getAllNotifications().get(0);
    }

    /** Starts the service with id 1 as Android does, but unlike startCommand() without running the looper. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        ((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        T service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    static String progress() {
        return String.valueOf(notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void uploadStoresImageAndThumbnailThenWritesPost() throws Exception {
        Uri picture = picture(400, 300);
        Date time = new Date();
        UploadTask service = start(UploadTask.class, upload("posts", picture, time, false));

        // The foreground notification (id 1) steps up as each stage completes.
        List<Integer> steps = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && notifications().getNotification(1) != null; i++) {
            int progress = notifications().getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS);
            if (steps.isEmpty() || steps.get(steps.size() - 1) != progress) steps.add(progress);
            looper.runOneTask();
        }
        assertEquals(List.of(0, 20, 40, 60, 80), steps);
        assertEquals("Publishing success!", text(result()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of(1), statuses);

        String t = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS").format(time);
        Map<String, Object> post = document("posts/" + t);
        assertEquals("Goal!", post.get("description"));
        assertEquals("u1", post.get("uid"));
        assertEquals(time.getTime(), post.get("time"));
        File image = new File(Uri.parse((String) post.get("image")).getPath());
        File thumbnail = new File(Uri.parse((String) post.get("thumbnail")).getPath());
        assertTrue(image.getPath().endsWith("Posts Image/u1/" + t + "/" + t));
        assertArrayEquals(Files.readAllBytes(new File(picture.getPath()).toPath()), Files.readAllBytes(image.toPath()));
        assertTrue(thumbnail.getPath().endsWith("Posts Image/u1/" + t + "/thumbnail/" + t));
        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(thumbnail)).next().getFormatName());
        assertEquals(200 * 150, ImageIO.read(thumbnail).getWidth() * ImageIO.read(thumbnail).getHeight());
    }

    @Test
    public void updatesMergeAndFailedTransfersReportFailure() {
        FirebaseFirestore.getInstance().document("posts/P").set(Map.of("uid", "u1", "time", 5L, "image", "https://x/i", "description", "old"));
        // An edit that keeps its (remote) image sends only the text; one without an image clears both.
        start(UploadTask.class, upload("posts/P", Uri.parse("https://x/i"), new Date(), true));
        result();
        assertEquals(Map.of("uid", "u1", "time", 5L, "image", "https://x/i", "description", "Goal!"), document("posts/P"));
        start(UploadTask.class, upload("posts/P", null, new Date(), true));
        result();
        Map<String, Object> cleared = document("posts/P");
        assertTrue(cleared.containsKey("image") && cleared.get("image") == null && cleared.get("thumbnail") == null);
        assertEquals(List.of(1, 1), statuses);

        // A picture that cannot be read fails the publish, with the error shown.
        start(UploadTask.class, upload("posts", Uri.fromFile(new File("/gone.png")), new Date(), false));
        assertEquals("Publishing Failed!", text(result()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error : "));
        assertEquals(List.of(1, 1, 2), statuses);

        // A download of an object that is not there reports failure too, with nothing to open.
        String missing = Uri.fromFile(new File(Host.app().getFilesDir(), "firebase-storage/none.png")).toString();
        start(DownloadTask.class, new Intent().putExtra("extra_download_path", missing));
        assertEquals("Download Failed!", text(result()));
        assertNull(shadowOf(result().contentIntent).getSavedIntent().getData());
        assertEquals(List.of(1, 1, 2, 2), statuses);
    }

    @Test
    public void downloadSavesFileAndItsNotificationOpensIt() throws Exception {
        byte[] bytes = Host.text("a picture");
        StorageReference stored = FirebaseStorage.getInstance().getReference().child("Posts Image/u1/a/a");
        stored.putBytes(bytes);
        Host.idle();
        String url = stored.getDownloadUrl().getResult().toString();
        // Android creates the app's FileProvider from its manifest entry.
        Robolectric.buildContentProvider(FileProvider.class).create(Host.app().getPackageManager()
                .resolveContentProvider("com.nordedor.app.provider", PackageManager.GET_META_DATA));

        DownloadTask service = start(DownloadTask.class, new Intent().putExtra("extra_download_path", url));
        assertEquals("Downloading...", text(notifications().getNotification(1)));
        while ("0%".equals(progress())) shadowOf(Looper.getMainLooper()).runOneTask(); // up to the transfer
        assertEquals("100%", progress()); // 9 of 9 bytes

        Notification done = result();
        assertEquals("Download success!", text(done));
        assertEquals(List.of(1), statuses);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        // content://com.nordedor.app.provider/downloads/<uuid>.png: the file in the Downloads folder.
        assertTrue(open.getData().toString().matches("content://com.nordedor.app.provider/downloads/[-0-9a-f]{36}\\.png"));
        try (InputStream in = Host.app().getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void downloadServiceStaysForegroundUntilItsLastDownloadEnds() {
        String missing = Uri.fromFile(new File(Host.app().getFilesDir(), "firebase-storage/none.png")).toString();
        DownloadTask service = start(DownloadTask.class, new Intent().putExtra("extra_download_path", missing));
        service.onStartCommand(new Intent().putExtra("extra_download_path", missing), 0, 2);
        while (notifications().getNotification(1) != null) shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(notifications().getNotification(2));
        assertFalse(shadowOf(service).isForegroundStopped() || shadowOf(service).isStoppedBySelf());
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }
}
