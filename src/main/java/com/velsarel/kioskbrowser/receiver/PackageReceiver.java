/*
 * Restores the kiosk UI when a WebView, Chrome or Google services package from a fixed list
 * changes, but only if the UI is neither running nor already launching.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.util.AppState;

import timber.log.Timber;

public class PackageReceiver extends BroadcastReceiver {

    /**
     * A package counts as critical if it equals one of these names exactly, or if it starts with
     * one of them followed by an underscore.
     */
    private static final String[] CRITICAL_PACKAGES = {
            "com.google.android.webview",       // Google WebView (Production)
            "com.google.android.webview.beta",  // Google WebView (Beta)
            "com.google.android.webview.dev",   // Google WebView (Dev)
            "com.google.android.webview.canary",// Google WebView (Canary)
            "com.android.webview",              // Standard AOSP WebView
            "org.bromite.webview",              // Bromite WebView
            "org.bromite.chromium",             // Bromite Browser
            "com.android.chrome",               // Google Chrome
            "com.google.android.trichromelibrary", // Shared Chrome/WebView library
            "com.google.android.gms",           // Google Play Services
            "com.google.android.gsf"            // Google Services Framework
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a data URI there is no package name to check, so the broadcast is ignored.
        if (intent.getData() == null) return;

        // For a URI such as "package:com.android.chrome", the scheme-specific part is
        // "com.android.chrome".
        String packageName = intent.getData().getSchemeSpecificPart();

        if (packageName == null) return;

        // Check if the incoming package matches any of the critical packages
        for (String target : CRITICAL_PACKAGES) {
            // Also handles versioned packages like "com.google.android.webview_123456"
            if (packageName.equals(target) || packageName.startsWith(target + "_")) {

                // Only restore if the UI is not already alive
                if (!KioskBrowser.isUIActivityRunning() && !KioskBrowser.isActivityLaunching()) {
                    
                    // This branch runs only when neither flag is set, so an update never starts a
                    // second copy of the UI. For example, "com.google.android.webview_123456"
                    // matches "com.google.android.webview" through the underscore prefix, while
                    // "com.google.android.webviewx" matches nothing.
                    Timber.d("%s updated, restoring UI", packageName);

                    // Bring the UI back into focus
                    AppState.launchUIActivity(context);
                } else {
                    Timber.d("%s updated, UI still alive - not restoring", packageName);
                }
                // The loop stops at the first match, so a package is handled at most once even if
                // it could match several entries.
                return;
            }
        }
    }
}
