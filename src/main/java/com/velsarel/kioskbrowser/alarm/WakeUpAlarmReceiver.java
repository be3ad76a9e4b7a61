/*
 * Handles the scheduled wake-up alarm. It first restores the screen timeout when the app is not a
 * device admin but may write system settings. It then wakes the app if the screen is off and
 * either the device is charging or always-wake is set. Finally it cancels the wake-up alarm and
 * queues it again with type 1.
 */
package com.velsarel.kioskbrowser.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.DeviceState;

import timber.log.Timber;

public class WakeUpAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        Timber.d("Device Wake-Up Request");
        // The restored value is read from the static KioskActivity.CURRENT_SCREEN_TIMEOUT, so it
        // is whatever that field holds in this process when the alarm fires.
        if (!DeviceOwner.isDeviceAdmin(context) && Permissions.hasWriteSettingsPermissions(context)) {
            // Restore previous screen timeout setting
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    KioskActivity.CURRENT_SCREEN_TIMEOUT);
        }
        // Exceptions from the screen check, the charging check or the wake-up are ignored, so
        // rescheduling always runs afterwards.
        try {
            // If the screen is already on, no wake-up is attempted, whatever the charging state.
            if (preferencesHelper.scheduledWakeUpEnabled() && !AppState.isScreenOn(context)) {
                if (preferencesHelper.alwaysWakeDevice() || DeviceState.isCharging(context)) {
                    // Wake the device if it's charging or the 'Always Wake Device' pref is set
                    AppState.wakeupApplication(context, false);
                }
            }
        } catch (Exception ignored) {
        }
        // Cancel the previous alarm
        AppState.cancelWakeUpAlarm(context);
        // Queue the next alarm (type 1 = wake-up)
        if (preferencesHelper.scheduledWakeUpEnabled()) {
            Timber.d("Scheduling Wake-Up Alarm (receiver)");
            AppState.scheduleSleepWakeRebootDay(context, AppState.WAKE);
        }
    }
}
