/*
 * One home-screen activity found by HomeAppsUtil.findHomeApps: its label and icon for the picker
 * row, and the package and activity names that launchSpecificHome starts.
 */
package com.velsarel.kioskbrowser.util.model;

import android.graphics.drawable.Drawable;

public class HomeApp {
    public final CharSequence label;
    public final Drawable icon;
    public final String packageName;
    public final String activityName;

    public HomeApp(CharSequence label, Drawable icon, String packageName, String activityName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
        this.activityName = activityName;
    }
}
