/*
 * The WebChromeClient of the kiosk page: fullscreen video and popup windows.
 * Fullscreen: onShowCustomView hides the non-video layout (the page) and shows the page's video
 * view in the video container; onHideCustomView, or onBackPressed while fullscreen, moves it out
 * again and shows the page. Each change is told to the OnToggledFullscreen callback.
 * Popups: when the page opens a window (multiple windows are on only when popups are allowed),
 * onCreateWindow puts a new VideoEnabledWebView, with the same settings, the main web view's
 * WebViewClient (so the kiosk's URL rules hold) and this client, full size over the page in the
 * non-video layout and hands it to the WebViewTransport. window.close() (onCloseWindow), back
 * (onBackPressed) and closePopupWebView remove it again. One popup is open at a time.
 */
package com.velsarel.kioskbrowser.util;

import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface OnToggledFullscreen {
        void toggledFullscreen(boolean isFullscreen);
    }

    private final ViewGroup activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private OnToggledFullscreen onToggledFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private VideoEnabledWebView popupWebView;

    public VideoEnabledWebChromeClient(ViewGroup activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(OnToggledFullscreen callback) {
        this.onToggledFullscreen = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // Already fullscreen: refuse the second view
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (onToggledFullscreen != null) onToggledFullscreen.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) return;
        View view = videoView;
        CustomViewCallback callback = videoViewCallback;
        // Cleared first: the callback may call onHideCustomView again
        videoView = null;
        videoViewCallback = null;
        activityVideoView.removeView(view);
        activityVideoView.setVisibility(View.INVISIBLE);
        activityNonVideoView.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden();
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (onToggledFullscreen != null) onToggledFullscreen.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView == null) return super.getVideoLoadingProgressView();
        loadingView.setVisibility(View.VISIBLE);
        return loadingView;
    }

    // Back: leave fullscreen video or close the popup; false when there was neither
    public boolean onBackPressed() {
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return closePopupWebView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (!view.getSettings().supportMultipleWindows()) return false;
        closePopupWebView();
        popupWebView = new VideoEnabledWebView(view.getContext());
        popupWebView.initializePreferences();
        WebViewClient webViewClient = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? webView.getWebViewClient() : null;
        popupWebView.setWebViewClient(webViewClient != null ? webViewClient : new WebViewClient());
        popupWebView.setWebChromeClient(this);
        activityNonVideoView.addView(popupWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (window == popupWebView) closePopupWebView();
    }

    public boolean isPopupOpen() {
        return popupWebView != null;
    }

    // Load a url in the open popup, else in the main web view
    public void loadUrlInPopup(String url) {
        if (popupWebView != null) popupWebView.loadUrl(url);
        else webView.loadUrl(url);
    }

    // Remove and destroy the popup; true when one was open
    public boolean closePopupWebView() {
        if (popupWebView == null) return false;
        VideoEnabledWebView popup = popupWebView;
        popupWebView = null;
        popup.stopLoading();
        activityNonVideoView.removeView(popup);
        popup.destroy();
        return true;
    }
}
