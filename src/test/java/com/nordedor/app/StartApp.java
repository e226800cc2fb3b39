/*
 * Runs the whole launch path once and saves a PNG of each screen it reaches. The path starts at
 * Splash from the launcher intent, with its location permission and sign-in result, then moves to
 * AdRoll, then to MainActivity and each bottom-bar tab. Before launch it fixes a location and
 * denies fine location so Splash has to ask. It also starts a loopback HTTP server whose routes
 * serve PNG, JSON and HTML bodies, points remote-config values at that server, and seeds
 * Firestore. Each later activity is built from the intent the previous one started, so the steps
 * follow the order the app requires; the server is stopped in finally even when a step fails.
 */
package com.nordedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.AdRoll;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.Splash;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Starts the app under Robolectric from its launcher activity and does the host's part (network,
 * a location fix, the geocoder's answer, the sign-in screen's result, a loopback server for the
 * remote-config URLs). Writes a screenshot of each screen it reaches to target/screens/.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * shot numbers the screenshots in capture order, giving file names such as 01-splash.png.
     */
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        Host.firebase();
        Host.location("ID", "Indonesia");
        // Denied now so Splash must request it; it is granted when the request is answered below.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Map<String, byte[]> routes = new HashMap<>();
        HttpServer server = Host.serve(routes);
        // The map handed to serve is filled afterwards, since the JSON bodies embed the server's
        // own base URL.
        routes(routes, Host.url(server, ""));
        Map<String, String> config = new HashMap<>();
        config.put("isToFetch", "true");
        config.put("isInR", "false");
        config.put("preRoll", "{\"links\":[{\"url\":\"" + Host.url(server, "/preroll.png") + "\"}]}");
        // The banner's redirect points at the server's "/" route, which serves a small sponsor
        // page.
        config.put("bUri", "{\"links\":[{\"url\":\"" + Host.url(server, "/banner.png") + "\",\"redirect\":\"" + Host.url(server, "/") + "\"}]}");
        config.put("vast", "{\"links\":[{\"url\":\"\"}]}");
        config.put("liveChannels", Host.url(server, "/channels.json"));
        config.put("feedLink", Host.url(server, "/feed.json"));
        config.put("liveScore", Host.url(server, "/score.html"));
        Host.remoteConfig(config);
        // Seeded posts use the server's cover image.
        seed(Host.url(server, "/cover.png"));
        try {
            Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
            Host.idle();
            screenshot(splash, "splash");
            // The person answers the location permission request (111).
            shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Request code 111 is delivered with a grant result, mirroring the person's answer.
            splash.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Host.idleFor(2000);
            // The geocoder answers off the main thread.
            Host.await(() -> {
                Host.idleFor(100);
                // Polls in 100 ms steps until Splash has started an activity for result with
                // request code 100, the one answered as sign-in below.
                return shadowOf(splash).peekNextStartedActivityForResult() != null
                        && shadowOf(splash).peekNextStartedActivityForResult().requestCode == 100;
            });
            Intent signIn = shadowOf(splash).getNextStartedActivityForResult().intent;
            // The phone sign-in is in place before RESULT_OK is delivered, so Splash handles the
            // result with a signed-in user and moves on to AdRoll.
            FirebaseAuth.getInstance().confirmPhoneNumber("+6281200000000");
            shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            Intent adRollIntent = shadowOf(splash).getNextStartedActivity();

            AdRoll adRoll = Robolectric.buildActivity(AdRoll.class, adRollIntent).setup().get();
            // Three seconds for the pre-roll image to load before the shot, then five seconds of
            // idling for AdRoll to start MainActivity.
            pause(3000);
            screenshot(adRoll, "adroll");
            Host.idleFor(5000);
            Intent mainIntent = shadowOf(adRoll).getNextStartedActivity();

            MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
            pause(3000);
            screenshot(main, "home");
            MeowBottomNavigation bar = main.findViewById(R.id.bottomNav);
            // Indexed by cell id; id 0 is the home screen already captured, so the loop covers ids
            // 1 to 4.
            String[] tabs = {"home", "channel", "live-score", "social", "profile"};
            for (int id = 1; id <= 4; id++) {
                bar.getCellById(id).performClick();
                pause(3000);
                screenshot(main, tabs[id]);
            }
        } finally {
            server.stop(0);
        }
    }

    /** What the app's back end would hold: the stream schedule, an announcement and a post. */
    private static void seed(String image) {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        // Schedule/stream runs from today to tomorrow in yyyy-MM-dd form, so the current date
        // falls inside it.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + 86_400_000L));
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("start", today);
        schedule.put("end", tomorrow);
        store.collection("Schedule").document("stream").set(schedule);
        Map<String, Object> admin = new HashMap<>();
        admin.put("fname", "Nordedor");
        admin.put("lname", "Team");
        admin.put("emailAd", "team@nordedor.test");
        admin.put("isRegularUser", false);
        admin.put("time", System.currentTimeMillis());
        // The admin is stored under the id in R.string.su with isRegularUser false, and the post
        // below uses the same uid as its author.
        store.collection("users").document(Host.app().getString(R.string.su)).set(admin);
        Map<String, Object> post = new HashMap<>();
        post.put("uid", Host.app().getString(R.string.su));
        post.put("time", System.currentTimeMillis());
        post.put("description", "Tonight's derby is live on the Channel tab.");
        post.put("image", image);
        post.put("thumbnail", image);
        store.collection("posts").document("announcement-1").set(post);
    }

    /** Lets background work (HTTP, image loads) finish while the main looper runs. */
    private static void pause(long millis) {
        // Waits on the wall clock through Host.await rather than only advancing looper time, so
        // background threads get real time.
        long end = System.currentTimeMillis() + millis;
        Host.await(() -> System.currentTimeMillis() > end);
    }

    private void screenshot(Activity activity, String name) throws IOException {
        Host.idle();
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap rejects a zero width or height, so an unmeasured root still gives a 1×1
        // image instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // With seven captures, the fifth is written as 05-live-score.png.
        File file = new File(screens, String.format(Locale.ROOT, "%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    private static byte[] png(int color) {
        // A solid 320×180 image in the given colour, encoded as PNG bytes for a route body.
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void routes(Map<String, byte[]> routes, String base) {
        // A timestamp for the feed item's date field, in local time with no zone suffix.
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
        routes.put("/preroll.png", png(Color.rgb(230, 120, 20)));
        routes.put("/banner.png", png(Color.rgb(20, 150, 80)));
        routes.put("/cover.png", png(Color.rgb(40, 60, 200)));
        routes.put("/", Host.text("<html><body>Sponsor</body></html>"));
        routes.put("/channels.json", Host.text("[{\"stream_key\":\"othersource\",\"stream_url\":\"http://127.0.0.1:9/live.m3u8\","
                + "\"title\":\"Match Day\",\"cover\":\"" + base + "/cover.png\",\"is_fullscreen\":1}]"));
        routes.put("/feed.json", Host.text("[{\"title\":{\"rendered\":\"Derby tonight\"},\"content\":{\"rendered\":\"<p>Kick-off at eight.</p>\"},"
                + "\"better_featured_image\":{\"source_url\":\"" + base + "/cover.png\"},\"link\":\"" + base + "/\",\"date\":\"" + date + "\"}]"));
        routes.put("/score.html", Host.text("<html><body><h1>1 - 0</h1></body></html>"));
    }
}
