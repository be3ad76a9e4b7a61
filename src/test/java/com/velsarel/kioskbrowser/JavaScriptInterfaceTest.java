/*
 * Checks what a page can reach through the JavaScript objects the kiosk adds to its web view under
 * the names Android and KBBluetooth, depending on the javascript_interface setting and the
 * licence. Each test starts from a fresh process, sets preferences through Kiosk.settings, starts
 * the kiosk, and calls the interface methods as the page would. The main looper is idled so posted
 * work runs. Effects are read back from the last URL the web view loaded, the started activities
 * and the fragments found by tag.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velsarel.kioskbrowser.bus.BarcodeScanEvent;
import com.velsarel.kioskbrowser.fragment.WebViewFragment;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    /**
     * Pro is bought, the interface and app drawer are on, and one bonded device is set, so each
     * call can be checked for its effect in the app.
     */
    @Test
    public void pageReachesTheDeviceThroughItsInterface() throws Exception {
        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("javascript_interface", true).putBoolean("enable_app_drawer", true)
                .putBoolean("allow_bluetooth_devices", true)
                .putStringSet("visible_apps", Collections.singleton("com.velsarel.kioskbrowser")).apply();
        // BLUETOOTH_CONNECT is granted and a single bonded address set, so the paired list below
        // has exactly one entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        KioskActivity kiosk = Kiosk.start();
        ShadowWebView page = Kiosk.page(kiosk);
        WebViewFragment.WebAppInterface android = (WebViewFragment.WebAppInterface) page.getJavascriptInterface("Android");
        WebViewFragment.BluetoothAppInterface bluetooth = (WebViewFragment.BluetoothAppInterface) page.getJavascriptInterface("KBBluetooth");

        assertEquals(Build.MODEL, android.getModel());
        assertEquals(PreferencesHelper.getInstance().getDeviceUID(), android.getUniqueIdentifier());

        // a folder that does not exist yet lists nothing
        assertEquals("[]", android.getDirectoryContents("%LOCALCONTENT%images", true));
        android.putStringValue("lane", "3");
        assertEquals("3", android.getStringValue("lane"));
        android.clearStringValues();
        // A cleared value reads as the empty string, not null.
        assertEquals("", android.getStringValue("lane"));

        android.setHomePage("https://kiosk.test/new");
        android.loadHomePage();
        // The load is posted to the main looper, so it is idled briefly before the URL is read.
        Kiosk.idle(Duration.ofMillis(10));
        assertEquals("https://kiosk.test/new", page.getLastLoadedUrl());

        // A 4 by 4 PNG in the screensaver folder gives the image screensaver something to show; it
        // appears as the fragment tagged imageScreensaver and is removed on stop.
        File slide = new File(StorageHelper.getKioskStorageDirectory(kiosk, StorageHelper.SCREENSAVER), "slide.png");
        slide.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(slide)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.startScreensaver();
        Kiosk.idle(Duration.ofMillis(10));
        assertNotNull(kiosk.getSupportFragmentManager().findFragmentByTag("imageScreensaver"));
        android.stopScreensaver();
        Kiosk.idle(Duration.ofMillis(10));
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag("imageScreensaver"));
        android.showAppDrawer();
        Kiosk.idle(Duration.ofMillis(10));
        Fragment drawer = kiosk.getSupportFragmentManager().findFragmentByTag("appDrawer");
        assertTrue(drawer.isVisible());
        android.hideAppDrawer();
        Kiosk.idle(Duration.ofMillis(10));
        // The drawer fragment stays attached; hiding it only changes its visibility.
        assertTrue(drawer.isHidden());

        android.openBarcodeScannerResultCallback();
        Intent scan = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("javaScriptCallback", false));
        // Posting the scan on the event bus makes the kiosk load a javascript: URL that calls
        // barcodeScanResult with the code.
        EventBus.getDefault().post(new BarcodeScanEvent("4006381333931", true));
        assertEquals("javascript:(barcodeScanResult('4006381333931'))", page.getLastLoadedUrl());

        assertEquals("[\"00:11:22:33:44:55\"]", bluetooth.getPairedDevices());
        bluetooth.connectTo("00:11:22:33:44:55");
        // The connection is not made at once, so the loop polls up to 250 times at 20 ms, about
        // five seconds, before sendBytes must succeed.
        for (int i = 0; i < 250 && !bluetooth.isConnected(); i++) {
            Thread.sleep(20);
            Kiosk.idle(Duration.ofMillis(1));
        }
        assertTrue(bluetooth.sendBytes("PRINT"));

        android.registerRemote();
        Kiosk.idle(Duration.ofMillis(10));
        assertNotNull(kiosk.getSupportFragmentManager().findFragmentByTag("registrationKeyDialog"));
    }

    /**
     * With javascript_interface left unset, openFile and both shutdown calls start nothing, and
     * the config URL stays empty.
     */
    @Test
    public void withTheInterfaceOffThePageOpensNoFileSetsNoConfigurationAndShutsNothingDown() {
        PaidBilling.buyPro();
        KioskActivity kiosk = Kiosk.start();
        WebViewFragment.WebAppInterface android = Kiosk.javascript(kiosk);
        while (shadowOf(kiosk).getNextStartedActivity() != null) ;

        android.openFile(new File(kiosk.getFilesDir(), "menu.pdf").getPath(), "application/pdf");
        Kiosk.idle(Duration.ofMillis(10));
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        android.lenovoQualcommShutdown();
        android.mediatekShutdown();
        Kiosk.idle(Duration.ofMillis(10));
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        android.setAutomaticConfigUrl("https://config.test/kiosk.json", false);
        assertEquals("", PreferencesHelper.getInstance().getAutomaticConfigUrl());
    }

    @Test
    public void aRegisteredKeyListenerGetsTheApostropheKey() {
        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("javascript_interface", true).apply();
        KioskActivity kiosk = Kiosk.start();
        Kiosk.javascript(kiosk).registerKeyEventListener("onKey");
        WebView web = Kiosk.webView(kiosk);
        shadowOf(web).getWebViewClient().shouldOverrideKeyEvent(web, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_APOSTROPHE));
        // KEYCODE_APOSTROPHE is 75, and the quote is escaped as \' in both string arguments so the
        // generated call stays valid JavaScript.
        assertEquals("javascript:(onKey(75,'\\'','\\''))", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Without a licence the model reads N/A and stored values are dropped, and openSettings shows
     * the password dialog only once the kiosk URL is the bundled start page asset.
     */
    @Test
    public void unlicensedThePageGetsNothingButSettingsFromTheStartPage() {
        Kiosk.settings().putBoolean("javascript_interface", true).apply();
        KioskActivity kiosk = Kiosk.start();
        WebViewFragment.WebAppInterface android = Kiosk.javascript(kiosk);
        assertEquals("N/A", android.getModel());
        android.putStringValue("lane", "3");
        assertEquals("", android.getStringValue("lane"));
        android.openSettings();
        Kiosk.idle(Duration.ofMillis(10));
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag("passwordDialog"));

        Kiosk.settings().putString("kiosk_url", "file:///android_asset/start.htm").apply();
        android.openSettings();
        Kiosk.idle(Duration.ofMillis(10));
        assertNotNull(kiosk.getSupportFragmentManager().findFragmentByTag("passwordDialog"));
    }
}
