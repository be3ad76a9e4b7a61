/*
 * Checks, under Robolectric, how the kiosk behaves with and without device owner rights from the
 * policy manager. The areas covered are taking over the HOME role, locking its task, granting
 * itself permissions, and the provisioning screens that carry admin extras into the settings. Each
 * test begins with Device.fresh, sets up the device with the Device helpers (another launcher,
 * owner rights), then drives the real activities and receivers. Results are read back from the
 * shadowed policy, package, activity and alarm managers and from the stored preferences.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.provisioning.ProvisioningIntroActivity;
import com.velsarel.kioskbrowser.provisioning.ProvisioningModeActivity;
import com.velsarel.kioskbrowser.provisioning.ProvisioningSuccessActivity;
import com.velsarel.kioskbrowser.receiver.SetDefaultLauncherAlarmReceiver;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import kioskserver.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerTest {
    /**
     * The kiosk's own package, as the policy manager and the HOME lookup report it; the lock-task
     * list carries a second package beside it.
     */
    private static final String PKG = "com.velsarel.kioskbrowser";

    @Before
    public void setUp() {
        Device.fresh();
    }

    /**
     * LOCK_TASK_MODE_LOCKED means the task is locked by the owner's policy, LOCK_TASK_MODE_NONE
     * that nothing is locked.
     */
    private static int lockTaskState() {
        return Device.app().getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    /**
     * Another HOME app is installed and owner rights are in place before the launch, so the launch
     * itself must take HOME and grant WRITE_SETTINGS through the policy manager.
     */
    @Test
    public void asDeviceOwnerTheFirstLaunchMakesTheKioskHomeAndLocksItsTask() {
        Device.otherLauncher();
        Device.owner();

        // The intent returned by Kiosk.launch is reused below to build the kiosk activity, so it
        // starts as the launch started it.
        Intent next = Kiosk.launch();
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                Device.dpm().getPermissionGrantState(Device.admin(), PKG, android.Manifest.permission.WRITE_SETTINGS));

        Robolectric.buildActivity(KioskActivity.class, next).setup();
        // Once setup has run, the task is locked, the allowed packages are the kiosk and the
        // second package in that order, and only the keyguard and system info features remain; a
        // mask with any other bit fails the equality.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        assertArrayEquals(new String[]{PKG, "com.velsarel.kioskbrowsersec"}, Device.dpm().getLockTaskPackages(Device.admin()));
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD | DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO,
                Device.dpm().getLockTaskFeatures(Device.admin()));
    }

    /**
     * Without owner rights the launch leaves the other launcher as HOME and the task unlocked, and
     * the owner check is throttled, so rights granted afterwards are not seen at once.
     */
    @Test
    public void withoutOwnerRightsNothingChangesAndTheCheckWaitsAQuarterHour() {
        Device.otherLauncher();

        Kiosk.launch();
        Robolectric.buildActivity(KioskActivity.class).setup();
        assertEquals("com.other.launcher", AppState.getDefaultLauncher(Device.app()));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());

        // Owner rights that come later are seen at the next check, 15 minutes on.
        Device.owner();
        // Called right after the rights appear, the check still returns false because the last one
        // is less than 15 minutes old.
        assertFalse(DeviceOwner.setDefaultLauncher(Device.app()));
        // Moving the stored check time 16 minutes back puts it past the 15 minute wait, so this
        // call checks again, finds the owner and takes HOME.
        DeviceOwner.lastProvisionedCheck -= Duration.ofMinutes(16).toMillis(); // the app reads the wall clock
        assertTrue(DeviceOwner.setDefaultLauncher(Device.app()));
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));
    }

    /**
     * Admin extras as handed over at provisioning: the start page, a registration key, a licence
     * key and an automatic config URL.
     */
    private static PersistableBundle provisioningExtras(String kioskUrl) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("kiosk_url", kioskUrl);
        extras.putString("registration_key", "6f1c1e9a-0d4b-4a57-9a43-2b1f7f0c8e11");
        extras.putString("licence_key", "AAAA-BBBB-CCCC");
        extras.putString("automatic_config_url", "http://localhost:8086/files/config.json");
        return extras;
    }

    /**
     * Asserts that exactly one activity in the kiosk package answers the action, so a filter that
     * is missing or duplicated fails here with the action as message.
     */
    private static Intent provisioningIntent(String action, PersistableBundle extras) {
        Intent intent = new Intent(action).setPackage(PKG).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        assertEquals(intent.getAction(), 1, Device.app().getPackageManager().queryIntentActivities(intent, 0).size());
        return intent;
    }

    /**
     * The mode screen answers fully managed and closes; the success screen stores the extras and
     * starts the intro with them; the licence key is sent for activation; and a second success
     * intent is ignored.
     */
    @Test
    public void provisioningCarriesTheExtrasIntoSettingsAndContinuesToTheIntro() throws Exception {
        Device.owner();
        KioskServer server = TestSupport.startServer();
        try {
            // This request carries no extras bundle; the screen must finish during setup with the
            // mode in its result.
            ProvisioningModeActivity mode = Robolectric.buildActivity(ProvisioningModeActivity.class,
                    provisioningIntent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, null)).setup().get();
            assertTrue(mode.isFinishing());
            assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                    shadowOf(mode).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

            Intent success = provisioningIntent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL, provisioningExtras("https://kiosk.test/lobby"));
            // The success screen finishes during setup after copying the kiosk URL, registration
            // key and config URL into the preferences.
            assertTrue(Robolectric.buildActivity(ProvisioningSuccessActivity.class, success).setup().get().isFinishing());
            PreferencesHelper settings = PreferencesHelper.getInstance();
            assertEquals("https://kiosk.test/lobby", settings.getKioskUrl());
            assertEquals("6f1c1e9a-0d4b-4a57-9a43-2b1f7f0c8e11", settings.getProvisioningRegistrationKey());
            assertEquals("http://localhost:8086/files/config.json",
                    PreferenceManager.getDefaultSharedPreferences(Device.app()).getString("automatic_config_url", null));
            // The intro is the first activity started, and it gets the same admin extras bundle.
            Intent intro = shadowOf(Device.app()).getNextStartedActivity();
            assertEquals(ProvisioningIntroActivity.class.getName(), intro.getComponent().getClassName());
            assertEquals("https://kiosk.test/lobby", ((PersistableBundle) intro.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)).getString("kiosk_url"));

            // The licence key goes to the licence server, which refuses it.
            TestSupport.waitFor("licence activation", () -> !server.received("/Licence/Activate").isEmpty());
            List<String> activations = server.received("/Licence/Activate");
            // The first activation request must carry the licence key; the assertion message
            // prints that request if it does not.
            assertTrue(activations.get(0), activations.get(0).contains("AAAA-BBBB-CCCC"));
            assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());

            // Provisioning is carried out once: a repeat changes nothing and goes nowhere.
            success = provisioningIntent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL, provisioningExtras("https://other.test/"));
            // The repeat brings a different URL; the stored URL must stay the first one.
            Robolectric.buildActivity(ProvisioningSuccessActivity.class, success).setup();
            assertEquals("https://kiosk.test/lobby", settings.getKioskUrl());
            // Device.started idles the main looper first, so a start posted by the repeat would
            // still be caught here.
            assertNull(Device.started());
        } finally {
            // The server is stopped in finally so it goes down even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The compliance screen applies the extras and takes HOME at once, then stays open while
     * WRITE_SETTINGS is denied; its buttons open the system grant screens for the kiosk package,
     * and it closes on resume once granted, or when skipped.
     */
    @Test
    public void theIntroOpensTheGrantScreensAndClosesOnceBothAreGranted() {
        Device.owner();
        AppOpsManager ops = Device.app().getSystemService(AppOpsManager.class);
        // MODE_ERRORED denies WRITE_SETTINGS to this uid, which is what keeps the intro open after
        // setup.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        Intent policy = provisioningIntent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE, provisioningExtras("https://kiosk.test/intro"));

        ActivityController<ProvisioningIntroActivity> controller = Robolectric.buildActivity(ProvisioningIntroActivity.class, policy).setup();
        ProvisioningIntroActivity intro = controller.get();
        // RESULT_OK is already set after setup, before any permission is granted.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals("https://kiosk.test/intro", PreferencesHelper.getInstance().getKioskUrl());
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));
        assertFalse(intro.isFinishing());

        ((Button) intro.findViewById(R.id.buttonGrantSystemSettings)).performClick();
        Intent grant = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:" + PKG, grant.getDataString());
        ((Button) intro.findViewById(R.id.buttonGrantOverlay)).performClick();
        grant = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:" + PKG, grant.getDataString());

        // Back from the settings screen with the permission granted.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), PKG, AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the screen check the permission again, as returning from the
        // settings screen would; it then finishes and reports no provisioning activity launched.
        controller.pause().resume();
        assertTrue(intro.isFinishing());
        assertFalse(KioskBrowser.hasProvisioningActivityLaunched());

        // Skipping closes it too, with the permission still missing.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), PKG, AppOpsManager.MODE_ERRORED);
        // A new intro built from the same intent, with the permission denied again, stays open
        // until Skip is pressed.
        intro = Robolectric.buildActivity(ProvisioningIntroActivity.class, policy).setup().get();
        assertFalse(intro.isFinishing());
        ((Button) intro.findViewById(R.id.buttonSkip)).performClick();
        assertTrue(intro.isFinishing());
    }

    /**
     * ACTION_DEVICE_ADMIN_ENABLED sent to the admin receiver while owner rights are held must
     * grant SYSTEM_ALERT_WINDOW through the policy manager.
     */
    @Test
    public void whenAdminRightsArriveAsDeviceOwnerTheDeviceIsSetUp() {
        Device.owner();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(Device.admin());
        Device.app().sendBroadcast(enabled);
        // Called only to idle the main looper, so work the receiver posted has run before the
        // grant is read; the activity it returns is ignored.
        Device.started();
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                Device.dpm().getPermissionGrantState(Device.admin(), PKG, android.Manifest.permission.SYSTEM_ALERT_WINDOW));
    }

    /**
     * With pro bought and default_launcher_check on, the app arms a repeating alarm; firing it
     * while another launcher holds HOME starts the kiosk and makes it HOME again.
     */
    @Test
    public void theLauncherCheckTakesHomeBackFromAnotherApp() {
        PaidBilling.buyPro();
        Device.settings().putBoolean("default_launcher_check", true).apply();
        Device.otherLauncher();
        Device.owner();
        // Activities started during setup are cleared, so Device.started below returns the one
        // started by the alarm's broadcast.
        shadowOf(Device.app()).clearNextStartedActivities();

        // The check that the app arms at its start, every five minutes.
        ShadowAlarmManager.ScheduledAlarm check = Device.alarm(SetDefaultLauncherAlarmReceiver.class);
        // 5 * 60 * 1000 ms is the five minute repeat; Device.alarm returns null when no alarm
        // targets the receiver.
        assertEquals(5 * 60 * 1000, check.interval);
        // The alarm's saved intent is broadcast directly, as the alarm manager would when it goes
        // off.
        Device.app().sendBroadcast(Device.fired(check));
        assertEquals(KioskActivity.class.getName(), Device.started());
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));
    }

    /**
     * With two HOME apps installed, the alternative exit menu item opens a list of both, and
     * clicking the other launcher starts it with a HOME intent aimed at its component.
     */
    @Test
    public void theLauncherPickerListsTheHomeAppsAndStartsTheChosenOne() {
        Device.otherLauncher();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(settings).clickMenuItem(R.id.action_settings_exit_alternative);

        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not fixed, so the other launcher's row is located first: index 0 if the
        // first row shows its class name, else 1.
        int other = "com.other.launcher.Home".contentEquals(((android.widget.TextView) list.getAdapter().getView(0, null, list)).getText()) ? 0 : 1;
        shadowOf(list).performItemClick(other);
        Intent home = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Device.OTHER_HOME, home.getComponent());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
