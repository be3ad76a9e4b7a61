/*
 * Tests the older header-list settings screen: each section opens and switches a setting, the
 * remote login registers, fetches a profile and unregisters against a local KioskServer over
 * HTTPS, the XML profile exports and imports back, sign-in broadcasts store the account, and the
 * idle return to the kiosk survives a second settings screen. Sections are platform fragments in
 * prefs_frame, while the login dialog lives in the support fragment manager. openSection finds a
 * header by its title resource, shownSection settles the looper and pending transactions, click
 * taps a preference through the screen's root adapter, and login fills and confirms the remote
 * login dialog.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.auth0.core.Token;
import com.auth0.core.UserProfile;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;
import com.velsarel.kioskbrowser.util.RemoteLoginDialog;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import kioskserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the old settings screen, its old remote service login, the XML profile and the changelog. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityLTest {
    private KioskServer server;
    /**
     * Kept so a test can drive the screen's lifecycle step by step.
     */
    private ActivityController<PreferencesActivityL> screen;
    private PreferencesActivityL activity;
    /**
     * The application's default preferences, the store the screen's check boxes write to and the
     * tests seed and read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // the old remote tasks run where they are started; their results arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // one application a process on a device; here each test has its own, so its helpers start anew
        TestSupport.freshProcess();
        // Answers come from this directory, resolved against the working directory of the test
        // run.
        server = new KioskServer(Paths.get("stubs/server/data"));
        server.startHttps(443);
        // setup() takes the screen through create, start and resume, so its header list is laid
        // out when a test begins.
        screen = Robolectric.buildActivity(PreferencesActivityL.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesActivityL.class)).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sectionsOpenAndEditTheirSettings() {
        ListView headers = activity.findViewById(android.R.id.list);
        // every header but Samsung's, which needs Knox
        assertEquals(14, headers.getCount());
        // the pro upgrade opens the pro settings
        PaidBilling.buyPro();
        // Counts sections in which a check box was switched, at most one each because of the break
        // below.
        int edited = 0;
        for (int i = 0; i < headers.getCount(); i++) {
            headers.performItemClick(null, i, i);
            PreferenceFragment section = shownSection();
            ListAdapter items = section.getPreferenceScreen().getRootAdapter();
            assertTrue(items.getCount() > 0);
            for (int p = 0; p < items.getCount(); p++) {
                // Only the first enabled check box of a section is switched.
                if (items.getItem(p) instanceof CheckBoxPreference && ((Preference) items.getItem(p)).isEnabled()) {
                    CheckBoxPreference box = (CheckBoxPreference) items.getItem(p);
                    boolean before = box.isChecked();
                    click(section, box.getKey());
                    // The stored value is read with the old state as default, so a tap that stores
                    // nothing fails, with the key as message.
                    assertEquals(box.getKey(), !before, prefs.getBoolean(box.getKey(), before));
                    edited++;
                    break;
                }
            }
            // The changelog button is looked for only in the last section; its dialog is found by
            // tag in the platform fragment manager.
            if (i == headers.getCount() - 1) {
                click(section, "buttonChangelog");
                assertNotNull(activity.getFragmentManager().findFragmentByTag("changelog"));
            }
            // Back returns to the header list, and the idle lets that settle before the next
            // header is clicked.
            activity.onBackPressed();
            idle();
        }
        // all but Remote management and About hold a setting to switch
        assertEquals(12, edited);
    }

    @Test
    public void remoteLoginRegistersDownloadsTheProfileAndUnregisters() {
        PreferenceFragment remote = openSection(R.string.pref_header_remote);
        // The account the server accepts; wrongPasswordIsRefused shows the other outcome.
        login(remote, "tester@example.com", "kiosk-tester-pass");
        SharedPreferences remotePrefs = activity.getSharedPreferences("Remote", 0);
        assertTrue(remotePrefs.getBoolean("paired", false));
        assertEquals(activity.getString(R.string.device_paired), remote.findPreference("buttonRemoteStatus").getTitle());

        // back on the home screen the profile is applied and its files fetched
        ActivityController<KioskActivity> home = Robolectric.buildActivity(KioskActivity.class).setup();
        // Runs what the kiosk screen posted on start; the checks below then expect the profile's
        // start address, revision 1 and its index.html in local content.
        idle();
        assertEquals("http://localhost:8086/files/index.html", prefs.getString("kiosk_url", null));
        assertEquals(1, remotePrefs.getInt("revision", 0));
        assertTrue(new File(StorageHelper.getKioskStorageDirectory(activity, StorageHelper.LOCAL_CONTENT), "index.html").isFile());
        // the same revision again leaves the settings as they were changed since
        prefs.edit().putString("kiosk_url", "http://local.example/").commit();
        // The API calls so far, so the check after the resume sees exactly one more.
        int calls = server.received("/remote/api/index.php").size();
        // Pausing and resuming the kiosk makes it ask the server again; the same revision comes
        // back, so the address changed by hand must stay.
        home.pause().resume();
        idle();
        assertEquals(calls + 1, server.received("/remote/api/index.php").size());
        assertEquals("http://local.example/", prefs.getString("kiosk_url", null));

        // Once the device is paired, this same button unregisters it.
        click(remote, "buttonRegistration");
        assertFalse(remotePrefs.getBoolean("paired", true));
        assertEquals("Device unregistered!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordIsRefused() {
        login(openSection(R.string.pref_header_remote), "tester@example.com", "not-the-password");
        assertEquals("Login Failed: Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A refused login stores no api_key in the Remote preferences.
        assertFalse(activity.getSharedPreferences("Remote", 0).contains("api_key"));
    }

    @Test
    public void loginSendsTheCredentialsInTheRequestBody() {
        login(openSection(R.string.pref_header_remote), "tester@example.com", "kiosk-tester-pass");
        // a form POST: the password is in the body, not in a URL that logs keep
        assertTrue(server.received("/remote/api/index.php").get(0).contains("kiosk-tester-pass"));
    }

    @Test
    public void xmlProfileExportedFromSettingsImportsBack() {
        // Values the export must carry, checked again after the import.
        prefs.edit().putString("kiosk_url", "http://exported.example/").putBoolean("enable_timeout", true).commit();
        // a pro feature: closed until the pro upgrade is bought
        assertFalse(openSection(R.string.pref_header_admin).findPreference("buttonExportXML").isEnabled());
        // Back to the header list, so the admin section is built anew after the upgrade with the
        // export button enabled.
        activity.onBackPressed();
        PaidBilling.buyPro();

        PreferenceFragment admin = openSection(R.string.pref_header_admin);
        click(admin, "buttonExportXML");
        // The export writes the file named by R.string.xml_file into the default storage
        // directory.
        assertTrue(new File(StorageHelper.getDefaultStorageDirectory(activity), activity.getString(R.string.xml_file)).isFile());
        // Both values change, so only the import can bring the exported ones back.
        prefs.edit().putString("kiosk_url", "http://changed.example/").putBoolean("enable_timeout", false).commit();
        click(admin, "buttonImportXML");
        assertEquals("http://exported.example/", prefs.getString("kiosk_url", null));
        assertTrue(prefs.getBoolean("enable_timeout", false));
    }

    @Test
    public void lockSignInResultStoresTheAccount() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // A cancelled sign-in only shows the login_cancelled toast.
        broadcasts.sendBroadcast(new Intent("Lock.Cancel"));
        idle();
        assertEquals(activity.getString(R.string.login_cancelled), ShadowToast.getTextOfLatestToast());

        // The profile and token ride as extras of the Lock.Authentication broadcast.
        UserProfile profile = new UserProfile(Map.of("user_id", "auth0|42", "email", "tester@example.com"));
        broadcasts.sendBroadcast(new Intent("Lock.Authentication").putExtra("profile", profile)
                .putExtra("token", new Token("id-token", "access-token", "bearer", "refresh-token")));
        idle();
        // The account is kept in its own RemoteV2 preferences, apart from the older Remote ones.
        SharedPreferences account = activity.getSharedPreferences("RemoteV2", 0);
        assertEquals("auth0|42", account.getString("user_id", null));
        assertEquals("refresh-token", account.getString("refresh_token", null));
        assertEquals("tester@example.com", account.getString("email", null));
        // After storing it the screen starts the kiosk and finishes itself.
        assertEquals(KioskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleReturnsToTheKioskAfterASecondSettingsScreenIsClosed() {
        // These steps follow the lifecycle order of a second settings screen opened over the first
        // and then closed: first pauses, second resumes, first stops; on return second pauses,
        // first restarts and resumes, then second stops and is destroyed.
        screen.pause();
        ActivityController<PreferencesActivityL> second = Robolectric.buildActivity(PreferencesActivityL.class).setup();
        screen.stop();
        second.pause();
        screen.restart().resume();
        second.stop().destroy();
        // A minute on the main looper; the first screen, resumed again, must still finish and
        // start the kiosk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the header list for the header whose titleRes matches, clicks it and returns the
     * section shown; an unknown title fails the test, naming it.
     */
    private PreferenceFragment openSection(int title) {
        ListView headers = activity.findViewById(android.R.id.list);
        for (int i = 0; i < headers.getCount(); i++) {
            if (((AppCompatPreferenceActivity.Header) headers.getItemAtPosition(i)).titleRes == title) {
                headers.performItemClick(null, i, i);
                return shownSection();
            }
        }
        throw new AssertionError("no header " + activity.getString(title));
    }

    /**
     * Idles first so the click's posted work runs, then commits pending transactions at once, so
     * the fragment in prefs_frame is the new section and not the one before.
     */
    private PreferenceFragment shownSection() {
        idle();
        activity.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs_frame);
    }

    /** A tap on the preference, as the section's list hands it on. */
    private static void click(PreferenceFragment section, String key) {
        PreferenceScreen screen = section.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // Finds the preference's position in the root adapter by identity and hands it to the
        // screen's item click handler with no view; a key not in the list fails the test.
        for (int p = 0; p < items.getCount(); p++) {
            if (items.getItem(p) == section.findPreference(key)) {
                screen.onItemClick(null, null, p, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private void login(PreferenceFragment remote, String user, String password) {
        click(remote, "buttonRegistration");
        // The login dialog is a support fragment, unlike the sections in the platform fragment
        // manager.
        RemoteLoginDialog login = (RemoteLoginDialog) activity.getSupportFragmentManager().findFragmentByTag("remoteLoginDialog");
        MaterialDialog dialog = (MaterialDialog) login.getDialog();
        ((EditText) dialog.findViewById(R.id.txt_username)).setText(user);
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Delivers the login result, so callers can check the paired state and toasts right after.
        idle();
    }

    private static void idle() {
        // Runs every task already due without moving the clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
