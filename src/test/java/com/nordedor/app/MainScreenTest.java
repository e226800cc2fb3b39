/*
 * Robolectric tests of MainActivity built through Host.main, with true giving the screen that has
 * a channel tab and false the one without. The tests drive the bottom-bar cells, the home and
 * custom action-bar items, and EventBus events. They then read the fragment in R.id.content, the
 * action-bar title, the list dialog, the publishing banner, the bottom bar and the user's presence
 * node. shown, tap, openMenu and presence are the shared helpers, and an idle follows each action
 * so that posted work and fragment commits settle.
 */
package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.nordedor.app.activities.CreatePostActivity;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.feed.HomeFragment;
import com.nordedor.app.feed.LiveScoreFragment;
import com.nordedor.app.feed.LiveStreamFragment;
import com.nordedor.app.feed.PostFeedFragment;
import com.nordedor.app.feed.ProfileFragment;
import com.nordedor.app.models.SessionUpdateStatus;
import com.nordedor.app.models.UpdateMainActivityView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** MainActivity as AdRoll starts it: tabs, the action-bar menu, the publishing banner and presence. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Fragment shown(MainActivity main) {
        // The fragment now in the content container, whichever tab or header put it there.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void tap(MainActivity main, int tab) {
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(tab).performClick();
        Host.idle();
    }

    @Test
    public void tabsShowTheirFragmentsAndBackReturnsHome() {
        Host.firebase();
        MainActivity main = Host.main(true).get();
        Class<?>[] fragments = {HomeFragment.class, LiveStreamFragment.class, LiveScoreFragment.class,
                PostFeedFragment.class, ProfileFragment.class};
        int[] titles = {R.string.home, R.string.channel, R.string.live_score, R.string.communication, R.string.profile};
        // fragments and titles are indexed by cell id, with index 0 for home. The loop taps cells
        // 1 to 4, and the home entries are only checked after back.
        for (int tab = 1; tab <= 4; tab++) {
            tap(main, tab);
            assertTrue(fragments[tab].isInstance(shown(main)));
            assertEquals(main.getString(titles[tab]), main.getSupportActionBar().getTitle());
        }
        // Back from any tab returns to home instead of leaving the activity.
        main.onBackPressed();
        Host.idle();
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(main.getString(R.string.home), main.getSupportActionBar().getTitle());

        tap(main, 3);
        // The home action-bar item also returns to the home tab, here from cell 3.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Host.idle();
        assertTrue(shown(main) instanceof HomeFragment);

        // The home tab's section headers move to the channel and social tabs.
        shown(main).getView().findViewById(R.id.announcementHeader).performClick();
        // The announcement header leads to PostFeedFragment. Back to home is needed before the
        // channel header can be reached.
        Host.idle();
        assertTrue(shown(main) instanceof PostFeedFragment);
        main.onBackPressed();
        Host.idle();
        shown(main).getView().findViewById(R.id.channelHeader).performClick();
        Host.idle();
        assertTrue(shown(main) instanceof LiveStreamFragment);

        // Without isTarget there is no channel tab, and its header does nothing.
        MainActivity other = Host.main(false).get();
        // With false, the header click leaves HomeFragment in place.
        shown(other).getView().findViewById(R.id.channelHeader).performClick();
        Host.idle();
        assertTrue(shown(other) instanceof HomeFragment);
    }

    @Test
    public void actionBarMenuCreatesPostSignsInAndOut() {
        Host.firebase();
        MainActivity main = Host.main(true).get();

        // Signed out: create post asks to sign in, and the second item opens the profile tab.
        openMenu(main, 0, main.getString(R.string.sign_in));
        // Item 0 while signed out gives a toast instead of opening CreatePostActivity, and the
        // second title reads sign_in.
        assertEquals("Sorry, you need to sign in first.", ShadowToast.getTextOfLatestToast());
        openMenu(main, 1, main.getString(R.string.sign_in));
        assertTrue(shown(main) instanceof ProfileFragment);

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fan@example.com", "secret1");
        // The idle lets the new sign-in reach MainActivity, whose menu then offers sign_out.
        Host.idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        openMenu(main, 0, main.getString(R.string.sign_out));
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatePostActivity.class.getName(), post.getComponent().getClassName());
        // The create-post intent carries the action "post".
        assertEquals("post", post.getAction());

        Sessions subscriber = new Sessions();
        // The subscriber is registered only around the sign-out, so events holds exactly what that
        // sign-out posts: one event with userExist false.
        EventBus.getDefault().register(subscriber);
        openMenu(main, 1, main.getString(R.string.sign_out));
        EventBus.getDefault().unregister(subscriber);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out also writes presence false to the user's node.
        assertEquals(false, presence(uid).get(main.getString(R.string.presence)));
        assertEquals(Collections.singletonList(false), subscriber.events);
    }

    public static class Sessions {
        final List<Boolean> events = new ArrayList<>();

        @Subscribe
        public void on(SessionUpdateStatus event) {
            events.add(event.userExist);
        }
    }

    /** The action-bar item opens the bottom bar's context menu: create post, then sign in or sign out. */
    private static void openMenu(MainActivity main, int item, String secondTitle) {
        // custom_action_home opens an android.app.AlertDialog list. Its items are checked by
        // position, 0 for create post and 1 for sign-in or sign-out, before the chosen item is
        // clicked.
        shadowOf(main).clickMenuItem(R.id.custom_action_home);
        Host.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.createPost), list.getAdapter().getItem(0).toString());
        assertEquals(secondTitle, list.getAdapter().getItem(1).toString());
        shadowOf(list).performItemClick(item);
        Host.idle();
    }

    @Test
    public void publishingBannerAndBottomBar() {
        Host.firebase();
        MainActivity main = Host.main(true).get();
        TextView banner = main.findViewById(R.id.progressStatus);
        String[] texts = {"Publishing...", "Publishing Success!", "Publishing Failed!"};
        // Statuses 0 to 2 each show the banner with their own text. 1000 ms after status 2, the
        // banner is gone.
        for (int status = 0; status <= 2; status++) {
            EventBus.getDefault().post(new UpdateMainActivityView(status));
            Host.idle();
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertEquals(texts[status], banner.getText().toString());
        }
        Host.idleFor(1000);
        assertEquals(View.GONE, banner.getVisibility());

        View bar = main.findViewById(R.id.bottomNav);
        // Status 3 slides the bottom bar down by 500 px and status 4 brings it back to 0. The 1000
        // ms idle lets each animation end.
        EventBus.getDefault().post(new UpdateMainActivityView(3));
        Host.idleFor(1000);
        assertEquals(500f, bar.getTranslationY(), 0f);
        EventBus.getDefault().post(new UpdateMainActivityView(4));
        Host.idleFor(1000);
        assertEquals(0f, bar.getTranslationY(), 0f);
    }

    @Test
    public void presenceIsWrittenOnStartAndDestroy() {
        Host.firebase();
        String uid = FirebaseAuth.getInstance().confirmPhoneNumber("+620000").getUid();
        Host.idle();
        // The node is cleared so that what follows is MainActivity's own write.
        FirebaseDatabase.getInstance().getReference().child("users").setValue(null);
        // Starting MainActivity writes presence true and a time stored as a Long.
        ActivityController<MainActivity> controller = Host.main(true);
        Map<String, Object> node = presence(uid);
        assertEquals(true, node.get(controller.get().getString(R.string.presence)));
        assertTrue(node.get(controller.get().getString(R.string.time)) instanceof Long);

        // The screen goes through a restart before it is destroyed. After destroy, the node's
        // presence is false.
        controller.pause().stop().restart().resume();
        controller.pause().stop().destroy();
        Host.idle();
        assertEquals(false, presence(uid).get(controller.get().getString(R.string.presence)));
        // PresenceTracker has let go: a later sign-out no longer rewrites the node.
        Map<String, Object> released = presence(uid);
        // The snapshot is taken, then 1000 ms pass and the user signs out and back in. The node
        // must equal the snapshot after each step, so nothing writes to it once the screen is
        // gone.
        Host.idleFor(1000);
        FirebaseAuth.getInstance().signOut();
        Host.idle();
        assertEquals(released, presence(uid));
        // Nor does a later sign-in: the closed screen no longer listens.
        FirebaseAuth.getInstance().confirmPhoneNumber("+620000");
        Host.idle();
        assertEquals(released, presence(uid));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> presence(String uid) {
        // A missing node reads as an empty map, so get on it gives null instead of throwing.
        Object value = Host.value("users/" + uid);
        return value == null ? new HashMap<>() : (Map<String, Object>) value;
    }
}
