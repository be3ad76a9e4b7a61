package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.helper.LicenceActivation;
import com.velsarel.kioskbrowser.helper.LicenceActivationListener;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import kioskserver.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceActivationTest {

    private static final String REFUSAL = "Licence activation is not available on this server";

    private Context app;
    private KioskServer server;
    // a device has one; Robolectric's settings have none until one is put there
    private final String androidId = "5f3a9c0e1b2d4f68";

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshProcess();
        server = TestSupport.startServer();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keyFromSettingsIsRefusedAndTheGateStaysClosed() throws Exception {
        // a licensed feature set on keeps its fixed value (off) behind the closed gate
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sleep_device", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat about = open(settings, "prefAboutFragment");
        about.findPreference("buttonEnterLicenceKey").performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("licenceDialog")).getDialog();
        Button ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        // an empty key cannot be sent
        assertFalse(ok.isEnabled());
        ok.performClick();
        EditText key = dialog.findViewById(R.id.txt_licence);
        key.setText("AB12-CD34");
        assertTrue(ok.isEnabled());
        ok.performClick();

        TestSupport.waitFor("refusal", () -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.received("/Licence/Activate").size());
        String sent = server.received("/Licence/Activate").get(0);
        assertTrue(sent, sent.contains("\"licenceKey\":\"AB12-CD34\"") && sent.contains("\"androidID\":\"" + androidId + "\""));
        assertTrue(dialog.isShowing());
        assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());
        assertFalse(PreferencesHelper.getInstance().scheduledSleepEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.licenceBanner).getVisibility());
    }

    @Test
    public void deactivationIsSentAndItsAnswerShown() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.AboutPreferenceFragment about = (SettingsActivity.AboutPreferenceFragment) open(settings, "prefAboutFragment");
        // What the about screen's confirm button sends for an activated licence; the server never
        // activates one, so the request is made here with the screen's own listener.
        RemoteCommunication.deactivateLicence(about.deactivationListener, "AB12-CD34", androidId);

        TestSupport.waitFor("refusal", () -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        String sent = server.received("/Licence/Deactivate").get(0);
        assertTrue(sent, sent.contains("\"licenceKey\":\"AB12-CD34\"") && sent.contains("\"androidID\":\"" + androidId + "\""));
        assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());
    }

    /**
     * Nothing in the app starts LicenceActivation; it is run here as its callers would, with the
     * stand-in's address. Its connection must be https (it casts to HttpsURLConnection), so with
     * this http address the request is not even sent: the cast fails and its message is reported.
     */
    @Test
    public void licenceFileActivationIsRefusedAndKeepsTheFile() throws Exception {
        File dir = Files.createTempDirectory("storage").toFile();
        File xml = new File(dir, "licence.xml");
        Files.write(xml.toPath(), "<licences><licence key=\"AB12 CD34\" delete=\"true\"/></licences>".getBytes());
        String[] failure = new String[1];
        // the old activation speaks https only: the stand-in's HTTPS side, trusted by the test JVM
        server.startHttps(443);
        new LicenceActivation(new LicenceActivationListener() {
            @Override
            public void onActivationSuccess(String key, boolean deleteLicenceFile) {
                failure[0] = "activated";
            }

            @Override
            public void onActivationFailure(String message) {
                failure[0] = message;
            }
        }).execute(null, androidId, dir.getPath(), "licence.xml", "https://localhost/Licence/Activate");

        TestSupport.waitFor("failure", () -> failure[0] != null);
        assertEquals(REFUSAL, failure[0]);
        assertTrue(server.received("/Licence/Activate").get(0).contains("AB12"));
        assertTrue(xml.exists());
        assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());
    }

    private static PreferenceFragmentCompat open(SettingsActivity settings, String key) {
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
