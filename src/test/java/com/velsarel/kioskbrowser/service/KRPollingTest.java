/*
 * Polling the KR remote-management service: the configuration download that applies settings,
 * the file set and app installs, the heartbeats with their status messages, and the heartbeat's
 * failure state. Needs the Azure Storage emulator (Azurite) for the file set.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.PowerManager;

import androidx.core.app.EnqueuedWork;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.RemoteRig;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.azure.KRPollingHelperHttp;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.receiver.AdminReceiver;
import com.velsarel.kioskbrowser.receiver.AutomaticConfigPollingAlarmReceiver;
import com.velsarel.kioskbrowser.receiver.KRPollingAlarmReceiver;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

/**
 * The shadow keeps enqueued service work so each test can run it on demand and count it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class KRPollingTest {
    /**
     * The rule supplies the server, device registration, the files it serves and the status
     * messages it has received.
     */
    @Rule
    public RemoteRig rig = new RemoteRig();

    @Test
    public void pollAppliesSettingsFilesAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Called after the shadow is changed, so the app's provisioning check sees the new owner.
        DeviceOwner.isDeviceProvisionedNoCache(app);
        rig.write("configuration.json", ("{\"custom_app_title\":\"Remote title\",\"install_apps\":[{\"package\":"
                + "\"com.example.remoteapp\",\"version\":2,\"url\":\"http://localhost:8086/files/remoteapp.apk\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The APK is served at the path the install entry's URL names.
        rig.write("files/remoteapp.apk", getClass().getResourceAsStream("/remote/remoteapp.apk").readAllBytes());
        rig.write("fileset/localcontent/index.html", "<p>remote</p>".getBytes(StandardCharsets.UTF_8));

        rig.register();
        // Registration enqueues exactly one configuration poll, which applies the title and
        // downloads the file set.
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
        assertEquals("Remote title", PreferencesHelper.getInstance().getKioskTitle());
        File page = new File(StorageHelper.getKioskStorageDirectory(app, StorageHelper.LOCAL_CONTENT), "index.html");
        assertEquals("<p>remote</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));

        // The poll enqueued one install job for the single install_apps entry.
        assertEquals(1, EnqueuedWork.run(InstallJobIntentService.class));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals("com.example.remoteapp", installer.getAllSessions().get(0).getAppPackageName());
        // Robolectric's installer finishes the session as it is committed
        TestSupport.waitFor("status messages", () -> rig.statusMessages("downloading") == 1 && rig.statusMessages("downloaded") == 1
                && rig.statusMessages("installing") == 1 && rig.statusMessages("installed") == 1);
    }

    @Test
    public void aTopLevelFileThatFailedToDownloadIsFetchedOnTheNextPoll() throws Exception {
        assertFetchedAgainAfterAFailedDownload("welcome.html");
    }

    @Test
    public void aSubfolderFileThatFailedToDownloadIsFetchedOnTheNextPoll() throws Exception {
        assertFetchedAgainAfterAFailedDownload("localcontent/welcome.html");
    }

    /** The first poll cannot write the file (a folder stands in its place); the next, whose file set is unchanged, fetches it. */
    private void assertFetchedAgainAfterAFailedDownload(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        rig.write("fileset/" + name, "<p>welcome</p>".getBytes(StandardCharsets.UTF_8));
        // The local path mirrors the name below the root folder, so localcontent/welcome.html is
        // nested one folder down.
        File file = new File(StorageHelper.getKioskStorageDirectory(app, StorageHelper.ROOTDIR), name);
        Timber.Tree blocker = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                // The log line comes just before the fetch of this file, so a folder made here at
                // its path makes writing the file fail.
                if (message.equals("Attempting file download: " + file)) file.mkdirs();
            }
        };
        Timber.plant(blocker);
        rig.register();
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
        // Uprooted after the first poll, so the second download is not blocked.
        Timber.uproot(blocker);
        assertTrue(file.isDirectory());

        // The file set on the server is unchanged, so only a record of the failed download can
        // make this poll fetch the file again.
        new AutomaticConfigPollingAlarmReceiver().onReceive(app, new Intent());
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
        // Reading the path as a file shows that the folder was replaced by the content.
        assertEquals("<p>welcome</p>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void heartbeatFailureIsRecordedUntilTheNextSuccess() {
        Application app = RuntimeEnvironment.getApplication();
        // The server does not serve this path, so the heartbeat answers 404.
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("http://localhost:8086/klr/Nowhere");
        // The receiver sends the heartbeat off the test thread, so the flag is awaited rather than
        // checked at once.
        new KRPollingAlarmReceiver().onReceive(app, new Intent());
        TestSupport.waitFor("failure", () -> KioskBrowser.heartbeatFail);
        // The message is "HeartBeat HTTP " followed by the status code.
        assertEquals("HeartBeat HTTP 404", KioskBrowser.heartbeatFailMessage);

        // An empty URL sends the heartbeat to the rig's /klr/Heartbeat, as the check below shows.
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("");
        new KRPollingAlarmReceiver().onReceive(app, new Intent());
        TestSupport.waitFor("success", () -> !KioskBrowser.heartbeatFail);
        // One request at that path: the failed heartbeat went to the other URL.
        assertTrue(rig.server.received("/klr/Heartbeat").size() == 1);
    }

    @Test
    public void appListOfAFailedHeartbeatIsSentWithTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("http://localhost:8086/klr/Nowhere");
        // reportDeviceInfo returns false on failure and true on success.
        assertFalse(KRPollingHelperHttp.reportDeviceInfo(app, true, null));
        PreferencesHelper.getInstance().setHeartbeatHttpUrl("");
        assertTrue(KRPollingHelperHttp.reportDeviceInfo(app, true, null));
        JSONObject heartbeat = new JSONObject(rig.server.received("/klr/Heartbeat").get(0));
        // The body the server received holds a non-empty installedapplications array.
        assertTrue(heartbeat.getJSONArray("installedapplications").length() > 0);
    }

    @Test
    public void idleDeviceHeartbeatsThroughTheWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as the manifest's startup provider does on a device (Robolectric starts no provider, and its
        // ApplicationInfo has no process name, which WorkManager would take for a secondary process)
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        // With the device in idle mode the receiver hands the heartbeat to the WorkManager worker.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);
        new KRPollingAlarmReceiver().onReceive(app, new Intent());
        TestSupport.waitFor("heartbeat", () -> !rig.server.received("/klr/Heartbeat").isEmpty());
        // The worker sends a full heartbeat body, with its build field set.
        assertEquals(426, new JSONObject(rig.server.received("/klr/Heartbeat").get(0)).getInt("build"));
    }
}
