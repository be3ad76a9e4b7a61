/*
 * Checks the runtime and special permissions the kiosk needs, and shows a dialog when any are
 * missing. The runtime permissions are camera, location, audio and phone state, plus Bluetooth on
 * Android 12 and later. The special ones are write-settings and draw-over-other-apps. Two list
 * builders exist: one skips permissions for which the system asks for a rationale, and one just
 * collects every permission that is not yet granted.
 */
package com.velsarel.kioskbrowser.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.PermissionsDialog;
import com.velsarel.kioskbrowser.util.PermissionsDialogListener;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    /**
     * Shows PermissionsDialog and returns true when anything is missing, otherwise returns false
     * without showing a dialog. Runtime permissions that need a rationale are not counted here.
     */
    public static boolean showAllPermissionsPrompt(Context context, Activity activity, FragmentManager fragmentManager, PermissionsDialogListener listener) {
        List<String> missingPermissions = new ArrayList<>();
        getPermissionsList(context, activity, missingPermissions, false);

        if (missingPermissions.size() > 0 || !hasWriteSettingsPermissions(context) || !hasDrawOverlayPermissions(context)) {
            PermissionsDialog permissionsDialog = new PermissionsDialog();
            permissionsDialog.show(fragmentManager, "permissionsDialog");
            // The listener is assigned right after show, on the same dialog instance.
            permissionsDialog.mListener = listener;
            return true;
        }
        return false;
    }

    /**
     * Unlike the prompt check, this counts every ungranted runtime permission. It also accepts
     * device-admin status in place of the overlay permission.
     */
    public static boolean allPermissionsGranted(Context context) {
        List<String> missingPermissions = new ArrayList<>();
        getPermissionsListSimple(context, missingPermissions);

        return missingPermissions.size() <= 0
                && hasWriteSettingsPermissions(context)
                && (hasDrawOverlayPermissions(context) || DeviceOwner.isDeviceAdmin(context));
    }

    public static void getPermissionsList(Context context, Activity activity, List<String> missingPermissions, Boolean ignoreRationale) {
        addPermission(context, activity, missingPermissions, Manifest.permission.CAMERA, ignoreRationale);
        addPermission(context, activity, missingPermissions, Manifest.permission.ACCESS_FINE_LOCATION, ignoreRationale);
        addPermission(context, activity, missingPermissions, Manifest.permission.ACCESS_COARSE_LOCATION, ignoreRationale);
        addPermission(context, activity, missingPermissions, Manifest.permission.RECORD_AUDIO, ignoreRationale);
        addPermission(context, activity, missingPermissions, Manifest.permission.READ_PHONE_STATE, ignoreRationale);

        // The Bluetooth permissions exist only on Android 12 and later. They use the simple
        // overload, so they are listed whenever they are missing, whatever the rationale state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermission(context, missingPermissions, Manifest.permission.BLUETOOTH_CONNECT);
            addPermission(context, missingPermissions, Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    public static void getPermissionsListSimple(Context context, List<String> missingPermissions) {
        addPermission(context, missingPermissions, Manifest.permission.CAMERA);
        addPermission(context, missingPermissions, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(context, missingPermissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermission(context, missingPermissions, Manifest.permission.RECORD_AUDIO);
        addPermission(context, missingPermissions, Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermission(context, missingPermissions, Manifest.permission.BLUETOOTH_CONNECT);
            addPermission(context, missingPermissions, Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    /**
     * Adds a missing permission unless the system says a rationale should be shown first;
     * ignoreRationale set to true turns that filter off.
     */
    private static void addPermission(Context context, Activity activity, List<String> permissionsList, String permission, Boolean ignoreRationale) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ignoreRationale || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                permissionsList.add(permission);
        }
    }

    private static void addPermission(Context context, List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
    }

    /**
     * Write-settings is a special permission checked through Settings.System.canWrite, not through
     * checkSelfPermission.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static Boolean hasWriteSettingsPermissions(Context context) {
        //Before Marshmallow no permissions required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(context);
    }

    /**
     * Returns true when the overlay permission is reported as granted, or when a test overlay can
     * actually be added.
     */
    public static boolean hasDrawOverlayPermissions(Context context) {
        //Before Marshmallow no permissions required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        //If you've got the permission, very good
        if (Settings.canDrawOverlays(context))
            return true;

        //Not reported as granted, so try adding an overlay view directly
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null

            // A zero-size, transparent, non-focusable and non-touchable view is added and removed
            // at once. The add succeeds only if overlays really work, and the user never sees it.
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    0,
                    0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            // Any failure to add the test view, such as a refused window token, counts as no
            // overlay permission.
            return false;
        }
    }
}
