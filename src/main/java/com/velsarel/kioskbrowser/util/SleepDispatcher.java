/*
 * Single entry for scheduled sleep. SleepAlarmReceiver ("alarm") and SleepTicker ("ticker") both
 * hand it today's sleep time with milliseconds zeroed; it puts the device to sleep through
 * AppState.screenOff at most once per scheduled time, whichever source comes first. The time
 * handled last is kept in PreferencesHelper.setLastSleepFired as its epoch milliseconds, so the
 * record survives a restart of the process.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.util.Calendar;

import timber.log.Timber;

public final class SleepDispatcher {

    /**
     * A time more than this far in the past is stale: neither source caught it while it was due
     * (for example the app started hours after it), so the device is not put to sleep for it.
     */
    static final long STALE_AFTER_MS = 10 * 60 * 1000;

    private SleepDispatcher() {}

    /**
     * Returns true when the device was put to sleep. A time still in the future, a stale time and
     * the time already handled are ignored.
     */
    public static synchronized boolean fire(Context context, String source, Calendar time) {
        long scheduled = time.getTimeInMillis();
        long late = System.currentTimeMillis() - scheduled;
        if (late < 0 || late > STALE_AFTER_MS) {
            return false;
        }
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        String key = String.valueOf(scheduled);
        if (key.equals(preferencesHelper.getLastSleepFired())) {
            return false;
        }
        preferencesHelper.setLastSleepFired(key);
        Timber.d("Sleep from %s for %d, %d ms late", source, scheduled, late);
        AppState.screenOff(context);
        return true;
    }
}
