/*
 * Exercises the social feed under Robolectric. Each test seeds Firestore documents, and sometimes
 * Realtime Database values, through the small helpers below, opens MainActivity on bottom-bar tab
 * 3, and then clicks through cards, checking text, counters, started intents, dialogs and toasts.
 * Writes go through put, which runs Host.idle after each one, so seeding happens before the screen
 * is read. Rows are read through row, which scrolls a position into view before fetching its
 * holder. Screens opened from a card are checked by their start intent in opens and, where their
 * own behaviour matters, built from that intent with start.
 */
package com.nordedor.app;

import static com.nordedor.app.Host.click;
import static com.nordedor.app.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.*;
import com.nordedor.app.feed.PostFeedFragment;
import com.nordedor.app.utils.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/** The social tab and what its cards open, reached as the app does: MainActivity, bottom-bar tab 3. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * SIGN_IN is the toast expected whenever a signed-out or phone-only user tries to like,
     * comment or post. IMG is the image field of seeded posts and comes back in the image and
     * download-path extras.
     */
    static final String SIGN_IN = "Sorry, you need to sign in first.", IMG = "file:///pics/full.png";

    /**
     * Returns an epoch-millisecond time the given number of minutes before now; the long literal
     * keeps the product in long arithmetic, e.g. minutesAgo(5) is now minus 300000.
     */
    static long minutesAgo(int minutes) {
        return System.currentTimeMillis() - minutes * 60_000L;
    }

    /**
     * kv alternates keys and values, so put("a", 1, "b", 2) writes {a=1, b=2}; an odd length
     * throws at the last key and a non-String key throws ClassCastException. set replaces the
     * whole document, so writing a path again overwrites every field, which the edit step in the
     * first test relies on.
     */
    static void put(String path, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        FirebaseFirestore.getInstance().document(path).set(m);
        Host.idle();
    }

    /**
     * age is minutes before now, so a larger age is older; tests give post i the age 10 - i so the
     * highest-numbered post is newest and lands at row 1. image may be null for a text-only post.
     */
    static void post(String path, String uid, int age, String text, String image) {
        put(path, "uid", uid, "time", minutesAgo(age), "description", text, "image", image);
    }

    /**
     * Every user gets the last name "Lee", which is why expected names end in " Lee".
     * regular=false is what makes the feed show "Announced by" and the likers list show userBadge.
     */
    static void user(String uid, String name, boolean regular) {
        put("users/" + uid, "fname", name, "lname", "Lee", "emailAd", name + "@example.com", "isRegularUser", regular);
    }

    /**
     * Host.idle runs between get and getResult; getResult throws if the task has not succeeded, so
     * a failed read fails the test here.
     */
    static boolean exists(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        Host.idle();
        return task.getResult().exists();
    }

    /**
     * Creates one fixed email account and returns its uid; the postView test signs back in with
     * the same email and password after signing out.
     */
    static String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@example.com", "secret1");
        Host.idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * isTarget goes straight to Host.main; the ad test shows true yields ad cards and false none.
     * Cell 3 is the social tab, and the click is idled before returning.
     */
    static MainActivity feed(boolean isTarget) {
        MainActivity main = Host.main(isTarget).get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(3).performClick();
        Host.idle();
        return main;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so a
     * position that the scroll plus 100 ms of idling cannot show fails here with a
     * NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Host.idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Shows the last loaded row, then overscrolls by 10000 px to reach the paging trigger; each
     * call can bring in one more page, so tests call it several times to load a long list.
     */
    static void scrollToEnd(RecyclerView list) {
        row(list, list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, 10_000);
        Host.idle();
    }

    /** Several scroll events at the bottom before the next page arrives, as a fling gives. */
    static void flingToEnd(RecyclerView list) {
        // No idle between these three scrolls, so the scroll listener sees several bottom-of-list
        // events while the first page request is still pending; the insert checks then prove only
        // one page was appended.
        list.scrollBy(0, 10_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.idle();
    }

    /** Clicks the view, which must start the expected activity; returns its intent. */
    static Intent opens(Activity from, View view, int id, Class<?> expected) {
        click(view, id);
        // getNextStartedActivity removes the intent it returns, so consecutive opens calls each
        // see only their own start; with nothing started, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the idle.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle();
        return activity;
    }

    static int heart(View view) {
        // Returns the resource id the like button's drawable was created from, compared with
        // ic_favorite_solid or ic_favorite_stroke.
        return shadowOf(((ImageView) view.findViewById(R.id.btnLike)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the context menu with the more button, picks `choice`, returns the titles offered. */
    static String menu(View view, String choice) {
        // A null choice clicks nothing and only collects titles. Titles are joined with a trailing
        // ';', e.g. "Edit post;Delete post;Download image;".
        click(view, R.id.btnMore);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(items.getItem(i)).append(';');
            if (items.getItem(i).toString().equals(choice)) shadowOf(dialog).clickOnItem(i);
        }
        Host.idle();
        // Dismissed after the idle, so the next menu call reads a new latest dialog rather than
        // this one.
        dialog.dismiss();
        return titles.toString();
    }

    /** Download from the menu: the write-permission request first, then, granted, the download service. */
    static String download(Activity activity, View view) {
        menu(view, "Download image");
        // The first pick must only request the permission, with request code 0; after granting,
        // the second pick of the same item must start DownloadTask, whose path extra is returned
        // for comparison with IMG.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(view, "Download image");
        Intent service = shadowOf(Host.app()).getNextStartedService();
        assertEquals(DownloadTask.class.getName(), service.getComponent().getClassName());
        return service.getStringExtra("extra_download_path");
    }

    /** Item N gets N % 4 likes, after a scroll through the whole list and back; each card shows its own count. */
    static void likeAfterScrollingAndCheck(RecyclerView list, String items) {
        // Four overscrolls load every page. The loop then takes 150 steps down and 150 steps back
        // up by 60 px, idling 20 ms each, so holders are recycled and rebound before the counts
        // change.
        for (int page = 0; page < 4; page++) scrollToEnd(list);
        for (int step = -150; step < 150; step++) {
            list.scrollBy(0, step < 0 ? 60 : -60);
            Host.idleFor(20);
        }
        for (int n = 1; n <= 12; n++)
            for (int j = 0; j < n % 4; j++) put(items + n + "/likes/x" + j, "time", 1L);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Cards without a likeCounter, such as the header row, are skipped.
            if (card.findViewById(R.id.likeCounter) == null) continue;
            // The digits of the description give n, e.g. "post 6" gives 6 % 4 = 2 and expects " 2
            // Likes"; zero and one both take the singular, as " 0 Like".
            int n = Integer.parseInt(text(card, R.id.descriptionTxt).replaceAll("\\D", "")) % 4;
            assertEquals(" " + n + (n > 1 ? " Likes" : " Like"), text(card, R.id.likeCounter));
        }
    }

    @Test
    public void feedPagesNewestFirstAndFollowsLiveChanges() {
        Host.firebase();
        user("u1", "Ana", true);
        // Seven posts by one author with ages 9 down to 3 minutes, so p7 is newest.
        for (int i = 1; i <= 7; i++) post("posts/p" + i, "u1", 10 - i, "post " + i, null);
        MainActivity main = Host.main(false).get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(3).performClick();
        // Registered before the idle, so the recorded insert positions include the first page (1
        // to 5) as well as later ones.
        List<Integer> inserted = Host.inserts(() -> main.findViewById(R.id.genericRecycler));
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PostFeedFragment);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        // Six items are the header row plus the first page of five posts.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("post 7", text(row(list, 1), R.id.descriptionTxt));
        flingToEnd(list);
        // Positions 1 to 7 exactly once: the repeated bottom events of the fling appended the
        // second page only once.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), inserted); // each row once, at its position
        scrollToEnd(list);
        // With all seven posts loaded, row 7 holds the oldest post.
        assertEquals("post 1", text(row(list, 7), R.id.descriptionTxt));

        // Age 0 makes p8 the newest, so it appears live at row 1.
        post("posts/p8", "u1", 0, "post 8", null);
        assertEquals("post 8", text(row(list, 1), R.id.descriptionTxt));
        // Rewriting the same path updates row 1 in place instead of adding a row.
        post("posts/p8", "u1", 0, "edited", null);
        assertEquals("edited", text(row(list, 1), R.id.descriptionTxt));
        FirebaseFirestore.getInstance().document("posts/p8").delete();
        Host.idle();
        // Deleting p8 takes the list back to the header plus seven posts.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("post 7", text(row(list, 1), R.id.descriptionTxt));
    }

    @Test
    public void cardShowsAuthorCountsAndLikeAndOpensEachScreen() {
        Host.firebase();
        // The signed-in user owns "mine"; "adm" is a non-regular user whose newer post becomes the
        // announcement at row 1, leaving the user's post at row 2.
        String me = signIn();
        user(me, "Me", true);
        user("adm", "Desk", false);
        post("posts/mine", me, 2, "hello", IMG);
        post("posts/news", "adm", 1, "notice", null);
        post("posts/mine/comments/c1", "adm", 0, "hi", null);
        put("posts/mine/likes/adm", "time", 1L);
        MainActivity main = feed(false);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        assertEquals("Announced by\nDesk Lee", text(row(list, 1), R.id.annonText));
        View card = row(list, 2);
        assertEquals(" 1 Komentar", text(card, R.id.commentCounter));
        assertEquals(" 1 Like", text(card, R.id.likeCounter));
        // Liking writes posts/mine/likes/<uid>, raising the count from 1 to 2 and filling the
        // heart; a second click deletes the document and restores the outline heart.
        click(card, R.id.likeFrame);
        assertTrue(exists("posts/mine/likes/" + me));
        assertEquals(" 2 Likes", text(card, R.id.likeCounter));
        assertEquals(R.drawable.ic_favorite_solid, heart(card));
        click(card, R.id.likeFrame);
        assertFalse(exists("posts/mine/likes/" + me));
        assertEquals(R.drawable.ic_favorite_stroke, heart(card));

        // Each opens call consumes its own start intent, so these checks are independent: the
        // comment box starts CreatePostActivity with action "comment", the camera button passes
        // the post id, and the likes view passes the likes collection path.
        assertEquals("comment", opens(main, card, R.id.commentTxt, CreatePostActivity.class).getAction());
        assertEquals("mine", opens(main, card, R.id.cameraBtn, CreatePostActivity.class).getStringExtra("itemId"));
        assertEquals("Me Lee", opens(main, card, R.id.commentFrame, CommentsActivity.class).getStringExtra("sample_name"));
        assertEquals("posts/mine/likes", opens(main, card, R.id.likesSmall, UserListActivity.class).getStringExtra("itemId"));
        assertEquals(IMG, opens(main, card, R.id.feedImage, FullPostViewActivity.class).getStringExtra("image"));
        click(card, R.id.ivUserProfile);
        // The author's avatar opens a dialog fragment tagged "Profile" whose uid argument is the
        // post's author.
        DialogFragment profile = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        assertEquals(me, profile.getArguments().getString("uid"));
        profile.dismiss();
        Host.idle();
        View header = row(list, 0);
        // With a signed-in user, the header row starts a post screen with action "post", and its
        // camera button uses action "p_up".
        header.performClick();
        assertEquals("post", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("p_up", opens(main, header, R.id.cameraBtn, CreatePostActivity.class).getAction());

        card = row(list, 2);
        // The owner's menu offers edit, delete and download; edit starts the post screen with
        // action "update_p".
        assertEquals("Edit post;Delete post;Download image;", menu(card, "Edit post"));
        assertEquals("update_p", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(IMG, download(main, card));
        menu(card, "Delete post");
        assertFalse(exists("posts/mine"));
        // After deleting, only the header and the announcement remain.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void signedOutOrPhoneUsersGetTheSignInToastAndOthersPostsOnlyClose() {
        Host.firebase();
        MainActivity main = feed(false);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        // noContent is visible while the feed is empty and hidden once a post arrives.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noContent).getVisibility());
        user("u1", "Ana", true);
        post("posts/p1", "u1", 1, "hello", null);
        assertEquals(View.GONE, main.findViewById(R.id.noContent).getVisibility());
        // Round 0 runs signed out and round 1 after a phone-number sign-in; both must give the
        // same sign-in toast, start nothing from the header, and offer only "Close" on someone
        // else's post.
        for (int round = 0; round < 2; round++) {
            for (int id : new int[]{R.id.likeFrame, R.id.commentTxt, R.id.cameraBtn}) {
                // Resetting first means the latest toast can only come from this click.
                ShadowToast.reset();
                click(row(list, 1), id);
                assertEquals(SIGN_IN, ShadowToast.getTextOfLatestToast());
            }
            row(list, 0).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("Close;", menu(row(list, 1), "Close"));
            FirebaseAuth.getInstance().confirmPhoneNumber("+6281200000");
            Host.idle();
        }
        // The phone user's like clicks wrote no like document.
        assertFalse(exists("posts/p1/likes/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }

    @Test
    public void likeCountsStayWithTheirCardsAfterScrollingThroughFeedAndComments() {
        Host.firebase();
        user("u1", "Ana", true);
        // Post i has age 20 - i, so p12 is newest and sits at row 1; its twelve comments feed the
        // second half of the test.
        for (int i = 1; i <= 12; i++) post("posts/p" + i, "u1", 20 - i, "post " + i, null);
        for (int i = 1; i <= 12; i++) post("posts/p12/comments/c" + i, "u1", 20 - i, "comment " + i, null);
        MainActivity main = feed(false);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        likeAfterScrollingAndCheck(list, "posts/p");
        // Row 1 is p12, so the comments screen shows p12's comments and their like paths are under
        // posts/p12/comments.
        Activity comments = start(CommentsActivity.class, opens(main, row(list, 1), R.id.commentFrame, CommentsActivity.class));
        likeAfterScrollingAndCheck(comments.<RecyclerView>findViewById(R.id.commentRecycler), "posts/p12/comments/c");
    }

    @Test
    public void adCardOnEveryFifthPostForTargetsWhenFetching() throws Exception {
        Host.firebase();
        HttpServer server = Host.serve(Collections.emptyMap());
        Map<String, String> values = new HashMap<>();
        values.put("isToFetch", "true");
        // Remote config turns fetching on and gives one banner link whose image comes from the
        // loopback server and whose redirect is checked after the click.
        values.put("bUri", "{\"links\":[{\"url\":\"" + Host.url(server, "/ad.png") + "\",\"redirect\":\"https://example.com/ad\"}]}");
        Host.remoteConfig(values);
        user("u1", "Ana", true);
        for (int i = 1; i <= 6; i++) post("posts/p" + i, "u1", 10 - i, "post " + i, null);
        MainActivity main = feed(true);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        scrollToEnd(list);
        // With six posts, rows 1 and 6 are ad cards, five positions apart, and a post row such as
        // 2 has no banner listener.
        assertTrue(row(list, 6).findViewById(R.id.banner_image).hasOnClickListeners());
        assertFalse(row(list, 2).findViewById(R.id.banner_image).hasOnClickListeners());
        click(row(list, 1), R.id.banner_image);
        assertEquals("https://example.com/ad", shadowOf(main).getNextStartedActivity().getDataString());
        // A fresh non-target feed shows no ad card at row 1.
        assertFalse(row(feed(false).<RecyclerView>findViewById(R.id.genericRecycler), 1).findViewById(R.id.banner_image).hasOnClickListeners());
        // Clears the remoteconfig.file property and stops the server so neither carries into other
        // tests.
        System.clearProperty("remoteconfig.file");
        server.stop(0);
    }

    @Test
    public void postViewShowsThePostLiveCountsLikeAndOwnerMenu() {
        Host.firebase();
        String me = signIn();
        user(me, "Me", true);
        // Post by the signed-in user with one like by u1; signing out afterwards makes the first
        // full view a visitor's view.
        post("posts/p1", me, 5, "hello", IMG);
        put("posts/p1/likes/u1", "time", 1L);
        FirebaseAuth.getInstance().signOut();
        MainActivity main = feed(false);
        Intent open = opens(main, row(main.<RecyclerView>findViewById(R.id.genericRecycler), 1), R.id.feedImage, FullPostViewActivity.class);
        Activity view = start(FullPostViewActivity.class, open);
        View root = view.getWindow().getDecorView();
        // Age 5 gives "5 minutes ago".
        assertEquals("5 minutes ago", text(root, R.id.timePosted));
        assertEquals(" 1 Like", text(root, R.id.likeCounter));
        // The comment counter follows comments added while the view is open.
        post("posts/p1/comments/c1", "u1", 0, "hi", null);
        assertEquals(" 1 Komentar", text(root, R.id.commentCounter));
        click(root, R.id.likeFrame);
        assertEquals(SIGN_IN, ShadowToast.getTextOfLatestToast());
        assertEquals("p1", opens(view, root, R.id.commentFrame, CommentsActivity.class).getStringExtra("itemId"));
        // A visitor's menu offers only the download; null picks nothing.
        assertEquals("Download image;", menu(root, null));

        FirebaseAuth.getInstance().signInWithEmailAndPassword("me@example.com", "secret1");
        // After signing in again, a new view is built from the same intent so it reflects the
        // owner.
        view = start(FullPostViewActivity.class, open);
        root = view.getWindow().getDecorView();
        click(root, R.id.likeFrame);
        assertTrue(exists("posts/p1/likes/" + me));
        click(root, R.id.likeFrame);
        assertFalse(exists("posts/p1/likes/" + me));
        assertEquals(IMG, download(view, root));
        assertEquals("Edit post;Delete post;Download image;", menu(root, "Edit post"));
        assertEquals("update_p", shadowOf(view).getNextStartedActivity().getAction());
        // Choosing edit starts the update screen and finishes this view; delete still works on it
        // afterwards.
        assertTrue(view.isFinishing());
        menu(root, "Delete post");
        assertFalse(exists("posts/p1"));
    }

    @Test
    public void whoLikedListsTheLikersAndOpensTheirPosts() {
        Host.firebase();
        user("u1", "Ana", true);
        user("u2", "Ben", false);
        post("posts/p1", "u1", 1, "hello", null);
        // Two likers: u1 regular, u2 non-regular.
        put("posts/p1/likes/u1", "time", 1L);
        put("posts/p1/likes/u2", "time", 1L);
        MainActivity main = feed(false);
        FragmentActivity likers = start(UserListActivity.class,
                opens(main, row(main.<RecyclerView>findViewById(R.id.genericRecycler), 1), R.id.likesSmall, UserListActivity.class));
        RecyclerView list = likers.<RecyclerView>findViewById(R.id.genericRecycler);
        // Likers appear in the order u1, u2, and only the non-regular one shows userBadge.
        assertEquals("Ana Lee", text(row(list, 0), R.id.teamName));
        View ben = row(list, 1);
        assertEquals("Ben Lee", text(ben, R.id.teamName));
        assertEquals(View.VISIBLE, ben.findViewById(R.id.userBadge).getVisibility());
        click(ben, R.id.ivUserProfile);
        DialogFragment profile = (DialogFragment) likers.getSupportFragmentManager().findFragmentByTag("Profile");
        assertEquals("u2", profile.getArguments().getString("uid"));
    }

    @Test
    public void userPostsShowsHeaderPresenceAndThatUsersPostsLive() {
        Host.firebase();
        user("u1", "Ana", true);
        for (int i = 1; i <= 6; i++) post("posts/a" + i, "u1", 10 - i, "ana " + i, null);
        // u2 has the newest post (age 0), so row 1 is Ben's and row 2 is Ana's newest, "ana 6".
        post("posts/b1", "u2", 0, "ben 1", null);
        // Presence is read from the Realtime Database under users/u1: online, and time once
        // offline.
        DatabaseReference presence = FirebaseDatabase.getInstance().getReference().child("users/u1");
        presence.child("online").setValue(true);
        MainActivity main = feed(false);
        click(row(main.<RecyclerView>findViewById(R.id.genericRecycler), 2), R.id.ivUserProfile);
        DialogFragment profile = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        RecyclerView list = profile.getView().findViewById(R.id.genericRecycler);
        View header = row(list, 0);
        assertEquals("Ana Lee", text(header, R.id.userName));
        assertEquals("Status : Online", text(header, R.id.userStatus));
        presence.child("online").setValue(false);
        presence.child("time").setValue(minutesAgo(3));
        Host.idle();
        // Offline with a time 3 minutes back reads "Online 3 minutes ago".
        assertEquals("Status : Online 3 minutes ago", text(header, R.id.userStatus));

        assertEquals("ana 6", text(row(list, 1), R.id.descriptionTxt));
        List<Integer> inserted = Host.inserts(() -> list);
        flingToEnd(list);
        // The profile list's first page held five of Ana's six posts; the fling appends just the
        // sixth, at position 6.
        assertEquals(List.of(6), inserted);
        scrollToEnd(list);
        // Seven items: header plus Ana's six posts.
        assertEquals(7, list.getAdapter().getItemCount());
        post("posts/a7", "u1", 0, "ana 7", null);
        post("posts/b2", "u2", 0, "ben 2", null);
        // Ana's new post appears live at row 1, while Ben's adds nothing, leaving eight items.
        assertEquals("ana 7", text(row(list, 1), R.id.descriptionTxt));
        assertEquals(8, list.getAdapter().getItemCount());
    }

    /** Scrolls down and back without letting the author reads land, then lets them land; each row must show its own item. */
    static void scrollUnsettledAndCheck(RecyclerView list, int down, int up, int id, IntFunction<String> expected) {
        // Scrolls along whichever axis the layout manager uses. There is no idle between the 150
        // px steps, so reads started by binding are still pending while rows are recycled. The
        // idle comes afterwards, and then every child with the given view must show the text for
        // its own adapter position. With down 20 and up 15, the net move is 5 steps, or 750 px.
        boolean across = list.getLayoutManager().canScrollHorizontally();
        for (int step = 0; step < down + up; step++) {
            int d = step < down ? 150 : -150;
            list.scrollBy(across ? d : 0, across ? 0 : d);
        }
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(id) != null) assertEquals(expected.apply(list.getChildAdapterPosition(child)), text(child, id));
        }
    }

    @Test
    public void lateAuthorReadsStayWithTheirRows() {
        Host.firebase();
        for (int i = 1; i <= 40; i++) user("u" + i, "N" + i, true);
        // Post i is by user ui with age 20 - i, so row p shows post 16 - p (row 1 is post 15), and
        // each row needs a different author read.
        for (int i = 1; i <= 15; i++) post("posts/p" + i, "u" + i, 20 - i, "post " + i, null);
        MainActivity main = feed(false);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        for (int page = 0; page < 4; page++) scrollToEnd(list);
        // Returns to the top before the unsettled scroll.
        row(list, 1);
        scrollUnsettledAndCheck(list, 20, 15, R.id.descriptionTxt, position -> "post " + (16 - position));
        // Likers u10 to u40 all have two-digit numbers, so their string order matches numeric
        // order and likers row p shows N(10 + p).
        for (int i = 10; i <= 40; i++) put("posts/p15/likes/u" + i, "time", 1L);
        RecyclerView likers = start(UserListActivity.class, opens(main, row(list, 1), R.id.likesSmall, UserListActivity.class)).findViewById(R.id.genericRecycler);
        scrollUnsettledAndCheck(likers, 20, 15, R.id.teamName, position -> "N" + (10 + position) + " Lee");
    }

    /** Closing the user's posts and leaving the feed detach their adapters: later likes, presence and sign-out leave the old rows alone. */
    @Test
    public void closedListsStopFollowingLikesPresenceAndSignOut() {
        Host.firebase();
        user(signIn(), "Me", true);
        user("u1", "Ana", true);
        post("posts/a1", "u1", 1, "ana 1", null);
        DatabaseReference presence = FirebaseDatabase.getInstance().getReference().child("users/u1/online");
        presence.setValue(true);
        MainActivity main = feed(false);
        RecyclerView list = main.<RecyclerView>findViewById(R.id.genericRecycler);
        // Keeps the header icon, the card and the profile header views so they can be checked
        // after their lists are closed.
        ImageView icon = row(list, 0).findViewById(R.id.postHeaderIcon);
        View card = row(list, 1);
        click(card, R.id.ivUserProfile);
        DialogFragment profile = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Profile");
        View header = row(profile.getView().findViewById(R.id.genericRecycler), 0);
        assertEquals("Status : Online", text(header, R.id.userStatus));
        profile.dismiss();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(0).performClick();
        Host.idle();
        Object drawable = icon.getDrawable();
        put("posts/a1/likes/x", "time", 1L);
        presence.setValue(false);
        FirebaseAuth.getInstance().signOut();
        Host.idle();
        // The old card still shows no likes, the old profile header still shows Online, and the
        // header icon keeps the same drawable object after sign-out.
        assertEquals(" 0 Like", text(card, R.id.likeCounter));
        assertEquals("Status : Online", text(header, R.id.userStatus));
        assertSame(drawable, icon.getDrawable());
    }
}
