/*
 * Logging: with logging on, Timber lines reach the ObjectBox log store through CrashLibrary and
 * ObjectBoxJobIntentService; a log upload asked for by push reaches the log store's blob
 * container (the HTTPS stand-in, where the test's hosts file points logs.example) and is reported.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.app.EnqueuedWork;

import com.velsarel.kioskbrowser.Kiosk;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.azure.KRPushTypes;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.model.LogEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class ObjectBoxLoggingTest {
    /**
     * The rule provides registration, the server and the recorded events for the second and third
     * tests; the first test touches only the app-wide singletons.
     */
    @Rule
    public RemoteRig rig = new RemoteRig();

    @Test
    public void timberLinesReachTheLogStore() {
        // Logging is enabled and the trees are planted before anything is logged: Timber drops
        // lines while no tree is planted, so the order matters.
        PreferencesHelper.getInstance().setLoggingEnabled(true);
        KioskBrowser.getInstance().plantLoggingTrees();
        Timber.i("remote log line");
        // The lines reach ObjectBox only when the work queued for ObjectBoxJobIntentService runs,
        // which EnqueuedWork.run does here before the query reads the box.
        EnqueuedWork.run(ObjectBoxJobIntentService.class);
        List<LogEntry> logs = KioskBrowser.getInstance().getBoxStore().boxFor(LogEntry.class).getAll();
        // Stored messages carry a prefix ending in " | ", so the check matches the end of the
        // message rather than the whole string.
        assertTrue(logs.stream().anyMatch(entry -> entry.message.endsWith(" | remote log line")));
    }

    @Test
    public void loggingDoesNotExpireOnARemotelyManagedDevice() {
        rig.register();
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        prefs.setLoggingEnabled(true);
        assertTrue(prefs.loggingEnabled());
        // a day later
        Kiosk.settings().putLong("logging_expiry", System.currentTimeMillis() - 1).commit();
        assertTrue(prefs.loggingEnabled());
    }

    @Test
    public void uploadAskedForByPushReachesTheLogContainer() throws Exception {
        rig.register();
        // The upload goes over HTTPS, so the server must listen on 443 before the push arrives.
        rig.server.startHttps(443);
        // Events raised during registration are dropped so the equality check below sees only the
        // upload's own result.
        rig.events.clear();
        RemoteRig.fcmPush("r1", KRPushTypes.PUSH_UPLOAD_LOGS);
        // The push must queue exactly one work item; run returns how many items it executed.
        assertEquals(1, EnqueuedWork.run(ObjectBoxJobIntentService.class));
        assertEquals(Collections.singletonList(InternalEvent.TYPE_LOG_UPLOAD_SUCCESS), rig.events);
        // The blob path is the log container, then the device UID, then current.log; get(0) takes
        // the first body the server recorded at that path.
        String log = rig.server.received("/1-applogs/" + PreferencesHelper.getInstance().getDeviceUID() + "/current.log").get(0);
        assertTrue(log.contains(" | Remote log upload"));
    }
}
