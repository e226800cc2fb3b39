/*
 * Robolectric tests that drive MainActivity's channel tab on a 360 by 1400 dp screen. A local HTTP
 * server serves the channel JSON, remote config points at it, and Firestore documents hold the
 * schedule, view counts, comments and likes. Each test calls openTab with a schedule window
 * relative to today; that opens tab 1 and keeps the tab's view in the static root, which card,
 * play, row and the assertions read. Two shadows record a WebView's initial zoom and give
 * TextureView a bitmap to return.
 */
package com.nordedor.app;

import static com.nordedor.app.Host.click;
import static com.nordedor.app.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.activities.UserListActivity;
import com.nordedor.app.utils.YoutubeLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The channel tab (LiveStreamFragment) as MainActivity shows it to a target user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {ChannelTest.ZoomShadow.class, ChannelTest.FrameShadow.class})
public class ChannelTest {

    /** Keeps the zoom given to a WebView (Robolectric's keeps none). */
    @Implements(WebView.class)
    public static class ZoomShadow extends ShadowWebView {
        /**
         * -1 means setInitialScale was never called, so a zoom of 0 can be told apart from no
         * call.
         */
        int zoom = -1;

        @Implementation
        protected void setInitialScale(int scale) {
            zoom = scale;
        }
    }

