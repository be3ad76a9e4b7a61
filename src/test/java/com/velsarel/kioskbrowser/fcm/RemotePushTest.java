/*
 * Push commands from the KR remote-management service, entering where Firebase and Pushy hand
 * them to the app, and the rules they rest on: an unregistered device drops them, a push is
 * carried out once, an unknown command number does nothing.
 */
package com.velsarel.kioskbrowser.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.app.EnqueuedWork;

import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.azure.KRPushTypes;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * EnqueuedWork is installed as a Robolectric shadow, so the tests can count and run the work that
 * push handling enqueues for each service class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class RemotePushTest {
    /**
     * JUnit makes a new instance of the class for each test method, so each test gets its own
     * RemoteRig.
     */
    @Rule
    public RemoteRig rig = new RemoteRig();

    @Test
    public void firebaseAndPushyPushesAreCarriedOut() throws Exception {
        rig.startKiosk();
        rig.register();
        // Clearing the queue after registering means the count of 1 below counts only work that
        // the push enqueued.
        EnqueuedWork.clear();
        // The title in this file is how the test shows that the queued polling work really
        // downloaded and applied the configuration.
        rig.write("configuration.json", "{\"custom_app_title\":\"Pushed title\"}".getBytes(StandardCharsets.UTF_8));

        RemoteRig.fcmPush("r1", KRPushTypes.PUSH_FORCE_DOWNLOAD_CONFIGURATION);
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
        assertEquals("Pushed title", PreferencesHelper.getInstance().getKioskTitle());

        // This push comes in by Pushy rather than Firebase, and the expected toast puts the title
        // and the device UID on two lines.
        RemoteRig.pushyPush("r2", KRPushTypes.PUSH_IDENTIFY_DEVICE);
        assertEquals("Pushed title\n" + PreferencesHelper.getInstance().getDeviceUID(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unregisteredDeviceDropsPushes() {
        // The rig is never registered here, so both entries must drop the push and leave nothing
        // queued.
        RemoteRig.fcmPush("r1", KRPushTypes.PUSH_DOWNLOAD_CONFIGURATION);
        RemoteRig.pushyPush("r2", KRPushTypes.PUSH_DOWNLOAD_CONFIGURATION);
        assertTrue(EnqueuedWork.pending(AutomaticConfigPollingIntentService.class).isEmpty());
    }

    @Test
    public void pushIsCarriedOutOnceAndUnknownNumbersDoNothing() {
        rig.register();
        EnqueuedWork.clear();
        // 999 is not a command number, so this enqueues nothing, but it still uses up the id r3.
        RemoteRig.fcmPush("r3", 999);
        // the same push again, from Pushy this time
        RemoteRig.pushyPush("r3", KRPushTypes.PUSH_DOWNLOAD_CONFIGURATION);
        // Nothing is queued even though the second r3 carries a valid command, so a push is
        // dropped by its id whichever service delivers it.
        assertTrue(EnqueuedWork.pending(AutomaticConfigPollingIntentService.class).isEmpty());

        // A new id with the same command is carried out, which shows the r3 push was dropped as a
        // repeat and not for its command.
        RemoteRig.pushyPush("r4", KRPushTypes.PUSH_DOWNLOAD_CONFIGURATION);
        assertEquals(1, EnqueuedWork.pending(AutomaticConfigPollingIntentService.class).size());
    }
}
