/*
 * Plays a list of channels full screen and shows a live comment thread for the current one.
 * onCreate reads the channel list and the start index from the intent, wires up the channel strip,
 * the comment panel and a WebView, then calls loadChannel. loadChannel plays an .m3u8 URL in an
 * ExoPlayerHelper or loads any other URL in the WebView, and it rebuilds the comment state for
 * that channel's title. Three Firestore paths share the chats list and its adapter: a first page,
 * older pages fetched when the list is scrolled to its top, and a snapshot listener for later
 * adds, edits and removals. Channel switches arrive as LastSelectedChannel events on the main
 * thread; the activity registers for them in onStart and unregisters in onDestroy.
 */
package com.nordedor.app.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.nordedor.app.R;
import com.nordedor.app.adapters.ChannelAdapter2;
import com.nordedor.app.adapters.ChatAdapter;
import com.nordedor.app.player.ExoPlayerHelper;
import com.nordedor.app.models.Channel;
import com.nordedor.app.models.Chat;
import com.nordedor.app.models.LastSelectedChannel;
import com.nordedor.app.utils.VideoEnabledWebView;
import com.nordedor.app.utils.FullScreenChromeClient;
import com.nordedor.app.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullScreenPlayer extends AppCompatActivity {
    /**
     * Null unless the current channel is an .m3u8 stream, so every lifecycle call checks it first.
     */
    private ExoPlayerHelper player;
    private VideoEnabledWebView webView;
    private RelativeLayout parentWebView, commentLayout, parentControls;
    private AppCompatTextView noCommentText;
    private RecyclerView channelRecycler,liveChatRecycler;
    private PlayerView playerView;
    private AppCompatEditText commentEditText;
    private AppCompatImageButton sendButton;
    private AppCompatImageView showChannelButton, showCommentsButton, refreshButton;
    private LinearLayout sideBar;
    /**
     * Filled once from the intent in onCreate; itemId and event indexes are positions in this
     * list.
     */
    private List<Channel> channels;
    /**
     * Shared with each ChatAdapter built in loadChannel. Index 0 is the newest comment, and the
     * reversed layout puts it at the bottom, so older pages appended at the end show above it.
     */
    private final List<Chat> chats = new ArrayList<>();
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    private ChatAdapter chatAdapter;
    private LinearLayoutManager chatLayoutManager;
    /**
     * Last document of the most recent page. The first-page reply sets it only while initialLoad
     * holds, and loadMoreComments does nothing while it is null.
     */
    private QueryDocumentSnapshot lastSnapshot;
    /**
     * The latest query issued; each reply compares its own query against this and is dropped once
     * a newer query has replaced it.
     */
    private Query chatQuery;
    /**
     * Names the per-channel comment collection used by the queries, the listener and posting.
     */
    private String channelTitle;
    private ListenerRegistration chatListener;
    /**
     * Stays true until the first-page reply has handled its last document or come back empty;
     * while it is true, the listener does not prepend new comments.
     */
    private boolean initialLoad = true;
    /**
     * Keeps loadMoreComments to one request at a time, because onScrolled fires repeatedly while
     * the list rests at its top.
     */
    private boolean isLoading;
    /**
     * Set before each listener registration so that ADDED changes in the listener's first non-null
     * snapshot are skipped and only later additions are prepended.
     */
    private boolean firstSnapshot;
    /**
     * Formats the posting time into the new comment's document name when a comment is sent.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");

    @Override
    public void onBackPressed() {
        // Back closes an open channel strip first, then an open comment panel, and only then
        // leaves the activity, restoring the same arrow icons and sidebar background as the toggle
        // buttons.
        if (channelRecycler.getVisibility() == View.VISIBLE) {
            channelRecycler.setVisibility(View.GONE);
            showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
        }
        else if(commentLayout.getVisibility() == View.VISIBLE){
            sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            commentLayout.setVisibility(View.GONE);
            showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_player);

        // The cast expects the extra to be an ArrayList of Channel; without it the activity closes
        // at once, before any view is set up.
        channels = (ArrayList<Channel>) getIntent().getSerializableExtra(getString(R.string.exo_item_list));
        if(channels == null){
            finish();
            return;
        }

        // Defaults to 0, the first channel, when the intent has no index; the value must be a
        // valid position in channels.
        final int itemId = getIntent().getIntExtra(getString(R.string.itemId),0);
        channelTitle = channels.get(itemId).getTitle();
        AppUtils.prepare();
        AppUtils.initialize();

        findViewById(R.id.minimizeBtn).setOnClickListener(v -> onBackPressed());
        sideBar = findViewById(R.id.sideBar);
        webView = findViewById(R.id.webView);
        playerView = findViewById(R.id.playerView);
        refreshButton = findViewById(R.id.refreshBtn);
        parentWebView = findViewById(R.id.parentWebView);
        channelRecycler = findViewById(R.id.channelRecycler);
        showChannelButton = findViewById(R.id.showChannelBtn);
        parentControls = findViewById(R.id.parentControls);

        final ChannelAdapter2 channelAdapter = new ChannelAdapter2(channels,this,itemId,true);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1,5);

        commentLayout = findViewById(R.id.commentLayout);
        noCommentText = findViewById(R.id.noComment);
        showCommentsButton = findViewById(R.id.showCommentsBtn);
        liveChatRecycler = findViewById(R.id.liveChatRecycler);
        chatLayoutManager = new LinearLayoutManager(this);
        // The reversed layout puts chats index 0, the newest comment, at the bottom, which is
        // where posting and the listener scroll to.
        chatLayoutManager.setReverseLayout(true);
        liveChatRecycler.setLayoutManager(chatLayoutManager);
        liveChatRecycler.setHasFixedSize(true);
        liveChatRecycler.setItemViewCacheSize(5);
        liveChatRecycler.getRecycledViewPool().setMaxRecycledViews(1,5);

        final View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = findViewById(R.id.videoLayout);
        final View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        final FullScreenChromeClient fullScreenChromeClient = new FullScreenChromeClient(nonVideoLayout, videoLayout, loadingView, webView);

        // Entering fullscreen hides the status bar and keeps the screen on; leaving clears both
        // flags and restores the normal system UI.
        fullScreenChromeClient.setFullscreenListener(isFullScreen -> {
            if (isFullScreen) {
                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                getWindow().setAttributes(attrs);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });

        webView.setInitialScale(-10);
        webView.setWebChromeClient(fullScreenChromeClient);
        webView.setWebViewClient(new BlockingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // From Lollipop on, third-party cookies are allowed for this WebView; older releases only
        // have the global accept-cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");

        sendButton = findViewById(R.id.sendBtn);
        commentEditText = findViewById(R.id.commentEditTxt);

        // Opening the channel strip closes the comment panel by clicking its toggle, so at most
        // one of the two is shown.
        showChannelButton.setOnClickListener(v -> {
            if(channelRecycler.getVisibility() == View.VISIBLE){
                channelRecycler.setVisibility(View.GONE);
                showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_up));
            }
            else {
                channelRecycler.setVisibility(View.VISIBLE);
                showChannelButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_down));
                if(commentLayout != null && commentLayout.getVisibility() == View.VISIBLE)
                    showCommentsButton.performClick();
            }
        });

        // Mirrors the channel toggle: opening comments tints the sidebar and closes the channel
        // strip, and closing them makes the sidebar transparent again.
        showCommentsButton.setOnClickListener(v -> {
            if(commentLayout.getVisibility() == View.VISIBLE){
                sideBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                commentLayout.setVisibility(View.GONE);
                showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_left));
            }
            else {
                sideBar.setBackgroundColor(getResources().getColor(R.color.bgProfile));
                commentLayout.setVisibility(View.VISIBLE);
                showCommentsButton.setImageDrawable(getDrawable(R.drawable.ic_arrow_right));
                if(channelRecycler.getVisibility() == View.VISIBLE)
                    showChannelButton.performClick();
            }
        });

        // Starts playback and the comment feed for the channel at the intent's index.
        loadChannel(itemId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown runs in this order: event bus, player, WebView, Firestore listener, then the
        // chat adapter is detached and the layout manager is set to recycle children on detach.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if(player != null) player.release();

        if(webView != null) webView.destroy();

        if(chatListener != null) chatListener.remove();

        if(liveChatRecycler != null) liveChatRecycler.setAdapter(null);

        if(chatLayoutManager != null) chatLayoutManager.setRecycleChildrenOnDetach(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final LastSelectedChannel message) {
        // Reset before loadChannel so the new channel's first page replaces the old chats and sets
        // a fresh lastSnapshot.
        initialLoad = true;
        if(isDestroyed()) return;

        // Toggles the channel strip; when it is open, as it is after a pick from it, this closes
        // it.
        showChannelButton.performClick();
        loadChannel(message.index);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player != null) player.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(player != null) player.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard is needed because onStart runs on every return to the foreground;
        // unregistering happens only in onDestroy, so events still arrive while the activity is
        // stopped.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        if(player != null) player.onStart();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(player != null) player.onStop();
        if (webView != null) webView.onPause();
    }

    private void loadMoreComments() {
        // Nothing happens until a first page has set lastSnapshot, which this query is built from.
        if(lastSnapshot != null){
            if(isLoading) return;
            // Set before the request and cleared first thing in the reply, whether it succeeds or
            // fails, so only one page is in flight.
            isLoading = true;

            chatQuery = firestore.a(getString(R.string.Channels))
                    .a(channelTitle).a(getString(R.string.comments)).a(getResources().getString(R.string.time)
                            , Query.Direction.DESCENDING).a(lastSnapshot).a(5L);

            // Captured so the reply can tell whether loadChannel has since replaced chatQuery.
            final Query query = chatQuery;
            chatQuery.a().addOnCompleteListener(task -> {
                isLoading = false;
                // A reply for a channel left since is dropped.
                if (query != chatQuery) return;
                if(task.isSuccessful()){
                    if(task.getResult() != null && !task.getResult().isEmpty()){
                        // The page's last document becomes the new lastSnapshot, so the next
                        // scroll to the top builds its query from there.
                        lastSnapshot = (QueryDocumentSnapshot) task.getResult().b().get(task.getResult().size() - 1);
                        for(QueryDocumentSnapshot document : task.getResult()){
                            final Chat chat = document.a(Chat.class);
                            if(chat == null) continue;

                            chat.withId(document.d());
                            // Older comments go to the end of chats, and the reversed layout shows
                            // them above the ones already loaded.
                            chats.add(chat);

                            chatAdapter.notifyItemInserted(chats.size() - 1);
                            final String source = document.e().a() ? "Local" : "Server";
                            Log.i("Chat","Data fetched from " + source + "\n" + document.b());
                        }
                    }
                } else {
                    // The toast is skipped once the activity is destroyed, because the reply can
                    // arrive after the screen has been left.
                    if(!isDestroyed()) Toast.makeText(this,"Error: " + Objects.requireNonNull(task.getException()).getMessage(),Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void loadChannel(final int itemId){
        // An existing player is paused, started and released, then set to null, so each channel
        // gets either a new ExoPlayerHelper or none.
        if(player != null){
            player.onPause();
            player.onStart();
            player.release();
            player = null;
        }

        // The choice rests only on the URL suffix. An .m3u8 stream plays in the PlayerView with
        // the WebView hidden; any other URL loads as a page, with a refresh button that reloads
        // it.
        if(channels.get(itemId).getUrl().endsWith(".m3u8")) {
            player = new ExoPlayerHelper(this,playerView,Uri.parse(getIntent().getStringExtra(getString(R.string.project_id))));
            player.prepare(Uri.parse(channels.get(itemId).getUrl()));
            player.onStart();
            player.onResume();
            noCommentText.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            parentWebView.setVisibility(View.INVISIBLE);
            refreshButton.setVisibility(View.GONE);
            parentControls.setBackground(getDrawable(R.drawable.gradient_fade_up_down));
            refreshButton.setOnClickListener(null);
        } else {
            // The WebView is paused and its history and cache are cleared before the new page
            // loads, then it is resumed for playback.
            webView.onPause();
            webView.pauseTimers();
            webView.clearHistory();
            webView.clearCache(true);
            noCommentText.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            parentWebView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            if(channels.get(itemId).getUrl().contains("viewhd"))
                webView.setInitialScale(-10);
            else
                webView.setInitialScale(0);
            Toast.makeText(this,"Double tap to go in fullscreen.",Toast.LENGTH_SHORT).show();
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(channels.get(itemId).getUrl());
            parentControls.setBackground(null);
            refreshButton.setOnClickListener(view -> webView.reload());
        }

        // Set before the comment reset so that the following queries, the listener and posting all
        // use the new channel's collection.
        channelTitle = channels.get(itemId).getTitle();

        // All comment state of the previous channel is dropped: chats is emptied, its listener
        // removed, and lastSnapshot and chatQuery cleared, so late replies from the old queries
        // fail their query check.
        liveChatRecycler.setAdapter(null);
        chats.clear();
        if(chatAdapter != null) chatAdapter.notifyDataSetChanged();
        if(chatListener != null) chatListener.remove();
        chatListener = null;
        chatAdapter = null;
        lastSnapshot = null;
        chatQuery = null;

        // A fresh adapter wraps the same chats list, which all three comment paths write to.
        chatAdapter = new ChatAdapter(this,chats);
        liveChatRecycler.setAdapter(chatAdapter);

        // Cleared first so that each channel switch leaves exactly one scroll listener.
        liveChatRecycler.clearOnScrollListeners();
        liveChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When canScrollVertically(-1) is false the list shows its top, which in the
                // reversed layout holds the oldest comments, so the next older page is fetched.
                if (!recyclerView.canScrollVertically(-1) && !isDestroyed())
                    loadMoreComments();
            }
        });

        sendButton.setOnClickListener(v -> {
            // Empty or whitespace-only text, and users without a non-empty email, are turned away
            // before anything is written.
            if (commentEditText.getText() == null) return;
            if (commentEditText.getText().toString().trim().isEmpty()) return;

            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail() == null || FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                Toast.makeText(this,"Sorry, you need to sign in first.",Toast.LENGTH_SHORT).show();
                return;
            }

            // Each comment stores the time in epoch milliseconds, the trimmed text and the
            // poster's uid.
            final Map<String, Object> map = new HashMap<>();
            map.put(getString(R.string.time), new Date().getTime());
            map.put(getString(R.string.description), commentEditText.getText().toString().trim());
            map.put(getString(R.string.uid),
                    FirebaseAuth.getInstance().getCurrentUser().getUid());

            // The document name is the formatted posting time; on success the list scrolls to
            // position 0, the newest comment.
            firestore.a(getString(R.string.Channels))
                    .a(channelTitle).a(getString(R.string.comments)).a(dateFormat.format(new Date().getTime()))
                    .a(map).addOnSuccessListener(unused -> liveChatRecycler.smoothScrollToPosition(0)).addOnFailureListener(f -> Toast.makeText(this,"Error : "+f.getMessage(),Toast.LENGTH_SHORT).show());
            // The input is cleared right after the write starts, without waiting for its result.
            commentEditText.setText(null);
        });

        // First page for the channel, built from the channel title, the comments resource and the
        // time resource with DESCENDING direction.
        chatQuery = firestore.a(getString(R.string.Channels))
                .a(channelTitle)
                .a(getString(R.string.comments))
                .a(getResources().getString(R.string.time), Query.Direction.DESCENDING).a(10L);

        final Query query = chatQuery;
        chatQuery.a().addOnCompleteListener(task -> {
            // A reply for a channel left since is dropped.
            if (query != chatQuery) return;
            if(task.isSuccessful()){
                if(task.getResult() != null && !task.getResult().isEmpty()){
                    // Only while initialLoad holds does this reply clear chats and set
                    // lastSnapshot, the starting point for loadMoreComments.
                    if(initialLoad) {
                        chats.clear();
                        chatAdapter.notifyDataSetChanged();
                        lastSnapshot = (QueryDocumentSnapshot) task.getResult().b().get(task.getResult().size() - 1);
                    }
                    int index = 0;
                    for(QueryDocumentSnapshot document : task.getResult()){
                        final Chat chat = document.a(Chat.class);
                        if(chat == null) continue;

                        chat.withId(document.d());
                        chats.add(chat);

                        chatAdapter.notifyItemInserted(chats.size() - 1);
                        final String source = document.e().a() ? "Local" : "Server";
                        Log.i("Chat","Data fetched from " + source + "\n" + document.b());

                        // index counts the documents handled; when it reaches the result's last
                        // position, initialLoad turns false and the listener may start prepending.
                        if (index == task.getResult().size() - 1)
                            initialLoad = false;
                        index++;
                    }
                    // Any non-empty page hides the no-comment text, which loadChannel shows again
                    // for every channel.
                    noCommentText.setVisibility(View.GONE);
                } else {
                    // An empty channel ends the initial load at once, so the first comment posted
                    // later is prepended by the listener.
                    initialLoad = false;
                }
            }
        });

        // Listen for new posts
        firstSnapshot = true;
        // The listener stays registered until the next loadChannel or onDestroy removes it.
        chatListener = firestore.a(getString(R.string.Channels))
                .a(channelTitle)
                .a(getString(R.string.comments)).a((value, error) -> {
            if (error != null)
                Log.w("Chat", "ERROR : ", error);

            if (value != null) {
                for (DocumentChange doc : value.a()) {
                    switch (doc.b()) {
                        case ADDED:
                            // ADDED changes in the first snapshot are skipped, which leaves
                            // existing comments to the first-page query.
                            if(firstSnapshot) break;
                            if(!initialLoad && !value.c().a()){ // If initial load is finished and the event comes from server
                                final Chat chat = doc.a().a(Chat.class).withId(doc.a().d());
                                // New comments go to index 0, the bottom of the reversed list, and
                                // the view scrolls there.
                                chats.add(0,chat);
                                chatAdapter.notifyItemInserted(0);
                                liveChatRecycler.smoothScrollToPosition(0);
                                if(noCommentText.getVisibility() == View.VISIBLE) noCommentText.setVisibility(View.GONE);
                            }
                            break;
                        case MODIFIED:
                            // Edits are matched by document id, the value saved with withId; only
                            // comments already in chats are replaced, and any others are ignored.
                            for (int i = 0; i < chats.size(); i++) {

                                if (doc.a().d().equals(chats.get(i).DocumentID)) {
                                    final Chat chat = doc.a().a(Chat.class).withId(doc.a().d());
                                    chats.set(i, chat);
                            chatAdapter.notifyItemChanged(i);
                                    Log.i("Chat", "Updated Post: " + chats.get(i).getDescription());
                                    break;
                                }
                            }
                            break;
                        case REMOVED:
                            // A removed comment is taken out of chats; the range change refreshes
                            // the rows after it, whose positions have shifted down by one.
                            for (int i = 0; i < chats.size(); i++) {

                                if (doc.a().d().equals(chats.get(i).DocumentID)) {
                                    Log.i("Chat", "Removed Post: " + chats.get(i).getDescription());
                                    chats.remove(i);
                            chatAdapter.notifyItemRemoved(i);
                            chatAdapter.notifyItemRangeChanged(i,chats.size());
                                    break;
                                }
                            }
                            break;
                    }
                }
                // Cleared only after a non-null snapshot, so an error-only callback does not count
                // as the first snapshot.
                firstSnapshot = false;
            }
        });
    }

    /**
     * Returning true from shouldOverrideUrlLoading cancels the navigation without loading
     * anything, so links in the page cannot move the WebView off the channel URL.
     */
    private static class BlockingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }
}
