/*
 * Registration with the KR remote-management service by key: from the page's JavaScript call, and
 * the key checks it rests on.
 */
package com.velsarel.kioskbrowser.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.fragment.WebViewFragment;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class KRRegistrationTest {
    @Rule
    public RemoteRig rig = new RemoteRig();

    static WebViewFragment.WebAppInterface page(KioskActivity activity) {
        return (WebViewFragment.WebAppInterface) shadowOf(findWebView(activity.getWindow().getDecorView()))
                .getJavascriptInterface("Android");
    }

    static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pageRegistersByKeySendsTokenAndStartsPolling() throws Exception {
        RemoteRig.seedFcmToken("fcm-token-1");
        page(rig.startKiosk()).registerRemoteKey("Key: " + RemoteRig.KEY.toUpperCase());

        RemoteRig.await("token sent", () -> PreferencesHelper.getInstance().sentFCMTokenToServer());
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        assertTrue(prefs.isRemotelyRegisteredToKR());
        assertFalse(prefs.getSubscriptionKey().isEmpty());
        assertTrue(rig.server.received("/klr/RegisterFCMToken").get(0).contains("fcm-token-1"));
        // polling started: a heartbeat and a configuration download
        RemoteRig.await("heartbeat", () -> !rig.server.received("/klr/Heartbeat").isEmpty());
        assertEquals(1, EnqueuedWork.pending(AutomaticConfigPollingIntentService.class).size());
        // registering is no licence
        assertFalse(LicenceHelper.getInstance().isActivated());
        assertTrue(LicenceHelper.getInstance().getLicenceKey() == null || LicenceHelper.getInstance().getLicenceKey().isEmpty());
    }

    @Test
    public void tokenMissingAtRegistrationIsSentByTheNextPollingAlarm() throws Exception {
        rig.register();
        // Robolectric has no Play services: Firebase finds no token to send
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        RemoteRig.await("token request", token::isComplete);
        assertFalse(token.isSuccessful());
        assertFalse(PreferencesHelper.getInstance().sentFCMTokenToServer());

        RemoteRig.seedFcmToken("fcm-token-2");
        new KRPollingAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        RemoteRig.await("token sent", () -> PreferencesHelper.getInstance().sentFCMTokenToServer());
        assertTrue(rig.server.received("/klr/RegisterFCMToken").get(0).contains("fcm-token-2"));
    }

    @Test
    public void malformedOrUnknownKeysLeaveTheDeviceUnregistered() {
        // from settings: remote screen, registration key, terms, then the key dialog
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FragmentManager fragments = settings.getSupportFragmentManager();
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings)).findPreference("prefRemoteFragment").performClick();
        RemoteRig.await("remote screen", () -> true);
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.settings)).findPreference("buttonRegistrationKey").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RemoteRig.await("key dialog", () -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_registration_key)).setText("not-a-key");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RemoteRig.await("settings closed", settings::isFinishing);
        // from the page
        page(rig.startKiosk()).registerRemoteKey("00000000-0000-0000-0000-000000000000");
        RemoteRig.await("refusal", () -> rig.events.contains(InternalEvent.TYPE_REMOTE_REGISTRATION_FAIL));
        assertEquals(1, rig.server.received("/klr/RegisterDevice").size());
        assertFalse(PreferencesHelper.getInstance().isRemotelyPairedOrRegistered());
        assertTrue(PreferencesHelper.getInstance().getSubscriptionKey().isEmpty());
    }
}
