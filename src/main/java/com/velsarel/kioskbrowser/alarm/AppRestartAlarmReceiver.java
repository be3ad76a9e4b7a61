/*
 * Handles the scheduled app-restart alarm: it restarts the application when the preference is
 * enabled, then reads the preference again and queues the next restart at the stored time, so each
 * alarm that fires arms the one after it.
 */
package com.velsarel.kioskbrowser.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;

import timber.log.Timber;

public class AppRestartAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        Timber.d("App Restart Request");
        // If the preference is off, the app neither restarts nor reschedules, so the chain of
        // restart alarms ends here.
        if (preferencesHelper.scheduledAppRestartEnabled()) {
            AppState.restartApplication(context);
        }
        // Queue the next alarm
        if (preferencesHelper.scheduledAppRestartEnabled()) {
            Timber.d("Scheduling Restart App Alarm (receiver)");
            AppState.scheduleAppRestart(preferencesHelper.getAppRestartTime(), context);
        }
    }
}
