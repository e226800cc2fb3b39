/*
 * Robolectric tests of the live-score tab inside MainActivity. tab builds the screen with a remote
 * config whose page and banner links point at a local server. The tests then play the WebView
 * engine's part by calling the tab's WebViewClient callbacks directly, and they check the loaded
 * URL, the refresh spinner and the banner's visibility. A proxy request and a fixed error supply
 * the objects those callbacks take.
 */
package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nordedor.app.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** The live-score tab: the remote-config page in a WebView, refresh, error reloads and the banner. */
@RunWith(RobolectricTestRunner.class)
public class LiveScoreTest {

    private static View tab(boolean isToFetch, HttpServer server) throws Exception {
        Map<String, String> config = new HashMap<>();
        // liveScore is the page the tab loads. bUri is JSON whose link gives the banner image and
        // the redirect address a click opens.
        config.put("liveScore", Host.url(server, "/score.html"));
        config.put("isToFetch", String.valueOf(isToFetch));
        config.put("bUri", "{\"links\":[{\"url\":\"" + Host.url(server, "/b.png") + "\",\"redirect\":\"https://ads.example/score\"}]}");
        Host.remoteConfig(config);
        // getResult does not wait, so this relies on the task already being complete when it
        // returns.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().getResult();
        MainActivity main = Host.main(true).get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(2).performClick();
        // Cell 2 of the bottom bar is the live-score tab. After idling, its fragment is found
        // under the live_score string as its tag.
        Host.idle();
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.live_score)).getView();
    }

    /** The user's pull: the layout calls its listener when the spinner's animation ends, which needs a drawn screen. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // getDeclaredField throws if the library has no field named mListener. setAccessible lets
        // the private listener be called as a finished pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void liveScoreTab() throws Exception {
        HttpServer server = Host.serve(new HashMap<>());
        String page = Host.url(server, "/score.html");
        View tab = tab(true, server);
        WebView web = tab.findViewById(R.id.webView);
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swiper);
        View banner = tab.findViewById(R.id.bannerMain);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // With isToFetch true, the banner stays hidden and the spinner runs until onPageFinished.
        assertTrue(swipe.isRefreshing());
        assertEquals(View.GONE, banner.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, page);  // the engine's part
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The click opens the banner's redirect address as the data of an intent.
        assertEquals("https://ads.example/score", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        web.loadUrl(Host.url(server, "/match/7.html"));  // the reader followed a link inside the page
        // After a link was followed, a pull goes back to the configured page instead of reloading
        // the current one, and it turns the spinner on again.
        pull(swipe);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(swipe.isRefreshing());
        server.stop(0);
    }

    @Test
    public void emptyBannerLinksAndAFinishAfterLeavingShowNothing() throws Exception {
        HttpServer server = Host.serve(new HashMap<>());
        View tab = tab(true, server);
        WebView web = tab.findViewById(R.id.webView);
        Map<String, String> config = new HashMap<>();
        config.put("isToFetch", "true");
        // An empty links array is activated before the page finishes, so onPageFinished has no
        // banner to show.
        config.put("bUri", "{\"links\":[]}");
        Host.remoteConfig(config);
        FirebaseRemoteConfig.getInstance().fetchAndActivate().getResult();
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        assertEquals(View.GONE, tab.findViewById(R.id.bannerMain).getVisibility());

        ((MainActivity) web.getContext()).onBackPressed();  // home tab
        // Leaving for the home tab and then finishing the page must not make the banner visible
        // either.
        Host.idle();
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        assertEquals(View.GONE, tab.findViewById(R.id.bannerMain).getVisibility());
        server.stop(0);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame are answered. Every other method on the proxy returns
        // false.
        return (WebResourceRequest) Proxy.newProxyInstance(LiveScoreTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame && method.getName().equals("isForMainFrame"));
    }

    /**
     * A host-lookup failure used for the onReceivedError calls.
     */
    private static final WebResourceError error = new WebResourceError() {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    };

    @Test
    public void errorsReloadOnlyForTheMainFrameAndBannerGate() throws Exception {
        HttpServer server = Host.serve(new HashMap<>());
        String page = Host.url(server, "/score.html");
        // With isToFetch false, the banner stays hidden even after the page finishes.
        View tab = tab(false, server);
        WebView web = tab.findViewById(R.id.webView);
        SwipeRefreshLayout swipe = tab.findViewById(R.id.swiper);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, page);
        assertEquals(View.GONE, tab.findViewById(R.id.bannerMain).getVisibility());

        // A failing image of a page reached from the score page leaves the reader there.
        String match = Host.url(server, "/match/7.html");
        web.loadUrl(match);
        // A 404 and a network error on a subresource, not the main frame, change neither the
        // loaded URL nor the spinner.
        client.onReceivedHttpError(web, request(Host.url(server, "/logo.png"), false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(web, request(Host.url(server, "/logo.png"), false), error);
        assertEquals(match, shadowOf(web).getLastLoadedUrl());
        assertFalse(swipe.isRefreshing());

        WebResourceRequest request = request(page, true);
        // A main-frame HTTP error on the score page reloads it and restarts the spinner.
        client.onReceivedHttpError(web, request, new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(swipe.isRefreshing());

        client.onPageFinished(web, page);
        // Even after the reader moved to the match page, a main-frame network error for the score
        // page's request loads the score page again.
        web.loadUrl(Host.url(server, "/match/7.html"));
        client.onReceivedError(web, request, error);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(swipe.isRefreshing());
        server.stop(0);
    }
}
