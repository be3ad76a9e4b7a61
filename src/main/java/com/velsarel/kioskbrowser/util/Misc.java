/*
 * Static helpers shared across the app: ChromeOS and TV detection, Play services checks, the
 * manufacturer serial number by source, a plain sleep, recognition and extraction of KR
 * registration keys, installed-app lists, .NET-style UTC ticks, the hour difference of two
 * dates, an explicit intent for an implicit service intent, and hex encoding of bytes.
 *
 * A KR registration key is a GUID (8-4-4-4-12 hex digits, either case), as the .NET remote
 * service issues it. It may arrive embedded in other text, such as a pasted line or a scanned
 * URL; getKRRegistrationKeyFromString returns the first GUID found, and isKRRegistrationKey is
 * true when there is one.
 */
package com.velsarel.kioskbrowser.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velsarel.kioskbrowser.model.AppsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Misc {
    private static final Pattern KR_REGISTRATION_KEY = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    // .NET DateTime ticks (100 ns units since 0001-01-01 UTC) at the Unix epoch
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean isRunningChromeOS() {
        // Android apps on ChromeOS run on a device named like "<board>_cheets" or "cheets_<arch>".
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    public static boolean isDirectToTV(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception e) {
            Timber.d(e);
            return false;
        }
    }

    /**
     * True when the Play services package is on the device, whether or not it is usable.
     */
    public static boolean playServicesInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkPlayServices(Activity activity) {
        return checkPlayServicesResolve(activity, false);
    }

    /**
     * True when Play services are available. Otherwise, with showDialog and an error the user can
     * resolve (for example an update), the Play services error dialog is shown.
     */
    public static boolean checkPlayServicesResolve(Activity activity, boolean showDialog) {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            if (showDialog && apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                if (dialog != null) {
                    dialog.show();
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return false;
    }

    /**
     * Source 1, 2 and 3 read the ril.serialnumber, ro.serialno and sys.serialnumber system
     * properties (see PreferencesHelper.getSerialNumberSource); any other source reads the
     * build serial. Null when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getManufacturerSerialNumber(int source) {
        try {
            switch (source) {
                case 1:
                    return getSystemProperty("ril.serialnumber");
                case 2:
                    return getSystemProperty("ro.serialno");
                case 3:
                    return getSystemProperty("sys.serialnumber");
                default:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                        return Build.getSerial();
                    }
                    return Build.SERIAL;
            }
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    private static String getSystemProperty(String key) throws Exception {
        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
        return (String) systemProperties.getMethod("get", String.class).invoke(null, key);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isKRRegistrationKey(String text) {
        return getKRRegistrationKeyFromString(text) != null;
    }

    /**
     * The first GUID in text, for example "ab12...ef" from "key: ab12...ef" or from
     * "https://host/register?key=ab12...ef"; null when there is none.
     */
    public static String getKRRegistrationKeyFromString(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = KR_REGISTRATION_KEY.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * All installed applications, and among them those that have a launcher entry.
     */
    public static AppsGroup getInstalledAppsRevised(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> all = pm.getInstalledApplications(0);
        List<ApplicationInfo> launchable = new ArrayList<>();
        for (ApplicationInfo app : all) {
            if (pm.getLaunchIntentForPackage(app.packageName) != null) {
                launchable.add(app);
            }
        }
        AppsGroup appsGroup = new AppsGroup();
        appsGroup.setAllApplications(all);
        appsGroup.setLaunchableApplications(launchable);
        return appsGroup;
    }

    /**
     * Installed applications that can be launched, which the app drawer can open, sorted by label.
     */
    public static ArrayList<ApplicationInfo> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<ApplicationInfo> apps = new ArrayList<>(getInstalledAppsRevised(context).getLaunchableApplications());
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        return apps;
    }

    /**
     * The current UTC time in .NET ticks, as the Azure side reads it.
     */
    public static long getUTCTicks() {
        return System.currentTimeMillis() * 10000L + TICKS_AT_EPOCH;
    }

    /**
     * Whole hours from start to end, negative when end is earlier.
     */
    public static long getDateDiffHours(Date start, Date end) {
        return TimeUnit.MILLISECONDS.toHours(end.getTime() - start.getTime());
    }

    /**
     * The implicit service intent made explicit, when exactly one service answers it; else null.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name));
        return explicitIntent;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
