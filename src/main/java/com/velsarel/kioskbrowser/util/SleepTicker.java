/*
 * Backup for the sleep alarm, which the system may deliver late or drop. While sleep scheduling is
 * enabled (AppState.setSleepAlarmDay starts and stops it), it looks up today's sleep time once a
 * minute on the main thread and hands it to SleepDispatcher with the source "ticker"; the
 * dispatcher acts only when that time has come and was not handled yet.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.util.Calendar;

import timber.log.Timber;

public final class SleepTicker {

    static final long INTERVAL_MS = 60 * 1000;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Context appContext;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            check(appContext);
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private SleepTicker() {}

    /**
     * Restarts the minute checks; the first one comes a minute from now.
     */
    public static synchronized void start(Context context) {
        appContext = context.getApplicationContext();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public static synchronized void stop() {
        handler.removeCallbacks(tick);
    }

    private static void check(Context context) {
        // A failing check is logged and the next one still runs.
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
            if (preferencesHelper.scheduledSleepEnabled()) {
                Calendar sleepTimeDay = preferencesHelper.getSleepWakeRebootTimeDay(AppState.SLEEP,
                        Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                if (sleepTimeDay != null) {
                    // Zeroed as in SleepAlarmReceiver, so both sources give the same time.
                    sleepTimeDay.set(Calendar.MILLISECOND, 0);
                    SleepDispatcher.fire(context, "ticker", sleepTimeDay);
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
