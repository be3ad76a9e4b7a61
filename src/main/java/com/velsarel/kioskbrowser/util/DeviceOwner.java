/*
 * Static helpers that apply device-owner policy through DevicePolicyManager, always naming
 * AdminReceiver as the admin component, and mostly gated by isDeviceProvisioned.
 * isDeviceProvisioned combines a stored preference flag with the static lastProvisionedCheck
 * timestamp, so most calls skip a fresh policy query. The helpers cover kiosk lock task mode and
 * its package allowlist, the home launcher, runtime permissions, system settings, reboot and wipe.
 * Installs and uninstalls go through PackageInstaller, and their results come back to this app as
 * ACTION_INSTALL_COMPLETE or ACTION_UNINSTALL_COMPLETE broadcasts. startKioskMode rewrites the
 * allowlist through setLockTaskPackages before it checks isLockTaskPermitted and calls
 * startLockTask.
 */
package com.velsarel.kioskbrowser.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.widget.Toast;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.model.DeviceStatusMessage;
import com.velsarel.kioskbrowser.receiver.AdminReceiver;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class DeviceOwner {

    /**
     * Action of the broadcast the installer sends when a committed session finishes.
     * createInstallIntentSender limits it to this package, so a receiver in this app must listen
     * for it to learn the install result.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.velsarel.kioskbrowser.INSTALL_COMPLETE";
    /**
     * Counterpart of the install action for uninstalls. The target package name travels in
     * EXTRA_CUSTOM_PACKAGE_NAME, because the broadcast does not otherwise identify which uninstall
     * finished.
     */
    public static final String ACTION_UNINSTALL_COMPLETE = "com.velsarel.kioskbrowser.UNINSTALL_COMPLETE";
    public static final String EXTRA_CUSTOM_PACKAGE_NAME = "com.velsarel.kioskbrowser.extra.PACKAGE_NAME";
    /**
     * Wall-clock milliseconds of the last uncached provisioning query. It starts at 0, so the
     * first isDeviceProvisioned call in a process always runs a live query.
     */
    public static long lastProvisionedCheck = 0;

    /**
     * True only when AdminReceiver is an active admin, which is a weaker condition than device
     * owner. Any exception from the lookup yields false.
     */
    public static boolean isDeviceAdmin(Context appContext) {
        try {
            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);

            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm.isAdminActive(deviceAdmin);
        } catch (Exception e) {
            Timber.d(e);
        }
        return false;
    }

    /**
     * While the stored flag is false, a live query runs at most once per 15 * 60 * 1000 = 900000
     * ms. For example, with the last check at 1,000,000 and now at 1,500,000, 1,900,000 <
     * 1,500,000 fails, so the stored false is returned without a query. Once the flag is true, it
     * is returned directly and no query runs again.
     */
    public static boolean isDeviceProvisioned(Context appContext) {
        if (DeviceOwner.lastProvisionedCheck + 15 * 60 * 1000 < System.currentTimeMillis() && !PreferencesHelper.getInstance().getIsDeviceProvisioned()) {
            final boolean isProvisioned = isDeviceProvisionedNoCache(appContext);
            DeviceOwner.lastProvisionedCheck = System.currentTimeMillis();
            return isProvisioned;
        }
        return PreferencesHelper.getInstance().getIsDeviceProvisioned();
    }

    /**
     * Requires both an active admin and device-owner status. Only a true result is written to
     * preferences, and that is what later lets isDeviceProvisioned skip its checks. A false result
     * or an exception is not stored.
     */
    public static boolean isDeviceProvisionedNoCache(Context appContext) {
        try {

            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);

            boolean isDeviceAdmin = false;
            boolean isDeviceOwner;

            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            isDeviceAdmin = dpm.isAdminActive(deviceAdmin);
            isDeviceOwner = dpm.isDeviceOwnerApp(appContext.getPackageName());

            if (isDeviceAdmin && isDeviceOwner) {
                PreferencesHelper.getInstance().setIsDeviceProvisioned(true);
                return true;
            }

        } catch (Exception e) {
            Timber.d(e);
        }
        return false;
    }

    public static boolean isLockTaskModeSupported(Context appContext) {
        // Requires API 23 or higher as well as provisioning.
        return isDeviceProvisioned(appContext) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Makes KioskActivity the persistent preferred handler for MAIN with HOME and DEFAULT, so a
     * home press opens it without a chooser. The preference stays in place until
     * resetLauncherWithTimerWithSafetyCheck clears it. Returns false when the device is not
     * provisioned or the policy call throws.
     */
    public static boolean setDefaultLauncher(Context appContext) {
        // Set your application as the default launcher
        if (isDeviceProvisioned(appContext)) {
            try {
                final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);

                final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addCategory(Intent.CATEGORY_HOME);
                dpm.addPersistentPreferredActivity(deviceAdmin, filter,
                        new ComponentName(appContext, KioskActivity.class));
                return true;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return false;
    }

    /**
     * There is no try block here, so a failure from setScreenCaptureDisabled reaches the caller.
     */
    public static void setScreenCaptureDisabled(Context appContext, boolean disabled) {
        if (isDeviceProvisioned(appContext)) {
            // Set ScreenCaptureDisabled
            ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.setScreenCaptureDisabled(deviceAdmin, disabled);
        }
    }

    /**
     * NEW_TASK lets this start from a non-Activity context. The intent opens whichever home
     * activity the system resolves, which is KioskActivity after setDefaultLauncher.
     */
    public static void startDefaultLauncher(Context appContext) {
        // Open the home screen
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(homeIntent);
        } catch (RuntimeException e) {
            Timber.d(e);
        }
    }

    /**
     * Hands the home role to another launcher in four steps. It clears this app's persistent home
     * preference, aborts if no other enabled launcher exists, and temporarily disables
     * KioskActivity. It then opens HOME after 500 ms and re-enables KioskActivity after 15000 ms.
     * Both delays are counted from the same moment, so the component stays disabled for 14.5 s
     * after HOME is launched.
     */
    public static void resetLauncherWithTimerWithSafetyCheck(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        PackageManager pm = context.getPackageManager();
        ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
        ComponentName kioskLauncher = new ComponentName(context, KioskActivity.class);

        try {
            // Disable preferred launcher (clear home activity association)
            try {
                // Clearing the preference requires device owner. A failure here is only logged,
                // and the remaining steps still run.
                if (DeviceOwner.isDeviceProvisioned(context)) {
                    dpm.clearPackagePersistentPreferredActivities(adminReceiver, kioskLauncher.getPackageName());
                    Timber.d("Cleared preferred launcher activities");
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to clear preferred activities");
            }

            // Check if other enabled launchers exist
            boolean hasOtherEnabledLauncher = false;
            try {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> launchers = pm.queryIntentActivities(homeIntent, 0);

                // Only launchers from other packages whose activity is enabled count, and the
                // first match ends the loop. If the query throws, the flag stays false and the
                // reset is aborted.
                for (ResolveInfo launcher : launchers) {
                    if (!launcher.activityInfo.packageName.equals(context.getPackageName())
                            && launcher.activityInfo.enabled) {
                        hasOtherEnabledLauncher = true;
                        break;
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Error while checking for other launchers");
            }

            // Aborting before the disable step keeps KioskActivity enabled, so the device never
            // loses its only home screen. On API 28 and higher the home settings screen is opened
            // so the user can choose a launcher.
            if (!hasOtherEnabledLauncher) {
                Timber.w("No other enabled launchers found. Aborting launcher reset.");
                try {
                    Toast.makeText(context.getApplicationContext(), "No other launchers available. Cannot reset.",
                            Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Intent launcherIntent = new Intent(Settings.ACTION_HOME_SETTINGS);
                        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launcherIntent);
                        Timber.d("Launched ACTION_HOME_SETTINGS");
                    }
                } catch (Exception exception) {
                    Timber.e(exception);
                }
                return;
            }

            // Disable this launcher's component to force HOME resolution
            try {
                // Disabling KioskActivity removes it from HOME resolution, so the delayed HOME
                // intent reaches the other launcher. DONT_KILL_APP keeps this process alive so the
                // posted runnables can still run.
                pm.setComponentEnabledSetting(
                        kioskLauncher,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Timber.d("Launcher component disabled");
            } catch (Exception e) {
                Timber.e(e, "Failed to disable launcher component");
            }

            // Wait then launch HOME intent
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(homeIntent);
                    Timber.d("Launched HOME intent");
                } catch (Exception e) {
                    Toast.makeText(context.getApplicationContext(), "No launcher available to open home screen.", Toast.LENGTH_LONG).show();
                }
            }, 500);

            // Wait further then re-enable launcher component
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    pm.setComponentEnabledSetting(
                            kioskLauncher,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    Timber.d("Launcher component re-enabled");
                } catch (Exception e) {
                    Timber.e(e, "Failed to re-enable launcher component");
                }
            }, 15000);

        } catch (Exception e) {
            Timber.e(e, "Top-level failure in launcher reset");
        }
    }

    /**
     * When enable is true, starts lock task for currentActivity; when false, stops it. Nothing
     * happens unless the device is provisioned and this package is allowed for lock task.
     */
    public static void startKioskMode(Activity currentActivity, boolean enable) {
        if (DeviceOwner.isDeviceProvisioned(currentActivity)) {

            DevicePolicyManager dpm = (DevicePolicyManager) currentActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            final ComponentName deviceAdmin = new ComponentName(currentActivity, AdminReceiver.class);

            // Set permitted lock task packages
            try {
                // Rewriting the allowlist first puts this package on it, which is what lets the
                // isLockTaskPermitted check below pass. Passing null also removes extra packages
                // added earlier by handleLockTaskPermitForIntent.
                DeviceOwner.setLockTaskPackages(currentActivity, null);

                ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
                // Allow lock/unlock task depending on device permitted and current state in kiosk mode
                if (dpm.isLockTaskPermitted(currentActivity.getPackageName())) {
                    if (enable) {
                        // getLockTaskModeState only exists from API 23, so older versions use the
                        // boolean isInLockTaskMode.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            if (!am.isInLockTaskMode()){
                                currentActivity.startLockTask();
                            }
                        } else {
                            // Only start lock task when not already in lock task mode
                            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                                currentActivity.startLockTask();
                            }

                            // setLockTaskFeatures exists from API 28, and it runs after
                            // startLockTask. For example, with system dialogs shown, the drawer
                            // off and notification access allowed, the flags are KEYGUARD,
                            // SYSTEM_INFO, GLOBAL_ACTIONS, HOME and NOTIFICATIONS. With dialogs
                            // hidden, the drawer off and notifications prevented, only KEYGUARD
                            // and SYSTEM_INFO remain.
                            if (enable && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {

                                // Keyguard and system info are always enabled
                                int flags = DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD | DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO;

                                // If shutdown is not hidden, then enable the feature
                                if (!PreferencesHelper.getInstance().hideSystemDialogs())
                                    flags = flags | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS;

                                // Enabling app drawer creates Hybrid Mode
                                if (PreferencesHelper.getInstance().isAppDrawerEnabled())
                                    flags = flags | DevicePolicyManager.LOCK_TASK_FEATURE_HOME;

                                // Allow home and notifications unless notification access is prevented
                                if (!PreferencesHelper.getInstance().preventNotificationAccess()) {
                                    // HOME may already be set by the drawer option. OR is
                                    // idempotent, so setting it twice changes nothing.
                                    flags = flags | DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
                                }

                                // Finally set lockTaskFeatures based on settings/state.
                                dpm.setLockTaskFeatures(deviceAdmin, flags);
                            }
                        }

                    } else {
                        // Called only when the package is permitted, as the surrounding check
                        // requires.
                        currentActivity.stopLockTask();
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException is logged and rethrown to the caller. Every other
                // exception is logged and swallowed.
                Timber.d(e);
                throw e;
            } catch (Exception e) {
                Timber.d(e);
            }
        }
    }

    /**
     * Replaces the whole allowlist on every call: drawer apps, this package,
     * com.velsarel.kioskbrowsersec, then packageNames. A later call with null, as from
     * startKioskMode, drops packages added earlier by handleLockTaskPermitForIntent.
     */
    public static void setLockTaskPackages(Context appContext, String[] packageNames) {
        if (isDeviceProvisioned(appContext)) {
            // Allows application to initiate LockTask mode.
            // When this mode is active, the system will not stop the provided packages when their Activity, Service or Process are in the foreground.
            ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // The drawer list may be null, in which case no drawer apps are added.
            String[] apps = PreferencesHelper.getInstance().getAppsForDrawer();

            List<String> lockTaskPackages = new ArrayList<>();
            if (apps != null) {
                Collections.addAll(lockTaskPackages, apps);
            }

            lockTaskPackages.add(appContext.getPackageName());

            lockTaskPackages.add("com.velsarel.kioskbrowsersec");

            if (packageNames != null) {
                Collections.addAll(lockTaskPackages, packageNames);
            }

            // Stream distinct() needs API 24, so only N and higher remove duplicates. For example,
            // drawer [a, b], this package p and packageNames [b] give [a, b, p,
            // com.velsarel.kioskbrowsersec] on N and higher. Older versions pass [a, b, p,
            // com.velsarel.kioskbrowsersec, b] unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDPM.setLockTaskPackages(deviceAdmin, lockTaskPackages.stream().distinct().toArray(String[]::new));
            } else {
                mDPM.setLockTaskPackages(deviceAdmin, lockTaskPackages.toArray(new String[0]));
            }
        }
    }

    /**
     * Returns the package of the activity that would handle intent. When nothing resolves,
     * resolveActivity returns null, the dereference throws, and the method returns null.
     */
    public static String getLockTaskPackageForIntent(Context context, Intent intent) {
        try {
            return context.getPackageManager().resolveActivity(intent, 0).activityInfo.packageName;

        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * Collects the default handler of intent plus every matching activity's package, then replaces
     * the allowlist with drawer apps, this package and these packages. A package found by both
     * lookups appears twice, and only the API 24 and higher path removes the duplicate.
     */
    public static void handleLockTaskPermitForIntent(Context context, Intent intent) {
        try {

            if (isDeviceProvisioned(context)) {
                List<String> packages = new ArrayList<>();
                // 1. Does the default handler of this intent have a package we should add?
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    // add that packageName to our lockTaskPackages
                    packages.add(resolveInfo.activityInfo.packageName);
                }

                // 2. Query apps that can handle this intent
                List<ResolveInfo> results = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo result : results) {
                    packages.add(result.activityInfo.packageName);
                }

                // Save these packages in lockTaskPackages
                if (packages.size() > 0) {
                    // When no activity matches, the existing allowlist is left as it is.
                    setLockTaskPackages(context, packages.toArray(new String[0]));
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Grant all runtime permissions to self required from the app, to avoid later user interactions.
     *
     * @param context
     */

    public static void grantPermissions(Context context) {
        // setPermissionGrantState needs API 23 and device-owner status, and firstLaunch calls this
        // method only on M and higher. If requestedPermissions is null, the loop throws, and the
        // outer catch skips the two explicit grants at the end.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminName = new ComponentName(context, AdminReceiver.class);

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Only permissions with a dangerous base level are granted here. The four listed names
            // are skipped.
            for (String aPerm : info.requestedPermissions) {
                if (isRuntimePermission(pm, aPerm)) {

                    // Skip these permissions
                    if (aPerm.equals(Manifest.permission.QUERY_ALL_PACKAGES) ||
                            aPerm.equals(Manifest.permission.WRITE_SETTINGS) ||
                            aPerm.equals(Manifest.permission.REQUEST_INSTALL_PACKAGES) ||
                            aPerm.equals("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"))
                        continue;

                    try {
                        // The per-permission try means one failed grant does not stop the rest. A
                        // false return means the policy was not applied, and it is only logged.
                        if (!dpm.setPermissionGrantState(adminName, context.getApplicationContext().getPackageName(), aPerm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED))
                            Timber.e("Failed to auto grant permission to self: %s", aPerm);
                    } catch (Exception e) {
                        Timber.e(e);
                        Timber.e("Failed to auto grant permission to self: %s", aPerm);
                    }
                }
            }

            // The loop handles only dangerous permissions, so these two are requested separately
            // here. Their return values are ignored.
            dpm.setPermissionGrantState(adminName, context.getApplicationContext().getPackageName(), Manifest.permission.WRITE_SETTINGS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            dpm.setPermissionGrantState(adminName, context.getApplicationContext().getPackageName(), Manifest.permission.SYSTEM_ALERT_WINDOW, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Masking with PROTECTION_MASK_BASE drops the flag bits before comparing with DANGEROUS. A
     * permission unknown to the system yields false.
     */
    private static boolean isRuntimePermission(PackageManager pm, String aPerm) {
        try {
            PermissionInfo pInfo = pm.getPermissionInfo(aPerm, 0);
            if (pInfo != null)
                if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS)
                    return true;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d("Could not retrieve info about the permission: %s", aPerm);
        }
        return false;
    }

    /**
     * Returns null when the device is not provisioned or the policy call throws.
     */
    public static String getWiFiMacAddress(Context appContext) {
        if (isDeviceProvisioned(appContext)) {
            try {

                final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);

                final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                return dpm.getWifiMacAddress(deviceAdmin);

            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return null;
    }

    /**
     * DevicePolicyManager.reboot needs API 24. On older versions, or without provisioning, the
     * call does nothing.
     */
    public static void rebootDevice(Context appContext) {
        if (isDeviceProvisioned(appContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);

            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.reboot(deviceAdmin);
        }
    }

    /**
     * lockNow only needs an active admin, so this checks isDeviceAdmin rather than device-owner
     * provisioning.
     */
    public static void turnScreenOff(Context appContext) {
        if (isDeviceAdmin(appContext)) {
            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.lockNow();
        }
    }

    /**
     * The steps have no try block, so an exception in any of them reaches the caller and skips
     * every later step.
     */
    public static void firstLaunch(Context context, boolean disableKeyguard) {
        if (isDeviceProvisioned(context)) {

            // 1. Set to high accuracy mode
            // 2. Kill the first launch hint
            // 3. Wifi Sleep Policy and allow verify apps to be turned off
            // 4. Enable all system apps (using a device policy)
            // 5. Disable Key-guard, but only if requested
            // 6. Grant Permissions to this app for all permissions it requested

            ComponentName deviceAdmin = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // 1. set to high accuracy mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                dpm.setLocationEnabled(deviceAdmin, true);
            else
                dpm.setSecureSetting(deviceAdmin, Settings.Secure.LOCATION_MODE, String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));

            // 2. disable first-use hints
            dpm.setSecureSetting(deviceAdmin, "skip_first_use_hints", "1");

            // 3. Wifi Sleep Policy and clear the verify apps restriction
            dpm.setGlobalSetting(deviceAdmin, Settings.Global.WIFI_SLEEP_POLICY, String.valueOf(Settings.Global.WIFI_SLEEP_POLICY_NEVER));
            // Clearing ENSURE_VERIFY_APPS lets app verification be switched off.
            dpm.clearUserRestriction(deviceAdmin, UserManager.ENSURE_VERIFY_APPS);

            // 4. Enable all system apps on device if this Android is older than Marshmallow
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                DeviceOwner.enableAllSystemApps(context);

            // 5. Disable Keyguard, optional
            // 6. Grant 'Dangerous/Runtime' Permissions to this app, if this Android is newer than Lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                // Keyguard disabling is optional and limited to M and higher, which matches the
                // API level of setKeyguardDisabled.
                if (disableKeyguard)
                    DeviceOwner.disableKeyGuard(context);

                // Grant needed permissions with Device Owner if this Android is newer than Lollipop
                grantPermissions(context);
            }
        }
    }

    /**
     * Like the other setters, this does nothing unless provisioned, and exceptions propagate.
     */
    public static void setStatusBarDisabled(Context appContext, boolean disabled) {
        if (isDeviceProvisioned(appContext)) {
            // Disable Status Bar
            ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.setStatusBarDisabled(deviceAdmin, disabled);
        }
    }

    /**
     * Uses the same API 23 bound as isLockTaskModeSupported.
     */
    public static boolean canStatusBarBeDisabled(Context appContext) {
        return isDeviceProvisioned(appContext) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Always passes true; this class has no matching call that turns the keyguard back on.
     */
    public static void disableKeyGuard(Context appContext) {
        if (isDeviceProvisioned(appContext)) {
            // Disable Keyguard
            ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.setKeyguardDisabled(deviceAdmin, true);
        }
    }

    /**
     * Adds or clears DISALLOW_SAFE_BOOT, so booting into safe mode is blocked or allowed again.
     */
    public static void disableSafeMode(Context appContext, boolean disable) {

        if (isDeviceProvisioned(appContext)) {

            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (disable)
                mDPM.addUserRestriction(deviceAdmin, UserManager.DISALLOW_SAFE_BOOT);
            else
                mDPM.clearUserRestriction(deviceAdmin, UserManager.DISALLOW_SAFE_BOOT);
        }
    }


    /**
     * GET_UNINSTALLED_PACKAGES also lists packages that are not installed for the current user.
     * Every entry with FLAG_SYSTEM is passed to enableSystemApp.
     */
    public static void enableAllSystemApps(Context appContext) {
        if (isDeviceProvisioned(appContext)) {

            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            List<ApplicationInfo> packages = appContext.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo packageInfo : packages) {
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    mDPM.enableSystemApp(deviceAdmin, packageInfo.packageName);
                }
            }
        }
    }

    /**
     * getPendingSystemUpdate needs API 26 and returns null when no update is pending.
     */
    public static boolean isSystemUpdatePending(Context appContext) {
        if (isDeviceProvisioned(appContext) && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            final ComponentName deviceAdmin = new ComponentName(appContext, AdminReceiver.class);
            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.getPendingSystemUpdate(deviceAdmin) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the file at fileLocation into a full-install session and commits it. A true result
     * means the commit was submitted, not that installation succeeded; the outcome arrives later
     * as the ACTION_INSTALL_COMPLETE broadcast.
     */
    public static boolean installPackageKR(Context context, String fileLocation, String packageName) {

        try {

            File file = new File(fileLocation);
            // A missing file throws here, before any session is created, and the method returns
            // false.
            FileInputStream in = new FileInputStream(file);

            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);

            int sessionId = packageInstaller.createSession(params);

            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // Writes at offset 0 with length -1, which tells the installer the size is unknown.
            OutputStream out = session.openWrite(packageName, 0, -1);

            byte[] buffer = new byte[65536];
            int c;

            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to storage before the stream is closed and the
            // session is committed.
            session.fsync(out);
            in.close();
            out.close();

            // Create a PendingIntent and use it to generate the IntentSender
            session.commit(createInstallIntentSender(context, sessionId));
            return true;

        } catch (Exception e) {
            Timber.d(e);
        }
        return false;
    }

    /**
     * Using sessionId as the request code gives each session its own PendingIntent. With
     * FLAG_UPDATE_CURRENT, a later request for the same session updates the existing one.
     */
    private static IntentSender createInstallIntentSender(Context context, int sessionId) {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());
        // From API 31 a mutability flag is required, and it must be mutable so the installer can
        // add its status extras to the broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        return pendingIntent.getIntentSender();
    }

    /**
     * Reports an "uninstalling" status before the request is made. The result arrives as
     * ACTION_UNINSTALL_COMPLETE, and any exception from uninstall reaches the caller.
     */
    public static void uninstallPackage(Context context, String packageName) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        KRPollingJobIntentService.sendDeviceStatusMessage(KioskBrowser.getInstance().getApplicationContext(),
                new DeviceStatusMessage("uninstalling", "Uninstalling " + packageName, "applicationinstallstatus", packageName));

        packageInstaller.uninstall(
                packageName,
                createUninstallIntentSender(context, packageName)
        );
    }

    private static IntentSender createUninstallIntentSender(Context context, String packageName) {
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent intent = new Intent(ACTION_UNINSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CUSTOM_PACKAGE_NAME, packageName);
        // The request code is the package name's hash, so different packages usually get separate
        // PendingIntents. Two names with equal hashes would share one, and FLAG_UPDATE_CURRENT
        // would replace its extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, packageName.hashCode(), intent, flags);
        return pendingIntent.getIntentSender();
    }


    /**
     * Each API range has its own wipe call, and all of them pass flags 0. Failures are only
     * logged.
     */
    public static void wipeDevice(Context appContext) {
        if (isDeviceProvisioned(appContext)) {
            final DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Android 14+: New API signature (flags only)
                    dpm.wipeDevice(0);
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    // Android 9 – 13: Old API with reason string
                    dpm.wipeData(0, "Requested by Device Admin");
                } else {
                    // Older Android (API <= 27)
                    dpm.wipeData(0);
                }
            } catch (Exception ex) {
                Timber.e(ex, "wipeDevice failed");
            }
        }
    }

    /**
     * Installs <package>.apk from the default storage directory, or from the external files
     * directory when remotely registered, through installPackageKR. The install runs only if that
     * file exists and the device is provisioned; no version comparison is made.
     */
    public static void upgradeFromPackageFile(Context appContext) {
        String pkgName = appContext.getPackageName();

        if (pkgName != null) {
            File packageFile = new File(StorageHelper.getDefaultStorageDirectory(appContext), pkgName + ".apk");
            if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR())
                packageFile = new File(appContext.getExternalFilesDir(null).toString(), pkgName + ".apk");

            if (packageFile.exists() && isDeviceProvisioned(appContext)) {
                installPackageKR(appContext, packageFile.getPath(), pkgName);
            }
        } else {
            Timber.d("There appears to be no version installed.");
        }
    }
}
