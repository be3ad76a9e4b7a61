/*
 * Fired by the alarm that MyPackageReceiver schedules after an upgrade when the screen was off
 * beforehand; it turns the screen off again through DeviceOwner.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import timber.log.Timber;

public class UpgradeCompleteAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Timber.d("Upgrade Complete Request");

        // The flag is set first, so it is already true while turnScreenOff runs.
        KioskBrowser.forceScreenOff = true;
        DeviceOwner.turnScreenOff(context);
    }
}
