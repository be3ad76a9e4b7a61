/*
 * Periodic KR poll through WorkManager, beside the 7-minute KRPollingAlarmReceiver alarm;
 * KRPollingJobIntentService.startPoll hands over to it while the device is idle (Doze). Each run
 * sends one heartbeat through KRPollingHelperHttp.reportDeviceInfo directly: going through
 * startPoll would, in idle mode, only call start again and never poll.
 */
package com.velsarel.kioskbrowser.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsarel.kioskbrowser.azure.KRPollingHelperHttp;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class KRPollingWorker extends Worker {

    static final String WORK_NAME = "KRPollingWorker";

    public KRPollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues the periodic poll once: KEEP leaves an already queued poll and its schedule
     * untouched, so the many callers (scheduleAlarms, provisioning, startPoll) add no duplicates.
     * 15 minutes is WorkManager's shortest period.
     */
    public static void start(Context context) {
        try {
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(KRPollingWorker.class,
                    15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Timber.d("Start KR Polling (Worker)");
        boolean success = KRPollingHelperHttp.reportDeviceInfo(getApplicationContext(), true, null);
        Timber.d("KR Polling success (Worker) = %s", success);
        // A failed heartbeat is retried with WorkManager's backoff, as the JobIntentService
        // retries its attempts.
        return success ? Result.success() : Result.retry();
    }
}
