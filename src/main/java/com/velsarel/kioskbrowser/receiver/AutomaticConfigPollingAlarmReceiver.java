/*
 * Alarm entry point that starts a configuration poll through AutomaticConfigPollingIntentService,
 * but only while automatic configuration is enabled in preferences.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;

import timber.log.Timber;

public class AutomaticConfigPollingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, including one from reading preferences, is caught and logged, so a
        // failing poll request never crashes the broadcast.
        try {
            Timber.d("AutomaticConfigPollingAlarmReceiver, Receive");
            if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                AutomaticConfigPollingIntentService.startPoll(context, new Intent(context, AutomaticConfigPollingIntentService.class), false);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
