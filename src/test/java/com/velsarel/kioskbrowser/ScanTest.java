/*
 * Robolectric tests that drive the kiosk's barcode and NFC paths end to end and then read back
 * what the kiosk's WebView was last given, as a javascript: URL, a redirect URL or evaluated
 * script. A page asks for a scan through the JavaScript bridge that startKiosk returns.
 * BarcodeScannerActivity, hardware-scanner broadcasts or BarcodeScanService then hand back the
 * text, and page() picks up the result. Each test starts from Device.fresh() with camera
 * permission and a kiosk URL. Tests that need the licensed path call PaidBilling.buyPro() before
 * startKiosk(), and startKiosk() must run before scanner() or page(), which read kiosk and web.
 * The callback flags the tests switch on are static, so tearDown clears them.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velsarel.kioskbrowser.bus.BarcodeScannerTypes;
import com.velsarel.kioskbrowser.fragment.WebViewFragment;
import com.velsarel.kioskbrowser.service.BarcodeScanService;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Set by startKiosk and read by page() and scanner(), so those helpers only work after
     * startKiosk has run in the same test.
     */
    private KioskActivity kiosk;
    private WebView web;

    @Before
    public void setUp() {
        // Runs first because the permission grant and the settings writes below act on
        // Device.app() and must land in this test's state.
        Device.fresh();
        // Lets the scanner activity open a camera without a permission prompt, which the camera-id
        // checks below depend on.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        Device.settings().putString("kiosk_url", "https://kiosk.test/").putBoolean("javascript_interface", true).apply();
    }

    @After
    public void tearDown() {
        // These static flags are switched on through the bridge's useJavaScriptCallback calls and
        // would otherwise carry into the next test.
        BarcodeScanService.USE_JAVASCRIPT_CALLBACK = false;
        BarcodeScanService.USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE = false;
        KioskActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = false;
    }

    private WebViewFragment.WebAppInterface startKiosk() {
        kiosk = Kiosk.start();
        web = Kiosk.webView(kiosk);
        return Kiosk.javascript(kiosk);
    }

    /**
     * Idles the main looper first so that results posted to the WebView have run; the last loaded
     * URL includes javascript: URLs, which is how results are checked.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Takes the next intent the kiosk started, fails unless it targets BarcodeScannerActivity, and
     * builds the scanner from that same intent so its extras reach it. Each call uses up one
     * started intent.
     */
    private BarcodeScannerActivity scanner() {
        Intent scan = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        return Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
    }

    @Test
    public void thePageAsksForAScanAndItsCallbackGetsTheText() throws Exception {
        // The licence is bought before the kiosk starts; the last test shows that without it a
        // scan only produces a toast.
        PaidBilling.buyPro();
        Device.settings().putString("default_camera", "FRONT").apply();
        WebViewFragment.WebAppInterface js = startKiosk();
        js.openBarcodeScannerResultCallback();
        BarcodeScannerActivity scanner = scanner();
        // The camera can open off the main thread, so this polls up to 100 × 20 ms, about two
        // seconds, for the front camera id before asserting.
        for (int i = 0; i < 100 && ShadowCamera.getLastOpenedCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT; i++) Thread.sleep(20);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // a default camera that is neither front nor back: the back one
        Device.settings().putString("default_camera", "USB").apply();
        js.openBarcodeScannerResultCallback();
        // This second scanner is only used to check which camera opens; the result below goes
        // through the first scanner instance.
        scanner();
        for (int i = 0; i < 100 && ShadowCamera.getLastOpenedCameraId() != Camera.CameraInfo.CAMERA_FACING_BACK; i++) Thread.sleep(20);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

        // A QR result "Lot 42" is expected as barcodeScanResult('Lot 42') on the page, with the
        // scanner finishing and restarting KioskActivity.
        scanner.handleResult(new Result("Lot 42", null, null, BarcodeFormat.QR_CODE));
        assertEquals("javascript:(barcodeScanResult('Lot 42'))", page());
        assertTrue(scanner.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScanFillsTheFieldOrGoesToTheResultUrl() {
        PaidBilling.buyPro();
        // %BARCODEDATA% in this URL is the placeholder that a scan replaces in redirect mode.
        Device.settings().putString("barcode_redirect_url", "https://scan.test/?code=%BARCODEDATA%").apply();
        WebViewFragment.WebAppInterface js = startKiosk();
        // In input mode the text is written unencoded into the value of the element with id
        // "ticket", so "a b&c" stays as it is.
        js.openBarcodeScannerInput("ticket");
        scanner().handleResult(new Result("a b&c", null, null, BarcodeFormat.CODE_128));
        assertTrue(page(), page().contains("document.getElementById('ticket').value='a b&c'"));

        // In redirect mode "a b&c" is form-encoded to a+b%26c (space to +, & to %26), fills the
        // placeholder, and the argument lane=3 is appended after an &.
        js.openBarcodeScanner("lane=3");
        scanner().handleResult(new Result("a b&c", null, null, BarcodeFormat.CODE_128));
        assertEquals("https://scan.test/?code=a+b%26c&lane=3", page());
    }

    @Test
    public void theScannerClosesWithNothingWhenNothingIsScannedInTime() {
        PaidBilling.buyPro();
        startKiosk().openBarcodeScannerResultCallback();
        BarcodeScannerActivity scanner = scanner();
        // Recorded before the timeout so the test can show that the page received nothing.
        String before = page();

        // Advances the main looper clock by 30 seconds with no result; within that time the
        // scanner is expected to close itself and return to the kiosk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(scanner.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, page());
    }

    @Test
    public void eachHardwareScannerFamilyReachesThePage() {
        PaidBilling.buyPro();
        startKiosk().useJavaScriptCallbackGenericScanner(true);
        // One broadcast per scanner family, each with the extras its action uses. RCV and Urovo
        // send bytes plus a length, and "RCV-1xx" with length 5 must arrive as "RCV-1", so only
        // the first length bytes count.
        Intent[] scans = {
                new Intent(BarcodeScannerTypes.RCV_BARCODE_SCAN).putExtra("barocode", "RCV-1xx".getBytes()).putExtra("length", 5),
                new Intent(BarcodeScannerTypes.RCV_UROVO_BARCODE_SCAN).putExtra("barocode", "UROVO-2".getBytes()).putExtra("length", 7),
                new Intent(BarcodeScannerTypes.HONEYWELL_M3_MOBILE_BARCODE_SCAN).putExtra("m3scannerdata", "M3-3"),
                new Intent(BarcodeScannerTypes.NEWLAND_BARCODE_SCAN).putExtra("SCAN_BARCODE1", "NLS-4"),
                new Intent(BarcodeScannerTypes.GENERIC_RAPTOR_WEPOY_UNITECH_BARCODE_SCAN_DECODE).putExtra("barcode_string", "DECODE-5"),
                new Intent(BarcodeScannerTypes.ZKC_BARCODE_SCAN).putExtra("code", "ZKC-6"),
        };
        String[] texts = {"RCV-1", "UROVO-2", "M3-3", "NLS-4", "DECODE-5", "ZKC-6"};
        for (int i = 0; i < scans.length; i++) {
            Device.app().sendBroadcast(scans[i]);
            // The action is the assertion message, so a failure names the scanner family that
            // broke.
            assertEquals(scans[i].getAction(), "javascript:(barcodeScanResult('" + texts[i] + "'))", page());
        }
    }

    @Test
    public void aZebraScanReachesThePageThroughTheScanService() {
        PaidBilling.buyPro();
        startKiosk().useJavaScriptCallbackZebraScanner(true);
        // setPackage makes the intent explicit so resolveService can check that the manifest
        // routes this action to BarcodeScanService.
        Intent current = new Intent("com.velsarel.kioskbrowser.BARCODE_SCAN_EVENT").setPackage(Device.app().getPackageName())
                .putExtra("com.symbol.datawedge.source", "scanner").putExtra("com.symbol.datawedge.data_string", "DW-1");
        ResolveInfo service = Device.app().getPackageManager().resolveService(current, 0);
        assertEquals(BarcodeScanService.class.getName(), service.serviceInfo.name);
        // The legacy intent carries the same data under the older com.motorolasolutions.emdk keys;
        // both key sets are expected to reach the page.
        Intent legacy = new Intent(current.getAction())
                .putExtra("com.motorolasolutions.emdk.datawedge.source", "scanner").putExtra("com.motorolasolutions.emdk.datawedge.data_string", "DW-2");

        // The service is only created, not started, so each intent is handed to onHandleIntent by
        // reflection on this one instance.
        BarcodeScanService scanService = Robolectric.buildService(BarcodeScanService.class, current).create().get();
        for (Intent scan : new Intent[]{current, legacy}) {
            ReflectionHelpers.callInstanceMethod(scanService, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, scan));
            // The reference comparison picks the expected text: DW-1 for the current keys, DW-2
            // for the legacy ones.
            assertEquals("javascript:(barcodeScanResult('DW-" + (scan == current ? 1 : 2) + "'))", page());
        }
    }

    @Test
    public void aZebraScanThroughTheAlternativeCallbackReachesThePageAsText() {
        PaidBilling.buyPro();
        // In the alternative mode the result is expected to arrive through evaluated JavaScript
        // rather than a loaded javascript: URL.
        startKiosk().useJavaScriptCallbackZebraScannerAlternative(true);
        Intent scan = new Intent("com.velsarel.kioskbrowser.BARCODE_SCAN_EVENT")
                .putExtra("com.symbol.datawedge.source", "scanner").putExtra("com.symbol.datawedge.data_string", "Box 'B' 12");
        BarcodeScanService scanService = Robolectric.buildService(BarcodeScanService.class, scan).create().get();
        ReflectionHelpers.callInstanceMethod(scanService, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, scan));
        // Called only to idle the looper; the returned URL is not used here.
        page();
        // The single quotes in "Box 'B' 12" are expected to be escaped as \' in the script; the
        // Java literal \\' stands for backslash and quote.
        assertEquals("barcodeScanResult('Box \\'B\\' 12');", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aMifareUltralightCardReachesItsPageCallback() {
        startKiosk();
        // The fragment is found by its tag "webView", and the card id goes straight to it; this
        // test buys no licence, yet the NFC callback is still expected to reach the page.
        WebViewFragment fragment = (WebViewFragment) kiosk.getSupportFragmentManager().findFragmentByTag("webView");
        fragment.handleNFCScanResultCallbackMifareUltralight("04A1B2C3");
        assertEquals("javascript:(nfcScanResultMifareUltralight('04A1B2C3'))", page());
    }

    @Test
    public void withoutALicenceAScanOnlyShowsItsText() {
        startKiosk();
        String before = page();
        // With no licence, "ZKC 7" is expected to leave the page as it was and to show in a toast
        // form-encoded as ZKC+7.
        Device.app().sendBroadcast(new Intent(BarcodeScannerTypes.ZKC_BARCODE_SCAN).putExtra("code", "ZKC 7"));
        assertEquals(before, page());
        assertEquals("Barcode Redirect URL not set. Data:ZKC+7", ShadowToast.getTextOfLatestToast());
    }
}