    /** The host's part: a frame from the player's GPU-backed TextureView. */
    @Implements(TextureView.class)
    public static class FrameShadow extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            // Every call returns a new 16 by 9 ARGB bitmap, so code that grabs the player frame
            // gets pixels under Robolectric.
            return Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        }
    }

    /** Alpha: HLS, full screen; a non-othersource entry; Beta: web "viewhd"; Gamma: web, full screen. */
    static final String CHANNELS = "[{'stream_key':'othersource','stream_url':'H/live/alpha.m3u8','title':'Alpha','cover':'H/c','is_fullscreen':1},"
            + "{'stream_key':'youtube','stream_url':'H/yt','title':'Skip','cover':'H/c','is_fullscreen':1},"
            + "{'stream_key':'othersource','stream_url':'H/viewhd/beta','title':'Beta','cover':'H/c','is_fullscreen':0},"
            + "{'stream_key':'othersource','stream_url':'H/web/gamma','title':'Gamma','cover':'H/c','is_fullscreen':1}]";
    // routes is concurrent because a test replaces /channels while the server is still serving it.
    static HttpServer server;
    static Map<String, byte[]> routes;
    static FirebaseFirestore db;
    // The channel fragment's view from the latest openTab; every helper looks its views up under
    // it.
    static View root;

    @Before
    public void start() {
        Host.firebase();
        db = FirebaseFirestore.getInstance();
    }

    @After
    public void stop() {
        // The server lives in a static field, so it is stopped after each test.
        if (server != null) server.stop(0);
    }

    static MainActivity openTab(int fromDay, int toDay) throws Exception {
        // Most tests keep the ad config switched on.
        return openTab(fromDay, toDay, "true");
    }

    /** Schedule from/to days from today, the ad config on or off, then bottom-bar tab 1. */
    static MainActivity openTab(int fromDay, int toDay, String isToFetch) throws Exception {
        // A fresh route map and server for each call, so every test's channel list starts from
        // CHANNELS.
        routes = new ConcurrentHashMap<>();
        server = Host.serve(routes);
        // Single quotes become double quotes to make valid JSON, and each H/ prefix becomes the
        // server's base URL, so H/live/alpha.m3u8 turns into url("/live/alpha.m3u8").
        routes.put("/channels", Host.text(CHANNELS.replace('\'', '"').replace("H/", url("/"))));
        // liveChannels points at that route, and vast is JSON whose only link is the server's
        // /vast path.
        Host.remoteConfig(Map.of("liveChannels", url("/channels"), "isToFetch", isToFetch, "vast", "{\"links\":[{\"url\":\"" + url("/vast") + "\"}]}"));
        schedule(fromDay, toDay);
        MainActivity main = Host.main(true).get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(1).performClick();
        Host.idle();
        // The fragment is found by the channel string as its tag, which works only after Host.idle
        // has run the tab click.
        root = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.channel)).getView();
        return main;
    }

    static String url(String path) {
        return Host.url(server, path);
    }

    static void schedule(int fromDay, int toDay) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        // The long literal keeps day offsets in long arithmetic. Example: fromDay -1 formats
        // yesterday's date and toDay 1 tomorrow's, in the default time zone.
        db.document("Schedule/stream").set(Map.of("start", day.format(new Date(now + fromDay * 86400000L)), "end", day.format(new Date(now + toDay * 86400000L))));
    }

    static View card(int position) {
        RecyclerView list = root.findViewById(R.id.channelRecycler);
        // Waits until the list has bound a holder at that position, since cards arrive only after
        // the asynchronous loads.
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void play(int position) {
        card(position).performClick();
        Host.idle();
    }

    static void comment(String channel, String id, long time, String text) {
        // Comments go under Channels/{channel}/comments/{id}, all by u1; writing an existing id
        // again overwrites it, which is how the chat test edits one.
        db.document("Channels/" + channel + "/comments/" + id).set(Map.of("time", time, "description", text, "uid", "u1"));
    }

    static String row(RecyclerView chat, int position) {
        // Scrolling first makes the row bind; an off-screen position would have no holder.
        chat.scrollToPosition(position);
        Host.idle();
        return text(chat.findViewHolderForAdapterPosition(position).itemView, R.id.descriptionTxt);
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.idleFor(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    static <T> T result(Task<T> task) {
        // Waits for completion, so getResult returns the value or throws for a failed task.
        Host.await(task::isComplete);
        return task.getResult();
    }

    @Test
    public void scheduleWindowFillsChannelList() throws Exception {
        db.document("Channels/Alpha").set(Map.of("views", 5));
        comment("Alpha", "c1", 1, "hi");
        comment("Alpha", "c2", 2, "yo");
        openTab(-1, 1);
        View alpha = card(0), gamma = card(2);
        // Four entries are served but three are listed, because the youtube entry is dropped;
        // Gamma therefore sits at position 2.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.channelRecycler)).getAdapter().getItemCount());
        assertEquals("Alpha", text(alpha, R.id.videoName));
        // Card counts come from the views field and the number of comment documents, each with a
        // leading space.
        assertEquals(" 5 Views", text(alpha, R.id.viewsTxt));
        assertEquals(" 2 Komentar", text(alpha, R.id.commentTxt));
        assertEquals("Gamma", text(gamma, R.id.videoName));
        assertEquals(View.GONE, root.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void outsideWindowShowsNoChannelUntilScheduleMoves() throws Exception {
        // The window ended yesterday; the extra idle lets the load finish before the empty text is
        // checked.
        openTab(-3, -1);
        Host.idleFor(500);
        assertEquals("No channel available for now...", text(root, R.id.noContent));
        assertEquals(0, ((RecyclerView) root.findViewById(R.id.channelRecycler)).getAdapter().getItemCount());
        List<Integer> inserted = Host.inserts(() -> root.findViewById(R.id.channelRecycler));
        // Moving the window to run from today to two days ahead makes the list load again without
        // reopening the tab.
        schedule(0, 2);
        assertEquals("Beta", text(card(1), R.id.videoName));
        assertEquals(List.of(0, 1, 2), inserted); // the skipped entry takes no place in the list
        assertEquals(View.GONE, root.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void oneDayScheduleShowsChannelsAndFullScreenOpensWithoutAdConfig() throws Exception {
        // A window of today alone still counts as open, and isToFetch false switches the ad config
        // off.
        MainActivity main = openTab(0, 0, "false");
        assertEquals("Alpha", text(card(0), R.id.videoName));
        play(0);
        // On a full-screen channel, minimize starts FullScreenPlayer with the channel's list index
        // under itemId, 0 for Alpha.
        click(root, R.id.minimizeBtn);
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), full.getComponent().getClassName());
        assertEquals(0, full.getIntExtra("itemId", -1));
    }

    @Test
    public void cardTapPlaysHlsInPlayer() throws Exception {
        MainActivity main = openTab(-1, 1);
        play(0);
        // Playing Alpha takes its views from no document to 1.
        assertEquals(1L, result(db.document("Channels/Alpha").get()).a("views"));
        YoutubeLayout drag = root.findViewById(R.id.dragLayout);
        assertEquals(View.VISIBLE, drag.getVisibility());
        Player player = ((PlayerView) root.findViewById(R.id.playerView)).getPlayer();
        assertEquals(Uri.parse(url("/live/alpha.m3u8")), player.getCurrentMediaItem().localConfiguration.uri);
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        // playBack toggles play-when-ready on the same player, pausing and then resuming it.
        click(root, R.id.playBack);
        assertFalse(player.getPlayWhenReady());
        click(root, R.id.playBack);
        assertTrue(player.getPlayWhenReady());
        assertEquals(" 1 View", text(root, R.id.viewCount));
        assertEquals(" 0 Like", text(root, R.id.likeCount));
        assertEquals(" 0 Komentar", text(root, R.id.commentCount));
        // Back while a channel plays minimizes the drag layout instead of leaving, fading the
        // bottom part to alpha 0; dropDown after maximize does the same.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0f, drag.getBottomView().getAlpha(), 0f);
        drag.maximize();
        click(root, R.id.dropDown);
        assertEquals(0f, drag.getBottomView().getAlpha(), 0f);
    }

    @Test
    public void webLinksLoadInWebViewWithZoomAndShowTheirOwnCounts() throws Exception {
        MainActivity main = openTab(-1, 1);
        WebView web = root.findViewById(R.id.webView);
        play(1);
        assertEquals(url("/viewhd/beta"), shadowOf(web).getLastLoadedUrl());
        assertEquals(115, ((ZoomShadow) Shadow.extract(web)).zoom); // header 360 px wide
        assertEquals(View.VISIBLE, web.getVisibility());
        // Web channels swap views: the WebView shows and the PlayerView becomes invisible.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.playerView).getVisibility());
        click(root, R.id.minimizeBtn); // Beta is not a full-screen channel
        assertNull(shadowOf(main).getNextStartedActivity());
        play(2);
        assertEquals(url("/web/gamma"), shadowOf(web).getLastLoadedUrl());
        // Gamma's link has no viewhd, so its zoom stays 0 while Beta's took the header-based
        // value.
        assertEquals(0, ((ZoomShadow) Shadow.extract(web)).zoom);
        // No player is built for a web channel.
        assertNull(((PlayerView) root.findViewById(R.id.playerView)).getPlayer());
        // Writes to Beta while Gamma plays must leave the shown counts alone.
        db.document("Channels/Beta").set(Map.of("views", 500));
        comment("Beta", "c1", 1, "hi");
        Host.idle();
        assertEquals(" 1 View", text(root, R.id.viewCount)); // Gamma's, not Beta's
        assertEquals(" 0 Komentar", text(root, R.id.commentCount));
    }

    @Test
    public void likeToggleAndLikers() throws Exception {
        MainActivity main = openTab(-1, 1);
        play(1);
        // Signed out, a tap on the like count only shows a toast.
        click(root, R.id.likeCount);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        String uid = result(FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1")).getUser().getUid();
        // Signed in, one tap writes Channels/Beta/likes/{uid} and the next removes it, with the
        // count following each tap.
        click(root, R.id.likeCount);
        assertTrue(result(db.document("Channels/Beta/likes/" + uid).get()).exists());
        assertEquals(" 1 Like", text(root, R.id.likeCount));
        click(root, R.id.likeCount);
        assertEquals(" 0 Like", text(root, R.id.likeCount));
        // A long press opens the likers list with the likes collection path as itemId and leaves
        // the like state as it was.
        longPress(root.findViewById(R.id.likeCount));
        assertFalse(result(db.document("Channels/Beta/likes/" + uid).get()).exists()); // the list only
        assertEquals(" 0 Like", text(root, R.id.likeCount));
        Intent likers = shadowOf(main).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), likers.getComponent().getClassName());
        assertEquals("Channels/Beta/likes", likers.getStringExtra("itemId"));
    }

    @Test
    public void liveChatSendsPagesAndFollowsChangesById() throws Exception {
        db.document("users/u1").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        // Sixteen Beta comments with times 1000 to 1015, so the newest, m15, sorts first.
        for (int i = 0; i < 16; i++) comment("Beta", "c" + (10 + i), 1000 + i, "m" + i);
        openTab(-1, 1);
        play(2); // no comments yet
        RecyclerView chat = root.findViewById(R.id.liveChatRecycler);
        ((TextView) root.findViewById(R.id.commentEditTxt)).setText("gol!");
        click(root, R.id.sendBtn);
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        result(FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1"));
        click(root, R.id.sendBtn);
        assertEquals("", text(root, R.id.commentEditTxt));
        // The sent comment appears at the top of Gamma's chat, and the input box is cleared.
        assertEquals("gol!", row(chat, 0));

        play(1); // a second channel: paging must not double up
        chat.scrollBy(0, -100_000); // at the top, a little down and up again before the next page arrives
        chat.scrollBy(0, 10);
        chat.scrollBy(0, -10);
        // Reading the last row four times scrolls to the bottom again and again so every page
        // loads; a final count of 16 shows no page was added twice.
        for (int i = 0; i < 4; i++) row(chat, chat.getAdapter().getItemCount() - 1);
        assertEquals(16, chat.getAdapter().getItemCount());
        // Newest first, so m0, the oldest, is last at position 15.
        assertEquals("m0", row(chat, 15));
        comment("Beta", "c99", 5000, "new");
        Host.idle();
        assertEquals("new", row(chat, 0));
        // Rewriting c25 keeps its time of 1015, so the edited row stays at position 1 under c99
        // (time 5000) and is not added a second time.
        comment("Beta", "c25", 1015, "edited");
        Host.idle();
        assertEquals("edited", row(chat, 1));
        // Deleting c25 removes its row: the count falls back from 17 to 16 and m14 moves up under
        // the new comment.
        db.document("Channels/Beta/comments/c25").delete();
        Host.idle();
        assertEquals(16, chat.getAdapter().getItemCount());
        assertEquals("m14", row(chat, 1));
    }

    @Test
    public void reboundCardsAndChatRowsShowOnlyTheirOwn() throws Exception {
        openTab(-1, 1);
        card(2);
        // Serves only Gamma by cutting CHANNELS at its last opening brace, which keeps the closing
        // bracket, and adding a new opening bracket.
        routes.put("/channels", Host.text("[" + CHANNELS.substring(CHANNELS.lastIndexOf('{')).replace('\'', '"').replace("H/", url("/"))));
        schedule(-2, 1); // reloaded: Gamma alone, on the card that showed Alpha
        Host.await(() -> ((RecyclerView) root.findViewById(R.id.channelRecycler)).getAdapter().getItemCount() == 1);
        card(0);
        db.document("Channels/Alpha").set(Map.of("views", 7));
        Host.idle();
        // The rebound card at position 0 now shows Gamma, so Alpha's new views must not reach it.
        assertEquals(" 0 View", text(card(0), R.id.viewsTxt));

        // Twenty Gamma comments whose authors alternate between u0 and u1 by index parity.
        for (int i = 0; i < 20; i++) db.document("Channels/Gamma/comments/c" + (10 + i)).set(Map.of("time", 1000L + i, "description", "m" + i, "uid", "u" + i % 2));
        db.document("users/u0").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        db.document("users/u1").set(Map.of("fname", "Cid", "lname", "Di", "isRegularUser", true));
        play(0);
        RecyclerView chat = root.findViewById(R.id.liveChatRecycler);
        for (int i = 0; i < 4; i++) row(chat, chat.getAdapter().getItemCount() - 1);
        row(chat, 0);
        comment("Gamma", "c99", 5000, "m99"); // u1's; its row waits for the author
        chat.scrollToPosition(0);
        // Runs main-loop tasks one at a time until the top row shows the fetch placeholder,
        // stopping while c99's author lookup is still pending.
        while (chat.findViewHolderForAdapterPosition(0) == null || !text(chat.findViewHolderForAdapterPosition(0).itemView, R.id.userName).equals(Host.app().getString(R.string.fetch)))
            shadowOf(Looper.getMainLooper()).runOneTask();
        chat.scrollBy(0, -500); // that holder shows an older row before the author arrives
        Host.idle();
        for (int i = 0; i < chat.getChildCount(); i++) {
            View v = chat.getChildAt(i);
            // Even-numbered messages are u0's (Ana) and odd ones u1's (Cid), m99 included; every
            // visible row's name must match its own text, even in a recycled holder.
            assertTrue(text(v, R.id.userName).startsWith(text(v, R.id.descriptionTxt).matches(".*[02468]") ? "Ana" : "Cid"));
        }
    }

    @Test
    public void quickSwitchShowsOnlyTheNewChannelsChat() throws Exception {
        db.document("users/u1").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        for (int i = 0; i < 3; i++) comment("Alpha", "a" + i, 1000 + i, "alpha " + i);
        comment("Gamma", "g0", 1000, "gamma 0");
        openTab(-1, 1);
        View alpha = card(0), gamma = card(2);
        alpha.performClick();
        // Both clicks run before any idle, so Alpha's chat load is still in flight when Gamma is
        // chosen.
        gamma.performClick(); // before Alpha's chat arrives
        Host.idle();
        RecyclerView chat = root.findViewById(R.id.liveChatRecycler);
        assertEquals(1, chat.getAdapter().getItemCount());
        assertEquals("gamma 0", row(chat, 0));
    }

    @Test
    public void shareSavesScreenshotAfterPermissionThroughProvider() throws Exception {
        MainActivity main = openTab(-1, 1);
        play(1);
        click(root, R.id.shareBtn);
        // The first share only requests the storage permission; the permission dialog is taken off
        // the started activities so shared() later reads the chooser.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).getNextStartedActivity(); // the permission dialog
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(root, R.id.shareBtn);
        // After the grant, the screenshot is written under the app's external Pictures directory
        // and shared as a content URI under the app's provider authority.
        assertTrue(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Nonton Bola Promo.png").length() > 0);
        assertEquals("content://com.nordedor.app.provider/pictures/Nonton%20Bola%20Promo.png", shared(main).toString());
        play(0);
        click(root, R.id.shareBtn);
        // Alpha's file name starts with its title, and two files remain, so each channel's share
        // writes its own file.
        assertTrue(shared(main).getLastPathSegment().startsWith("Alpha : "));
        assertEquals(2, main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    // Takes the next started activity, checks it is a chooser and returns the stream URI of the
    // send intent it wraps.
    static Uri shared(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }
}
