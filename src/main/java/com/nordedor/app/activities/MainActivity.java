/*
 * Runs the main screen, where a bottom navigation bar swaps tab fragments into the content
 * container, and also drives an action-bar menu and a status banner. onCreate builds the tabs,
 * commits a HomeFragment as the base, and then clicks tab 0 in code. Each tab click goes to
 * replaceFragment for home or to showFragment for any other tab, and then plays a circular reveal.
 * EventBus events, received from onStart until onDestroy, drive the publishing banner, show or
 * hide the bar, and switch tabs from code. An auth-state listener writes presence true while the
 * activity is started; sign-out and onDestroy write it false.
 */
package com.nordedor.app.activities;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.etebarian.meowbottomnavigation.MeowBottomNavigationCell;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.nordedor.app.R;
import com.nordedor.app.feed.HomeFragment;
import com.nordedor.app.feed.LiveScoreFragment;
import com.nordedor.app.feed.LiveStreamFragment;
import com.nordedor.app.feed.ProfileFragment;
import com.nordedor.app.feed.PostFeedFragment;
import com.nordedor.app.models.SessionUpdateStatus;
import com.nordedor.app.models.TabMovePosition;
import com.nordedor.app.models.UpdateMainActivityView;
import com.nordedor.app.utils.PresenceTracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the context-menu listener of the bottom navigation bar and as the click listener of that
 * menu's two items.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    /**
     * Reused for every fragment this activity creates; each creation puts the isTarget flag again
     * just before setArguments.
     */
    private final Bundle fragmentArgs = new Bundle();
    private MeowBottomNavigation bottomNav;
    private DatabaseReference databaseRef;
    private AppCompatTextView progressStatus;
    private FrameLayout contentLayout;
    /**
     * True from onStop until the next onResume, not onStart. The two fragment methods use it to
     * skip transactions while the activity is not in front.
     */
    private boolean isStopped;
    /** Added in onStart and removed in onStop. */
    private FirebaseAuth.AuthStateListener authListener;
    /** Hides the success and failure banners; a new publishing banner cancels a pending hide. */
    private final Handler bannerHandler = new Handler();

    /* Shows the fragment of a bottom navigation tab unless it is already shown,
     * after popping the back stack, and sets its title on the action bar.*/
    private void showFragment(Fragment fragment, String title) {
        // The title doubles as the fragment tag, so a tab whose fragment is already added is
        // ignored; tapping Profile twice adds it only once.
        if (getSupportFragmentManager().findFragmentByTag(title) == null) {
            // Skips only when the activity is stopped and a tab fragment is already stacked; with
            // an empty back stack the add still goes ahead.
            if (getSupportFragmentManager().getBackStackEntryCount() != 0 && isStopped) return;

            if (isDestroyed() || isFinishing() || isChangingConfigurations())
                return;

            fragmentArgs.putBoolean(getString(R.string.isTarget),
                    getIntent().getBooleanExtra(getString(R.string.isTarget), false));
            fragment.setArguments(fragmentArgs);
            // Clears every earlier tab entry so that at most one tab fragment sits above the base
            // fragment. The pop is queued first, and the add transaction is queued after it.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Uses add rather than replace, so the base fragment stays underneath. The back stack
            // entry records this add, so popping it shows the base again.
            fragmentTransaction.add(R.id.content, fragment, title);
            fragmentTransaction.addToBackStack(null);
            // Lets the commit run even after the state is saved; such a commit may be lost if the
            // activity is recreated.
            fragmentTransaction.commitAllowingStateLoss();

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        // With tab entries stacked, back does not pop one entry. It clicks the home tab, whose
        // handler pops the whole stack. With a count of 0, default handling applies.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) super.onBackPressed();
        else try {
            MeowBottomNavigationCell tabView = bottomNav.getCellById(0);
            // Posting the click runs it from the cell's message queue, not inside this callback.
            if (tabView != null) tabView.post(tabView::performClick);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.wtf("PACKAGE", getPackageName());
        databaseRef = FirebaseDatabase.getInstance().getReference();
        contentLayout = findViewById(R.id.content);
        progressStatus = findViewById(R.id.progressStatus);
        AppCompatTextView announcementText = findViewById(R.id.announcementText);
        bottomNav = findViewById(R.id.bottomNav);
        // The ids 0 to 4 given here are the ones the click switch, getCellById and TabMovePosition
        // events refer to.
        bottomNav.add(new MeowBottomNavigation.Model(0,
                R.drawable.ic_home));

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The cell with id 1 exists only when the launching intent carries isTarget as true;
        // otherwise the bar has four cells.
        if (getIntent().getBooleanExtra(getString(R.string.isTarget), false))
            bottomNav.add(new MeowBottomNavigation.Model(1,
                    R.drawable.ic_channel));

        bottomNav.add(new MeowBottomNavigation.Model(2,
                R.drawable.ic_score_board));

        bottomNav.add(new MeowBottomNavigation.Model(3,
                R.drawable.ic_social));

        bottomNav.add(new MeowBottomNavigation.Model(4,
                R.drawable.ic_profile));

        announcementText.setSelected(true);
        // This context menu is opened from the action-bar item handled in onOptionsItemSelected.
        bottomNav.setOnCreateContextMenuListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.home));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }
        // The base HomeFragment is tagged with app_name and committed synchronously without
        // addToBackStack, so the back stack count stays 0 afterwards.
        fragmentArgs.putBoolean(getString(R.string.isTarget), getIntent().getBooleanExtra(getString(R.string.isTarget), false));
        Fragment fragment = new HomeFragment();
        fragment.setArguments(fragmentArgs);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment, getString(R.string.app_name));
        fragmentTransaction.commitNow();

        bottomNav.setOnClickMenuListener(nav -> {
            switch (nav.getId()) {
                case 0:
                    // replaceFragment does nothing while the back stack is empty. Tapping home
                    // when only the base fragment shows therefore changes nothing.
                    replaceFragment(new HomeFragment(), getString(R.string.home));
                    break;
                case 1:
                    showFragment(new LiveStreamFragment(), getString(R.string.channel));
                    break;
                case 2:
                    showFragment(new LiveScoreFragment(), getString(R.string.live_score));
                    break;
                case 3:
                    showFragment(new PostFeedFragment(), getString(R.string.communication));
                    break;
                case 4:
                    showFragment(new ProfileFragment(), getString(R.string.profile));
                    break;
            }

            try {
                // Skips the cell styling once the activity is going away.
                if (isDestroyed() || isFinishing() || isChangingConfigurations())
                    return null;

                // The clicked cell turns the primary colour and is used as the centre of the
                // reveal.
                MeowBottomNavigationCell navView = bottomNav.getCellById(nav.getId());
                if (navView != null) {
                    navView.setCircleColor(getResources().getColor(R.color.colorPrimary));
                    animateReveal(navView);
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return null;
        });


        try {
            MeowBottomNavigationCell tabView = bottomNav.getCellById(0);
            // This first click is posted so that it runs after the bar is laid out. It selects the
            // home cell; replaceFragment then returns early because nothing is stacked yet.
            if (tabView != null) tabView.post(tabView::performClick);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Sign out is offered only when a user exists and its e-mail is non-null and non-empty. Otherwise
        // the item reads sign in.
        String text = FirebaseAuth.getInstance().getCurrentUser() != null &&
                FirebaseAuth.getInstance().getCurrentUser().getEmail() != null &&
                !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty() ? getString(R.string.sign_out) :
                getString(R.string.sign_in);

        // The item ids 0 and 1 are the keys switched on in onMenuItemClick.
        menu.add(0, 0, 0, getString(R.string.createPost))
                .setOnMenuItemClickListener(this);
        menu.add(0, 1, 1, text).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters here rather than in onStop, so events still arrive while the activity is
        // stopped.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        // Setting online status to false...
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            databaseRef.child(getResources().getString(R.string.users)).child(FirebaseAuth.getInstance().getCurrentUser()
                    .getUid()).child(getResources().getString(R.string.presence)).setValue(false);

        // Called after the presence write and before super.onDestroy.
        PresenceTracker.release();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(UpdateMainActivityView event) {
        // Status codes: 0 is publishing, 1 is success, 2 is failure, 3 hides the bar and 4 shows
        // it.
        switch (event.status) {
            case 0:
                // Drops any pending hide. For example, after a success at 0 s and a new publish at
                // 0.5 s, the new banner would otherwise vanish at 1 s.
                bannerHandler.removeCallbacksAndMessages(null);
                progressStatus.setText("Publishing...");
                progressStatus.setTextColor(Color.BLACK);
                progressStatus.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                progressStatus.setVisibility(View.VISIBLE);
                break;
            case 2:
                progressStatus.setText("Publishing Failed!");
                progressStatus.setTextColor(Color.WHITE);
                progressStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                progressStatus.setVisibility(View.VISIBLE);

                // Hides the banner 1000 ms later; an earlier pending hide is not cancelled here.
                bannerHandler.postDelayed(() -> progressStatus.setVisibility(View.GONE), 1000);
                break;
            case 1:
                progressStatus.setText("Publishing Success!");
                progressStatus.setTextColor(Color.WHITE);
                progressStatus.setBackgroundColor(getResources().getColor(R.color.positive_green));
                progressStatus.setVisibility(View.VISIBLE);

                bannerHandler.postDelayed(() -> progressStatus.setVisibility(View.GONE), 1000);
                break;
            case 4:
                bottomNav.animate().translationY(0);
                break;
            case 3:
                // Slides the bar 500 pixels down, out of view; case 4 moves it back to 0.
                bottomNav.animate().translationY(500);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The ids come from the two items added in onCreateContextMenu.
        int key = item.getItemId();

        switch (key) {
            case 0:
                // This is the same user test that picked the item's label, so the label and the
                // action agree.
                if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() != null &&
                        !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    // Opens CreatePostActivity with the action "post" and the signed-in uid as
                    // user_id.
                    startActivity(new Intent(this, CreatePostActivity.class)
                            .setAction("post").putExtra("user_id", FirebaseAuth.getInstance()
                                    .getCurrentUser().getUid()));
                } else
                    Toast.makeText(this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();

                break;
            case 1:
                if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() != null &&
                        !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    // Setting online status to false...
                    databaseRef.child(getResources().getString(R.string.users)).child(FirebaseAuth.getInstance().getCurrentUser()
                            .getUid()).child(getResources().getString(R.string.presence)).setValue(false);

                    // Presence is written before signOut because the uid is read from the current
                    // user, which is null afterwards.
                    FirebaseAuth.getInstance().signOut();
                    // Tells subscribers that the session has ended.
                    EventBus.getDefault().post(new SessionUpdateStatus(false));
                    Toast.makeText(this, "Signed out!", Toast.LENGTH_SHORT)
                            .show();
                } else try {
                    // When the item reads sign in, this clicks the profile tab (id 4), which is
                    // present in every case.
                    RelativeLayout navView = bottomNav.getCellById(4);
                    if (navView != null)
                        navView.performClick();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                break;
        }

        // Returning false leaves the click unconsumed, so default context-item handling may still
        // run.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        // This action-bar item opens the bar's sign-in and create-post context menu.
        if (item.getItemId() == R.id.custom_action_home)
            bottomNav.showContextMenuForChild(bottomNav);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 counts as a success only when it has exactly one result and that result
        // is granted.
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Successful! You can now save images.", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here re-enables the fragment transactions.
        isStopped = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Firebase calls the listener once on registration and again on each auth change.
        // updateChildren writes presence and the time in epoch milliseconds, leaving the user's
        // other children untouched.
        FirebaseAuth.getInstance().addAuthStateListener(authListener = firebaseAuth -> {
            if (firebaseAuth.getCurrentUser() != null) {
                Map<String, Object> value = new HashMap<>();
                value.put(getResources().getString(R.string.presence), true);
                value.put(getResources().getString(R.string.time), new Date().getTime());
                databaseRef.child(getResources().getString(R.string.users))
                        .child(firebaseAuth.getCurrentUser().getUid())
                        .updateChildren(value);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Removing the listener means no presence writes happen while stopped; onStart attaches a
        // fresh one.
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    }

    private void replaceFragment(Fragment fragment, String title) {
        // An empty back stack means only the base fragment shows, so there is nothing to replace.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) return;
        if (isStopped) return;

        if (isDestroyed() || isFinishing() || isChangingConfigurations())
            return;

        fragmentArgs.putBoolean(getString(R.string.isTarget),
                getIntent().getBooleanExtra(getString(R.string.isTarget), false));
        fragment.setArguments(fragmentArgs);
        // The new HomeFragment is not added to the back stack, so the count returns to 0 and the
        // next back press reaches super.onBackPressed.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, fragment, title);
        // The title tag here is the home string, not the app_name tag used for the base.
        fragmentTransaction.commitNow();

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);

        // Display BottomNav view
        bottomNav.animate().translationY(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TabMovePosition event) {
        // Ignores tab switches requested while the activity is finishing or recreating.
        if (isDestroyed() || isFinishing() || isChangingConfigurations())
            return;

        try {
            // event.tabPosition is a cell id, not an index; an exception from the lookup or the
            // click is logged instead of crashing.
            MeowBottomNavigationCell tabView = bottomNav.getCellById(event.tabPosition);
            if (tabView != null) tabView.post(tabView::performClick);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reveals the content container in a circle centred on the cell's on-screen coordinates. The
     * radius runs from 0 to the longer side of the content; a 1080×1920 container gives 1920.
     */
    private void animateReveal(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int cx = location[0];
        int cy = location[1];
        int finalRadius = Math.max(contentLayout.getWidth(), contentLayout.getHeight());

        // Circular reveal needs API 21; on older devices no animation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator circularReveal = ViewAnimationUtils
                    .createCircularReveal(contentLayout, cx, cy, 0, finalRadius);
            circularReveal.setInterpolator(new AccelerateInterpolator());
            // The 500 ms reveal uses an accelerating interpolator, so it starts slowly and ends
            // fast.
            circularReveal.setDuration(500);
            circularReveal.start();
        }
    }
}
