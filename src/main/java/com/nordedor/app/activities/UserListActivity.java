/*
 * Reads a Firestore collection path from the intent extra keyed by the itemId string resource,
 * fetches that collection once and shows one Reaction per document in the generic list layout. The
 * list and adapter built here are shared with the success listener, which fills the list,
 * refreshes the adapter and sets the empty view. A missing path closes the screen before any view
 * is wired, and Up navigation finishes the activity.
 */
package com.nordedor.app.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.R;
import com.nordedor.app.adapters.ReactionAdapter;
import com.nordedor.app.models.Reaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists who liked an item: the like documents at the collection path in the itemId extra, one
 * row per liker (the document id is the liker's uid).
 */
public class UserListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_layout);

        // The key is the string resource's text, so callers must put the path under that same
        // text.
        String path = getIntent().getStringExtra(getString(R.string.itemId));
        if (path == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.likes));
        }

        List<Reaction> reactions = new ArrayList<>();
        ReactionAdapter adapter = new ReactionAdapter(this, reactions);
        RecyclerView recyclerView = findViewById(R.id.genericRecycler);
        AppCompatTextView emptyView = findViewById(R.id.noContent);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A single get, not a snapshot listener: likes added or removed while the screen is open
        // do not appear until it is opened again.
        FirebaseFirestore.getInstance().collection(path).get().addOnSuccessListener(snapshot -> {
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                reactions.add(document.toObject(Reaction.class).withId(document.getId()));
            }
            adapter.notifyDataSetChanged();
            // Until the fetch returns, the empty view keeps whatever visibility the layout gives
            // it; afterwards it shows only for a collection with no documents.
            emptyView.setVisibility(reactions.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
