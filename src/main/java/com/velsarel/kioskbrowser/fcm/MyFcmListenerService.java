/*
 * Receives Firebase push messages and token refreshes. A message is acted on only when preferences
 * show the device is registered for remote management. Its data map is then reduced to a
 * reference, a numeric command and an optional package name, and these are handed to PushHandler.
 * A new token clears the token-sent flag and, if the device is registered, is sent on at once.
 * Both paths log failures and swallow them instead of throwing.
 */
package com.velsarel.kioskbrowser.fcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.PushHandler;

import java.util.Map;

import timber.log.Timber;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Only handle the message when the device is registered to remote management
            if (!PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                Timber.e("Device not paired to remote management but still receiving push message");
                return;
            }

            handleKRPush(this, remoteMessage);

        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Any bad field makes the catch below log the error at debug level and drop the message.
     */
    private void handleKRPush(Context context, RemoteMessage message) {
        try {
            Map data = message.getData();
            // Reference is required. If it is missing, toString throws, and the push is dropped.
            String reference = data.get("reference").toString();

            // Stays 0 when the message has no type key.
            int pushCommand = 0;

            if (data.get("type") != null) {
                // A type value that is not numeric throws NumberFormatException, which drops the
                // whole push.
                pushCommand = Integer.parseInt(data.get("type").toString());
                Timber.d("onReceive type=%s | reference %s | KioskActivityRunning = %s", String.valueOf(pushCommand), reference, KioskBrowser.isUIActivityRunning());
            }

            // A blank intent carries any extras, here only an optional package name.
            Intent intent = new Intent();
            if (data.get("packagename") != null) {
                intent.putExtra("packagename", data.get("packagename").toString());
            }

            PushHandler.handlePush(context, pushCommand, reference, "FCM", intent);

        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    @Override
    public void onNewToken(String token) {

        // Cleared first, so the flag shows the new token as unsent even when the device is not
        // registered and nothing is sent.
        PreferencesHelper.getInstance().setSentFCMTokenToServer(false);

        if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
            // Send the FCM token again because it has been changed
            KRCommunication.sendFCMToken(token);
        }
    }

}
