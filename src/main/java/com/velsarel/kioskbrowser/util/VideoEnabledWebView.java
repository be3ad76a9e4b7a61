/*
 * The WebView of the kiosk page, its popups and the web-page screensaver. initializePreferences
 * applies the browser settings of PreferencesHelper to its WebSettings: page zooming, overview
 * mode, wide viewport and initial zoom, user agent (DEFAULT, DESKTOP or CUSTOM), cache mode and
 * media autoplay, and it turns on what kiosk pages rely on: JavaScript (the page's interface),
 * DOM and database storage, geolocation, file access for local content and the local PDF viewer,
 * and mixed content in compatibility mode. The licence limits are the getters' own. The WebView's
 * own user agent is stored as the default one, which the settings screen shows and the remote
 * status reports. Fullscreen video and popups are handled by VideoEnabledWebChromeClient.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;

public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    // Apply the browser preferences to this web view's settings
    public void initializePreferences() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        WebSettings webSettings = getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Local content (file://) pages and the local PDF viewer read files and remote documents
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Zoom
        boolean pageZooming = preferencesHelper.pageZooming();
        webSettings.setSupportZoom(pageZooming);
        webSettings.setBuiltInZoomControls(pageZooming);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(preferencesHelper.overviewMode());
        int initialZoom = preferencesHelper.getInitialZoom();
        if (initialZoom != 0) {
            webSettings.setUseWideViewPort(false);
            setInitialScale(initialZoom);
        } else {
            webSettings.setUseWideViewPort(preferencesHelper.useWideViewPort());
            setInitialScale(0);
        }

        // User agent
        String defaultUserAgent = WebSettings.getDefaultUserAgent(getContext());
        preferencesHelper.setDefaultUserAgent(defaultUserAgent);
        String userAgent = preferencesHelper.getUserAgent();
        if ("DESKTOP".equalsIgnoreCase(userAgent)) {
            // The default agent without its Android device part and mobile token
            webSettings.setUserAgentString(defaultUserAgent
                .replaceFirst("\\([^)]*\\)", "(X11; Linux x86_64)")
                .replace(" Mobile", ""));
        } else if ("CUSTOM".equalsIgnoreCase(userAgent) && !preferencesHelper.getCustomUserAgent().isEmpty()) {
            webSettings.setUserAgentString(preferencesHelper.getCustomUserAgent());
        } else {
            webSettings.setUserAgentString(null);
        }

        // Cache and media
        webSettings.setCacheMode(preferencesHelper.getCacheMode());
        webSettings.setMediaPlaybackRequiresUserGesture(!(preferencesHelper.autoplayVideo() || preferencesHelper.autoplayAudio()));
    }
}
