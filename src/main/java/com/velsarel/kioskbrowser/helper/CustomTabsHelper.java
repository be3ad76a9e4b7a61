/*
 * Finds an installed browser that supports Custom Tabs: of the apps that open an http link, the
 * ones that also offer the Custom Tabs service. The default browser is preferred when it is one of
 * them, else the first; null when none supports Custom Tabs.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandler = pm.resolveActivity(activityIntent, 0);
        String defaultPackage = defaultViewHandler == null ? null : defaultViewHandler.activityInfo.packageName;

        List<String> supporting = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                supporting.add(info.activityInfo.packageName);
            }
        }

        if (supporting.isEmpty()) return null;
        if (defaultPackage != null && supporting.contains(defaultPackage)) return defaultPackage;
        return supporting.get(0);
    }
}
