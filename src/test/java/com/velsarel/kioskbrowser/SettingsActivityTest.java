/*
 * Settings (job 5): the kiosk opens SettingsActivity behind the password, each section opens from
 * the root screen, values changed there are read back through PreferencesHelper, and a minute
 * without input returns to the kiosk. Then the rules the sections enforce: the idle return, the
 * licence gate (banner, licence button, theme), the remote status, the Bluetooth scan and the time
 * and page-layout settings.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.velsarel.kioskbrowser.azure.retrofit.KRRegisterDeviceBody;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kioskserver.KioskServer;

/**
 * Each test builds its own activities, and some start a local server or change the Bluetooth
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric builds a new application for each test but keeps the static state of the tests
     * before: the settings singleton is made again for this test's application.
     */
    @Before
    public void freshProcess() {
        TestSupport.freshProcess();
    }

    @Test
    public void kioskOpensSettingsWhereChangesReachTheAppAndIdleReturnsToKiosk() {
        // No password is set beforehand and "1234" is accepted below, so a fresh settings store is
        // expected to hold that password.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        kiosk.passwordDialogRequested(1);
        ShadowLooper.idleMainLooper();
        // The idle above lets the password dialog show before it is fetched as the latest dialog.
        AlertDialog enter = latestDialog();
        ((EditText) enter.findViewById(R.id.txt_password)).setText("1234");
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the password is expected to start SettingsActivity; the same intent is used
        // to build it so its extras reach it.
        Intent opened = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        // Every root entry is opened in turn: the fragment shown must be the class the entry
        // names, the activity title must follow that section's screen title, and back returns to
        // the root before the next entry.
        PreferenceScreen root = section(settings).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference entry = root.getPreference(i);
            PreferenceFragmentCompat shown = open(settings, entry.getKey());
            assertEquals(entry.getFragment(), shown.getClass().getName());
            assertEquals(shown.getPreferenceScreen().getTitle(), settings.getTitle());
            back(settings);
        }

        // A value typed into the kiosk_url dialog must be readable at once through
        // PreferencesHelper.
        open(settings, "prefGeneralFragment").findPreference("kiosk_url").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog urlDialog = latestDialog();
        ((EditText) urlDialog.findViewById(android.R.id.edit)).setText("https://kiosk.example/home");
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://kiosk.example/home", PreferencesHelper.getInstance().getKioskUrl());
        back(settings);

        open(settings, "prefPowerFragment").findPreference("device_sleep_time").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog timeDialog = latestDialog();
        // The time dialog's picker has no id here, so it is found by type in the dialog's view
        // tree.
        TimePicker picker = find(timeDialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(22);
        picker.setMinute(5);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 22:05 set in the picker is read back for Sunday with hour 22 and minute 5.
        Calendar sleep = PreferencesHelper.getInstance().getSleepWakeRebootTimeDay(2, Calendar.SUNDAY);
        assertEquals(22, sleep.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, sleep.get(Calendar.MINUTE));
        back(settings);

        open(settings, "prefAdminFragment").findPreference("settings_password").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog passwordDialog = latestDialog();
        View ok = passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled while the fields are empty and while they differ ("4321" against
        // "432"), and works once both hold "4321".
        assertFalse(ok.isEnabled());
        ((EditText) passwordDialog.findViewById(R.id.txt_password1)).setText("4321");
        ((EditText) passwordDialog.findViewById(R.id.txt_password2)).setText("432");
        assertFalse(ok.isEnabled());
        ((EditText) passwordDialog.findViewById(R.id.txt_password2)).setText("4321");
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("4321", PreferencesHelper.getInstance().getAppPassword());

        // One minute of looper time with no input must finish settings and start KioskActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(settings.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A new kiosk is built to show that it loads the URL saved in settings.
        KioskActivity next = Robolectric.buildActivity(KioskActivity.class).setup().get();
        WebView webView = find(next.getWindow().getDecorView(), WebView.class);
        assertEquals("https://kiosk.example/home", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void idleReturnWaitsWhileTheUserNeedsMoreTime() {
        // The kiosk URL editor stretches the wait to ten minutes.
        SettingsActivity editing = start();
        // Opening the URL editor is expected to stretch the idle wait: nine minutes later settings
        // is still open and at ten it closes.
        open(editing, "prefGeneralFragment").findPreference("kiosk_url").performClick();
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertFalse(editing.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(editing.isFinishing());

        // The menu's disable-timeout item and a tap on the licence banner keep settings open.
        SettingsActivity disabled = start();
        shadowOf(disabled).clickMenuItem(R.id.action_disable_timeout);
        SettingsActivity banner = start();
        banner.findViewById(R.id.licenceBanner).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertFalse(disabled.isFinishing());
        assertFalse(banner.isFinishing());
        // The dialog the banner tap opened is expected to still show after five minutes.
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void licenceGateDecidesBannerLicenceButtonAndTheme() {
        SettingsActivity unlicensed = start();
        assertEquals(View.VISIBLE, unlicensed.findViewById(R.id.licenceBanner).getVisibility());
        ((ListPreference) open(unlicensed, "prefDisplayFragment").findPreference("theme")).setValue("red");
        assertEquals(color(R.color.material_blue_primary), toolbarColour(unlicensed));
        back(unlicensed);
        // Unlicensed, the About section's button carries the licence-key title and a tap opens the
        // fragment tagged "licenceDialog".
        Preference licenceKey = open(unlicensed, "prefAboutFragment").findPreference("buttonEnterLicenceKey");
        assertEquals(unlicensed.getString(R.string.pref_title_licence_key), licenceKey.getTitle());
        licenceKey.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(unlicensed.getSupportFragmentManager().findFragmentByTag("licenceDialog"));

        // A Play purchase (the billing stand-in's test hook) hides the banner and lets the chosen
        // theme apply.
        PaidBilling.buyPro();
        // A new activity is built after the purchase; its toolbar shows red, the theme stored
        // while unlicensed, so the chosen value was saved even though it was not applied.
        SettingsActivity paid = start();
        assertEquals(View.GONE, paid.findViewById(R.id.licenceBanner).getVisibility());
        assertEquals(color(R.color.material_red_primary), toolbarColour(paid));
        ((ListPreference) open(paid, "prefDisplayFragment").findPreference("theme")).setValue("green");
        assertEquals(color(R.color.material_green_primary), toolbarColour(paid));
    }

    @Test
    public void remoteSectionFollowsRegistrationAndLogout() throws Exception {
        // The server reads accepted registration keys from registration-keys.txt in its data
        // folder, so the key the test registers with below is written there first.
        Path data = Files.createTempDirectory("kr");
        Files.write(data.resolve("registration-keys.txt"), "5f0c6d2e-1b7a-4c1e-9a53-0d4e2f7b8c91\n".getBytes(StandardCharsets.UTF_8));
        KioskServer server = TestSupport.startServer(data);
        try {
            SettingsActivity settings = start();
            PreferenceFragmentCompat remote = open(settings, "prefRemoteFragment");
            // Before any registration the status reads disconnected, sign-up is enabled and
            // diagnostics are disabled.
            assertEquals(settings.getString(R.string.device_disconnected), remote.findPreference("buttonRemoteStatus").getTitle());
            assertTrue(remote.findPreference("buttonSignUp").isEnabled());
            assertFalse(remote.findPreference("buttonConnectionDiagnostics").isEnabled());
            back(settings);

            // Registered here but unknown to the server: the logout is refused and nothing changes.
            PreferencesHelper prefs = PreferencesHelper.getInstance();
            // A key the server never issued is stored with the registered flag, so the screen
            // shows paired and the logout call can be refused.
            prefs.setSubscriptionKey("unknown");
            prefs.setRegisteredWithKR(true);
            remote = open(settings, "prefRemoteFragment");
            assertEquals(settings.getString(R.string.device_paired), remote.findPreference("buttonRemoteStatus").getTitle());
            assertFalse(remote.findPreference("buttonSignUp").isEnabled());
            logOut(remote);
            // The logout answer comes from another thread, so the test waits for the toast instead
            // of idling once.
            TestSupport.waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
            assertEquals(settings.getString(R.string.failed_to_log_device_out), ShadowToast.getTextOfLatestToast());
            assertTrue(prefs.isRemotelyRegisteredToKR());

            // Known to the server: the logout disconnects and the screen is redrawn.
            String subscription = KioskBrowser.krClient.registerDevice(new KRRegisterDeviceBody(prefs.getDeviceUID(),
                    "5f0c6d2e-1b7a-4c1e-9a53-0d4e2f7b8c91")).execute().body().getAsJsonObject().get("subscriptionkey").getAsString();
            prefs.setSubscriptionKey(subscription);
            logOut(remote);
            TestSupport.waitFor("logout", () -> !prefs.isRemotelyRegisteredToKR());
            assertEquals(settings.getString(R.string.device_disconnected), remote.findPreference("buttonRemoteStatus").getTitle());
            assertTrue(remote.findPreference("buttonSignUp").isEnabled());
            // Two deregister calls have reached the server, the refused one and this one.
            assertEquals(2, server.received("/klr/DeregisterDevice").size());

            // Registered again, and the remote screen left before the server answers.
            back(settings);
            prefs.setSubscriptionKey(KioskBrowser.krClient.registerDevice(new KRRegisterDeviceBody(prefs.getDeviceUID(),
                    "5f0c6d2e-1b7a-4c1e-9a53-0d4e2f7b8c91")).execute().body().getAsJsonObject().get("subscriptionkey").getAsString());
            prefs.setRegisteredWithKR(true);
            logOut(open(settings, "prefRemoteFragment"));
            // The confirmation is processed and the screen is left at once, so the logout must
            // still finish and clear the registration after the fragment is gone.
            ShadowLooper.idleMainLooper();
            back(settings);
            TestSupport.waitFor("logout after leaving", () -> !prefs.isRemotelyRegisteredToKR());
            // Three calls in all, counting the two earlier ones.
            assertEquals(3, server.received("/klr/DeregisterDevice").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void bluetoothScanListsPairedDevicesAndATapMakesOneTheDefault() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        SettingsActivity settings = start();
        PreferenceFragmentCompat bluetooth = open(settings, "prefBluetoothFragment");
        // Opening the Bluetooth section is expected to start discovery on the default adapter.
        assertTrue(adapter.isDiscovering());
        settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        // A finished discovery with no bonded devices is expected to show the "no paired devices"
        // toast.
        assertEquals(settings.getString(R.string.bluetooth_no_paired_devices_found), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // The click on default_bluetooth_device is expected to scan again; two finish broadcasts
        // follow, and the list ends with only paireddevice0, so a repeated finish does not add the
        // same device twice.
        bluetooth.findPreference("default_bluetooth_device").performClick();
        settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertNull(bluetooth.findPreference("paireddevice1"));
        // A tap on the listed device stores its address as the default and shows it as the
        // summary.
        bluetooth.findPreference("paireddevice0").performClick();
        assertEquals("00:11:22:33:44:55", PreferencesHelper.getInstance().getDefaultBluetoothDevice());
        assertEquals("00:11:22:33:44:55", bluetooth.findPreference("default_bluetooth_device").getSummary());
    }

    @Test
    public void timeDialogClearEmptiesATimeButNotTheRestartTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The time is written straight into the default preferences as text; commit makes it
        // visible to the fragment before it opens.
        prefs.edit().putString("device_sleep_time", "22:05").commit();
        PreferenceFragmentCompat power = open(start(), "prefPowerFragment");
        assertEquals("22:05", power.findPreference("device_sleep_time").getSummary());
        power.findPreference("device_sleep_time").performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button clears the time: the stored value becomes "" and PreferencesHelper
        // returns null for Sunday.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", prefs.getString("device_sleep_time", null));
        assertNull(PreferencesHelper.getInstance().getSleepWakeRebootTimeDay(2, Calendar.SUNDAY));

        power.findPreference("app_restart_time").performClick();
        ShadowLooper.idleMainLooper();
        // The restart-time dialog is expected to have no visible clear button.
        assertNotEquals(View.VISIBLE, latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void overviewModeTurnsWideViewportOn() {
        PreferenceFragmentCompat content = open(start(), "prefContentFragment");
        CheckBoxPreference overview = content.findPreference("overview_mode");
        CheckBoxPreference wide = content.findPreference("use_wide_viewport");
        // Both boxes are unchecked first so the state is known; checking overview_mode must check
        // use_wide_viewport as well.
        overview.setChecked(false);
        wide.setChecked(false);
        overview.setChecked(true);
        assertTrue(wide.isChecked());
    }

    /**
     * Builds and fully sets up a new SettingsActivity on each call; tests that call it several
     * times get separate activities.
     */
    private static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragmentCompat section(SettingsActivity settings) {
        // Returns whichever preference fragment currently sits in R.id.settings, which changes as
        // sections are opened and closed.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static PreferenceFragmentCompat open(SettingsActivity settings, String key) {
        // The key must exist in the current section, or findPreference yields null and the click
        // throws. The idle lets the fragment transaction run before the new section is read.
        section(settings).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return section(settings);
    }

    private static void back(SettingsActivity settings) {
        // Pops synchronously, so the previous section is current as soon as this returns.
        settings.getSupportFragmentManager().popBackStackImmediate();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void logOut(PreferenceFragmentCompat remote) {
        // Clears earlier toasts so that waiting for any toast only sees the one this logout
        // produces; the dialog's positive button confirms the logout.
        ShadowToast.reset();
        remote.findPreference("buttonRegistrationKey").performClick();
        ShadowLooper.idleMainLooper();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static int toolbarColour(SettingsActivity settings) {
        // The toolbar background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) settings.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
