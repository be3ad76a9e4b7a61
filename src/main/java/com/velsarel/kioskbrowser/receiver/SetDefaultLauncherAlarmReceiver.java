/*
 * Responds to an alarm by making this app the default launcher again. This happens only when the
 * launcher check is enabled, the device is provisioned, standalone mode is off, and another
 * package is currently the default.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import timber.log.Timber;

public class SetDefaultLauncherAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        PreferencesHelper eph = PreferencesHelper.getInstance();

        Timber.d("Set default launcher request");

        // If any condition fails, the receiver does nothing beyond logging the request.
        if(eph.defaultLauncherCheck() && DeviceOwner.isDeviceProvisioned(context) && eph.inStandaloneMode() == false) {
            if(AppState.getDefaultLauncher(context).equals(context.getPackageName()) == false) {
                AppState.checkLauncherEnabled(context);

                DeviceOwner.setDefaultLauncher(context);

                // The UI is launched only after a launcher change has been attempted, never when
                // this app was already the default.
                AppState.launchUIActivity(context);
            }
        }
    }
}
