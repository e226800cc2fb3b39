/*
 * Static helpers for the Robolectric tests. They cover Firebase start-up and per-test reset,
 * location and geocoder setup, a loopback HTTP server with URL and body helpers, the remote-config
 * file, MainActivity start, main-looper driving and small view and Realtime Database reads.
 * Methods that change views or start activities end by idling the main looper, so listeners and
 * posted work have run before the caller asserts. await and inserts are the two ways to wait when
 * work is not yet queued on the looper. country sets a static answer that stays until another call
 * replaces it.
 */
package com.nordedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.nordedor.app.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The host's part in tests: Firebase's declared start-up provider, permissions, a location fix,
 * the geocoder's answer, a loopback HTTP server and the remote-config setting pointing at it.
 */
public final class Host {

    /**
     * Only static helpers, so no instances.
     */
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the provider the manifest declares, as Android does before the app's code. A new
     * process also starts with an empty FileProvider path cache and no Snackbar queued, which
     * Robolectric keeps between tests (an earlier test's folders, or its bar that never times
     * out), so both are emptied here.
     */
    public static void firebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.nordedor.app.firebaseinitprovider");
        try {
            // The reflective field names must match the library's private fields. If either lookup
            // fails, the AssertionError below stops the test at setup instead of letting it run on
            // another test's state.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            java.lang.reflect.Field bars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            bars.setAccessible(true);
            // Clearing the static instance drops any bar queued by an earlier test.
            bars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Grants location, gives a last-known fix and makes the geocoder answer with this country. */
    public static void location(String countryCode, String countryName) {
        // Granted before the fix is set, so code that checks the permission first finds it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        country(countryCode, countryName);
    }

    public static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        // Stamped with the current time when called, not with a fixed value.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static void country(String countryCode, String countryName) {
        Address address = new Address(Locale.getDefault());
        address.setCountryCode(countryCode);
        address.setCountryName(countryName);
        // A single address, returned for whatever the geocoder is asked.
        HostGeocoder.answer = Collections.singletonList(address);
    }

    /** A loopback server answering each path with its body; stop it with stop(0). */
    public static HttpServer serve(Map<String, byte[]> routes) throws IOException {
        // Port 0 makes the system pick a free port, and url() reads back the one bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Looked up on every request, so routes added after start are served and a missing
            // path gets a 404.
            byte[] body = routes.get(exchange.getRequestURI().getPath());
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html" : "application/json");
            // A length of -1 sends the 404 with no body. Otherwise the body's exact length is
            // declared before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // Uses the port actually bound, which differs from run to run.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Points the remote-config setting at a file holding these values. */
    public static void remoteConfig(Map<String, String> values) throws IOException {
        Properties properties = new Properties();
        properties.putAll(values);
        // A new file for each call captures the map as it is now, and it is deleted when the JVM
        // exits.
        File file = Files.createTempFile("remote-config", ".properties").toFile();
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        System.setProperty("remoteconfig.file", file.getAbsolutePath());
    }

    /** MainActivity as AdRoll starts it. */
    public static ActivityController<MainActivity> main(boolean isTarget) {
        // The isTarget extra is keyed by a string resource, so the key matches what the activity
        // looks up.
        Intent intent = new Intent(app(), MainActivity.class).putExtra(app().getString(R.string.isTarget), isTarget);
        // setup carries the activity through create, start and resume; the idle that follows runs
        // what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The Realtime Database stand-in's value at this path (a Map for a node), read through a listener. */
    public static Object value(String path) {
        // A one-element array lets the anonymous listener hand back the value. It stays null if
        // nothing arrived before the idle returned.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    public static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (background work such as HTTP may take real time). */
    public static void await(BooleanSupplier condition) {
        // Ten-second deadline, since HTTP and other background threads run in real time while the
        // looper only moves when idled.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
            try {
                // Sleeps briefly between rounds so background threads can make progress before the
                // next idle and check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs main-loop tasks until the list has its adapter; then lists the positions it reports inserted. */
    public static List<Integer> inserts(Supplier<RecyclerView> list) {
        // The list is taken through a supplier because the view or its adapter may not exist yet.
        // Up to 99 single tasks run until both do.
        for (int i = 0; i < 99 && (list.get() == null || list.get().getAdapter() == null); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        List<Integer> at = new ArrayList<>();
        list.get().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Only the start of each inserted range is recorded, so one insert of five items
                // counts as a single entry.
                at.add(positionStart);
            }
        });
        // The returned list keeps growing as later inserts arrive, so callers read it after the
        // action under test.
        return at;
    }
}
