package com.nordedor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.UserListActivity;
import com.nordedor.app.utils.YoutubeLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The channel tab (LiveStreamFragment) as MainActivity shows it for a target user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = ChannelTest.ZoomShadow.class)
public class ChannelTest {

    /** Keeps the zoom the app gives the WebView (Robolectric's WebView keeps none). */
    @Implements(WebView.class)
    public static class ZoomShadow extends ShadowWebView {
        int zoom = -1;

        @Implementation
        protected void setInitialScale(int scale) {
            zoom = scale;
        }
    }

    static final String[] TITLES = {"Alpha", "Beta", "Gamma"};
    static HttpServer server;
    static View root;
    static FirebaseFirestore db;

    @Before
    public void start() {
        Host.firebase();
        db = FirebaseFirestore.getInstance();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Channel list (Alpha HLS full-screen, Beta web "viewhd", Gamma web full-screen), schedule from/to days from today, then tab 1. */
    static MainActivity openTab(int fromDay, int toDay) throws Exception {
        Map<String, byte[]> routes = new java.util.concurrent.ConcurrentHashMap<>();
        server = Host.serve(routes);
        routes.put("/channels", Host.text("[" + entry("othersource", "/live/alpha.m3u8", 0, 1) + "," + entry("youtube", "/yt", 9, 1) + ","
                + entry("othersource", "/viewhd/beta", 1, 0) + "," + entry("othersource", "/web/gamma", 2, 1) + "]"));
        Map<String, String> config = new HashMap<>();
        config.put("liveChannels", Host.url(server, "/channels"));
        config.put("isToFetch", "true");
        config.put("vast", "{\"links\":[{\"url\":\"" + Host.url(server, "/vast") + "\"}]}");
        Host.remoteConfig(config);
        schedule(fromDay, toDay);
        MainActivity main = Host.main(true).get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).a(1).performClick();
        Host.idle();
        root = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.channel)).getView();
        return main;
    }

    static String entry(String key, String path, int title, int full) {
        return "{\"stream_key\":\"" + key + "\",\"stream_url\":\"" + Host.url(server, path) + "\",\"title\":\"" + (title < 3 ? TITLES[title] : "Skip")
                + "\",\"cover\":\"" + Host.url(server, "/c.png") + "\",\"is_fullscreen\":" + full + "}";
    }

    static void schedule(int fromDay, int toDay) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> window = new HashMap<>();
        window.put("start", day.format(new Date(System.currentTimeMillis() + fromDay * 86400000L)));
        window.put("end", day.format(new Date(System.currentTimeMillis() + toDay * 86400000L)));
        db.document("Schedule/stream").set(window);
    }

    static View card(int position) {
        RecyclerView list = root.findViewById(R.id.channelRecycler);
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void comment(String channel, String id, long time, String text, String uid) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("time", time);
        chat.put("description", text);
        chat.put("uid", uid);
        db.document("Channels/" + channel + "/comments/" + id).set(chat);
    }

    static <T> T result(Task<T> task) {
        Host.await(task::isComplete);
        return task.getResult();
    }

    static DocumentSnapshot doc(String path) {
        return result(db.document(path).get());
    }

    @Test
    public void scheduleWindowFillsChannelList() throws Exception {
        db.document("Channels/Alpha").set(Map.of("views", 5));
        comment("Alpha", "c1", 1, "hi", "u1");
        comment("Alpha", "c2", 2, "yo", "u1");
        openTab(-1, 1);
        View alpha = card(0), gamma = card(2);
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.channelRecycler)).getAdapter().getItemCount());
        assertEquals("Alpha", text(alpha, R.id.videoName));
        assertEquals(" 5 Views", text(alpha, R.id.viewsTxt));
        assertEquals(" 2 Komentar", text(alpha, R.id.commentTxt));
        assertEquals("Gamma", text(gamma, R.id.videoName));
        assertEquals(" 0 View", text(gamma, R.id.viewsTxt));
        assertEquals(View.GONE, root.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void outsideWindowShowsNoChannelUntilScheduleMoves() throws Exception {
        openTab(-3, -1);
        Host.idleFor(500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.noContent).getVisibility());
        assertEquals("No channel available for now...", text(root, R.id.noContent));
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.channelRecycler)).getAdapter().getItemCount());
        schedule(0, 2);
        assertEquals("Beta", text(card(1), R.id.videoName));
        assertEquals(View.GONE, root.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void cardTapPlaysHlsInPlayer() throws Exception {
        MainActivity main = openTab(-1, 1);
        card(0).performClick();
        Host.idle();
        assertEquals(1L, doc("Channels/Alpha").a("views"));
        YoutubeLayout drag = root.findViewById(R.id.dragLayout);
        assertEquals(View.VISIBLE, drag.getVisibility());
        Player player = ((PlayerView) root.findViewById(R.id.playerView)).getPlayer();
        assertEquals(Uri.parse(Host.url(server, "/live/alpha.m3u8")), player.getCurrentMediaItem().localConfiguration.uri);
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        root.findViewById(R.id.playBack).performClick();
        assertFalse(player.getPlayWhenReady());
        root.findViewById(R.id.playBack).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(" 1 View", text(root, R.id.viewCount));
        assertEquals(" 0 Like", text(root, R.id.likeCount));
        assertEquals(" 0 Komentar", text(root, R.id.commentCount));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0f, drag.getBottomView().getAlpha(), 0f);
        drag.maximize();
        root.findViewById(R.id.dropDown).performClick();
        assertEquals(0f, drag.getBottomView().getAlpha(), 0f);
    }

    @Test
    public void webLinksLoadInWebViewWithZoom() throws Exception {
        openTab(-1, 1);
        WebView web = root.findViewById(R.id.webView);
        card(1).performClick();
        Host.idle();
        assertEquals(Host.url(server, "/viewhd/beta"), shadowOf(web).getLastLoadedUrl());
        assertEquals(115, ((ZoomShadow) Shadow.extract(web)).zoom); // header 360 px wide
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.playerView).getVisibility());
        card(2).performClick();
        Host.idle();
        assertEquals(Host.url(server, "/web/gamma"), shadowOf(web).getLastLoadedUrl());
        assertEquals(0, ((ZoomShadow) Shadow.extract(web)).zoom);
        assertNull(((PlayerView) root.findViewById(R.id.playerView)).getPlayer());
    }

    @Test
    public void likeToggleAndLikers() throws Exception {
        MainActivity main = openTab(-1, 1);
        card(1).performClick();
        Host.idle();
        View likes = root.findViewById(R.id.likeCount);
        likes.performClick();
        Host.idle();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        String uid = result(FirebaseAuth.getInstance().a("fan@example.com", "secret1")).getUser().getUid();
        likes.performClick();
        Host.idle();
        assertTrue(doc("Channels/Beta/likes/" + uid).exists());
        assertEquals(" 1 Like", text(root, R.id.likeCount));
        likes.performClick();
        Host.idle();
        assertEquals(" 0 Like", text(root, R.id.likeCount));
        likes.performLongClick();
        Intent likers = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals("Channels/Beta/likes", likers.getStringExtra("itemId"));
    }

    @Test
    public void liveChatPagesAndFollowsChangesById() throws Exception {
        db.document("users/u1").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        for (int i = 0; i < 16; i++) comment("Beta", "c" + (10 + i), 1000 + i, "m" + i, "u1");
        openTab(-1, 1);
        card(0).performClick();
        Host.idle();
        card(1).performClick(); // a second channel: paging must not double up
        Host.idle();
        RecyclerView chat = root.findViewById(R.id.liveChatRecycler);
        for (int i = 0; i < 4; i++) {
            chat.scrollToPosition(chat.getAdapter().getItemCount() - 1);
            Host.idle();
        }
        assertEquals(16, chat.getAdapter().getItemCount());
        assertEquals("m0", row(chat, 15));
        comment("Beta", "c99", 5000, "new", "u1");
        Host.idle();
        assertEquals("new", row(chat, 0));
        comment("Beta", "c25", 1015, "edited", "u1");
        Host.idle();
        assertEquals("edited", row(chat, 1));
        db.document("Channels/Beta/comments/c25").delete();
        Host.idle();
        assertEquals(16, chat.getAdapter().getItemCount());
        assertEquals("m14", row(chat, 1));
    }

    static String row(RecyclerView chat, int position) {
        chat.scrollToPosition(position);
        Host.idle();
        return text(chat.findViewHolderForAdapterPosition(position).itemView, R.id.descriptionTxt);
    }

    @Test
    public void sendNeedsSignedInUserAndShowsOnEmptyChannel() throws Exception {
        openTab(-1, 1);
        card(2).performClick();
        Host.idle();
        TextView input = root.findViewById(R.id.commentEditTxt);
        input.setText("gol!");
        root.findViewById(R.id.sendBtn).performClick();
        Host.idle();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        assertTrue(result(db.collection("Channels/Gamma/comments").get()).isEmpty());
        result(FirebaseAuth.getInstance().a("fan@example.com", "secret1"));
        root.findViewById(R.id.sendBtn).performClick();
        Host.idle();
        assertEquals("", input.getText().toString());
        assertEquals("gol!", row(root.findViewById(R.id.liveChatRecycler), 0));
    }

    @Test
    public void shareSavesScreenshotThroughProvider() throws Exception {
        MainActivity main = openTab(-1, 1);
        card(1).performClick();
        Host.idle();
        root.findViewById(R.id.shareBtn).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).getNextStartedActivity(); // the permission dialog
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        root.findViewById(R.id.shareBtn).performClick();
        assertTrue(new File(pictures, "Nonton Bola Promo.png").length() > 0);
        Uri banner = shared(main);
        assertEquals("com.nordedor.app.provider", banner.getAuthority());
        assertTrue(banner.getPath().endsWith("Nonton%20Bola%20Promo.png") || banner.getPath().endsWith("Nonton Bola Promo.png"));
        // A player frame needs a GPU-backed TextureView, which Robolectric does not give.
    }

    static Uri shared(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void minimiseOpensFullScreenPlayerForFullScreenChannel() throws Exception {
        MainActivity main = openTab(-1, 1);
        card(1).performClick();
        Host.idle();
        root.findViewById(R.id.minimizeBtn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        card(0).performClick();
        Host.idle();
        root.findViewById(R.id.minimizeBtn).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), full.getComponent().getClassName());
        assertEquals(Host.url(server, "/vast"), full.getStringExtra("project_id"));
        assertEquals(0, full.getIntExtra("itemId", -1));
    }
}
