/*
 * Shows a list of live channels and plays the one picked, in an ExoPlayer view for links
 * containing ".m3u8" and in a WebView for any other link. Next to the player it shows live view,
 * like and comment counts and a chat panel, all read from Firestore. onCreateView wires the views,
 * then a snapshot listener at Schedule/stream decides whether today lies in the stream window; if
 * it does, a Volley request fills the channel list from a Remote Config URL. Picking a channel,
 * through playChannel or a LastSelectedChannel event, removes the previous channel's listeners,
 * loads its stream and attaches new count, like and chat listeners. Lifecycle callbacks pause and
 * resume the player and WebView, and onDetach removes every registration.
 */
package com.nordedor.app.feed;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.adapters.ChannelAdapter;
import com.nordedor.app.adapters.ChatAdapter;
import com.nordedor.app.activities.FullScreenPlayer;
import com.nordedor.app.activities.UserListActivity;
import com.nordedor.app.player.ExoPlayerHelper;
import com.nordedor.app.models.Channel;
import com.nordedor.app.models.Chat;
import com.nordedor.app.models.LastSelectedChannel;
import com.nordedor.app.utils.YoutubeLayout;
import com.nordedor.app.utils.CountFormatter;
import com.nordedor.app.utils.ChannelClickListener;
import com.nordedor.app.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamFragment extends Fragment implements ChannelClickListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two places only need to agree.
     */
    private static final int CHART_PERMISSIONS_REQUEST_ACCESS = 0;

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final CountFormatter countFormatter = new CountFormatter();
    /**
     * Comments kept newest first: index 0 is the newest. Older pages are appended at the end and
     * live additions go in at 0. Every ChatAdapter built here wraps this same list, so it must be
     * changed only alongside the matching notify call.
     */
    private final List<Chat> chatList = new ArrayList<>();
    /**
     * Formats the send time of a new comment into the id it is written under in sendButton's
     * listener. Shared by every send in this fragment.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS8");
    /**
     * Channels from the latest list response. showNoChannels clears it and the Volley callback
     * appends to it; selectedIndex and LastSelectedChannel.index point into it, and the list is
     * handed whole to FullScreenPlayer.
     */
    private final List<Channel> channels = new ArrayList<>();
    private WebView webView;
    private PlayerView playerView;
    private ExoPlayerHelper videoPlayer;
    private AppCompatTextView viewCountText, likeCountText, commentCountText;
    private AppCompatImageButton playBackButton, shareButton, sendButton;
    private RecyclerView channelRecycler, liveChatRecycler;
    private ChatAdapter chatAdapter;
    private AppCompatTextView webRefreshText, noCommentText, noContentText;
    private JSONObject vastJson;
    private YoutubeLayout dragLayout;
    /**
     * Set by loadStream: true when the current channel is shown in the WebView. The share button
     * reads it at tap time to choose between the bundled banner and a frame grabbed from the
     * player surface.
     */
    private boolean showingWebView = false;
    private AppCompatEditText commentEditText;
    /**
     * Mirrors the play/pause icon on playBackButton, so the toggle knows which state to switch to.
     * Lifecycle callbacks and loadStream keep the two in step.
     */
    private boolean playing = true;
    /**
     * The four count and like registrations plus chatRegistration belong to the current channel
     * and are replaced in playChannel. scheduleRegistration lives as long as the view. onDetach
     * removes all six.
     */
    private ListenerRegistration chatRegistration, viewsRegistration, likesRegistration, commentsRegistration, userLikeRegistration, scheduleRegistration;
    /**
     * True from playChannel until the first chat page has been added to chatList. While it is
     * true, the chat listener ignores ADDED changes, so a comment is never added both from the
     * page and from the listener.
     */
    private boolean initialLoad = true;
    /** True until the chat listener's first snapshot, which reports every comment as ADDED. */
    private boolean firstSnapshot;
    /** True while an older chat page is loading, so further top scrolls start no second one. */
    private boolean isLoading;
    private String currentChannel;
    private AppCompatTextView channelNameText;
    private LinearLayoutManager channelLayoutManager, chatLayoutManager;
    /**
     * Query of the most recent chat page request. Completion handlers compare their own captured
     * query against it, so a reply that arrives after playChannel reset it, or after a newer page
     * request, is ignored.
     */
    private Query chatQuery;
    /**
     * Last document of the most recently loaded chat page, used as the starting point for the next
     * older page. It is null before the first page arrives and after a channel switch;
     * loadMoreChats does nothing while it is null.
     */
    private DocumentSnapshot lastChatDocument;
    private LinearLayout detailLayout;
    private boolean detailsExpanded;
    /**
     * Link picked at random from the Remote Config "links" array and sent to FullScreenPlayer. It
     * stays empty until a pick succeeds.
     */
    private String streamUrl = "";
    /**
     * Width of the drag layout's header, recorded once after the first layout pass. Until then it
     * is 0, so a "viewhd" link loaded that early takes the 720-or-less zoom.
     */
    private int headerWidth;
    private ChannelAdapter channelAdapter;
    /**
     * Position in channels of the channel last passed to playChannel; minimizeBtn checks it
     * against channels.size() before reading.
     */
    private int selectedIndex;
    private Date startDate, endDate;

    /**
     * Fetches the next page of older comments for currentChannel and appends them to the end of
     * chatList. Because the chat list uses a reverse layout, they appear above the ones already
     * shown. Called from the scroll listener set in playChannel each time the list can no longer
     * scroll up.
     */
    private void loadMoreChats() {
        if (lastChatDocument == null) return;
        if (getContext() == null) return;
        // The scroll listener fires on every scroll step at the top, so without this guard several
        // page requests for the same cursor could run at once and add duplicates.
        if (isLoading) return;
        isLoading = true;
        // Rebuilds the page query from lastChatDocument, ordered by time, newest first. Storing it
        // in chatQuery is what the completion check below compares against.
        chatQuery = firestore.a(
                getString(R.string.Channels))
                                 .a(currentChannel)
                                 .collection(getString(R.string.comments))
                                 .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                                 .a(lastChatDocument)
                                 .a(5L);
        // Captured so the handler can tell whether chatQuery has since been replaced or set to
        // null by playChannel.
        final Query query = chatQuery;
        chatQuery.a()
                 .addOnCompleteListener(task -> {
                     // Cleared before the stale check; if a dropped reply returned first,
                     // isLoading would stay true and no further pages would ever load.
                     isLoading = false;
                     // A reply for a channel left since is dropped.
                     if (query != chatQuery) return;
                     if (task.isSuccessful()) {
                         if (task.getResult() != null && !task.getResult()
                                                      .isEmpty()) {
                             // Moves the cursor to this page's final entry, so the next call
                             // continues after it. An empty result leaves the cursor unchanged,
                             // and the next top scroll asks for the same page again.
                             lastChatDocument = task.getResult()
                                                    .b()
                                                    .get(task.getResult()
                                                             .size() - 1);
                             for (DocumentSnapshot document : task.getResult()) {
                                 final Chat chat = document.toObject(Chat.class);
                                 if (chat == null) return;
                                 chat.withId(document.d());
                                 chatList.add(chat);
                                 // Each document is added at the end, the oldest position, so the
                                 // notify index is the new last position.
                                 chatAdapter.notifyItemInserted(chatList.size() - 1);
                                 Log.i("Chat", "Data fetched from " + ((document.e()
                                                                                 .a()) ? "Local" : "Server") + "\n" + document.b());
                             }
                         }
                     } else {
                         // requireNonNull assumes a failed task always carries an exception; the
                         // toast shows that exception's message.
                         if (!isDetached()) {
                             Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException())
                                                                             .getMessage(), Toast.LENGTH_LONG)
                                  .show();
                         }
                     }
                 });
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE. If Android says a rationale should be shown, a Snackbar
     * anchored on the given view explains why and requests the permission when OK is tapped.
     * Otherwise it shows a toast and requests at once. Both paths use the same request code, so
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final View view) {
        if (getActivity() != null && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            final Snackbar snackbar = Snackbar.make(view, "Write permission is required to save image to gallery", Snackbar.LENGTH_INDEFINITE);
            // The activity is looked up again when OK is tapped, because the fragment may have
            // been detached while the Snackbar was showing.
            snackbar.setAction(android.R.string.ok, v -> {
                if (getActivity() == null) return;
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        CHART_PERMISSIONS_REQUEST_ACCESS);
            });
            snackbar.show();
        } else {
            // Write permission has not been granted yet. Request it directly.
            if (!isDetached() || getContext() != null) {
                Toast.makeText(getContext(), "Permission Required!", Toast.LENGTH_SHORT)
                     .show();
            }
            if (getActivity() == null) return;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    CHART_PERMISSIONS_REQUEST_ACCESS);
        }
    }

    /**
     * Binds every view, configures the WebView and Remote Config, sets the button listeners and
     * starts the schedule listener that drives the channel list. Channel playback itself starts
     * only later, in playChannel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before any WebView is created. It makes the WebView draw its whole document
        // instead of only the visible part, which the drawing cache enabled below relies on.
        WebView.enableSlowWholeDocumentDraw();
        final View rootView = inflater.inflate(R.layout.fragment_live_stream, container, false);
        noContentText = rootView.findViewById(R.id.noContent);
        // Without arguments only the bare layout is returned: noContentText is the only field set,
        // and no listener or schedule registration is created.
        if (getArguments() == null) return rootView;
        channelRecycler = rootView.findViewById(R.id.channelRecycler);
        // The isTarget argument, false when absent, is passed straight to ChannelAdapter.
        channelAdapter = new ChannelAdapter(this, channels, getContext(), getArguments().getBoolean(getString(R.string.isTarget), false));
        channelLayoutManager = new LinearLayoutManager(getContext());
        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        channelRecycler.getRecycledViewPool()
                .setMaxRecycledViews(1, 5);
        // Created here so chatAdapter is never null. playChannel's first page handler swaps in a
        // fresh adapter over the same chatList.
        chatAdapter = new ChatAdapter(getContext(), chatList);
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 60 second minimum interval, the fetchAndActivate call below goes to the server at
        // most once a minute; more frequent calls return the values already fetched.
        final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60L)
                .build();
        remoteConfig.setConfigSettingsAsync(settings);
        // These XML defaults answer getString and getBoolean until a fetch has been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        AppUtils.initLiveStreamUrl();
        AppUtils.loadLiveStreamUrl();
        dragLayout = rootView.findViewById(R.id.dragLayout);
        viewCountText = rootView.findViewById(R.id.viewCount);
        likeCountText = rootView.findViewById(R.id.likeCount);
        commentCountText = rootView.findViewById(R.id.commentCount);
        shareButton = rootView.findViewById(R.id.shareBtn);
        playBackButton = rootView.findViewById(R.id.playBack);
        final AppCompatImageButton dropDown = rootView.findViewById(R.id.dropDown), minimizeBtn = rootView.findViewById(R.id.minimizeBtn);
        noCommentText = rootView.findViewById(R.id.noComment);
        liveChatRecycler = rootView.findViewById(R.id.liveChatRecycler);
        chatLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts chatList index 0, the newest comment, at the bottom.
        // canScrollVertically(-1) becoming false then means the oldest loaded comment is on
        // screen, which is when playChannel's scroll listener loads more.
        chatLayoutManager.setReverseLayout(true);
        liveChatRecycler.setAdapter(chatAdapter);
        liveChatRecycler.setLayoutManager(chatLayoutManager);
        liveChatRecycler.setHasFixedSize(true);
        webView = rootView.findViewById(R.id.webView);
        sendButton = rootView.findViewById(R.id.sendBtn);
        webRefreshText = rootView.findViewById(R.id.webRefresh);
        playerView = rootView.findViewById(R.id.playerView);
        commentEditText = rootView.findViewById(R.id.commentEditTxt);
        detailLayout = rootView.findViewById(R.id.linearDetail);
        channelNameText = rootView.findViewById(R.id.channelName);
        // Keeps a drawing cache of the WebView, which needs the slow whole-document draw enabled
        // at the top of this method.
        webView.setDrawingCacheEnabled(true);
        webView.buildDrawingCache();
        final ViewTreeObserver viewTreeObserver = dragLayout.getHeaderView()
                                                            .getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // Before the first layout pass the header's width is 0, so the value is read from this
            // callback instead of right away.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                    headerWidth = dragLayout.getHeaderView()
                                            .getWidth();
                }
            });
        }
        // Shows a zero like count before any channel is chosen; later values come from
        // likesRegistration.
        setLikeCount(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts itself, so the WebView
                // only shows URLs given to loadUrl in loadStream.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
                super.onReceivedError(view, request, e);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling the result dismisses the page's alert without showing a dialog;
                // returning true tells the WebView that this client handled it.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }

            @Override
            public View getVideoLoadingProgressView() {
                // Shows a toast and hands back the fragment's root view as the video loading view.
                Toast.makeText(getContext(), "Loading", Toast.LENGTH_SHORT)
                     .show();
                return rootView;
            }
        });
        webView.getSettings()
               .setSupportZoom(true);
        webView.getSettings()
               .setUseWideViewPort(true);
        // JavaScript and DOM storage are on for the stream pages, while file URL access stays off.
        webView.getSettings()
               .setJavaScriptEnabled(true);
        webView.getSettings()
               .setAllowFileAccess(false);
        webView.getSettings()
               .setAllowFileAccessFromFileURLs(false);
        webView.getSettings()
               .setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings()
               .setDomStorageEnabled(true);
        webView.getSettings()
               .setAllowContentAccess(true);
        webView.getSettings()
               .setBuiltInZoomControls(true);
        webView.getSettings()
               .setLoadWithOverviewMode(true);
        // Lets page video start without a tap, so a stream can begin as soon as loadUrl finishes.
        webView.getSettings()
               .setMediaPlaybackRequiresUserGesture(false);
        // From Lollipop on, third-party cookies are enabled for this WebView. Earlier versions
        // only get the global setAcceptCookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance()
                         .setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance()
                         .setAcceptCookie(true);
        }
        webView.getSettings()
               .setAppCacheEnabled(true);
        webView.getSettings()
               .setGeolocationEnabled(true);
        // Replaces the WebView's default user agent with this fixed mobile browser string for
        // every page it loads.
        webView.getSettings()
               .setUserAgentString("Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Mobile Safari/537.36");
        // Each tap flips detailsExpanded, shows or hides the detail layout, and switches the arrow
        // on the channel name to match.
        channelNameText.setOnClickListener(v -> {
            if (detailsExpanded) {
                detailsExpanded = false;
                channelNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        android.R.drawable.arrow_down_float, 0);
                detailLayout.setVisibility(View.GONE);
            } else {
                detailsExpanded = true;
                channelNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        android.R.drawable.arrow_up_float, 0);
                detailLayout.setVisibility(View.VISIBLE);
            }
        });
        playBackButton.setOnClickListener(view -> {
            // Does nothing until loadStream has created a player, which also means it does nothing
            // for WebView channels.
            if (videoPlayer == null || getContext() == null || playerView.getPlayer() == null)
                return;
            if (playing) {
                playerView.getPlayer()
                          .setPlayWhenReady(false);
                playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
                playing = false;
            } else {
                playerView.getPlayer()
                          .setPlayWhenReady(true);
                playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
                playing = true;
            }
        });
        // Only fetches when AppUtils reports a network. On success, if the isToFetch flag is true,
        // one entry of the "links" array in the vast JSON is picked at random; with 3 links,
        // nextInt(3) returns 0, 1 or 2. A JSON error only leaves streamUrl as it was.
        if (getContext() != null && AppUtils.isNetworkAvailable(getContext())) {
            remoteConfig.fetchAndActivate()
               .addOnSuccessListener(task -> {
                   if (remoteConfig.getBoolean("isToFetch")) {
                       try {
                           vastJson = new JSONObject(remoteConfig.getString("vast"));
                           JSONArray vastLinks = vastJson.getJSONArray("links");
                           streamUrl = vastLinks.getJSONObject(new Random().nextInt(vastLinks.length()))
                                                .getString("url");
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
               });
        }
        minimizeBtn.setOnClickListener(view -> {
            if (getActivity() == null) return;
            try {
                // Picks a new random link from the JSON saved by the Remote Config fetch, so each
                // tap may send a different streamUrl.
                if (vastJson != null) {
                    JSONArray vastLinks = vastJson.getJSONArray("links");
                    streamUrl = vastLinks.getJSONObject(new Random().nextInt(vastLinks.length()))
                                         .getString("url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // FullScreenPlayer starts only when selectedIndex points into channels and that
            // channel's getIsFull() is non-zero. The extras carry the picked link, the whole
            // channel list and the index.
            if (selectedIndex < channels.size() && channels.get(selectedIndex)
                        .getIsFull() != 0) {
                startActivity(new Intent(getActivity(), FullScreenPlayer.class)
                        .putExtra(getString(R.string.project_id), streamUrl)
                        .putExtra(getString(R.string.exo_item_list), (Serializable) channels)
                        .putExtra(getString(R.string.itemId), selectedIndex));
            }
        });
        dropDown.setOnClickListener(v -> dragLayout.minimize());
        // Listens at Schedule/stream for the stream window. A Firestore error is only logged to
        // Crashlytics. Snapshots are handled only while no player exists or the player is not set
        // to play, so a schedule change does not rebuild the list under a channel that is playing.
        scheduleRegistration = FirebaseFirestore.getInstance()
                                 .a("Schedule")
                                 .a("stream")
                                 .addSnapshotListener((dataSnapshot, e) -> {
                                     if (e != null) {
                                         Crashlytics.logException(e);
                                         return;
                                     }
                                     if (dataSnapshot != null && (playerView.getPlayer() == null || !playerView.getPlayer()
                                                                                                                .getPlayWhenReady())) {
                                         final String start = dataSnapshot.c("start");
                                         final String end = dataSnapshot.c("end");
                                         // If either bound is missing, nothing changes and the
                                         // current channel list stays.
                                         if (start == null || end == null) return;
                                         try {
                                             // Only the date part is parsed, so both bounds fall
                                             // at midnight in the device time zone. isWithinRange
                                             // then counts the whole end day as part of the
                                             // window.
                                             SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd", new Locale("phi"));
                                             startDate = sdf.parse(start);
                                             endDate = sdf.parse(end);
                                             if (isWithinRange(new Date(), startDate, endDate)) {
                                                 // A new queue is made for each snapshot and stopped
                                                 // in both the success and the error callback once
                                                 // its single request is done.
                                                 final RequestQueue queue = Volley.newRequestQueue(container.getContext());
                                                 final Request<JSONArray> channelsRequest = new JsonArrayRequest(
                                                         Request.Method.GET,
                                                         remoteConfig.getString("liveChannels"),
                                                         null,
                                                         response -> {
                                                             queue.stop();
                                                             // Clears the list and shows the empty message first.
                                                             // Each accepted entry hides the message again, so a
                                                             // response with no matching entry leaves it on
                                                             // screen.
                                                             showNoChannels();
                                                             for (int index = 0; index < response.length(); index++) {
                                                                 try {
                                                                     // If the fragment loses its context partway through,
                                                                     // the loop stops and the list keeps only the entries
                                                                     // added so far.
                                                                     if (getContext() == null) return;
                                                                     final JSONObject object = response.getJSONObject(index);
                                                                     // Only entries whose stream_key is "othersource"
                                                                     // become channels, built from stream_url, title,
                                                                     // cover and is_fullscreen plus a fixed description
                                                                     // string. A JSON error skips just that entry.
                                                                     if (object.getString("stream_key")
                                                                               .equals("othersource")) {
                                                                         channels.add(new Channel(object.getString("stream_url"), object.getString("title"), getString(R.string.desc_stream), object.getString("cover"), object.getInt("is_fullscreen")));
                                                                         channelAdapter.notifyItemInserted(channels.size() - 1);
                                                                         noContentText.setVisibility(View.GONE);
                                                                     }
                                                                 } catch (JSONException e1) {
                                                                     e1.printStackTrace();
                                                                 }
                                                             }
                                                         }, error -> {
                                                     queue.stop();
                                                     if (getContext() == null) return;
                                                     showNoChannels();
                                                 });
                                                 // Response caching is off and the queue's cache is
                                                 // cleared, so each schedule snapshot fetches the
                                                 // list from the network.
                                                 channelsRequest.setShouldCache(false);
                                                 queue.getCache()
                                                      .clear();
                                                 queue.add(channelsRequest);
                                             } else {
                                                 showNoChannels();
                                             }
                                         } catch (ParseException e1) {
                                             e1.printStackTrace();
                                             Crashlytics.logException(e1);
                                             showNoChannels();
                                         }
                                     }
                                 });
        return rootView;
    }

    /**
     * Releases everything the fragment holds: every Firestore registration, the WebView, the
     * player and both adapters. It also unregisters from EventBus, so no listener or event reaches
     * the fragment once it has left its activity.
     */
    @Override
    public void onDetach() {
        if (scheduleRegistration != null) scheduleRegistration.remove();
        if (webView != null) webView.destroy();
        if (channelRecycler != null) channelRecycler.setAdapter(null);
        // Lets the layout manager recycle its children when the RecyclerView is detached from the
        // window.
        if (channelLayoutManager != null) channelLayoutManager.setRecycleChildrenOnDetach(true);
        if (videoPlayer != null) videoPlayer.release();
        if (viewsRegistration != null) viewsRegistration.remove();
        if (likesRegistration != null) likesRegistration.remove();
        if (commentsRegistration != null) commentsRegistration.remove();
        if (userLikeRegistration != null) userLikeRegistration.remove();
        if (chatRegistration != null) chatRegistration.remove();
        if (channelRecycler != null) channelRecycler.setAdapter(null);
        if (liveChatRecycler != null) liveChatRecycler.setAdapter(null);
        if (chatLayoutManager != null) chatLayoutManager.setRecycleChildrenOnDetach(true);
        if (EventBus.getDefault()
               .isRegistered(this)) {
            EventBus.getDefault()
               .unregister(this);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
        // The icon update below needs a Context for getDrawable, so without one only the WebView
        // is paused.
        if (getContext() == null) return;
        if (playerView.getPlayer() != null) playerView.getPlayer()
                                                      .setPlayWhenReady(false);
        // Shows the play icon and sets playing to false, so the next tap on playBackButton resumes
        // playback.
        playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
        playing = false;
    }

    /**
     * Only reports the outcome with a toast. The screenshot is not taken here, so the share button
     * has to be tapped again once the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == CHART_PERMISSIONS_REQUEST_ACCESS) {
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted
                if (!isDetached() || getContext() != null) {
                    Toast.makeText(getContext(), "Successful! You can now save chart as image.", Toast.LENGTH_SHORT)
                         .show();
                }
            } else {
                // Storage permission has not been granted.
                if (!isDetached() || getContext() != null) {
                    Toast.makeText(getContext(), "Saving failed!", Toast.LENGTH_SHORT)
                         .show();
                }
            }
        }
    }

    /**
     * Resumes the player and WebView, shows the pause icon and installs a back-key handler on the
     * fragment's root view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null) videoPlayer.onResume();
        if (getContext() == null) return;
        if (webView != null) webView.onResume();
        if (playerView.getPlayer() != null) playerView.getPlayer()
                                                      .setPlayWhenReady(true);
        playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
        playing = true;
        if (getView() == null || getActivity() == null) return;
        // The root view has to be focusable and focused, or the key listener below would never
        // receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up of BACK is handled, so each press acts once. Its key-down returns
            // false and passes on unchanged.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // An invisible drag layout means no channel has been opened, so back goes straight
                // to the activity.
                if (dragLayout.getVisibility() == View.INVISIBLE) {
                    getActivity().onBackPressed();
                } else if (dragLayout.getBottomView()
                                     .getAlpha() == 1) {
                    // When the drag layout's bottom view is fully opaque, back minimizes the drag
                    // layout instead of leaving.
                    dragLayout.minimize();
                } else {
                    // Otherwise back first scrolls the channel list to the top, and a further
                    // press leaves once it is already at the top.
                    if (channelRecycler.canScrollVertically(-1)) {
                        // Scroll to top when user presses back button
                        channelRecycler.smoothScrollToPosition(0);
                    } else getActivity().onBackPressed();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Registers for LastSelectedChannel events and restarts playback. The isRegistered check is
     * needed because EventBus throws if the same subscriber registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault()
                .isRegistered(this)) {
            EventBus.getDefault()
               .register(this);
        }
        if (videoPlayer != null) videoPlayer.onStart();
        if (webView != null) webView.onResume();
        if (getContext() == null) return;
        if (playerView.getPlayer() != null) playerView.getPlayer()
                                                      .setPlayWhenReady(true);
        playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
        playing = true;
    }

    /**
     * Inclusive at both ends. Day-only dates parse to midnight, so the end day counts up to the
     * next midnight.
     */
    private boolean isWithinRange(Date testDate, Date startDate, Date endDate) {
        // Example: with both bounds parsed as midnight of the same day D, a test time of D at
        // 23:59 is below D plus 24 hours and passes, while the next midnight is equal to that
        // limit and fails.
        return !(testDate.compareTo(startDate) < 0 || testDate.getTime() >= endDate.getTime() + TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Delivered on the main thread. It opens the channel at the event's index with "0" placeholder
     * counts and isChannelOpen true, so an HLS stream is prepared but held paused. The index must
     * lie within channels, or get throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastSelectedChannel channel) {
        playChannel(channels.get(channel.index).getTitle(), channels.get(channel.index).getUrl(), "0", "0", channel.index, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without a context nothing is paused here, not even the WebView, because the check comes
        // first.
        if (getContext() == null) return;
        if (webView != null) webView.onPause();
        if (playerView.getPlayer() != null) playerView.getPlayer()
                                                      .setPlayWhenReady(false);
        playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_play));
        playing = false;
    }

    /**
     * Empties channels and shows the "No channel available" message. The Volley success callback
     * calls it before adding entries, and failures and out-of-window schedules call it on their
     * own.
     */
    private void showNoChannels() {
        channels.clear();
        channelAdapter.notifyDataSetChanged();
        noContentText.setVisibility(View.VISIBLE);
        noContentText.setText("No channel available for now...");
    }

    /**
     * Decodes the bundled banner drawable. saveScreenshot saves it in place of a frame when a
     * WebView channel is shown.
     */
    private Bitmap getBannerBitmap() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.nonton_banner);
    }

    /**
     * Shows one channel link. Any earlier player is released and the WebView paused and cleared
     * first, so only one source runs. Links containing ".m3u8" go to a new ExoPlayerHelper; every
     * other link loads in the WebView, whose zoom depends on headerWidth.
     */
    private void loadStream(String channelLink, boolean isChannelOpen) {
        if (getContext() == null) return;
        releasePlayer();
        stopWebView();
        // contains already covers endsWith, so any link with ".m3u8" anywhere, including before a
        // query string, is treated as HLS.
        if (channelLink.endsWith(".m3u8") || channelLink.contains(".m3u8")) {
            showingWebView = false;
            videoPlayer = new ExoPlayerHelper(getContext(), playerView, Uri.parse(""));
            videoPlayer.prepare(Uri.parse(channelLink));
            videoPlayer.onStart();
            videoPlayer.onResume();
            playBackButton.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
            webRefreshText.setVisibility(View.INVISIBLE);
            // With isChannelOpen the stream stays prepared but paused. The early return skips both
            // the pause-icon update and the share listener setup below, so any earlier share
            // listener stays in place; it reads the current fields when tapped.
            if (isChannelOpen && playerView.getPlayer() != null) {
                playerView.getPlayer()
                          .setPlayWhenReady(false);
                return;
            } else {
                playBackButton.setImageDrawable(getContext().getDrawable(R.drawable.exo_controls_pause));
                playing = true;
            }
        } else {
            showingWebView = true;
            playBackButton.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            webRefreshText.setVisibility(View.VISIBLE);
            // "viewhd" links are zoomed by header width: up to 720 gives 115 percent, up to 1080
            // gives 170 percent. A header of 1000 pixels therefore gets 170, and a wider header
            // gets no setInitialScale call at all. Any other link gets 0, the WebView's default
            // scale.
            if (channelLink.contains("viewhd")) {
                if (headerWidth <= 720) {
                    webView.setInitialScale(115);
                } else if (headerWidth <= 1080) {
                    webView.setInitialScale(170);
                }
            } else {
                webView.setInitialScale(0);
            }
            // stopWebView paused the WebView and, through pauseTimers, all WebView timers in the
            // process, so both are resumed before loading.
            webView.onResume();
            webView.resumeTimers();
            webView.loadUrl(channelLink);
        }
        // The lambda reads currentChannel and showingWebView only when tapped, so it always
        // follows the channel shown at that moment.
        shareButton.setOnClickListener(v -> {
            takeScreenshot(currentChannel, showingWebView);
        });
    }

    /**
     * pauseTimers stops JavaScript timers for every WebView in the process, not only this one, and
     * clearCache(true) also removes files cached on disk.
     */
    private void stopWebView() {
        webView.onPause();
        webView.pauseTimers();
        webView.clearHistory();
        webView.clearCache(true);
    }

    private void setViewCount(int count) {
        // Counts above 1 take the plural. Example: 0 gives " 0 View", 1 gives " 1 View" and 1500
        // gives the formatted count followed by " Views".
        final String viewText = (count > 1 & count != 0) ? " Views" : " View";
        viewCountText.setText(" " + countFormatter.format(count) + viewText);
        animateView(viewCountText, Techniques.Bounce);
    }

    /**
     * Pauses, stops and releases the helper in that order, then sets videoPlayer to null so the
     * null checks in the lifecycle callbacks and the play button treat the channel as having no
     * player.
     */
    private void releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer.onPause();
            videoPlayer.onStop();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    private void setLikeCount(int count) {
        // Same singular and plural rule as setViewCount: 0 and 1 take " Like", and anything above
        // 1 takes " Likes".
        final String likeText = (count > 1 & count != 0) ? " Likes" : " Like";
        likeCountText.setText(" " + countFormatter.format(count) + likeText);
        animateView(likeCountText, Techniques.Bounce);
    }

    /**
     * Saves a PNG to the app's own external Pictures folder, then shares it and asks the media
     * scanner to index it. isForYoutube receives showingWebView from the share button, so WebView
     * channels save the bundled banner rather than a frame. Any Throwable in between ends in a
     * "Saving failed!" toast.
     */
    private void saveScreenshot(String channelTitle, boolean isForYoutube) {
        try {
            if (getContext() == null) return;
            final String state = Environment.getExternalStorageState();
            File folder = new File(String.valueOf(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    // mkdirs returns false when the folder already exists, which is the usual case
                    // after the first save.
                    if (folder.mkdirs()) {
                        Log.d("LiveStream Fragment", "New folder is created.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            final File pic;
            final Bitmap bitmap;
            if (isForYoutube && getContext() != null) {
                bitmap = getBannerBitmap();
                pic = new File(folder, "Nonton Bola Promo.png");
            } else {
                // Only a TextureView surface can be read back. Any other surface type throws here,
                // and the outer catch tells the user that saving failed.
                final TextureView screenView = (TextureView) playerView.getVideoSurfaceView();
                // With no surface view it returns quietly, with no toast and no file.
                if (screenView == null) return;
                // Copies the frame TextureView returned, so the bitmap written below does not
                // depend on the view.
                bitmap = Bitmap.createBitmap(screenView.getBitmap());
                // The random UUID keeps names unique when the same channel is captured more than
                // once.
                pic = new File(folder, channelTitle + " : " + UUID.randomUUID()
                                                                  .toString() + ".png");
            }
            // The try-with-resources closes the stream even if compress throws; the outer catch
            // then shows the failure toast. For PNG the quality value 100 is ignored, since PNG is
            // lossless.
            try (FileOutputStream ostream = new FileOutputStream(pic)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
            }
            if (!isDetached() || getContext() != null) {
                Toast.makeText(getContext(), "Successfully save!", Toast.LENGTH_SHORT)
                     .show();
            }
            // Shares before the media scan, which runs asynchronously and only logs the path and
            // URI it reports.
            shareImage(channelTitle, pic);
            MediaScannerConnection.scanFile(getContext(), new String[]{pic.toString()}, null, (path, uri) -> {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (getContext() != null) Toast.makeText(getContext(), "Saving failed!", Toast.LENGTH_SHORT)
                                              .show();
        }
    }

    /**
     * Unlike the view and like counts, the suffix is always the same word, with no singular form.
     */
    private void setCommentCount(int count) {
        commentCountText.setText(" " + countFormatter.format(count) + " Komentar");
        animateView(commentCountText, Techniques.Bounce);
    }

    /**
     * Toggles the signed-in user's like on a channel. A user without an email gets a sign-in toast
     * and nothing is read. Otherwise the entry under the user's uid in the channel's likes is
     * read: when snapshot.a() is true unlikeChannel runs, else a time-only map is written there
     * and the heart turns solid. The like count itself follows from likesRegistration.
     */
    private void likeChannel(final String channelId) {
        if (FirebaseAuth.getInstance()
                        .getCurrentUser() == null || FirebaseAuth.getInstance()
                                                    .getCurrentUser()
                                                    .getEmail() == null) {
            Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT)
                 .show();
            return;
        }
        final String uid = FirebaseAuth.getInstance()
                                       .getCurrentUser()
                                       .getUid();
        Map<String, Object> map = new HashMap<>();
        // The stored map holds only the like time, keyed by the time resource string.
        map.put(getResources().getString(R.string.time), new Date().getTime());
        firestore.a(getString(R.string.Channels))
                 .a(channelId)
                 .collection(getString(R.string.likes))
                 .a(uid)
                 .b()
                 .addOnSuccessListener(snapshot -> {
                     if (snapshot == null) return;
                     if (snapshot.a()) {
                         unlikeChannel(uid, channelId);
                     } else {
                         firestore.a(getString(R.string.Channels))
                                  .a(channelId)
                                  .collection(getString(R.string.likes))
                                  .a(uid)
                                  .a(map)
                                  .addOnSuccessListener(aVoid -> {
                                      likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
                                  })
                                  .addOnFailureListener(e -> {
                                      Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                                           .show();
                                      // On a failed write the heart goes back to the stroke icon,
                                      // matching the like that was not stored.
                                      likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
                                  });
                     }
                 })
                 .addOnFailureListener(e -> {
                     Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                          .show();
                     likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
                 });
    }

    /**
     * Deletes the user's like entry. On success the heart switches to stroke; on failure it is set
     * back to solid, since the like is still stored.
     */
    private void unlikeChannel(final String uid, final String channelId) {
        firestore.a(getString(R.string.Channels))
                 .a(channelId)
                 .collection(getString(R.string.likes))
                 .a(uid)
                 .a()
                 .addOnSuccessListener(aVoid -> {
                     likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
                 })
                 .addOnFailureListener(e -> {
                     Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                          .show();
                     likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
                 });
    }

    /**
     * Every count change and channel opening plays its YoYo animation over 700 milliseconds on the
     * given view.
     */
    private void animateView(View view, Techniques technique) {
        final YoYo.AnimationComposer animation = YoYo.with(technique);
        animation.duration(700L)
                 .playOn(view);
    }

    /**
     * Switches the panel to another channel: it resets the chat state, loads the stream and
     * attaches fresh Firestore listeners keyed by title. The title is used as the path segment
     * under the channels collection, so titles serve as channel ids. The order matters: chatQuery
     * is nulled before the new page request so that replies for the old channel are ignored.
     */
    @Override
    public void playChannel(final String title, final String channelLink, final String viewCount,
                            final String commCount, final int selectedIndex, final boolean isChannelOpen) {
        if (getContext() == null) return;
        this.selectedIndex = selectedIndex;
        currentChannel = title;
        initialLoad = true;
        // Detaches the chat adapter before the list is cleared; the first page handler below
        // attaches a new one over the same chatList.
        liveChatRecycler.setAdapter(null);
        chatList.clear();
        chatAdapter.notifyDataSetChanged();
        if (chatRegistration != null) {
            chatRegistration.remove();
        }
        // Nulled after removal so a later switch does not remove the same registration twice.
        chatRegistration = null;
        if (viewsRegistration != null) viewsRegistration.remove();
        if (likesRegistration != null) likesRegistration.remove();
        if (commentsRegistration != null) commentsRegistration.remove();
        if (userLikeRegistration != null) userLikeRegistration.remove();
        lastChatDocument = null;
        // With chatQuery null, any page request still in flight for the previous channel fails its
        // identity check and adds nothing.
        chatQuery = null;
        loadStream(channelLink, isChannelOpen);
        dragLayout.setVisibility(View.VISIBLE);
        animateView(dragLayout, Techniques.FlipInX);
        dragLayout.maximize();
        // Clearing first keeps exactly one scroll listener, however many channels have been
        // opened.
        liveChatRecycler.clearOnScrollListeners();
        liveChatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(-1) && !isDetached()) {
                    loadMoreChats();
                }
            }
        });
        channelNameText.setText(title);
        // The counts passed in are shown as raw text until the listeners below replace them with
        // formatted values.
        viewCountText.setText(viewCount);
        commentCountText.setText(commCount);
        noCommentText.setVisibility(View.VISIBLE);
        viewsRegistration = firestore.a(getString(R.string.Channels))
                                     .a(title)
                                     .addSnapshotListener((snapshot, e) -> {
                                         if (e != null || getContext() == null) return;
                                         if (snapshot != null && snapshot.a()) {
                                             // The views field, named by the lowercased resource
                                             // string, is turned into text and parsed. A stored
                                             // 1500 becomes "1500" and then 1500. A missing
                                             // channel entry shows 0.
                                             setViewCount(Integer.parseInt(String.valueOf(snapshot.a(getString(R.string.views)
                                                                                                              .toLowerCase())))
                                             );
                                         } else setViewCount(0);
                                     });
        likesRegistration = firestore.a(getString(R.string.Channels))
                                     .a(title)
                                     .collection(getString(R.string.likes))
                                     .addSnapshotListener((value, e) -> {
                                         if (e != null || getContext() == null) return;
                                         // The like count is the number of entries in the
                                         // channel's likes, one per uid, so three users liking
                                         // gives "3 Likes".
                                         if (value != null) setLikeCount(value.size());
                                         else setLikeCount(0);
                                     });
        commentsRegistration = firestore.a(getString(R.string.Channels))
                                        .a(title)
                                        .collection(getString(R.string.comments))
                                        .addSnapshotListener((value, e) -> {
                                            if (e != null || getContext() == null) return;
                                            // Counts every stored comment of the channel, not just
                                            // the pages loaded into chatList.
                                            if (value != null) setCommentCount(value.size());
                                            else setCommentCount(0);
                                        });
        // The solid or stroke heart is driven by this listener only for a signed-in user with a
        // non-empty uid; others keep whatever icon was last set.
        if (FirebaseAuth.getInstance()
                        .getCurrentUser() != null
                && !FirebaseAuth.getInstance()
                                .getCurrentUser()
                                .getUid()
                                .isEmpty()) {
            userLikeRegistration = firestore.a(getString(R.string.Channels))
                                            .a(title)
                                            .collection(getString(R.string.likes))
                                            .a(FirebaseAuth.getInstance()
                                                           .getCurrentUser()
                                                           .getUid())
                                            .addSnapshotListener((snapshot, e) -> {
                                                if (e != null || getContext() == null) return;
                                                if (snapshot != null && snapshot.a()) {
                                                    likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_solid, 0, 0, 0);
                                                } else {
                                                    likeCountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_stroke, 0, 0, 0);
                                                }
                                            });
        }
        // Sends the trimmed text as a new comment with time, description and uid. Blank text and
        // users without an email are refused before anything is written.
        sendButton.setOnClickListener(view -> {
            if (commentEditText.getText() == null) return;
            if (commentEditText.getText()
                               .toString()
                               .trim()
                               .isEmpty()) return;
            if (FirebaseAuth.getInstance()
                            .getCurrentUser() == null || FirebaseAuth.getInstance()
                                                        .getCurrentUser()
                                                        .getEmail() == null || FirebaseAuth.getInstance()
                                                                                    .getCurrentUser()
                                                                                    .getEmail()
                                                                                    .isEmpty()) {
                Toast.makeText(getContext(), "Sorry, you need to sign in first.", Toast.LENGTH_SHORT)
                     .show();
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put(getString(R.string.time), new Date().getTime());
            map.put(getString(R.string.description), commentEditText.getText()
                                                                    .toString()
                                                                    .trim());
            map.put(getString(R.string.uid), FirebaseAuth.getInstance()
                                                         .getCurrentUser()
                                                         .getUid());
            // The new comment is written under an id formatted from the send time. It reaches
            // chatList through chatRegistration's ADDED case, not through this callback, which
            // only scrolls to the newest entry.
            firestore.a(getString(R.string.Channels))
                     .a(title)
                     .collection(getString(R.string.comments))
                     .a(dateFormat.format(new Date().getTime()))
                     .a(map)
                     .addOnSuccessListener(aVoid -> {
                         liveChatRecycler.smoothScrollToPosition(0);
                     })
                     .addOnFailureListener(e -> {
                         Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT)
                              .show();
                     });
            // The box is cleared at once, before the write completes, so a failed send shows the
            // error toast with the text already gone.
            commentEditText.setText(null);
        });
        likeCountText.setOnClickListener(v -> {
            likeChannel(title);
        });
        // A long press opens UserListActivity with the likes path Channels/title/likes as its item
        // id.
        likeCountText.setOnLongClickListener(v -> {
            startActivity(new Intent(getContext(), UserListActivity.class)
                    .putExtra(getString(R.string.itemId), getString(R.string.Channels) + "/" + title + "/" + getString(R.string.likes)));
            return true;
        });
        // First page for the new channel, ordered by time, newest first. The local copy lets the
        // handler detect a channel switch made before it runs.
        chatQuery = firestore.a(getString(R.string.Channels))
                             .a(title)
                             .collection(getString(R.string.comments))
                             .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                             .a(10L);
        final Query query = chatQuery;
        chatQuery.a()
                 .addOnCompleteListener(task -> {
                     // A reply for a channel left since is dropped.
                     if (query != chatQuery) return;
                     if (task.isSuccessful()) {
                         if (task.getResult() != null && !task.getResult()
                                                      .isEmpty()) {
                             // Only the first page creates the new adapter and sets the paging
                             // cursor to its last entry.
                             if (initialLoad) {
                                 chatAdapter = new ChatAdapter(getContext(), chatList);
                                 liveChatRecycler.setAdapter(chatAdapter);
                                 lastChatDocument = task.getResult()
                                                        .b()
                                                        .get(task.getResult()
                                                                 .size() - 1);
                             }
                             int docIndex = 0;
                             for (DocumentSnapshot document : task.getResult()) {
                                 final Chat chat = document.toObject(Chat.class);
                                 // Unlike loadMoreChats, an unmappable document here is skipped
                                 // and the loop goes on.
                                 if (chat == null) continue;
                                 chat.withId(document.d());
                                 chatList.add(chat);
                                 chatAdapter.notifyItemInserted(chatList.size() - 1);
                                 Log.i("Chat", "Data fetched from " + ((document.e()
                                                                                 .a()) ? "Local" : "Server") + "\n" + document.b());
                                 // initialLoad flips to false only after the page's last document
                                 // is added, so the chat listener's ADDED case keeps ignoring
                                 // additions until the whole page is in chatList.
                                 if (docIndex == task.getResult()
                                                    .size() - 1) initialLoad = false;
                                 docIndex++;
                             }
                             noCommentText.setVisibility(View.GONE);
                         } else { initialLoad = false; liveChatRecycler.setAdapter(chatAdapter = new ChatAdapter(getContext(), chatList)); }
                     }
                 });
        // The chat listener's first snapshot reports every existing comment as ADDED; this flag
        // makes it skip them, since the first page above already loads comments.
        firstSnapshot = true;
        chatRegistration = firestore.a(getString(R.string.Channels))
                                    .a(title)
                                    .collection(getString(R.string.comments))
                                    .addSnapshotListener((queryDocumentSnapshots, e) -> {
                                        final String TAG = "Chat";
                                        // Changes are applied only with no error, a context and an
                                        // attached fragment. All other cases fall through to the
                                        // error log below.
                                        if (e == null && getContext() != null && !isDetached()) {
                                            if (queryDocumentSnapshots != null) {
                                                for (DocumentChange dc : queryDocumentSnapshots.a()) {
                                                    switch (dc.b()) {
                                                        case ADDED: {
                                                            if (initialLoad) break;
                                                            // The first page loads the comments of the first snapshot.
                                                            if (firstSnapshot) break;
                                                            // ADDED changes are also skipped when
                                                            // queryDocumentSnapshots.c().a() is true.
                                                            if (queryDocumentSnapshots.c()
                                                                                      .a()) {
                                                                break;
                                                            }
                                                            final Chat chat = dc.a()
                                                                                .toObject(Chat.class).withId(dc.a().d());
                                                            // A new comment goes in at index 0, the newest slot,
                                                            // and the scroll to 0 shows it at the bottom of the
                                                            // reverse layout.
                                                            chatList.add(0, chat);
                                                            chatAdapter.notifyItemInserted(0);
                                                            liveChatRecycler.smoothScrollToPosition(0);
                                                            if (noCommentText.getVisibility() == View.VISIBLE)
                                                                noCommentText.setVisibility(View.GONE);
                                                            break;
                                                        }
                                                        case MODIFIED:
                                                            // Finds the comment by DocumentID with a linear
                                                            // search and replaces only the first match. A
                                                            // comment not yet loaded into chatList is ignored.
                                                            for (int index = 0; index < chatList.size(); index++) {
                                                                if (dc.a()
                                                                      .d()
                                                                      .equals(chatList.get(index)
                                                                                      .DocumentID)) {
                                                                    final Chat chat = dc.a()
                                                                                        .toObject(Chat.class).withId(dc.a().d());
                                                                    chatList.set(index, chat);
                                                                    chatAdapter.notifyItemChanged(index);
                                                                    Log.i(TAG, "Updated Post: " + chatList.get(index)
                                                                                                          .getDescription());
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        case REMOVED:
                                                            for (int index = 0; index < chatList.size(); index++) {
                                                                if (dc.a()
                                                                      .d()
                                                                      .equals(chatList.get(index)
                                                                                      .DocumentID)) {
                                                                    Log.i(TAG, "Removed Post: " + chatList.get(index)
                                                                                                          .getDescription());
                                                                    chatList.remove(index);
                                                                    // notifyItemRemoved animates the removal; the range
                                                                    // update then rebinds every row after it, since
                                                                    // their positions moved down by one.
                                                                    chatAdapter.notifyItemRemoved(index);
                                                                    chatAdapter.notifyItemRangeChanged(index, chatList.size());
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                    }
                                                }
                                                // Set after any non-null snapshot, so from the
                                                // second snapshot on, ADDED changes are shown.
                                                firstSnapshot = false;
                                            }
                                            return;
                                        }
                                        Log.w(TAG, "ERROR : ", e);
                                        Crashlytics.logException(e);
                                    });
    }

    /**
     * Logs an Answers event with the channel name, then saves the screenshot when it is allowed.
     * From Marshmallow on the storage permission is checked at runtime; if it is missing, only the
     * request is made and nothing is saved this time. Earlier versions grant it at install, so
     * they save directly. getActivity must be non-null here, or requireNonNull throws.
     */
    private void takeScreenshot(String channelTitle, boolean isForYoutube) {
        Answers.getInstance()
               .logCustom(new CustomEvent("Streaming Screenshot").putCustomAttribute("Channel Name", channelTitle));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission Not Given, Request for it
                requestStoragePermission(dragLayout);
            } else {
                saveScreenshot(channelTitle, isForYoutube);
            }
        } else {
            saveScreenshot(channelTitle, isForYoutube);
        }
    }

    /**
     * Shares the saved image together with a text line naming the channel. The file is passed as a
     * FileProvider content URI, and the grant flags let the chosen app read it.
     */
    private void shareImage(String channelTitle, File image) {
        final String share = "https://play.google.com/store/apps/details?id=com.nordedor.app";
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // getUriForFile needs a provider declared with this authority whose paths cover the app's
        // external Pictures folder, or it throws and saveScreenshot's catch reports a failed save.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Objects.requireNonNull(getActivity()), "com.nordedor.app.provider", image));
        intent.putExtra(Intent.EXTRA_TEXT, channelTitle + "\nLive Stream by : " + share);
        try {
            startActivity(Intent.createChooser(intent, "Share it Via"));
        } catch (ActivityNotFoundException error) {
            // With no app able to handle the chooser, the exception's message is shown as a toast
            // instead.
            if (!isDetached() || getContext() != null) {
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT)
                     .show();
            }
        }
    }
}
