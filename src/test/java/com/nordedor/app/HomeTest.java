/*
 * Robolectric tests for MainActivity's home tab. Each test starts Firebase, a loopback HTTP server
 * whose routes map it fills, and a remote-config map whose values point the channel list, news
 * feed, ad tag and banner at that server. home() writes and fetches that config before building
 * MainActivity, so every test can change the map and build a fresh activity. Tests then wait with
 * Host.await for rows filled from the network or Firestore. They check content, paging, live
 * Firestore updates, the intents clicks start, and the config gates that hide news and banner.
 */
package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nordedor.app.activities.BlogView;
import com.nordedor.app.activities.FullPostViewActivity;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.activities.HtmlViewer;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.models.Channel;
import com.nordedor.app.models.NewsFeed;
import com.nordedor.app.models.TabMovePosition;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The home tab as MainActivity shows it: channels, announcements, news, banner, section headers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Path to response body, shared by reference with the server, so routes put after start are
     * still answered. A path left out gets a 404, which the error tests rely on.
     */
    private final Map<String, byte[]> routes = new HashMap<>();
    /**
     * Written to a new config file at every fetch, so a put here only takes effect at the next
     * home() or fetch().
     */
    private final Map<String, String> config = new HashMap<>();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own port.
     */
    private HttpServer server;
    /**
     * Tab positions received from TabMovePosition events while this test object is registered on
     * the default EventBus.
     */
    private final List<Integer> tabs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.firebase();
        server = Host.serve(routes);
        config.put("liveChannels", Host.url(server, "/channels"));
        config.put("feedLink", Host.url(server, "/feed"));
        // Both ad values are JSON with a links array whose entry points at the server. For bUri,
        // the redirect is what a banner tap opens.
        config.put("vast", "{\"links\":[{\"url\":\"" + Host.url(server, "/vast") + "\"}]}");
        config.put("bUri", "{\"links\":[{\"url\":\"" + Host.url(server, "/b.png") + "\",\"redirect\":\"https://ads.example/x\"}]}");
    }

    @After
    public void tearDown() {
        // Zero means stop without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Splash fetched remote config before MainActivity starts. */
    private MainActivity home(boolean isTarget) throws Exception {
        // Must run first: MainActivity reads remote config as it starts, so a later fetch would
        // not change what it shows.
        fetch();
        return Host.main(isTarget).get();
    }

    private void fetch() throws Exception {
        Host.remoteConfig(config);
        // The result is read at once, so a fetch that has not completed or has failed surfaces
        // here as an exception instead of leaving a stale config.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().getResult();
    }

    private static RecyclerView row(MainActivity main, int id) {
        return main.findViewById(id);
    }

    private static View laidOut(RecyclerView row, int position) {
        // Scrolls first, because a holder exists only for laid-out positions. Layout runs on the
        // looper, hence the wait, which fails after ten seconds if the position never appears.
        row.scrollToPosition(position);
        Host.await(() -> row.findViewHolderForAdapterPosition(position) != null);
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void post(String id, String uid, long time, String image) {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        post.put("time", time);
        post.put("description", "post " + id);
        // Left out rather than stored as null, so posts without a picture have no image field at
        // all.
        if (image != null) post.put("image", image);
        FirebaseFirestore.getInstance().collection("posts").document(id).set(post);
    }

    private static String text(RecyclerView row, int position, int id) {
        return ((TextView) laidOut(row, position).findViewById(id)).getText().toString();
    }

    @Test
    public void channelRow() throws Exception {
        config.put("isToFetch", "true");
        // Of these four, only One and Four are expected: the entry with stream_key youtube and the
        // one with is_fullscreen 0 are dropped.
        routes.put("/channels", Host.text("[{\"stream_key\":\"othersource\",\"stream_url\":\"http://s/1.m3u8\",\"title\":\"One\",\"cover\":\"c\",\"is_fullscreen\":1},"
                + "{\"stream_key\":\"othersource\",\"stream_url\":\"http://s/2\",\"title\":\"Two\",\"cover\":\"c\",\"is_fullscreen\":0},"
                + "{\"stream_key\":\"youtube\",\"stream_url\":\"http://s/3\",\"title\":\"Three\",\"cover\":\"c\",\"is_fullscreen\":1},"
                + "{\"stream_key\":\"othersource\",\"stream_url\":\"http://s/4\",\"title\":\"Four\",\"cover\":\"c\",\"is_fullscreen\":2}]"));
        MainActivity main = home(false);
        RecyclerView row = row(main, R.id.channelRecycler);
        Host.await(() -> row.getAdapter().getItemCount() == 2);
        assertEquals("One", text(row, 0, R.id.channelName));
        assertEquals("Four", text(row, 1, R.id.channelName));

        // Tapping the second channel hands the player its position, the ad tag's first link and
        // the whole filtered list, where index 1 is Four.
        laidOut(row, 1).performClick();
        Host.idle();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("itemId", -1));
        assertEquals(Host.url(server, "/vast"), player.getStringExtra("project_id"));
        assertEquals("Four", ((List<Channel>) player.getSerializableExtra(main.getString(R.string.exo_item_list))).get(1).getTitle());
        // The tap also bumps a view count in the Channels document named after the title, from
        // nothing to 1.
        Task<DocumentSnapshot> views = FirebaseFirestore.getInstance().collection("Channels").document("Four").get();
        Host.await(views::isComplete);
        assertEquals(1L, ((Number) views.getResult().a("views")).longValue());
    }

    @Test
    public void channelErrorRetriesOnTap() throws Exception {
        MainActivity main = home(false);
        TextView error = main.findViewById(R.id.noChannel);
        // No /channels route yet, so the request gets a 404 and the error text shows.
        Host.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.error), error.getText().toString());

        // Of the two entries only the second is valid, so a retry adds exactly one channel.
        routes.put("/channels", Host.text("[{\"stream_key\":\"youtube\"},{\"stream_key\":\"othersource\",\"stream_url\":\"u\",\"title\":\"One\",\"cover\":\"c\",\"is_fullscreen\":1}]"));
        RecyclerView row = row(main, R.id.channelRecycler);
        List<Integer> inserted = Host.inserts(() -> row);
        error.performClick();
        Host.await(() -> row.getAdapter().getItemCount() == 1);
        // One insert at position 0 after the tap shows the retry refilled an empty list once.
        assertEquals(List.of(0), inserted);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void announcementRow() throws Exception {
        Map<String, Object> admin = new HashMap<>();
        admin.put("fname", "Ada");
        admin.put("lname", "Min");
        FirebaseFirestore.getInstance().collection("users").document("admin-uid").set(admin);
        // Seven posts by admin-uid with times 1000 to 7000, so p7 is newest, and only p7 carries
        // an image.
        for (int i = 1; i <= 7; i++) post("p" + i, "admin-uid", 1000L * i, i == 7 ? "http://img/7.png" : null);
        // Newer than every admin post but by another user, so it must never appear in this row.
        post("other", "someone", 99999L, null);

        MainActivity main = home(false);
        RecyclerView row = row(main, R.id.postRecycler);
        // The first page holds five, p7 down to p3.
        Host.await(() -> row.getAdapter().getItemCount() == 5);
        assertEquals("post p7", text(row, 0, R.id.descriptionTxt));
        assertEquals("Ada Min", text(row, 0, R.id.userName));
        List<Integer> inserted = Host.inserts(() -> row);
        row.scrollBy(5000, 0);  // to the end, a little back and to the end again before the next batch comes
        row.scrollBy(-10, 0);
        row.scrollBy(10, 0);
        assertEquals("post p3", text(row, 4, R.id.descriptionTxt));

        // The last card is laid out before the long scroll, so the scroll reaches the row's end
        // and asks for the next page.
        laidOut(row, 4);
        row.scrollBy(2000, 0);
        Host.await(() -> row.getAdapter().getItemCount() == 7);
        assertEquals("post p1", text(row, 6, R.id.descriptionTxt));
        // The second page adds p2 and p1 as single inserts at 5 and 6, each once despite the
        // earlier back-and-forth at the end.
        assertEquals(List.of(5, 6), inserted);

        post("p8", "admin-uid", 8000L, null);
        Host.idle();
        // p8's time of 8000 is newest, so the live listener puts it at 0 and the count goes from 7
        // to 8.
        assertEquals(8, row.getAdapter().getItemCount());
        assertEquals("post p8", text(row, 0, R.id.descriptionTxt));
        FirebaseFirestore.getInstance().collection("posts").document("p6").delete();
        Host.idle();
        assertEquals(7, row.getAdapter().getItemCount());
        // With p6 gone the order is p8, p7, p5, so p5 sits at 2.
        assertEquals("post p5", text(row, 2, R.id.descriptionTxt));
        Map<String, Object> edit = new HashMap<>();
        edit.put("uid", "admin-uid");
        edit.put("time", 5000L);
        edit.put("description", "edited");
        // The edit keeps time 5000, so p5 stays at position 2 with only its text changed and p7 is
        // not moved.
        FirebaseFirestore.getInstance().collection("posts").document("p5").set(edit);
        Host.idle();
        assertEquals("edited", text(row, 2, R.id.descriptionTxt));
        assertEquals("post p7", text(row, 1, R.id.descriptionTxt));

        laidOut(row, 1).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullPostViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("p7", full.getStringExtra("itemId"));
    }

    @Test
    public void noAnnouncementsShowsText() throws Exception {
        // Only a post by another user exists, so the empty text shows and the progress indicator
        // is hidden.
        post("other", "someone", 1L, null);
        MainActivity main = home(false);
        Host.await(() -> main.findViewById(R.id.noAnnouncement).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.postProgress).getVisibility());
    }

    @Test
    public void newsRowBannerAndHeaders() throws Exception {
        // The second item has no content or featured image and is expected to be dropped, leaving
        // one card.
        routes.put("/feed", Host.text("[{\"title\":{\"rendered\":\"Derby\"},\"content\":{\"rendered\":\"<p>Big <b>match</b></p>\"},"
                + "\"better_featured_image\":{\"source_url\":\"http://img/d.png\"},\"link\":\"https://news.example/derby\",\"date\":\"2024-03-05T18:30:00\"},"
                + "{\"title\":{\"rendered\":\"Broken\"},\"link\":\"x\",\"date\":\"2024-03-05T18:30:00\"}]"));
        config.put("isToFetch", "true");
        MainActivity main = home(true);
        RecyclerView row = row(main, R.id.feedRecycler);
        Host.await(() -> row.getAdapter().getItemCount() == 1);
        assertEquals("Derby", text(row, 0, R.id.postTitle));
        assertTrue(text(row, 0, R.id.postTime).endsWith("Mar 05, 2024"));
        // The rendered HTML is reduced to plain text, with its tags removed.
        assertEquals("Big match", text(row, 0, R.id.postDescription));
        TextView title = laidOut(row, 0).findViewById(R.id.postTitle);
        int card = ((CardView) laidOut(row, 0).findViewById(R.id.cardParent)).getCardBackgroundColor().getDefaultColor();
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), card) >= 4.5); // white text reads on the card

        // Read hands BlogView the card's link and the whole feed list as trending.
        laidOut(row, 0).findViewById(R.id.readBtn).performClick();
        Intent blog = shadowOf(main).getNextStartedActivity();
        assertEquals(BlogView.class.getName(), blog.getComponent().getClassName());
        assertEquals("https://news.example/derby", blog.getStringExtra("read_more"));
        assertEquals("Derby", ((List<NewsFeed>) blog.getSerializableExtra("trending")).get(0).getTitle());

        View banner = main.findViewById(R.id.bannerMain);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner tap opens the redirect from bUri, not the image url.
        banner.performClick();
        assertEquals("https://ads.example/x", shadowOf(main).getNextStartedActivity().getDataString());

        // Registered only around the two header taps and unregistered before asserting. The
        // channel header asks for tab 1 and the announcement header for tab 3.
        EventBus.getDefault().register(this);
        main.findViewById(R.id.channelHeader).performClick();
        main.findViewById(R.id.announcementHeader).performClick();
        EventBus.getDefault().unregister(this);
        assertEquals(List.of(1, 3), tabs);
    }

    @Subscribe
    public void onTab(TabMovePosition event) {
        tabs.add(event.tabPosition);
    }

    @Test
    public void newsAndBannerGates() throws Exception {
        config.put("isToFetch", "true");
        // Even with isToFetch set, a non-target start hides both news and banner.
        MainActivity notTarget = home(false);
        assertEquals(View.GONE, notTarget.findViewById(R.id.newsLetterView).getVisibility());
        assertEquals(View.GONE, notTarget.findViewById(R.id.bannerMain).getVisibility());

        MainActivity target = home(true);
        TextView error = target.findViewById(R.id.noNews);
        // No /feed route yet, so the news request fails with a 404 and shows the error text.
        Host.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(target.getString(R.string.error), error.getText().toString());
        routes.put("/feed", Host.text("[{\"title\":{\"rendered\":\"T\"},\"content\":{\"rendered\":\"c\"},"
                + "\"better_featured_image\":{\"source_url\":\"i\"},\"link\":\"l\",\"date\":\"2024-12-31T00:00:00\"}]"));
        // Tapping the error text retries against the route just added.
        error.performClick();
        Host.await(() -> row(target, R.id.feedRecycler).getAdapter().getItemCount() == 1);

        config.put("isInR", "true");
        config.put("isToFetch", "false");
        // isInR true with isToFetch false hides news and banner, even for a target start.
        MainActivity inR = home(true);
        assertEquals(View.GONE, inR.findViewById(R.id.newsLetterView).getVisibility());
        assertEquals(View.GONE, inR.findViewById(R.id.bannerMain).getVisibility());

        config.put("isToFetch", "true");
        // An empty links list leaves the banner hidden, although all other gates are open.
        config.put("bUri", "{\"links\":[]}");
        assertEquals(View.GONE, home(true).findViewById(R.id.bannerMain).getVisibility());
    }

    /** The home fragment's view made again, as the fragment manager does on detach and attach. */
    @Test
    public void viewMadeAgainShowsEachItemOnce() throws Exception {
        routes.put("/channels", Host.text("[{\"stream_key\":\"othersource\",\"stream_url\":\"u\",\"title\":\"One\",\"cover\":\"c\",\"is_fullscreen\":1}]"));
        routes.put("/feed", Host.text("[{\"title\":{\"rendered\":\"T\"},\"content\":{\"rendered\":\"c\"},"
                + "\"better_featured_image\":{\"source_url\":\"i\"},\"link\":\"l\",\"date\":\"2024-12-31T00:00:00\"}]"));
        post("p1", "admin-uid", 1000L, null);
        post("p2", "admin-uid", 2000L, null);
        MainActivity main = home(true);
        Host.await(() -> row(main, R.id.channelRecycler).getAdapter().getItemCount() == 1 && row(main, R.id.feedRecycler).getAdapter().getItemCount() == 1);
        androidx.fragment.app.Fragment home = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.app_name));
        // Detach and attach destroy and rebuild the fragment's view, so every loader and listener
        // it starts runs again.
        main.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        Host.await(() -> row(main, R.id.channelRecycler).getAdapter().getItemCount() == 1 && row(main, R.id.feedRecycler).getAdapter().getItemCount() == 1);
        // Extra time lets late responses from the first view arrive. Any of them landing in the
        // new view would raise a count past its expected value.
        Host.idleFor(1000);
        assertEquals(1, row(main, R.id.channelRecycler).getAdapter().getItemCount());
        assertEquals(1, row(main, R.id.feedRecycler).getAdapter().getItemCount());
        assertEquals(2, row(main, R.id.postRecycler).getAdapter().getItemCount());
        post("p3", "admin-uid", 3000L, null);
        Host.idle();
        // The rebuilt view's live listener still adds a new admin post exactly once.
        assertEquals(3, row(main, R.id.postRecycler).getAdapter().getItemCount());
    }

    @Test
    public void articleFromRead() throws Exception {
        routes.put("/feed", Host.text("[{\"title\":{\"rendered\":\"Derby\"},\"content\":{\"rendered\":\"<p>Lineups</p><table><tr><td style=\\\"color:#c00\\\">GK 100%</td></tr></table><p>end <a href=\\\"https://news.example/xi\\\">www.news.com</a></p>\"},"
                + "\"better_featured_image\":{\"source_url\":\"http://img/d.png\"},\"link\":\"https://news.example/derby\",\"date\":\"2024-03-05T18:30:00\"},"
                + "{\"title\":{\"rendered\":\"Cup\"},\"content\":{\"rendered\":\"<p>Final</p>\"},"
                + "\"better_featured_image\":{\"source_url\":\"http://img/c.png\"},\"link\":\"https://news.example/cup\",\"date\":\"2024-04-01T10:00:00\"}]"));
        MainActivity main = home(true);
        RecyclerView row = row(main, R.id.feedRecycler);
        Host.await(() -> row.getAdapter().getItemCount() == 2);
        laidOut(row, 0).findViewById(R.id.readBtn).performClick();
        Intent read = shadowOf(main).getNextStartedActivity();

        // Built from the intent the Read tap started, as the system would build it.
        BlogView blog = Robolectric.buildActivity(BlogView.class, read).setup().get();
        Toolbar toolbar = blog.findViewById(R.id.toolbar);
        assertEquals("Derby", toolbar.getTitle().toString());
        assertEquals("Posted: Mar 05, 2024", toolbar.getSubtitle().toString());
        TextView body = blog.findViewById(R.id.descriptionTxtV);
        // The table is shown as a tap prompt inside the body text rather than rendered inline.
        assertTrue(body.getText().toString().contains("Lineups\n\n[Tap for Table]"));
        // The article's own link keeps its target.
        URLSpan[] link = ((Spanned) body.getText()).getSpans(body.getText().toString().indexOf("www"), body.length(), URLSpan.class);
        assertEquals(1, link.length);
        assertEquals("https://news.example/xi", link[0].getURL());
        // The table span's tap sends the table's markup unchanged, inline style included, to an
        // HTML viewer, which loads it into its WebView as given.
        ClickableSpan[] table = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableTableSpan.class);
        table[0].onClick(body);
        Intent tableIntent = shadowOf(blog).getNextStartedActivity();
        String html = "<table><tr><td style=\"color:#c00\">GK 100%</td></tr></table>";
        assertEquals(html, tableIntent.getStringExtra("EXTRA_TABLE_HTML"));
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, tableIntent).setup().get();
        assertEquals(html, shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        blog.findViewById(R.id.visitWeb).performClick();
        assertEquals("https://news.example/derby", shadowOf(blog).getNextStartedActivity().getDataString());

        RecyclerView others = blog.findViewById(R.id.feedRecycler);
        assertEquals(View.VISIBLE, blog.findViewById(R.id.othersTrending).getVisibility());
        // The article being read is the first in the others list, and its card is hidden there.
        assertEquals(View.GONE, laidOut(others, 0).findViewById(R.id.cardParent).getVisibility());
        laidOut(others, 1).findViewById(R.id.readBtn).performClick();
        // Reading another article starts a new BlogView for it and finishes this one.
        assertEquals("Cup", shadowOf(blog).getNextStartedActivity().getStringExtra("title"));
        assertTrue(blog.isFinishing());

        config.put("isInR", "true");
        // The config is fetched again so the next BlogView sees isInR; with it set, Visit web
        // starts nothing.
        fetch();
        BlogView inR = Robolectric.buildActivity(BlogView.class, read).setup().get();
        inR.findViewById(R.id.visitWeb).performClick();
        assertNull(shadowOf(inR).getNextStartedActivity());
        // Started without the article's extras, BlogView finishes at once.
        assertTrue(Robolectric.buildActivity(BlogView.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void lateAuthorReadsStayWithTheirCards() throws Exception {
        FirebaseFirestore.getInstance().collection("users").document("admin-uid").set(Map.of("fname", "Ada"));
        // Fifteen posts with times 10000 to 24000, so p24 is newest.
        for (int i = 10; i <= 24; i++) post("p" + i, "admin-uid", 1000L * i, null);
        RecyclerView row = row(home(false), R.id.postRecycler);
        // Each pass lays out the last card and scrolls past it to ask for another page, until all
        // 15 are loaded.
        for (int page = 0; page < 3; page++) {
            laidOut(row, row.getAdapter().getItemCount() - 1);
            row.scrollBy(2000, 0);
            Host.idle();
        }
        assertEquals(15, row.getAdapter().getItemCount());
        laidOut(row, 0);
        // The expected text at each position counts down from p24 at 0, the newest post.
        SocialTest.scrollUnsettledAndCheck(row, 20, 15, R.id.descriptionTxt, position -> "post p" + (24 - position));
    }
}
