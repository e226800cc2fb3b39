/*
 * Robolectric tests that drive FullScreenPlayer the way a user reaches it and check its playback,
 * side lists, chat and back handling. open() goes through MainActivity's channel tab, taps a card
 * and the minimise button, then builds the player from the intent MainActivity started, so it gets
 * the same extras as in the app. pick() opens the side channel list and taps a row by adapter
 * position. The tests use state from ChannelTest's static imports: each test gets a fresh Firebase
 * setup and db, and the server is stopped afterwards.
 */
package com.nordedor.app;

import static com.nordedor.app.Host.click;
import static com.nordedor.app.Host.text;
import static com.nordedor.app.ChannelTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.utils.FullScreenChromeClient;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** FullScreenPlayer as the channel tab's minimise button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PlayerTest {

    /**
     * Runs before every test, so each one starts with a fresh Firebase setup and assigns the
     * statically imported db that the ChannelTest helpers share.
     */
    @Before
    public void start() {
        Host.firebase();
        db = FirebaseFirestore.getInstance();
    }

    @After
    public void stop() {
        // The server is null when no test started it; a delay of 0 stops it at once.
        if (server != null) server.stop(0);
    }

    /** Channel tab, tap the card, minimise: the player opens on that channel. */
    static FullScreenPlayer open(int channel) throws Exception {
        MainActivity main = openTab(-1, 1);
        play(channel);
        // Pressing minimise only queues a start intent on MainActivity; nothing is created until
        // the next line.
        click(root, R.id.minimizeBtn);
        // Builds the player from that exact intent so it sees the channel extras as the app would;
        // setup() carries it through create, start and resume.
        FullScreenPlayer player = Robolectric.buildActivity(FullScreenPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the asynchronous channel and media loading finish before callers assert on the
        // player.
        Host.idle();
        return player;
    }

    static void pick(FullScreenPlayer player, int channel) {
        click(player.getWindow().getDecorView(), R.id.showChannelBtn);
        RecyclerView list = player.findViewById(R.id.channelRecycler);
        // Rows are bound only after the list has been laid out, so this waits until the row at
        // that position has a view holder before tapping it.
        Host.await(() -> list.findViewHolderForAdapterPosition(channel) != null);
        list.findViewHolderForAdapterPosition(channel).itemView.performClick();
        Host.idle();
    }

    /**
     * Channel 0 plays as a stream with an ad tag; channel 2 is a web page, so switching to it
     * hides the list, loads the WebView and detaches the player from the PlayerView.
     */
    @Test
    public void playsChannelAndSwitchesThroughSideList() throws Exception {
        FullScreenPlayer player = open(0);
        PlayerView playerView = player.findViewById(R.id.playerView);
        MediaItem item = playerView.getPlayer().getCurrentMediaItem();
        assertEquals(Uri.parse(url("/live/alpha.m3u8")), item.localConfiguration.uri);
        assertEquals(Uri.parse(url("/vast")), item.localConfiguration.adsConfiguration.adTagUri);
        // Any state other than STATE_IDLE means the player was prepared with the item.
        assertNotEquals(Player.STATE_IDLE, playerView.getPlayer().getPlaybackState());

        pick(player, 2);
        assertEquals(View.GONE, player.findViewById(R.id.channelRecycler).getVisibility());
        WebView web = player.findViewById(R.id.webView);
        assertEquals(url("/web/gamma"), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, player.findViewById(R.id.parentWebView).getVisibility());
        // After the switch to a web channel the PlayerView holds no player.
        assertNull(playerView.getPlayer());

        // The page's video goes full screen through the chrome client and comes back.
        FullScreenChromeClient chrome = (FullScreenChromeClient) shadowOf(web).getWebChromeClient();
        // A one-element array lets the lambda record that the hide callback ran.
        boolean[] hidden = {false};
        // Showing a custom view puts it into videoLayout as the only child, hides nonVideoLayout
        // and sets FLAG_FULLSCREEN on the window; onHideCustomView must reverse all three and call
        // the callback.
        chrome.onShowCustomView(new View(player), () -> hidden[0] = true);
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.videoLayout)).getChildCount());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, player.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void commentPanelLiveChatAndBack() throws Exception {
        // Creates a users document while nobody is signed in, so sending a comment below still
        // gets the sign-in toast.
        db.document("users/u1").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        // Twelve comments c10..c21 with times 1000..1011; the newest, c21 with text m11, sorts to
        // row 0 and m0 sorts to row 11.
        for (int i = 0; i < 12; i++) comment("Alpha", "c" + (10 + i), 1000 + i, "m" + i);
        FullScreenPlayer player = open(2);
        pick(player, 0); // a second channel: paging must not double up
        player.findViewById(R.id.showCommentsBtn).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.commentLayout).getVisibility());
        RecyclerView chat = player.findViewById(R.id.liveChatRecycler);
        // Reading the last row three times pulls on any paging near the end; the count must stay
        // at all 12, with no page added twice.
        for (int i = 0; i < 3; i++) row(chat, chat.getAdapter().getItemCount() - 1);
        assertEquals(12, chat.getAdapter().getItemCount());
        assertEquals("m0", row(chat, 11));
        // Rewriting c21, the newest, must update row 0 in place rather than add a row.
        comment("Alpha", "c21", 1011, "edited");
        Host.idle();
        assertEquals("edited", row(chat, 0));
        // Deleting c21 makes c20, text m10 at time 1010, the top row.
        db.document("Channels/Alpha/comments/c21").delete();
        Host.idle();
        assertEquals("m10", row(chat, 0));

        ((TextView) player.findViewById(R.id.commentEditTxt)).setText("gol!");
        player.findViewById(R.id.sendBtn).performClick();
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());

        // Back closes the open panel first, then leaves.
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.commentLayout).getVisibility());
        player.findViewById(R.id.showChannelBtn).performClick();
        player.onBackPressed();
        assertEquals(View.GONE, player.findViewById(R.id.channelRecycler).getVisibility());
        assertFalse(player.isFinishing());
        player.findViewById(R.id.minimizeBtn).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void chatPagesOlderCommentsOnce() throws Exception {
        // Forty comments: the panel loads a first page of 15, and reaching the top must load
        // exactly one more page of 5, giving 20.
        for (int i = 0; i < 40; i++) comment("Alpha", "c" + (10 + i), 1000 + i, "m" + i);
        FullScreenPlayer player = open(0);
        player.findViewById(R.id.showCommentsBtn).performClick();
        Host.idle();
        RecyclerView chat = player.findViewById(R.id.liveChatRecycler);
        assertEquals(15, chat.getAdapter().getItemCount());
        // At the top, a little down and up again before the next page arrives.
        chat.scrollBy(0, -100_000);
        chat.scrollBy(0, 10);
        chat.scrollBy(0, -10);
        Host.idle();
        assertEquals(20, chat.getAdapter().getItemCount());
    }

    @Test
    public void quickSwitchShowsOnlyTheNewChannelsChat() throws Exception {
        db.document("users/u1").set(Map.of("fname", "Ana", "lname", "Bo", "isRegularUser", true));
        for (int i = 0; i < 3; i++) comment("Alpha", "a" + i, 1000 + i, "alpha " + i);
        comment("Gamma", "g0", 1000, "gamma 0");
        FullScreenPlayer player = open(2);
        RecyclerView list = player.findViewById(R.id.channelRecycler);
        click(player.getWindow().getDecorView(), R.id.showChannelBtn);
        Host.await(() -> list.findViewHolderForAdapterPosition(2) != null);
        // No idle between the taps, so Alpha's chat is still loading when the list goes back to
        // Gamma.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a channel hides the list, so it is reopened before the second pick.
        player.findViewById(R.id.showChannelBtn).performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // back before Alpha's chat arrives
        player.findViewById(R.id.showCommentsBtn).performClick();
        Host.idle();
        RecyclerView chat = player.findViewById(R.id.liveChatRecycler);
        // Only Gamma's single comment shows, so Alpha's late results are not added.
        assertEquals(1, chat.getAdapter().getItemCount());
        assertEquals("gamma 0", row(chat, 0));
    }
}
