/*
 * Swaps layouts when a page's video asks for full screen. onShowCustomView keeps the view and its
 * callback, hides nonVideoLayout, adds the view to videoLayout at full size and tells the
 * listener. onHideCustomView undoes each step and calls the callback so the WebView takes the
 * video back. videoView and videoCallback are non-null only while full screen. A loadingView, when
 * given, replaces the default progress view while the video loads.
 */
package com.nordedor.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's HTML5 video full screen: the video view goes into videoLayout and
 * nonVideoLayout is hidden until the video leaves full screen.
 */
public class FullScreenChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void toggledFullscreen(boolean isFullScreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    private View videoView;
    private CustomViewCallback videoCallback;
    private FullscreenListener fullscreenListener;

    public FullScreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        // INVISIBLE rather than GONE keeps nonVideoLayout's size and place in the layout while it
        // is hidden.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) fullscreenListener.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // Returns early when no video is showing, so a second call neither calls the callback nor
        // tells the listener again.
        if (videoView == null) return;
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        if (videoCallback != null) videoCallback.onCustomViewHidden();
        videoView = null;
        videoCallback = null;
        if (fullscreenListener != null) fullscreenListener.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
