/*
 * Shows a scrolling list of Post objects from the posts collection, filled in pages and kept
 * current by a snapshot listener. onCreateView builds the adapter over the shared posts list,
 * starts the first-page query and registers the listener. Reaching the bottom of the list calls
 * loadNextPage, which builds the next query from lastDocument. The flags initialLoading,
 * firstSnapshot and isLoading coordinate these three sources so that posts are not inserted twice
 * and only one next-page query runs at a time. onDetach removes the listener and releases the
 * adapter.
 */
package com.nordedor.app.feed;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.nordedor.app.R;
import com.nordedor.app.adapters.PostFeedAdapter;
import com.nordedor.app.models.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PostFeedFragment extends Fragment {
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    /**
     * The one list the adapter reads. The first page, later pages and the listener all change it
     * in place, and their notify calls use list index plus one as the adapter position.
     */
    private final List<Post> posts = new ArrayList<>();
    private PostFeedAdapter adapter;
    /**
     * Holds the most recently built query. Each next page replaces it, so after a scroll it no
     * longer refers to the first page's query.
     */
    private Query query;
    /**
     * Stays true until the first page's callback has added its last document or found the page
     * empty. While it is true, ADDED changes from the listener are not inserted, so posts the
     * first page also returns are not added twice.
     * A failed first page also sets it false.
     */
    private boolean initialLoading = true;
    /**
     * Last document of the most recent non-empty page, from which the next-page query is built. It
     * stays null until the first page returns documents, so loadNextPage does nothing before then.
     */
    private DocumentSnapshot lastDocument;
    /** True while a next-page query is running, so further bottom scrolls start no second one. */
    private boolean isLoading;
    /** True until the listener's first snapshot, which reports every existing post as ADDED. */
    private boolean firstSnapshot;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Registration of the collection listener. It is removed in onDetach, or before a new one is
     * registered in onCreateView, to stop its callbacks.
     */
    private ListenerRegistration snapshotListener;
    private AppCompatTextView emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.generic_list_layout, container, false);

        recyclerView = view.findViewById(R.id.genericRecycler);
        emptyView = view.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // This runs whenever the list cannot scroll further down, which can be several
                // scroll events in a row. Each call builds a new query from the current
                // lastDocument.
                // loadNextPage skips the calls while a page is still loading.
                if (!recyclerView.canScrollVertically(1)) {
                    // The guard keeps loadNextPage from reading resources once the fragment has no
                    // context.
                    if (!isDetached() && getContext() != null) {
                        loadNextPage();
                    }
                }
            }
        });

        // userId is null when no user is signed in, and the adapter receives that null.
        String userId = FirebaseAuth.getInstance().getCurrentUser() == null ? null : FirebaseAuth.getInstance().getCurrentUser().getUid();

        // Without arguments the problem goes to Crashlytics and the view is returned with no
        // adapter, layout manager, query or listener, which is why onDetach checks them for null.
        if (getArguments() == null) {
            Crashlytics.logException(new Throwable("Argument went null in Profile class"));
            return view;
        }

        // The isTarget argument defaults to false when the bundle lacks it.
        adapter = new PostFeedAdapter(getContext(), posts, false, false, userId,
                getArguments().getBoolean(getString(R.string.isTarget), false));
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Fixed size, a cache of 5 views and a pool of 5 for view type 1 only tune recycling; they
        // do not change what the list shows.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        //For Fetching Request
        query = firestore.a(getResources().getString(R.string.posts))
                .a(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .a(5L);
        // On success with documents, lastDocument is taken from the result's last entry and each
        // post is appended. An empty result or a failure only ends initialLoading and leaves the
        // empty view as the layout shows it.
        query.a().addOnCompleteListener((Task<QuerySnapshot> task) -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    if (initialLoading) {
                        // The list is cleared only while initialLoading is still true, so the page
                        // starts from an empty list.
                        posts.clear();
                        lastDocument = task.getResult().b().get(task.getResult().size() - 1);
                    }

                    // i counts documents so that initialLoading turns false only after the last
                    // one is added; for a result of 5 documents that is when i is 4.
                    int i = 0;
                    for (DocumentSnapshot document : task.getResult()) {
                        // requireNonNull throws when document.a(Post.class) gives null, which ends
                        // the loop with the remaining documents unadded and initialLoading still
                        // true.
                        Post post = Objects.requireNonNull(document.a(Post.class)).withId(document.d());
                        posts.add(post);
                        // After the add, posts.size() equals the new index plus one, the adapter
                        // position used for list entries; for the first post that is position 1.
                        adapter.notifyItemInserted(posts.size());
                        Log.i("Social", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());
                        if (i == task.getResult().size() - 1) initialLoading = false;
                        i++;
                    }
                    emptyView.setVisibility(View.GONE);
                } else
                    initialLoading = false;
            } else {
                // A failure also clears initialLoading, so later ADDED changes are no longer
                // skipped. The toast appears only while a context exists.
                initialLoading = false;
                if (!isDetached() && getContext() != null)
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // An earlier listener from a previous view is removed first, and firstSnapshot is reset so
        // the new listener also skips its own first snapshot.
        if (snapshotListener != null) snapshotListener.remove();
        firstSnapshot = true;
        snapshotListener = firestore.a(getResources().getString(R.string.posts))
                .a((snapshots, error) -> {
                    // An error is only logged; with a null snapshots value nothing further runs.
                    if (error != null) Log.w("Social", "ERROR : ", error);
                    // The pages load the posts of the first snapshot.
                    if (snapshots != null && firstSnapshot) {
                        firstSnapshot = false;
                        return;
                    }
                    if (snapshots != null) {
                        // Each change is matched to the list by DocumentID. REMOVED and MODIFIED
                        // changes for a post not in the list are ignored.
                        for (DocumentChange change : snapshots.a()) {
                            switch (change.b()) {
                                case ADDED:
                                    // Ignore additions that arrive before the first page has loaded
                                    if (!initialLoading && !snapshots.c().a()) {
                                        // A new post goes to index 0, adapter position 1, above
                                        // every loaded post.
                                        Post post = change.a().a(Post.class).withId(change.a().d());
                                        posts.add(0, post);
                                        adapter.notifyItemInserted(1);
                                        adapter.notifyItemRangeChanged(1, posts.size() + 1);
                                        if (emptyView.getVisibility() == View.VISIBLE)
                                            emptyView.setVisibility(View.GONE);
                                    }
                                    break;
                                case REMOVED:
                                    // The break stops at the first match, so if a post appears
                                    // twice only the first copy is removed.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (change.a().d().equals(posts.get(i).DocumentID)) {
                                            Log.i("Social", "Removed Post: " + posts.get(i).getDescription());
                                            posts.remove(i);
                                            // Later entries shift down by one, so
                                            // notifyItemRangeChanged refreshes them from i + 1
                                            // onward. Example: removing index 2 notifies removal
                                            // at position 3.
                                            adapter.notifyItemRemoved(i + 1);
                                            adapter.notifyItemRangeChanged(i + 1, posts.size());
                                            break;
                                        }
                                    }
                                    break;
                                case MODIFIED:
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (change.a().d().equals(posts.get(i).DocumentID)) {
                                            Post post = change.a().a(Post.class).withId(change.a().d());
                                            // The post is replaced in place, so its adapter
                                            // position stays i + 1.
                                            posts.set(i, post);
                                            adapter.notifyItemChanged(i + 1);
                                            Log.i("Social", "Updated Post: " + posts.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;
                            }

                        }
                    }
                });

        return view;
    }

    @Override
    public void onDetach() {
        // Removing the listener stops callbacks that change posts and call the adapter after
        // detach.
        if (snapshotListener != null) snapshotListener.remove();
        if (recyclerView != null) recyclerView.setAdapter(null);
        if (layoutManager != null) layoutManager.setRecycleChildrenOnDetach(true);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view has to be focusable and focused for its key listener to receive the back key.
        if (getView() == null) return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((view, keyCode, event) -> {
            // Only ACTION_UP acts, so a press is handled once. While the list can still scroll up,
            // back scrolls to the top; otherwise the press goes to the activity. Returning true
            // consumes the event in both cases.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (recyclerView.canScrollVertically(-1)) recyclerView.smoothScrollToPosition(0);
                else Objects.requireNonNull(getActivity()).onBackPressed();
                return true;
            }
            return false;
        });
    }

    /**
     * Appends the next page built from lastDocument. It does nothing without lastDocument or a
     * context, or while isLoading is set.
     */
    private void loadNextPage() {
        if (lastDocument != null && getContext() != null) {
            if (isLoading) return;
            isLoading = true;
            query = firestore.a(getResources().getString(R.string.posts))
                    .a(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .a(lastDocument)
                    .a(5L);
            query.a().addOnCompleteListener((Task<QuerySnapshot> task) -> {
                // isLoading is cleared before the result is checked, so a failed or empty page
                // still lets the next bottom scroll try again.
                isLoading = false;
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        if (!task.getResult().isEmpty()) {
                            // lastDocument moves only on a non-empty page; after that, each bottom
                            // scroll builds the query again from the same lastDocument.
                            lastDocument = task.getResult().b().get(task.getResult().size() - 1);
                            for (DocumentSnapshot document : task.getResult()) {
                                Post post = Objects.requireNonNull(document.a(Post.class)).withId(document.d());
                                posts.add(post);
                                adapter.notifyItemInserted(posts.size());
                                Log.i("Social", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());
                            }
                        }
                    }
                } else if (!isDetached() && getContext() != null) {
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
