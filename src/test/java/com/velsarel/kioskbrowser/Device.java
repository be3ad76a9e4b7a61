/*
 * Shared steps of the device tests: a fresh process (TestSupport.freshProcess), the app made
 * device owner in the policy manager, another launcher
 * installed beside the kiosk, and the started activities read back.
 */
package com.velsarel.kioskbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.receiver.AdminReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;



class Device {
    static final ComponentName OTHER_HOME = new ComponentName("com.other.launcher", "com.other.launcher.Home");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void fresh() {
        TestSupport.freshProcess();
    }

    static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    static ComponentName admin() {
        return new ComponentName(app(), AdminReceiver.class);
    }

    static DevicePolicyManager dpm() {
        return app().getSystemService(DevicePolicyManager.class);
    }

    /**
     * The app as device owner, which the next provisioning check of the policy manager sees.
     */
    static void owner() {
        ShadowDevicePolicyManager dpm = shadowOf(dpm());
        dpm.setActiveAdmin(admin());
        dpm.setDeviceOwner(admin());
    }


    /**
     * Another HOME app, which then answers the HOME intent unless the kiosk is made the default.
     */
    static void otherLauncher() {
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(OTHER_HOME);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(OTHER_HOME, filter);
    }

    /**
     * The alarm set for a component, or null.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (component != null && target.getName().equals(component.getClassName())) return alarm;
        }
        return null;
    }

    static Intent fired(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    static String started() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }
}
