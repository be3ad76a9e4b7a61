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

import java.net.BindException;
import java.nio.file.Files;
import java.util.List;

import kioskserver.KioskServer;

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
     * The server stand-in on the port that the app's server addresses name; another test run may
     * hold the port for a while.
     */
    static KioskServer server() throws Exception {
        KioskServer server = new KioskServer(Files.createTempDirectory("kioskserver"));
        for (int attempt = 0; ; attempt++) {
            try {
                server.start(8086);
                return server;
            } catch (BindException e) {
                if (attempt == 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    static List<String> received(KioskServer server, String path) throws InterruptedException {
        for (int i = 0; i < 200 && server.received(path).isEmpty(); i++) Thread.sleep(50);
        return server.received(path);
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
