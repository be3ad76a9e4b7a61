/*
 * On each alarm, this receiver starts a KR poll. Then, if the device is registered to KR and the
 * FCM token has not yet been sent, it tries to send the token again.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;

import timber.log.Timber;

public class KRPollingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The poll starts before any registration check, so it runs even on unregistered
            // devices.
            KRPollingJobIntentService.startPoll(context, new Intent(context, KRPollingJobIntentService.class));
            Timber.d("KRPollingAlarmReceiver, Receive");
            /** Try to send FCM token to server if not already sent */
            if(PreferencesHelper.getInstance().isRemotelyRegisteredToKR() && PreferencesHelper.getInstance().sentFCMTokenToServer() == false) {
                KRCommunication.sendFCMToken(null);
            }
        } catch (Exception e) {
            // A failure in either step is logged; if startPoll throws, the token retry is skipped
            // for this alarm.
            Timber.e(e);
        }
    }
}
