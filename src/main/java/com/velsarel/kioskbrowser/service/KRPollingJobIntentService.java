/*
 * Reports device info to the remote service through KRPollingHelperHttp. On API levels above M
 * this runs inline on a background thread, and on older levels through queued job work with
 * retries. startPoll hands off to KRPollingWorker while the device is in idle mode.
 * sendDeviceStatusMessage reports only when the device is registered and attaches a status message
 * to the report. onHandleWork serves only the intents queued on the older API levels.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kioskbrowser.azure.KRPollingHelperHttp;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.model.DeviceStatusMessage;
import com.velsarel.kioskbrowser.worker.KRPollingWorker;

import java.util.concurrent.CompletableFuture;

import timber.log.Timber;

public class KRPollingJobIntentService extends SafeJobIntentService {

    private static final String EXTRA_DEVICE_STATUS_MESSAGE = "deviceStatusMessage";

    static final int JOB_ID = 10000;

    public static void startPoll(Context context, Intent intent) {
        // SDK_INT above M means N or later. M and below fall back to the job queue with the
        // caller's intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            try {
                Timber.d("Device Idle Mode = %s", powerManager.isDeviceIdleMode());
                if (powerManager.isDeviceIdleMode()) {
                    KRPollingWorker.start(context);
                } else {
                    // runAsync with no executor runs on the common ForkJoinPool. The result is
                    // only logged, with no retry on this path.
                    CompletableFuture.runAsync(() -> {
                        Timber.d("Start KR Polling (CompletableFuture)");
                        boolean success = KRPollingHelperHttp.reportDeviceInfo(context.getApplicationContext(), true, null);
                        Timber.d("KR Polling success (CompletableFuture) = %s", success);
                    });
                }
            } catch (Exception e) {
                Timber.d(e);
            }
       } else {
            enqueueWork(context, KRPollingJobIntentService.class, JOB_ID, intent);
        }
    }

    public static void sendDeviceStatusMessage(Context context, DeviceStatusMessage deviceStatusMessage) {
        // Nothing is sent, on any API level, unless the device is registered.
        if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    CompletableFuture.runAsync(() -> {
                        Timber.d("Start KR Polling (CompletableFuture)");
                        boolean success = KRPollingHelperHttp.reportDeviceInfo(context.getApplicationContext(), true, deviceStatusMessage);
                        Timber.d("KR Polling success = %s", success);
                    });
                } catch (Exception e) {
                    Timber.d(e);
                }
            } else {
                Intent intent = new Intent(context, KRPollingJobIntentService.class);
                // onHandleWork reads this extra back with getSerializableExtra and casts it to
                // DeviceStatusMessage.
                intent.putExtra(EXTRA_DEVICE_STATUS_MESSAGE, deviceStatusMessage);
                enqueueWork(context, KRPollingJobIntentService.class, JOB_ID, intent);
            }
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // This is null for intents queued by startPoll, which carry no status message.
        DeviceStatusMessage deviceStatusMessage = (DeviceStatusMessage) intent.getSerializableExtra(EXTRA_DEVICE_STATUS_MESSAGE);

        boolean KRPollingSuccess = false;
        int KRPollingAttemptCount = 0;
        // Makes at most five calls, with the counter running from 0 to 4, and stops at the first
        // success. There is no delay between attempts.
        while (!KRPollingSuccess && KRPollingAttemptCount < 5) {
            Timber.d("Start KR Polling (JobIntentService)");
            Timber.d("KRPollingJobIntentService attempt %s of %s", KRPollingAttemptCount, 5);
            KRPollingSuccess = KRPollingHelperHttp.reportDeviceInfo(getApplicationContext(), true, deviceStatusMessage);
            Timber.d("KR Polling success (JobIntentService) = %s", KRPollingSuccess);
            KRPollingAttemptCount++;
        }
    }

}
