/*
 * Runs the two ways the app installs APKs, end to end, against a local KioskServer that serves
 * this app's own linked-resources APK. The first way is the page's JavaScript upgrade call, which
 * downloads this app's APK into default storage and installs it. The second is
 * InstallJobIntentService, which downloads each listed APK and installs those it could fetch,
 * reporting the rest by toast. Work either path enqueues is taken from EnqueuedWork and handed to
 * a service instance built by Robolectric, and installs are read back from the sessions
 * Robolectric's PackageInstaller records. setUp makes this app device owner before any test runs.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.core.app.EnqueuedWork;
import androidx.core.app.JobIntentService;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.Kiosk;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.fragment.WebViewFragment;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.model.AppInstall;
import com.velsarel.kioskbrowser.receiver.AdminReceiver;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kioskserver.KioskServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class AppInstallTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private KioskServer server;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        Kiosk.freshProcess();
        // Cleared so that work() finds only what the test itself enqueues; it requires exactly one
        // item.
        EnqueuedWork.clear();
        // the device is provisioned: this app is its owner
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        ShadowDevicePolicyManager policy = shadowOf(app.getSystemService(DevicePolicyManager.class));
        policy.setActiveAdmin(admin);
        policy.setDeviceOwner(admin);
        // an APK of this app (its linked resources) served by the server
        Properties build = new Properties();
        // The properties file written for Robolectric's build integration names, under
        // android_resource_apk, the APK of the app's linked resources.
        build.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        apk = Files.readAllBytes(Paths.get(build.getProperty("android_resource_apk")));
        // The same bytes are served at two paths: the upgrade test reads back the first path's
        // content, and the install test lists the second.
        put("apk/current/com.velsarel.kioskbrowser.apk");
        put("files/kiosk.apk");
        // Started after the files are in place, rooted at the temporary folder, so a request path
        // maps onto the layout put created.
        server = TestSupport.startServer(data.getRoot().toPath());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePageUpgradesTheAppFromTheServer() {
        // The Pro purchase and the javascript_interface setting are in place before the activity
        // is built and its interface is fetched.
        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("javascript_interface", true).apply();
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        WebViewFragment.WebAppInterface android = Kiosk.javascript(kiosk);
        android.upgradeToLatestVersion();
        // Lets the work posted by the upgrade call run, so the download is enqueued before it is
        // looked up.
        Kiosk.idle(Duration.ofMillis(10));

        DownloadJobIntentService download = Robolectric.buildService(DownloadJobIntentService.class).create().get();
        // onHandleWork runs on the test thread, so the saved file and the install sessions can be
        // checked as soon as the loop ends.
        for (Intent work : work(DownloadJobIntentService.class)) download.onHandleWork(work);
        File saved = new File(StorageHelper.getDefaultStorageDirectory(app), "com.velsarel.kioskbrowser.apk");
        assertArrayEquals(apk, readAll(saved));
        assertEquals(List.of("com.velsarel.kioskbrowser"), installedPackages());
    }

    @Test
    public void listedAppsAreDownloadedAndInstalledAndAMissingOneIsReported() {
        ArrayList<AppInstall> installs = new ArrayList<>();
        // No file is written for missing.apk, so its download fails; it is listed first to show
        // that one failure does not stop the next install.
        installs.add(new AppInstall("http://localhost:8086/files/missing.apk", "com.example.missing"));
        installs.add(new AppInstall("http://localhost:8086/files/kiosk.apk", "com.velsarel.kioskbrowser"));
        InstallJobIntentService.startInstallService(app, installs);

        InstallJobIntentService install = Robolectric.buildService(InstallJobIntentService.class).create().get();
        for (Intent work : work(InstallJobIntentService.class)) install.onHandleWork(work);
        assertEquals(List.of("com.velsarel.kioskbrowser"), installedPackages());
        // The failure toast is posted to the main looper, so it only shows after idling.
        Kiosk.idle(Duration.ofMillis(10));
        assertEquals("Failed to download http://localhost:8086/files/missing.apk", ShadowToast.getTextOfLatestToast());
    }

    /** The work enqueued for a service, to hand to it as the job scheduler would. */
    private static List<Intent> work(Class<? extends JobIntentService> service) {
        List<Intent> work = EnqueuedWork.pending(service);
        // Exactly one item, so both a missing enqueue and a duplicate one fail the test.
        assertEquals(1, work.size());
        return work;
    }

    private void put(String path) throws Exception {
        Path file = data.getRoot().toPath().resolve(path);
        // Parent folders are created first, since paths such as apk/current/ are nested.
        Files.createDirectories(file.getParent());
        Files.write(file, apk);
    }

    /** The packages of the committed install sessions. */
    private List<String> installedPackages() {
        List<String> packages = new ArrayList<>();
        for (PackageInstaller.SessionInfo session : app.getPackageManager().getPackageInstaller().getAllSessions())
            packages.add(session.getAppPackageName());
        return packages;
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            // Wraps the I/O failure so the test fails with an assertion and the callers need
            // declare no checked exception.
            throw new AssertionError(e);
        }
    }
}
