/*
 * Handles each polling alarm by deciding which background remote-management work to start. A
 * device with no profile revision always gets an AsyncPolling run. The rest happens only when more
 * than ALARM_CONN_STATUS_WINDOW has passed since the last successful connection-status update and
 * the device is paired with Azure. In that case it resends an unsent FCM token, brings the UI
 * back, and starts PollingService or an AsyncPolling fallback. It also raises a push broadcast
 * after repeated heartbeat failures and starts the event and session uploads.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.helper.AsyncDeviceEventUpload;
import com.velsarel.kioskbrowser.helper.AsyncSessionUpload;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;

import timber.log.Timber;

/**
 * PollingAlarmReceiver is triggered by the polling alarm.
 */
public class PollingAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Milliseconds, i.e. nine minutes, compared against elapsedRealtime differences.
     */
    public static final long ALARM_CONN_STATUS_WINDOW = 540000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.init(context);
            SharedPreferences remotePrefs = context.getSharedPreferences("RemoteV2", 0);
            int profile_revision = remotePrefs.getInt("profile_revision", 0);
            // This run happens whether or not the window below has passed.
            if (profile_revision == 0) {
                new AsyncPolling(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            long current_time = SystemClock.elapsedRealtime();
            // Both times must come from elapsedRealtime. Example: a last update at 1,000,000 and
            // now at 1,500,000 gives 500,000, below 540,000, so the alarm does nothing more.
            if (current_time - RemoteCommunication.LAST_SUCCESSFUL_CONNECTION_STATUS_UPDATE > ALARM_CONN_STATUS_WINDOW) {
                Timber.d("PollingAlarmReceiver, Receive");
                if (preferencesHelper.isRemotelyPairedAzure()) {
                    if (!preferencesHelper.sentFCMTokenToServer()) {
                        // resend the FCM token if it has not reached the server yet
                        try {
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (token != null)
                                KRCommunication.sendFCMToken(token);
                            Timber.d("InstanceID token: " + token);
                        } catch (Exception ex) {
                            Timber.d(ex, ex.getMessage());
                        }
                    }

                    // The UI activity is relaunched only when it is not running and the app drawer
                    // is off.
                    if (!KioskBrowser.isUIActivityRunning()) {
                        Timber.d("PollingAlarmReceiver, KioskActivityRunning = "+String.valueOf(KioskBrowser.isUIActivityRunning()));
                        if (!preferencesHelper.isAppDrawerEnabled()) {
                            AppState.launchUIActivity(context);
                        }
                    }
                    if (!PollingService.locked) {
                        //if PollingService has not been locked, then it isn't already running, so we schedule it to run
                        Timber.d("starting PollingService");
                        Intent pollingServiceIntent = new Intent(context, PollingService.class);
                        // startWakefulService holds a wake lock that the library releases only
                        // when completeWakefulIntent is called with this intent.
                        startWakefulService(context, pollingServiceIntent);
                    } else {
                        // When PollingService is busy, the connection status is still updated
                        // through AsyncPolling.
                        Timber.d("starting AsyncPolling, PollingService is locked");
                        AsyncPolling asyncPolling = new AsyncPolling(context);
                        asyncPolling.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    //check if heartbeat has exceeded threshold
                    if (KioskBrowser.heartbeatFailCount > 4) {
                        // Fires once the count reaches 5 or more, and again on each alarm that
                        // gets this far while the count stays there.
                        Timber.e("heartbeatFailCount=" + KioskBrowser.heartbeatFailCount.toString() + " trying PUSH_UPDATE_DEVICE_INFO instead");
                        Intent push_intent = new Intent("PUSH_ACTION_INTENT");
                        push_intent.putExtra("type", 2);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(push_intent);
                    }

                    //starting device event and device session upload
                    new AsyncDeviceEventUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preferencesHelper.getDeviceEventSAS(), preferencesHelper.getDeviceUID());
                    // The session upload runs alongside the event upload on the shared thread
                    // pool, not after it.
                    new AsyncSessionUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, preferencesHelper.getDeviceSessionSAS(), preferencesHelper.getDeviceSessionEventSAS(), preferencesHelper.getDeviceUID());
                }
            } else {
                Timber.d("PollingAlarmReceiver, Send UPDATE_DEVICE_CONN_STATUS not required");
            }
        } catch (Exception ex ) {
            Timber.e(ex, ex.getMessage());
        }
    }
}
