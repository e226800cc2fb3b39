/*
 * Shows one article taken from the intent extras: title, date, header image and an HTML body. It
 * also shows a horizontal list of other trending items and a button that opens the article's link.
 * Without the description extra the activity closes at once. Otherwise onCreate sets up the list,
 * Remote Config and the toolbar, then renders the HTML and restores the HTML's links after Linkify
 * runs. Tables in the body become a tap target, and TableClickSpan turns a tap into an HtmlViewer
 * launch carrying that table's markup.
 */
package com.nordedor.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.adapters.TrendingAdapter;
import com.nordedor.app.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

public class BlogView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_view);

        // If this fails, nothing below is set up and the activity just closes.
        if (getIntent().hasExtra(getResources().getString(R.string.description)) && getIntent().getExtras() != null) {

            String description = getIntent().getExtras().getString(getResources().getString(R.string.description));
            // This list only decides whether the trending section is visible; the adapter reads
            // the same extra again, with "i" defaulting to 0.
            List trending = (ArrayList) getIntent().getSerializableExtra(getString(R.string.trending));
            RecyclerView feedRecycler = findViewById(R.id.feedRecycler);
            TrendingAdapter adapter = new TrendingAdapter(
                    (ArrayList) getIntent().getSerializableExtra(getString(R.string.trending)),
                    getIntent().getIntExtra("i", 0));
            feedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            feedRecycler.setAdapter(adapter);

            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // Fetches are limited to one per 60 seconds, and the XML defaults are set
            // asynchronously; getBoolean further down reads whatever values are active at that
            // moment.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60).build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

            FloatingActionButton visitWeb = findViewById(R.id.visitWeb);
            AppCompatImageView toolbarImage = findViewById(R.id.toolbarImage);
            LinearLayout othersTrending = findViewById(R.id.othersTrending);
            HtmlTextView descriptionTxtV = findViewById(R.id.descriptionTxtV);
            SubtitleCollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());

            if (getIntent().getExtras() != null) {
                collapsingToolbarLayout.setTitle(getIntent().getExtras().getString(getResources().getString(R.string.title)));
                collapsingToolbarLayout.setSubtitle("Posted: " + getIntent().getExtras().getString(getResources().getString(R.string.date)));

                // Set before setHtml so they apply during rendering: each table is drawn as the
                // red "[Tap for Table]" text, and tapping it runs TableClickSpan.onClick.
                descriptionTxtV.setClickableTableSpan(new TableClickSpan());
                DrawTableLinkSpan tableLinkSpan = new DrawTableLinkSpan();
                tableLinkSpan.setTableLinkText("[Tap for Table]");
                tableLinkSpan.setTextColor(Color.parseColor("#f30000"));
                descriptionTxtV.setDrawTableLinkSpan(tableLinkSpan);

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                if (description != null) {
                    // HtmlHttpImageGetter loads the body's image sources over HTTP into this text
                    // view.
                    descriptionTxtV.setHtml(description, new HtmlHttpImageGetter(descriptionTxtV));
                } else
                    descriptionTxtV.setText(R.string.no_content);

                // A copy taken before Linkify runs, so each original link keeps its start, end and
                // flags for the loop below.
                Spanned html = new SpannableString(descriptionTxtV.getText());
                Linkify.addLinks(descriptionTxtV, Linkify.ALL);
                // Linkify drops the HTML's own links: each is put back in place of any link found
                // in its text.
                for (URLSpan link : html.getSpans(0, html.length(), URLSpan.class)) {
                    Spannable text = (Spannable) descriptionTxtV.getText();
                    // Example: an HTML link over characters 10 to 14 has any span Linkify placed
                    // in that range removed, then the original is set back at 10 to 14 with its
                    // original flags.
                    for (URLSpan found : text.getSpans(html.getSpanStart(link), html.getSpanEnd(link), URLSpan.class))
                        text.removeSpan(found);
                    text.setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), html.getSpanFlags(link));
                }
                // The header image shows the primary colour while loading; both callbacks return
                // false, so the loader updates the view itself.
                ImageLoader.with(this).load(getIntent()
                        .getExtras().getString(getResources().getString(R.string.image)))
                        .placeholder(R.color.colorPrimary).diskCacheStrategy(DiskCacheStrategy.DATA).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                }).into(toolbarImage);
            }

            // The section is hidden when the trending extra is missing or empty.
            if (trending != null && !trending.isEmpty())
                othersTrending.setVisibility(View.VISIBLE);
            else othersTrending.setVisibility(View.GONE);

            // When "isInR" is true no listener is attached, so tapping the button does nothing.
            if (!remoteConfig.getBoolean("isInR"))
                visitWeb.setOnClickListener(v -> {
                    try {
                        // Opens the read_more link in whichever app handles ACTION_VIEW; any
                        // exception, such as no app to handle the link, shows a toast instead of
                        // crashing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(getIntent().getExtras().getString(getResources()
                                        .getString(R.string.read_more))
                                )));
                    } catch (Exception e) {
                        Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        } else finish();
    }

    /**
     * newInstance() returns a new TableClickSpan on every call, so no two spans share one instance.
     */
    class TableClickSpan extends ClickableTableSpan {

        @Override
        public ClickableTableSpan newInstance() {
            return new TableClickSpan();
        }

        @Override
        public void onClick(View widget) {
            // The tapped table's HTML comes from getTableHtml() and is passed under
            // "EXTRA_TABLE_HTML".
            Intent intent = new Intent(BlogView.this, HtmlViewer.class);
            intent.putExtra("EXTRA_TABLE_HTML", getTableHtml());
            BlogView.this.startActivity(intent);
        }
    }
}
