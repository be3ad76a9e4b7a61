/*
 * Checks how the app comes back after a boot, its own upgrade, an update of the web view or Google
 * services, an uncaught exception or a crash loop, and how the recovery screen and the local start
 * page behave. Each test starts from Device.fresh with another launcher as default and
 * ui_has_ever_launched set, then sends broadcasts or calls receivers, handlers and services
 * directly and reads what was started or scheduled. Device.started is sometimes called only for
 * its effect before a step whose start is checked.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.receiver.PackageReceiver;
import com.velsarel.kioskbrowser.receiver.UpgradeCompleteAlarmReceiver;
import com.velsarel.kioskbrowser.service.StartupJobIntentService;
import com.velsarel.kioskbrowser.ui.RecoveryActivity;
import com.velsarel.kioskbrowser.util.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * The app's own package, expected as default launcher once the kiosk takes over.
     */
    private static final String PKG = "com.velsarel.kioskbrowser";

    @Before
    public void setUp() {
        Device.fresh();
        Device.otherLauncher();
        Device.settings().putBoolean("ui_has_ever_launched", true).apply();
    }

    @After
    public void tearDown() {
        // A static field, so it would carry over into the next test of the same run.
        KioskBrowser.forceScreenOff = false;
    }

    @Test
    public void afterBootTheKioskComesBackUnlessStandalone() {
        Device.owner();
        Device.settings().putBoolean("standalone_mode", true).apply();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // In standalone mode a boot starts nothing and the other launcher keeps its place.
        assertNull(Device.started());
        assertEquals("com.other.launcher", AppState.getDefaultLauncher(Device.app()));

        Device.settings().putBoolean("standalone_mode", false).apply();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(KioskActivity.class.getName(), Device.started());
        // Without standalone mode the boot starts the kiosk and makes the app the default
        // launcher.
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));
    }

    @Test
    public void afterAnUpgradeTheKioskComesBackAndTheScreenGoesOffAgain() {
        Device.owner();
        PreferencesHelper.getInstance().setUpgradeRequested(true);
        Device.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(KioskActivity.class.getName(), Device.started());
        assertEquals(PKG, AppState.getDefaultLauncher(Device.app()));

        // The screen was off before the upgrade: five seconds on it is turned off again.
        ShadowAlarmManager.ScheduledAlarm screenOff = Device.alarm(UpgradeCompleteAlarmReceiver.class);
        assertEquals(AlarmManager.RTC_WAKEUP, screenOff.type);
        // At most 5000 ms ahead of the wall clock, which RTC_WAKEUP alarms are timed against.
        assertTrue(screenOff.triggerAtTime - System.currentTimeMillis() <= 5000);
        // Robolectric does not fire scheduled alarms by itself, so the alarm's intent is delivered
        // by hand.
        Device.app().sendBroadcast(Device.fired(screenOff));
        // Called only for its effect; its value is not checked.
        Device.started();
        assertTrue(Device.app().getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(KioskBrowser.forceScreenOff);
    }

    @Test
    public void aWebViewOrGoogleServicesUpdateBringsBackAKioskThatIsNotRunning() {
        Intent update = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.webview"));
        List<ResolveInfo> receivers = Device.app().getPackageManager().queryBroadcastReceivers(update, 0);
        // The receiver must be declared in the manifest for the web view's replaced-package
        // broadcast.
        assertTrue(receivers.stream().anyMatch(r -> r.activityInfo.name.equals(PackageReceiver.class.getName())));

        // Robolectric's broadcasts leave out the data of manifest filters, so the receiver is called.
        new PackageReceiver().onReceive(Device.app(), update);
        assertEquals(KioskActivity.class.getName(), Device.started());
        // A change to the Google services package brings the kiosk back too.
        new PackageReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.google.android.gms")));
        assertEquals(KioskActivity.class.getName(), Device.started());

        // A package whose name only begins with the web view's does not count.
        new PackageReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.webviewx")));
        assertNull(Device.started());
        // With the UI marked as running, even the web view update starts nothing.
        KioskBrowser.setUIActivityRunning(true);
        new PackageReceiver().onReceive(Device.app(), update);
        assertNull(Device.started());
    }

    @Test
    public void aCrashRestartsTheAppAndACrashLoopOpensRecovery() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Calls the app's default handler directly, as the runtime would for a crash on this
        // thread.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        // The handler kills its own process, and a single crash schedules a restart of the kiosk,
        // not recovery.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm restart = Device.alarm(KioskActivity.class);
        assertNotNull(restart);
        assertNull(Device.alarm(RecoveryActivity.class));

        // The twelfth crash within half a minute of the one before.
        Device.settings().putInt("crashCount", 11).commit();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        ShadowAlarmManager.ScheduledAlarm recovery = Device.alarm(RecoveryActivity.class);
        // Past the crash limit the alarm opens recovery instead, at most two seconds ahead.
        assertTrue(recovery.triggerAtTime - System.currentTimeMillis() <= 2000);

        // The recovery screen is started with the very intent its alarm carries.
        RecoveryActivity screen = Robolectric.buildActivity(RecoveryActivity.class, Device.fired(recovery)).setup().get();
        ((Button) screen.findViewById(R.id.recoveryAppRestartButton)).performClick();
        Intent kiosk = shadowOf(screen).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), kiosk.getComponent().getClassName());
        // The mask tests only the CLEAR_TOP bit, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, kiosk.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onChromeOSACrashEndsTheAppWithoutARestart() {
        // Under this device name a crash still kills the process but schedules no kiosk restart.
        ShadowBuild.setDevice("eve_cheets");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(Device.alarm(KioskActivity.class));
    }

    @Test
    public void recoveryOpensSettingsOnlyWithThePassword() {
        RecoveryActivity screen = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        ((Button) screen.findViewById(R.id.recoverySettingsButton)).performClick();
        // Called for its effect before the prompt is read; its value is not checked.
        Device.started();
        // The password prompt is taken as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.txt_password)).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong password starts nothing and the recovery screen stays open.
        assertNull(Device.started());
        assertFalse(screen.isFinishing());

        ((Button) screen.findViewById(R.id.recoverySettingsButton)).performClick();
        Device.started();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right one opens settings and finishes recovery.
        assertEquals(SettingsActivity.class.getName(), Device.started());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theKioskShowsItsLocalStartPageOnceItArrives() throws Exception {
        // The start address points into local content through the %LOCALCONTENT% placeholder.
        Device.settings().putString("kiosk_url", "%LOCALCONTENT%/index.html").apply();
        // A minute of uptime, as Kiosk.start adds before starting the screen.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) kiosk.findViewById(R.id.baseLayout)).getChildAt(0);
        // The loading asset is shown first, so the check below passes only if the startup work
        // loads the start page.
        web.loadUrl("file:///android_asset/loading.htm");

        // The start page is written only after the screen is up, into the local content directory.
        File start = new File(StorageHelper.getKioskStorageDirectory(Device.app(), StorageHelper.LOCAL_CONTENT), "index.html");
        start.getParentFile().mkdirs();
        Files.write(start.toPath(), "<html>lobby</html>".getBytes());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        StartupJobIntentService startup = Robolectric.buildService(StartupJobIntentService.class).create().get();
        // onHandleWork is protected, so it is called by reflection to run the startup work at once
        // on this thread.
        ReflectionHelpers.callInstanceMethod(startup, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        Device.started();
        // The web view's last load must be the written file as a file URL.
        assertEquals("file://" + start.getPath(), shadowOf(web).getLastLoadedUrl());
    }
}
