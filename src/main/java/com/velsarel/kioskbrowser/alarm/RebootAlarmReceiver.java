/*
 * Handles the scheduled reboot alarm. When the feature is enabled it reboots through DeviceOwner,
 * then it cancels the current reboot alarm and, if the feature is still on, queues the next one
 * with type 3.
 */
package com.velsarel.kioskbrowser.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import timber.log.Timber;

public class RebootAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        Timber.d("Device Reboot Request");
        // Any exception from the reboot attempt is swallowed so that the cancel and reschedule
        // steps below still run.
        try {
            if (preferencesHelper.scheduledRebootEnabled()) {
                DeviceOwner.rebootDevice(context);
            }
        } catch (Exception ignored) {
        }
        // Cancel the previous alarm
        AppState.cancelRebootAlarm(context);
        // Queue the next alarm (type 3 = reboot)
        if (preferencesHelper.scheduledRebootEnabled()) {
            Timber.d("Scheduling Reboot Alarm (receiver)");
            AppState.scheduleSleepWakeRebootDay(context, AppState.REBOOT);
        }
    }
}
