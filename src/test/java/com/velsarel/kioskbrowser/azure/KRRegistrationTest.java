/*
 * Registration with the KR remote-management service by key: from the page's JavaScript call, and
 * the key checks it rests on.
 */
package com.velsarel.kioskbrowser.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velsarel.kioskbrowser.Kiosk;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.receiver.KRPollingAlarmReceiver;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;

import androidx.core.app.EnqueuedWork;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * EnqueuedWork is installed as a shadow, and the tests read enqueued work through its pending
 * method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class KRRegistrationTest {
    @Rule
    public RemoteRig rig = new RemoteRig();

    @Test
    public void pageRegistersByKeySendsTokenAndStartsPolling() throws Exception {
        // The token is seeded first, so registration has one to send to the server.
        RemoteRig.seedFcmToken("fcm-token-1");
        // The key goes in upper case behind a "Key: " label, and registration must still succeed
        // with it.
        Kiosk.javascript(rig.startKiosk()).registerRemoteKey("Key: " + RemoteRig.KEY.toUpperCase());

        // Waits instead of asserting at once, because the server's answers arrive on other threads
        // and reach the main looper only while it is turned.
        TestSupport.waitFor("token sent", () -> PreferencesHelper.getInstance().sentFCMTokenToServer());
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        assertTrue(prefs.isRemotelyRegisteredToKR());
        assertFalse(prefs.getSubscriptionKey().isEmpty());
        assertTrue(rig.server.received("/klr/RegisterFCMToken").get(0).contains("fcm-token-1"));
        // polling started: a heartbeat and a configuration download
        TestSupport.waitFor("heartbeat", () -> !rig.server.received("/klr/Heartbeat").isEmpty());
        // Exactly one configuration download must be queued by polling.
        assertEquals(1, EnqueuedWork.pending(AutomaticConfigPollingIntentService.class).size());
        // registering is no licence
        assertFalse(LicenceHelper.getInstance().isActivated());
        // A null or an empty licence key both count as no licence.
        assertTrue(LicenceHelper.getInstance().getLicenceKey() == null || LicenceHelper.getInstance().getLicenceKey().isEmpty());
    }

    @Test
    public void tokenMissingAtRegistrationIsSentByTheNextPollingAlarm() throws Exception {
        // Registers with no token seeded, so registration itself has none to send.
        rig.register();
        // Robolectric has no Play services: Firebase finds no token to send
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        TestSupport.waitFor("token request", token::isComplete);
        assertFalse(token.isSuccessful());
        assertFalse(PreferencesHelper.getInstance().sentFCMTokenToServer());

        RemoteRig.seedFcmToken("fcm-token-2");
        // Calls the polling receiver directly with an empty intent; this must send the token
        // seeded just before.
        new KRPollingAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        TestSupport.waitFor("token sent", () -> PreferencesHelper.getInstance().sentFCMTokenToServer());
        assertTrue(rig.server.received("/klr/RegisterFCMToken").get(0).contains("fcm-token-2"));
    }

    @Test
    public void malformedOrUnknownKeysLeaveTheDeviceUnregistered() {
        // from settings: remote screen, registration key, terms, then the key dialog
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FragmentManager fragments = settings.getSupportFragmentManager();
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings)).findPreference("prefRemoteFragment").performClick();
        // A condition that is already true just idles the main looper once, letting the fragment
        // change finish.
        TestSupport.waitFor("remote screen", () -> true);
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings)).findPreference("buttonRegistrationKey").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("key dialog", () -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the key field still empty, the confirm button is disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_registration_key)).setText("not-a-key");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is expected to close after the malformed key is confirmed.
        TestSupport.waitFor("settings closed", settings::isFinishing);
        // from the page
        Kiosk.javascript(rig.startKiosk()).registerRemoteKey("00000000-0000-0000-0000-000000000000");
        TestSupport.waitFor("refusal", () -> rig.events.contains(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL));
        // Only one registration request reaches the server across both attempts.
        assertEquals(1, rig.server.received("/klr/RegisterDevice").size());
        assertFalse(PreferencesHelper.getInstance().isRemotelyPairedOrRegistered());
        // A refused key must leave no subscription key stored.
        assertTrue(PreferencesHelper.getInstance().getSubscriptionKey().isEmpty());
    }
}
