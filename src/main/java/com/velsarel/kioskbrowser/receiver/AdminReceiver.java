/*
 * Handles device-admin lifecycle callbacks. When admin rights are enabled and DeviceOwner reports
 * the device as provisioned, it runs DeviceOwner.firstLaunch. When managed provisioning completes
 * on API levels below 26, it runs PostProvisioningTask and starts the activity that task returns,
 * or logs and shows a toast if no launch intent comes back.
 */
package com.velsarel.kioskbrowser.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.PostProvisioningTask;

import timber.log.Timber;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);

        Timber.d("onEnabled");

        if (DeviceOwner.isDeviceProvisionedNoCache(context)) {
            DeviceOwner.firstLaunch(context, true);
        }

    }

    /**
     * The system shows this text to the user before admin rights are removed; removal itself
     * triggers onDisabled, which does nothing.
     */
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "Device Admin is going to be disabled.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // The boolean result is ignored, so this call matters only for what it does inside
        // DeviceOwner, and it runs on every API level.
        DeviceOwner.isDeviceProvisionedNoCache(context);
        Timber.d("onProfileProvisioningComplete");
        // On API 26 and above, nothing else happens in this callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PostProvisioningTask postProvisioningTask = new PostProvisioningTask(context);
            // A false result skips both the launch and the failure toast.
            if (postProvisioningTask.performPostProvisioningOperations(intent)) {
                Intent launchIntent = postProvisioningTask.getPostProvisioningLaunchIntent(intent);
                if(launchIntent != null){
                    context.startActivity(launchIntent);
                } else {
                    Timber.e("DeviceAdminReceiver.onProvisioningComplete() invoked, but ownership not assigned");
                    Toast
                    .makeText(context, "Failed to become device/profile owner",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
