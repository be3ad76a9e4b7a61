/*
 * Checks the ways the launcher leads to the kiosk screen under Robolectric. Before each test,
 * setUp resets the static state that earlier tests leave behind. With a device owner set, the
 * intent from Kiosk.launch goes straight to KioskActivity, which loads the kiosk URL. Without one,
 * the launcher first asks for the home screen and starts the kiosk after a short idle. The
 * permissions prompt's positive button opens the device-admin screen.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.receiver.AdminReceiver;
import com.velsarel.kioskbrowser.ui.Launcher;
import com.velsarel.kioskbrowser.util.PermissionsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Robolectric keeps static fields of app classes between tests, so without this a test
        // would see the flags and singletons of the one before.
        TestSupport.freshProcess();
    }

    @Test
    public void launcherStartsTheKioskOnTheKioskUrl() {
        Context app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's application class was built, so the tests run on the app's own
        // setup.
        assertEquals(KioskBrowser.class, app.getClass());
        // The URL must be stored before the kiosk screen is built, because the assertion at the
        // end compares it with the page's last loaded URL.
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/start").apply();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        ShadowDevicePolicyManager dpm = shadowOf(app.getSystemService(DevicePolicyManager.class));
        // Being both active admin and device owner is the case the test name describes: the launch
        // intent names KioskActivity directly.
        dpm.setActiveAdmin(admin);
        dpm.setDeviceOwner(admin);

        Intent next = Kiosk.launch();
        assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // the page loads at most once a second of uptime
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, next).setup().get();
        assertEquals("https://kiosk.test/start", Kiosk.page(kiosk).getLastLoadedUrl());
    }

    @Test
    public void thePromptOpensTheAdminScreenAsALaunchOfTheApp() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // With every listed permission already granted, the test expects the positive button to
        // lead to the device-admin request as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PermissionsDialog prompt = (PermissionsDialog) launcher.getSupportFragmentManager().findFragmentByTag("permissionsDialog");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(launcher).getNextStartedActivity().getAction());
        // The click must also set the app's launching flag, so leaving for the admin screen counts
        // as a launch of the app itself.
        assertTrue(KioskBrowser.isActivityLaunching());
    }

    @Test
    public void withoutDeviceOwnerTheLauncherAsksForHomeThenStartsTheKiosk() {
        Intent home = Kiosk.launch();
        // No device owner is set in this test, so the first intent carries the home category
        // instead of naming the kiosk screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Half a second of looper time is enough for the launcher's follow-up start of
        // KioskActivity, which the application then records.
        Kiosk.idle(Duration.ofMillis(500));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), next.getComponent().getClassName());
    }
}
