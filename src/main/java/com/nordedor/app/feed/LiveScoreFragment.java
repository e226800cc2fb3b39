/*
 * Shows a web page, whose URL comes from the remote config key "liveScore", in a WebView with
 * pull-to-refresh, and may show a remote-config banner. onCreateView wires the refresh listener
 * and a WebViewClient, then starts the first load with the spinner on. The client turns the
 * spinner off when a page finishes, sets up the banner there, and reloads the same URL after a
 * main-frame error. Because the banner is set up in onPageFinished, a new link is drawn at random
 * each time a page finishes. onResume routes the back key to the activity.
 */
package com.nordedor.app.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.nordedor.app.R;
import com.nordedor.app.utils.ImageLoader;

import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Live Score Web View
public class LiveScoreFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Layout initialization and reference declaration
        View view = inflater.inflate(R.layout.fragment_live_score, container, false);
        WebView webView = view.findViewById(R.id.webView);
        AppCompatImageView banner = view.findViewById(R.id.bannerMain);
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swiper);

        // Remote config initialization
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(60L);
        remoteConfig.setConfigSettingsAsync(configSettings.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // A pull makes the banner visible again before reloading, showing whatever image it last
        // held until onPageFinished sets a new one.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            banner.setVisibility(View.VISIBLE);
            webView.loadUrl(remoteConfig.getString("liveScore"));
        });
        // JavaScript is on for the loaded page; the plain WebChromeClient adds browser UI
        // callbacks such as progress and dialogs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failure of the main frame reloads the same URL with the refresh indicator on.
                // On API 23 and later, this callback also reports subresource failures, which
                // are left alone.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                swipeRefresh.setRefreshing(true);
                webView.loadUrl(remoteConfig.getString("liveScore"));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after error reloads too, so the spinner turned on there is turned off when
                // the retried page finishes.
                swipeRefresh.setRefreshing(false);
                // The page may finish after the user has left the screen.
                if (getContext() == null) return;
                // Only isToFetch together with an isTarget argument of true leads to a banner.
                boolean isToFetch = remoteConfig.getBoolean("isToFetch");
                if (isToFetch && getArguments() != null && getArguments().getBoolean(getString(R.string.isTarget), false)) {
                    try {
                        // Same bUri rules as the home tab: an empty links array shows no banner.
                        JSONObject object = new JSONObject(remoteConfig.getString("bUri"));
                        JSONArray array = object.getJSONArray("links");
                        if (array.length() == 0) return;
                        // One link is drawn at random from the array; with two links the index is
                        // 0 or 1.
                        int i = new Random().nextInt(array.length());
                        JSONObject json = array.getJSONObject(i);
                        String imageUrl = json.getString("url");
                        String redirect = json.getString("redirect");
                        if (getContext() != null && !isDetached()) {
                            ImageLoader.with(getContext())
                                    .load(imageUrl)
                                    .placeholder(R.drawable.app_logo)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .into(banner);
                            banner.setVisibility(View.VISIBLE);
                            // A tap logs SELECT_CONTENT to Firebase Analytics and a custom Answers
                            // event, then opens redirect with ACTION_VIEW, showing a toast if no
                            // activity starts.
                            banner.setOnClickListener(v -> {
                                //Report banner click to firebase
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, imageUrl);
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
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Called for HTTP error statuses on any resource, not only the main page; only
                // the main page's restarts the page load.
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                swipeRefresh.setRefreshing(true);
                webView.loadUrl(remoteConfig.getString("liveScore"));
            }

            // Older error callback with no request, so every error it reports reloads the page.
            // The newer overload above calls super first, and WebViewClient's default for it
            // forwards main-frame errors here, so on API 23 and later one main-frame failure can
            // reach both.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefresh.setRefreshing(true);
                webView.loadUrl(remoteConfig.getString("liveScore"));
            }
        });
        // The spinner is on before the first load; onPageFinished turns it off.
        swipeRefresh.setRefreshing(true);
        webView.loadUrl(remoteConfig.getString("liveScore"));
        return view;
    }

    /**
     * The view takes focus so back key events reach its listener; only ACTION_UP calls
     * onBackPressed, and other keys return false so they pass on.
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

}
