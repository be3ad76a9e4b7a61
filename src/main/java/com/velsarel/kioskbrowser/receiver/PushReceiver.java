/*
 * Receives Pushy push messages and passes them to PushHandler, but only while the device is
 * registered to KR remote management. Messages for an unregistered device are logged as errors and
 * dropped.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.PushHandler;

import timber.log.Timber;

// KR Pushy receiver
public class PushReceiver extends BroadcastReceiver {
    /**
     * Because this field is static, every receiver instance shares one value for the life of the
     * process; it starts as an empty string.
     */
    public static String lastUniqueReferenceHandled = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                handleKRPush(context, intent);
            } else {
                Timber.e("Device not paired to remote management but still receiving push message");
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void handleKRPush(Context context, Intent intent) {
        try {
            // Pull out the type and reference ID from the intent
            String reference = intent.getStringExtra("reference");
            // A missing type defaults to 0 and a missing reference arrives as null; both are
            // passed on unchanged, with "Pushy" as the source label.
            int type = intent.getIntExtra("type", 0);

            Timber.d("onReceive type=%s | reference %s | KioskActivityRunning = %s", type, reference, KioskBrowser.isUIActivityRunning());

            // Handle the push
            PushHandler.handlePush(context, type, reference, "Pushy", intent);

        } catch (Exception e) {
            // Failures while handling a message are logged at debug level here, while failures in
            // the registration check are logged as errors by onReceive.
            Timber.d(e);
        }
    }
}
