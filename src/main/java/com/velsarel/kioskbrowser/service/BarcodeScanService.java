/*
 * Turns scanner broadcast intents into BarcodeScanEvent posts on the default EventBus.
 * IntentService delivers each intent to onHandleIntent on a worker thread, one at a time.
 * displayScanResult reads the source, data and label-type extras under keys taken from string
 * resources, then posts the data together with the two static callback flags that other code sets.
 * On Android 8.0 and later, onCreate first promotes the service to the foreground with a
 * notification on a channel of no importance.
 */
package com.velsarel.kioskbrowser.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.bus.BarcodeScanEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class BarcodeScanService extends IntentService {

    /**
     * Creating a channel whose id already exists does not add a second channel, so calling
     * createNotificationChannel on every onCreate is harmless.
     */
    private static final String CHANNEL_ID = "barcode_scanner_channel";
    /**
     * Mutable static flags shared by all instances and read again on each scan, so a change takes
     * effect with the next intent.
     */
    public static boolean USE_JAVASCRIPT_CALLBACK = false;
    public static boolean USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE = false;

    public BarcodeScanService() {
        super("BarcodeScanService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8.0 the service has to run in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel with no importance, so the notification stays hidden
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.barcode_scanner_notification), importance);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSound(null).setContentTitle(getString(R.string.barcode_scanner_service)).setContentText(getString(R.string.barcode_scanner_service)).build();

            // This type is only passed to the three-argument startForeground, which needs Q or
            // later; on Q itself it is 0.
            int foregroundServiceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 1024 : 0;

            // The startForeground overload that takes a service type exists only from Q, so older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, foregroundServiceType);
            }

        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Timber.d("handle intent");

        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored; exceptions thrown while reading extras or
            // posting are swallowed, so a bad scan produces no event.
            if (action.equals("com.velsarel.kioskbrowser.BARCODE_SCAN_EVENT")) {
                try {
                    displayScanResult(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    private void displayScanResult(Intent initiatingIntent) {
        String decodeSource = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source));

        String decodeData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
        String decodeLabelType = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));

        // The fallback runs only when the current source key is absent, and it then replaces all
        // three values with their legacy-key versions.
        if (decodeSource == null) {
            decodeSource = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source_legacy));
            decodeData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data_legacy));
            decodeLabelType = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type_legacy));
        }


        Timber.d(" %s via EventBus", decodeSource);
        Timber.d(decodeData);
        Timber.d(decodeLabelType);


        // Both branches differ only in the second argument, which always ends up equal to
        // USE_JAVASCRIPT_CALLBACK.
        if (BarcodeScanService.USE_JAVASCRIPT_CALLBACK) {
            EventBus.getDefault().post(new BarcodeScanEvent(decodeData, true, BarcodeScanService.USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE));
        } else {
            EventBus.getDefault().post(new BarcodeScanEvent(decodeData, false, BarcodeScanService.USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE));
        }

    }
}
