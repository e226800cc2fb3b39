/*
 * Shows one user's posts in a full-screen dialog, filled in pages and kept current by a snapshot
 * listener. The user id comes from the arguments and is passed both to the page queries and to the
 * listener. The first page fills the shared posts list, and scrolling to the bottom calls
 * loadNextPage to continue from lastDocument. The listener inserts, removes or updates entries in
 * that same list. initialLoading, firstSnapshot and isLoading keep these sources from duplicating
 * entries or overlapping page requests, and onDetach stops the listener.
 */
package com.nordedor.app.feed;

import android.graphics.drawable.ColorDrawable;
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
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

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

public class UserPostsFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateView. It is passed with the uid string to the page
     * queries and the listener, and is also handed to the adapter.
     */
    private String userId;

    private PostFeedAdapter adapter;
    /**
     * Holds the most recently built query; each next page replaces it.
     */
    private Query query;
    /**
     * Last document of the most recent non-empty page. It stays null until the first page returns
     * documents, so loadNextPage does nothing before then.
     */
    private DocumentSnapshot lastDocument;
    /** True while a next-page query is running, so further bottom scrolls start no second one. */
    private boolean isLoading;
    /** True until the listener's first snapshot, which reports every existing post as ADDED. */
    private boolean firstSnapshot = true;
    private ListenerRegistration snapshotListener;
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    private final List<Post> posts = new ArrayList<>();
    /**
     * Stays true until the first page's callback has added its last document or found the page
     * empty. Until then, listener ADDED changes are skipped so the first page's posts are not
     * duplicated.
     * A failed first page also sets it false.
     */
    private boolean initialLoading = true;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AppCompatTextView emptyView;

    /**
     * Appends the next page for userId, built from lastDocument. It returns at once without
     * lastDocument or a context, or while isLoading is set.
     */
    private void loadNextPage() {
        if (lastDocument != null && getContext() != null) {
            if (isLoading) return;
            isLoading = true;
            // The chain repeats the first page's arguments with lastDocument added, so both use
            // the same uid, time field and direction.
            query = firestore.a(getResources().getString(R.string.posts))
                    .a(getString(R.string.uid), userId)
                    .a(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                    .a(lastDocument)
                    .a(5L);
            query.a().addOnCompleteListener((Task<QuerySnapshot> task) -> {
                // isLoading is cleared first, so a failed or empty page still lets a later bottom
                // scroll retry.
                isLoading = false;
                if (task.isSuccessful()) {
                    if (task.getResult() != null && !task.getResult().isEmpty()) {

                        // lastDocument moves only on a non-empty page, so after the last page each
                        // bottom scroll builds the same query again.
                        lastDocument = task.getResult().b().get(task.getResult().size() - 1);

                        for (DocumentSnapshot document : task.getResult()) {
                            Post post = Objects.requireNonNull(document.a(Post.class)).withId(document.d());
                            posts.add(post);
                            // After the add, posts.size() is the new index plus one, the adapter
                            // position used for list entries.
                            adapter.notifyItemInserted(posts.size());
                            Log.i("Profile", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());
                        }
                    }

                } else if (!isDetached() && getContext() != null) {
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_post_list_layout, container, false);

        // Without arguments, dismiss() is called and the bare view is returned. No adapter, query or
        // listener is set up, which is why onDetach checks each field for null.
        if (getArguments() == null) {
            dismiss();
            return v;
        }

        // userId is null when the bundle has no uid entry, and that null reaches the queries, the
        // listener and the adapter.
        userId = getArguments().getString(getString(R.string.uid));

        recyclerView = v.findViewById(R.id.genericRecycler);
        emptyView = v.findViewById(R.id.noContent);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // This fires on every scroll event while the list is at its bottom; loadNextPage's
                // isLoading check keeps it to one query at a time.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isDetached() && getContext() != null) {
                        loadNextPage();
                    }
                }
            }
        });

        // Unlike the feed, both boolean flags are true and the last one is false here.
        adapter = new PostFeedAdapter(getContext(), posts, true, true, userId, false);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(5);
        // These settings only tune view recycling: a cache of 5 views and a pool of 5 for view
        // type 1.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 5);

        //For Fetching Request
        query = firestore.a(getResources().getString(R.string.posts))
                .a(getString(R.string.uid), userId)
                .a(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .a(5L);
        query.a().addOnCompleteListener((Task<QuerySnapshot> task) -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {
                    // Only while initialLoading is still true is the list cleared and lastDocument
                    // set.
                    if (initialLoading) {
                        posts.clear();
                        lastDocument = task.getResult().b().get(task.getResult().size() - 1);
                    }

                    // i counts documents so initialLoading turns false only after the last one is
                    // added; for 3 documents, when i is 2.
                    int i = 0;
                    for (DocumentSnapshot document : task.getResult()) {
                        // requireNonNull throws when document.a(Post.class) gives null, leaving
                        // the remaining documents unadded and initialLoading still true.
                        Post post = Objects.requireNonNull(document.a(Post.class)).withId(document.d());
                        posts.add(post);
                        adapter.notifyItemInserted(posts.size());
                        Log.i("Profile", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());
                        if (i == task.getResult().size() - 1) initialLoading = false;
                        i++;
                    }
                    // The empty view is hidden only when the first page has documents; otherwise
                    // it stays as the layout set it until a listener ADDED change hides it.
                    emptyView.setVisibility(View.GONE);
                } else
                    initialLoading = false;

            } else {
                // Failure also ends initialLoading, so listener additions are accepted afterwards.
                // The toast needs a context.
                initialLoading = false;
                if (!isDetached() && getContext() != null)
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // The listener uses the same posts collection and uid arguments as the page queries.
        snapshotListener = firestore.a(getResources().getString(R.string.posts))
                .a(getString(R.string.uid), userId)
                .a((snapshots, error) -> {
                    // Errors are only logged; a null snapshots value skips all handling.
                    if (error != null) Log.w("Profile", "ERROR : ", error);
                    // The pages load the posts of the first snapshot.
                    if (snapshots != null && firstSnapshot) {
                        firstSnapshot = false;
                        return;
                    }
                    if (snapshots != null) {
                        for (DocumentChange change : snapshots.a()) {
                            switch (change.b()) {
                                case ADDED:
                                    // Ignore additions that arrive before the first page has loaded
                                    if (!initialLoading && !snapshots.c().a()) {
                                        // The new post goes to index 0, adapter position 1, ahead
                                        // of all loaded posts.
                                        Post post = change.a().a(Post.class).withId(change.a().d());
                                        posts.add(0, post);
                                        adapter.notifyItemInserted(1);
                                        adapter.notifyItemRangeChanged(1, posts.size() + 1);
                                        if (emptyView.getVisibility() == View.VISIBLE)
                                            emptyView.setVisibility(View.GONE);
                                    }
                                    break;
                                case REMOVED:
                                    // Entries are matched by DocumentID, and the break stops at
                                    // the first match, so a post listed twice loses only its first
                                    // copy.
                                    for (int i = 0; i < posts.size(); i++) {
                                        if (change.a().d().equals(posts.get(i).DocumentID)) {
                                            Log.i("Profile", "Removed Post: " + posts.get(i).getDescription());
                                            posts.remove(i);
                                            // Removing index 0 notifies position 1 and refreshes
                                            // the entries after it, which have shifted down by
                                            // one.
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
                                            // Replaced in place, so the entry keeps adapter
                                            // position i + 1.
                                            posts.set(i, post);
                                            adapter.notifyItemChanged(i + 1);
                                            Log.i("Profile", "Updated Post: " + posts.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;
                            }

                        }
                    }
                });

        return v;
    }

    @Override
    public void onDetach() {
        // Removing the listener stops changes to posts and adapter calls after detach. The null
        // checks cover the no-arguments path, where none of these fields were set.
        if (snapshotListener != null) snapshotListener.remove();
        if (recyclerView != null) recyclerView.setAdapter(null);
        if (layoutManager != null) layoutManager.setRecycleChildrenOnDetach(true);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and hold focus for its key listener to receive the back key.
        if (getView() == null) return;
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((view, keyCode, event) -> {
            // Only ACTION_UP acts, so a press is handled once. Back scrolls to the top first and
            // calls dismiss() only when the list is already at the top.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (recyclerView.canScrollVertically(-1)) recyclerView.smoothScrollToPosition(0);
                else dismiss();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog, for example when shown as an embedded fragment, the window setup is
        // skipped.
        if (getDialog() == null) return;
        // A touch outside the window does not close it; back is handled in onResume instead.
        getDialog().setCanceledOnTouchOutside(false);
        // The window fills the screen in both directions.
        Objects.requireNonNull(getDialog().getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The background colour comes from the bgProfile resource; requireNonNull throws if the
        // dialog has no window.
        Objects.requireNonNull(getDialog().getWindow()).setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.bgProfile)));
    }
}
