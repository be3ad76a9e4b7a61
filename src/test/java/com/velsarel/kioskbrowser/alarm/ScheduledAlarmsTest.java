/*
 * Checks the scheduled alarms for wake, sleep, reboot and app restart. Each type is armed once per
 * time key and only when licensed, enabled and given a time. All times are set to the current
 * minute, and each alarm must still lie in the future. One test fires one alarm of each kind,
 * checks its effect, and checks that an alarm for the next occurrence is armed again. The other
 * checks that an unlicensed app, disabled features and empty times arm nothing.
 */
package com.velsarel.kioskbrowser.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.Display;

import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.WakeUpActivity;
import com.velsarel.kioskbrowser.receiver.AdminReceiver;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The custom shadow replaces Robolectric's policy manager for the whole class, so reboot() calls
 * are counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScheduledAlarmsTest.RebootingDevicePolicyManager.class)
public class ScheduledAlarmsTest {

    /** Robolectric's policy manager ignores reboot(); this one counts it. */
    @Implements(DevicePolicyManager.class)
    public static class RebootingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Static, so it lasts across tests; setUp sets it back to zero.
         */
        static int reboots;

        @Implementation
        protected void reboot(ComponentName admin) {
            reboots++;
        }
    }

    /**
     * Seven suffixes: an empty one for the base key plus six weekday ones. So each type with all
     * its keys set gives seven alarms, as the assertions expect.
     */
    private static final String[] DAYS = {"", "_monday", "_tuesday", "_wednesday", "_thursday", "_friday", "_saturday"};

    private Context app;
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestSupport.freshProcess();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Reset here because the counter is static and a reboot from an earlier test would break
        // the count of one.
        RebootingDevicePolicyManager.reboots = 0;
    }

    @Test
    public void eachAlarmDoesItsWorkAndArmsTheNext() {
        // the scheduled features are licensed: only the billing test hook opens the gate
        PaidBilling.buyPro();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Every time equals the current minute, and assertArmed requires each trigger to be after
        // now, so the app must arm these times for a later occurrence.
        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        setTimes(now, "wake", "sleep", "reboot");
        prefs.edit().putBoolean("always_wake_device", true)
                .putBoolean("app_restart", true).putString("app_restart_time", now).commit();

        // Building the kiosk screen arms the alarms; no scheduling call is made before these
        // checks.
        Robolectric.buildActivity(KioskActivity.class).setup();
        assertArmed(7, WakeUpAlarmReceiver.class);
        assertArmed(7, SleepAlarmReceiver.class);
        assertArmed(7, RebootAlarmReceiver.class);
        // App restart reads a single time key, so one alarm, against seven for the per-day types.
        assertArmed(1, AppRestartAlarmReceiver.class);

        fire(SleepAlarmReceiver.class);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertArmed(7, SleepAlarmReceiver.class);

        // The screen is off before the wake alarm, so the wake-up activity has a dark screen to
        // turn on.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        fire(WakeUpAlarmReceiver.class);
        WakeUpActivity wakeUp = Robolectric.buildActivity(WakeUpActivity.class, started(WakeUpActivity.class)).setup().get();
        assertTrue(shadowOf(wakeUp).getTurnScreenOn());
        // Runs 1.5 seconds of looper time, in which the wake-up screen finishes and starts
        // KioskActivity.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(wakeUp.isFinishing());
        assertNotNull(started(KioskActivity.class));
        assertArmed(7, WakeUpAlarmReceiver.class);

        fire(RebootAlarmReceiver.class);
        assertEquals(1, RebootingDevicePolicyManager.reboots);
        assertArmed(7, RebootAlarmReceiver.class);

        fire(AppRestartAlarmReceiver.class);
        // under Robolectric killProcess only records the pid
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Besides the killed process, one alarm must now target KioskActivity, and the restart
        // alarm is armed again.
        assertArmed(1, KioskActivity.class);
        assertArmed(1, AppRestartAlarmReceiver.class);
    }

    @Test
    public void nothingIsArmedWhenOffUnlicensedOrWithoutATime() {
        // Times are set and features enabled, but buyPro is not called in this test before this
        // scheduling, so this checks the licence gate.
        String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        setTimes(now, "wake", "sleep", "reboot");
        prefs.edit().putBoolean("app_restart", true).putString("app_restart_time", now).commit();
        AppState.scheduleAlarms(app);
        assertNoneArmed();

        PaidBilling.buyPro();
        // Sleep stays enabled from setTimes, while its times are emptied below, so the sleep case
        // covers an empty time rather than a switched-off feature.
        prefs.edit().putBoolean("wake_device", false).putBoolean("reboot_device", false)
                .putBoolean("app_restart", false).commit();
        for (String day : DAYS) prefs.edit().putString("device_sleep_time" + day, "").commit();
        AppState.scheduleAlarms(app);
        assertNoneArmed();

        // an empty time: the sleep alarm does nothing and arms nothing
        new SleepAlarmReceiver().onReceive(app, new Intent(app, SleepAlarmReceiver.class));
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertNoneArmed();
    }

    /**
     * For example, setTimes("09:30", "wake") sets wake_device to true and device_wake_time,
     * device_wake_time_monday, ... device_wake_time_saturday to 09:30.
     */
    private void setTimes(String time, String... types) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String type : types) {
            editor.putBoolean(type + "_device", true);
            for (String day : DAYS) editor.putString("device_" + type + "_time" + day, time);
        }
        editor.commit();
    }

    /** Asserts how many alarms for the component are armed, all of them still to come. */
    private void assertArmed(int count, Class<?> component) {
        // Alarms are matched by the class name of the saved intent's component; intents with no
        // component are skipped.
        int armed = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(component.getName())) {
                assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
                armed++;
            }
        }
        // The simple class name labels the failure, so a wrong count shows which alarm type it
        // was.
        assertEquals(component.getSimpleName(), count, armed);
    }

    private void assertNoneArmed() {
        for (Class<?> receiver : new Class<?>[]{WakeUpAlarmReceiver.class, SleepAlarmReceiver.class,
                RebootAlarmReceiver.class, AppRestartAlarmReceiver.class}) {
            assertArmed(0, receiver);
        }
    }

    /**
     * Fires only the first matching alarm, then idles the main looper so the receiver's posted
     * work runs before the checks.
     */
    private void fire(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (component != null && receiver.getName().equals(component.getClassName())) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    /** The last start of the activity since the last call, or null. */
    private Intent started(Class<?> activity) {
        Intent found = null;
        // Drains the application's whole queue of started activities, so starts of other
        // activities are used up too; the last match wins.
        for (Intent intent; (intent = shadowOf((Application) app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) found = intent;
        }
        return found;
    }
}
