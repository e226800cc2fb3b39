/*
 * Builds the home tab from three sources: a channel row fetched with Volley from the remote config
 * URL "liveChannels", an optional news row from "feedLink", and a post row from Firestore.
 * onCreateView empties the shared lists and rebuilds the adapters. It then starts loadChannels and
 * loadPosts, plus loadFeeds when isInR is false and the isTarget argument is true, and may show a
 * remote-config banner. loadPosts loads the first page and registers a listener that patches posts
 * for added, changed and removed documents, while scrolling to the row's end calls loadMorePosts.
 * These callbacks run on the main thread and share posts, hasMore, lastSnapshot, isLoading and
 * firstSnapshotSeen.
 */
package com.nordedor.app.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.adapters.PostAdapter;
import com.nordedor.app.adapters.ChannelAdapter2;
import com.nordedor.app.adapters.TrendingAdapter;
import com.nordedor.app.models.Channel;
import com.nordedor.app.models.NewsFeed;
import com.nordedor.app.models.Post;
import com.nordedor.app.models.TabMovePosition;
import com.nordedor.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private RecyclerView postRecycler, channelRecycler;
    /**
     * True until the first post batch has been applied. While true, that batch clears posts and
     * records lastSnapshot, and the snapshot listener skips ADDED changes. onCreateView resets it
     * to true, and a failed first query leaves it true.
     */
    private boolean hasMore = true;
    /** Set while a loadMorePosts query is out, so further end-of-list scrolls wait for it. */
    private boolean isLoading;
    /** Set once the post listener's first snapshot, which reports every existing post as ADDED, is seen. */
    private boolean firstSnapshotSeen;
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    private ProgressBar postProgress, feedProgress, channelProgress;
    private AppCompatTextView noAnnouncementText, noChannelText, noNewsText;
    private TrendingAdapter feedAdapter;
    private ChannelAdapter2 channelAdapter;
    private PostAdapter postAdapter;
    /**
     * Registered in loadPosts, which removes any earlier one first; onDetach removes it so
     * snapshot callbacks stop editing posts.
     */
    private ListenerRegistration postListener;
    /**
     * Last document of the newest page; loadMorePosts passes it into its query and does nothing
     * while it is null, as it is before any non-empty page arrives.
     */
    private DocumentSnapshot lastSnapshot;
    /**
     * Rebuilt by loadPosts and by each loadMorePosts call; only the latest query is kept.
     */
    private Query postQuery;
    private LinearLayoutManager channelLayoutManager, postLayoutManager;
    /**
     * Supplies the request URLs for loadChannels and loadFeeds and the flags and banner JSON read
     * in onCreateView.
     */
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * The three lists are owned here and handed to the adapters, so every change to one must be
     * followed by a notify call on its adapter, or the row shows stale or out-of-range items.
     */
    private final List<Post> posts = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<NewsFeed> feeds = new ArrayList<>();

    /**
     * Inflates the tab, starts every load and sets up the optional banner. The banner's early
     * return still hands back the fully wired view, because the loads were already started before
     * it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        postProgress = view.findViewById(R.id.postProgress);
        feedProgress = view.findViewById(R.id.feedProgress);
        channelProgress = view.findViewById(R.id.channelProgress);

        noAnnouncementText = view.findViewById(R.id.noAnnouncement);
        noChannelText = view.findViewById(R.id.noChannel);
        noNewsText = view.findViewById(R.id.noNews);

        postRecycler = view.findViewById(R.id.postRecycler);
        RecyclerView feedRecycler = view.findViewById(R.id.feedRecycler);
        channelRecycler = view.findViewById(R.id.channelRecycler);

        // A view made again for the same fragment loads its lists afresh.
        channels.clear();
        feeds.clear();
        posts.clear();
        hasMore = true;
        lastSnapshot = null;
        // The adapters are made after the clears so that they wrap the emptied lists; the -1
        // arguments are passed through unchanged.
        feedAdapter = new TrendingAdapter(feeds, -1);
        channelAdapter = new ChannelAdapter2(channels, getContext(), -1, false);
        postAdapter = new PostAdapter(getContext(), posts);

        // Both managers are kept in fields so loadChannels and loadPosts can attach them and
        // onDetach can mark them to recycle their children.
        channelLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        // The post row must stay horizontal, since its scroll listener tests canScrollHorizontally
        // to detect the end of the row.
        postLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        feedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        feedRecycler.setAdapter(feedAdapter);

        // Header taps post a TabMovePosition event on the default EventBus, with 1 for the channel
        // header and 3 for the announcement header; the tab change is left to whatever subscribes.
        view.findViewById(R.id.channelHeader).setOnClickListener(v -> EventBus.getDefault().post(new TabMovePosition(1)));

        view.findViewById(R.id.announcementHeader).setOnClickListener(v -> EventBus.getDefault().post(new TabMovePosition(3)));

        AppCompatImageView banner = view.findViewById(R.id.bannerMain);

        // Both setters are asynchronous, so the getBoolean and getString reads below can still see
        // values from before they finish.
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(60L);
        FirebaseRemoteConfigSettings configSettings1 = configSettings.build();
        remoteConfig.setConfigSettingsAsync(configSettings1);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        boolean inR = remoteConfig.getBoolean("isInR");
        // The news section is hidden when isInR is true, the arguments are missing, or isTarget is
        // false. For example, isInR false with isTarget true loads feeds and leaves the section
        // visible.
        if (inR || getArguments() == null || !getArguments().getBoolean(getString(R.string.isTarget), false)) view.findViewById(R.id.newsLetterView).setVisibility(View.GONE);
        else loadFeeds();

        loadChannels();
        loadPosts();

        boolean isToFetch = remoteConfig.getBoolean("isToFetch");
        // A banner is attempted only when isToFetch and isTarget are both true. bUri must be a
        // JSON object whose "links" array holds objects with "url" and "redirect"; any
        // JSONException skips the banner and the view is still returned.
        if (isToFetch && getArguments() != null && getArguments().getBoolean(getString(R.string.isTarget), false)) {
            try {
                JSONObject object = new JSONObject(remoteConfig.getString("bUri"));
                JSONArray array = object.getJSONArray("links");
                // An empty links array shows no banner.
                if (array.length() == 0) return view;
                // Picks a link uniformly at random: with three links the index is 0, 1 or 2.
                int i = new Random().nextInt(array.length());
                JSONObject json = array.getJSONObject(i);
                String url = json.getString("url");
                String redirect = json.getString("redirect");

                if (getContext() != null && !isDetached()) {

                    ImageLoader.with(this)
                            .load(url)
                            .placeholder(R.drawable.app_logo)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(banner);
                    banner.setVisibility(View.VISIBLE);

                    // A tap logs SELECT_CONTENT to Firebase Analytics with the image URL as item
                    // id and a custom Answers event, then opens redirect with ACTION_VIEW. Any
                    // failure to start it, such as no app handling the URI, is shown as a toast
                    // instead of crashing.
                    banner.setOnClickListener(v -> {
                        //Report banner click to firebase
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, url);
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "interstitial_ads");
                        FirebaseAnalytics.getInstance(Objects.requireNonNull(getContext())).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        //Report banner click to fabric
                        Answers.getInstance().logCustom(new CustomEvent("Clicked Interstitial Ads")
                                .putCustomAttribute("Ad Type", "image"));
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                        } catch (Exception e) {
                            if (!isDetached() && getContext() != null)
                                Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {e.printStackTrace();}
        }
        return view;
    }

    /**
     * Stops the post listener and detaches the post adapter so no callback edits a row that is
     * gone, and lets both layout managers recycle their children on detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (postListener != null) postListener.remove();
        if (postRecycler != null)postRecycler.setAdapter(null);
        if (channelLayoutManager != null) channelLayoutManager.setRecycleChildrenOnDetach(true);
        if (postLayoutManager != null) postLayoutManager.setRecycleChildrenOnDetach(true);
    }

    /**
     * The view takes focus so key events reach its listener. Acting only on ACTION_UP handles each
     * back press once, although both down and up are delivered, and returning false passes every
     * other key on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
                getActivity().onBackPressed();
                return true;
            } else return false;
        });
    }

    /**
     * Fetches the channel list with a new Volley queue on each call. The cache is cleared and
     * caching is turned off, so a retry always goes to the network. A failure shows the error
     * text, and tapping it calls this again, which shows the spinner once more.
     */
    private void loadChannels() {
        if (isDetached() || getContext() == null) return;

        channelProgress.setVisibility(View.VISIBLE);
        noChannelText.setVisibility(View.GONE);

        channelRecycler.setLayoutManager(channelLayoutManager);
        channelRecycler.setAdapter(channelAdapter);
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setItemViewCacheSize(5);
        // Caps the shared pool at five recycled views for view type 1.
        channelRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        com.android.volley.Request<JSONArray> request = new JsonArrayRequest(com.android.volley.Request.Method.GET, remoteConfig.getString("liveChannels"), null, response -> {

            for (int i = 0; i < response.length(); i++) {
                try {
                    // A detach part way through stops the whole response, not just this entry.
                    if (isDetached() || getContext() == null) return;
                    JSONObject object = response.getJSONObject(i);
                    // Only "othersource" entries with is_fullscreen other than 0 are kept. For
                    // [othersource/0, othersource/1, other/1], just the second entry is added. A
                    // malformed entry is logged and skipped, and the loop goes on.
                    if (object.getString("stream_key").equals("othersource")) {
                        if (object.getInt("is_fullscreen") == 0) continue;
                        channels.add(new Channel(object.getString("stream_url"),
                                object.getString("title"),
                                getString(R.string.desc_stream),
                                object.getString("cover"),
                                object.getInt("is_fullscreen")));
                        channelAdapter.notifyItemInserted(channels.size() - 1);
                        // The spinner is hidden by the first channel added.
                        channelProgress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, error -> {
            if (isDetached() || getContext() == null) return;
            channelProgress.setVisibility(View.GONE);
            noChannelText.setVisibility(View.VISIBLE);
            noChannelText.setText(getResources().getString(R.string.error));
            noChannelText.setOnClickListener(view -> loadChannels());
        });
        request.setShouldCache(false);

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    private void loadPosts() {
        if (isDetached() || getContext() == null) return;

        // Added on every loadPosts call. onScrolled fires repeatedly while the row sits at its
        // end, so loadMorePosts relies on isLoading to keep one query out at a time.
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // No more scroll available in the recycler view, load the next query
                if (!recyclerView.canScrollHorizontally(1)) {
                    if (!isDetached() && getContext() != null) loadMorePosts();
                }
            }
        });
        postRecycler.setLayoutManager(postLayoutManager);
        postRecycler.setAdapter(postAdapter);
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        // Caps the pool at five recycled views for view type 1, as in the channel row.
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        //Load initial batch of post from post collection
        postQuery = firestore.a(getResources().getString(R.string.posts))
                .a(getString(R.string.uid), getString(R.string.su))
                .a(getResources().getString(R.string.time), Query.Direction.DESCENDING).a(5L);
        // Initial batch, ordered by time descending. Throughout this class, adapter positions are
        // the list index, since PostAdapter has no header.
        postQuery.a().addOnCompleteListener(task -> {
            // On failure the spinner goes and the empty text shows; hasMore stays true.
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // The clear drops anything added to posts before this batch arrives, so the
                    // list starts from this page.
                    if (hasMore) {
                        posts.clear();
                        lastSnapshot = task.getResult().b().get(task.getResult().size() - 1);
                    }
                    int i = 0;
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        // Objects.requireNonNull throws if the document converts to null; the post
                        // takes the document's id.
                        Post post = Objects.requireNonNull(snapshot.a(Post.class)).withId(snapshot.d());
                        posts.add(post);
                        postAdapter.notifyItemInserted(posts.size() - 1);
                        String source = snapshot.e().a() ? "Local" : "Server";
                        Log.i("Social", "Data fetched from " + source + "\n" + snapshot.b());
                        // Turns hasMore off on the last document, e.g. when i is 4 in a batch of
                        // five, so the listener starts inserting new posts only once the page is
                        // in place.
                        if (i == task.getResult().size() - 1) hasMore = false;
                        i++;
                    }
                    postProgress.setVisibility(View.GONE);
                    noAnnouncementText.setVisibility(View.GONE);
                } else {
                    // An empty collection also turns hasMore off, so later ADDED posts are still
                    // inserted.
                    hasMore = false;
                    postProgress.setVisibility(View.GONE);
                    noAnnouncementText.setVisibility(View.VISIBLE);
                }
            } else {
                postProgress.setVisibility(View.GONE);
                noAnnouncementText.setVisibility(View.VISIBLE);
            }
        });

        // Listen to incoming changes in from the post collection (New, Update, Delete)
        if (postListener != null) postListener.remove();
        // Reset before registering so that the new listener's first snapshot is skipped like the
        // old one's.
        firstSnapshotSeen = false;
        postListener = firestore.a(getResources().getString(R.string.posts))
                .a(getString(R.string.uid), getString(R.string.su))
                .a((snapshots, e) -> {
                    // An error is only logged; a null snapshot ends the call, while a non-null one
                    // is still processed.
                    if (e != null) Log.w("Social", "ERROR : ", e);

                    if (snapshots == null) return;
                    for (com.google.firebase.firestore.DocumentChange dc : snapshots.a()) {
                        Post post;
                        switch (dc.b()) {
                            case ADDED:
                                // A new post has been added, add it to the displayed list
                                if (!firstSnapshotSeen) break;
                                if (!hasMore) {
                                    if (!snapshots.c().a()) {
                                        post = dc.a().a(Post.class).withId(dc.a().d());
                                        // New posts go to index 0 to keep the newest-first order.
                                        // Rebinding the whole range refreshes the positions of the
                                        // items shifted right.
                                        posts.add(0, post);
                                        postAdapter.notifyItemInserted(0);
                                        postAdapter.notifyItemRangeChanged(0, posts.size());
                                        if (postProgress.getVisibility() == View.VISIBLE) postProgress.setVisibility(View.GONE);
                                    } //Ignored local events
                                } //Ignored events after initial batch
                                break;
                            case MODIFIED:
                                // A post has been modified, update it accordingly
                                for (int i = 0; i < posts.size(); i++) {
                                    String postIdModified = dc.a().d();
                                    if (postIdModified.equals(posts.get(i).DocumentID)) {
                                        post = dc.a().a(Post.class).withId(dc.a().d());
                                        posts.set(i, post);
                                        postAdapter.notifyItemChanged(i);
                                        Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                        break;
                                    }
                                }
                                break;
                            case REMOVED:
                                // A Post has been removed with a delete operation on the database, remove it from the displayed list
                                for (int i = 0; i < posts.size(); i++) {
                                    String postIdRemoved = dc.a().d();
                                    if (postIdRemoved.equals(posts.get(i).DocumentID)) {
                                        Log.i("Social", "Removed Post: " + posts.get(i).getDescription());
                                        posts.remove(i);
                                        postAdapter.notifyItemRemoved(i);
                                        postAdapter.notifyItemRangeChanged(i, posts.size());
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    // Set after the loop so that every change in the first snapshot, not just the
                    // first one, is skipped.
                    firstSnapshotSeen = true;
                });
    }

    /**
     * Appends the next page to the end of posts. The flag is cleared at the start of the
     * completion on both success and failure, so a failed page can be retried by scrolling again.
     * An empty page changes neither posts nor lastSnapshot, so the next end-of-row scroll runs the
     * same query again.
     */
    private void loadMorePosts() {
        if (isLoading) return;
        if (lastSnapshot != null) {
            isLoading = true;
            postQuery = firestore.a(getResources().getString(R.string.posts))
                    .a(getString(R.string.uid), getString(R.string.su))
                    .a(getResources().getString(R.string.time), Query.Direction.DESCENDING).a(lastSnapshot).a(5L);
            postQuery.a().addOnCompleteListener(task -> {
                isLoading = false;
                if (task.isSuccessful()) {
                    if (task.getResult() != null && !task.getResult().isEmpty()) {
                        // Advances the cursor to this page's last document before the next scroll
                        // can ask for more.
                        lastSnapshot = task.getResult().b().get(task.getResult().size() - 1);
                        for (DocumentSnapshot snapshot : task.getResult()) {
                            Post post = Objects.requireNonNull(snapshot.a(Post.class)).withId(snapshot.d());
                            posts.add(post);
                            postAdapter.notifyItemInserted(posts.size() - 1);
                            String source = snapshot.e().a() ? "Local" : "Server";
                            Log.i("Social", "Data fetched from " + source + "\n" + snapshot.b());
                        }
                    }
                } else {
                    if (!isDetached() && getContext() != null) {
                        // Shows the exception message; Objects.requireNonNull throws if a failed
                        // task carries no exception.
                        Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    // Load news feeds from the web api
    private void loadFeeds() {
        // Fetches news entries with a new uncached Volley queue each call. Each entry needs
        // title.rendered, content.rendered, better_featured_image.source_url, link and date; an
        // entry missing any of them throws JSONException and is skipped while the rest load. A
        // failure shows tappable error text that retries.
        if (isDetached() || getContext() == null) return;

        feedProgress.setVisibility(View.VISIBLE);
        noNewsText.setVisibility(View.GONE);
        RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getContext());
        com.android.volley.Request<JSONArray> request = new JsonArrayRequest(com.android.volley.Request.Method.GET, remoteConfig.getString("feedLink"), null, response -> {

            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject object = response.getJSONObject(i);
                    JSONObject obTitle = object.getJSONObject("title");
                    JSONObject obContent = object.getJSONObject("content");
                    JSONObject better_featured_image = object.getJSONObject("better_featured_image");
                    String image_url = better_featured_image.getString("source_url");
                    String link = object.getString("link");
                    String title = obTitle.getString("rendered");
                    String content = obContent.getString("rendered");
                    String timestamp = object.getString("date");
                    // Reformats the timestamp, which must match yyyy-MM-dd'T'HH:mm:ss, into an
                    // abbreviated month, two-digit day and year.
                    String date = LocalDateTime.parse(timestamp, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")).format(DateTimeFormatter.ofPattern("MMM dd, yyyy"));
                    feeds.add(new NewsFeed(title, date, content, image_url, link));
                    feedProgress.setVisibility(View.GONE);
                    // The spinner is hidden and the whole row rebound after each entry, not once
                    // at the end.
                    feedAdapter.notifyDataSetChanged();
                } catch (JSONException e) {e.printStackTrace();}
            }

        }, error -> {
            if (isDetached() || getContext() == null) return;
            feedProgress.setVisibility(View.GONE);
            noNewsText.setVisibility(View.VISIBLE);
            noNewsText.setText(getResources().getString(R.string.error));
            noNewsText.setOnClickListener(view -> loadFeeds());
        });

        request.setShouldCache(false);

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

}
