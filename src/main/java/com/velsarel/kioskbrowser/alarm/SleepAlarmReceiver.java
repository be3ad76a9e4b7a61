/*
 * Handles the scheduled sleep alarm. It looks up the sleep time for today's day of the week,
 * passes it to SleepDispatcher with the source "alarm", then cancels the sleep alarm and queues it
 * again with type 2 while the feature stays enabled.
 */
package com.velsarel.kioskbrowser.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.SleepDispatcher;

import java.util.Calendar;

import timber.log.Timber;

public class SleepAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        Timber.d("Device Sleep Request");
        if (preferencesHelper.scheduledSleepEnabled()) {
            Calendar calendar = Calendar.getInstance();
            // Type 2 = sleep
            Calendar sleepTimeDay = preferencesHelper.getSleepWakeRebootTimeDay(AppState.SLEEP, calendar.get(Calendar.DAY_OF_WEEK));
            // A null result means no sleep time is set for today, so nothing is dispatched, but
            // the next alarm is still queued below.
            if (sleepTimeDay != null) {
                // Milliseconds are zeroed, so the time handed to SleepDispatcher has no sub-second
                // part.
                sleepTimeDay.set(Calendar.MILLISECOND, 0);
                SleepDispatcher.fire(context, "alarm", sleepTimeDay);
            }
        }
        // Cancel the previous alarm
        AppState.cancelSleepAlarm(context);
        // Queue the next alarm
        if (preferencesHelper.scheduledSleepEnabled()) {
            Timber.d("Scheduling Sleep Alarm (receiver)");
            AppState.scheduleSleepWakeRebootDay(context, AppState.SLEEP);
        }
    }
}
