/*
 * The security module: a separate app (package BuildConfig.SECURITY_MODULE_PACKAGE_ID) that the
 * old settings screen's Samsung section opens when it is installed, or else offers in the store.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velsarel.kioskbrowser.BuildConfig;

public class SecurityModule {

    /**
     * The module's package name when it is installed on this device, else null.
     */
    public static String getInstalledSecurityModulePackageName(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BuildConfig.SECURITY_MODULE_PACKAGE_ID, 0);
            return BuildConfig.SECURITY_MODULE_PACKAGE_ID;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
