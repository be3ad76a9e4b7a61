/*
 * Callback for the app drawer, given the package name of a tapped app icon.
 */
package com.velsarel.kioskbrowser.util;

public interface AppDrawerClickListener {
    void onLaunchApp(String packageName);
}
