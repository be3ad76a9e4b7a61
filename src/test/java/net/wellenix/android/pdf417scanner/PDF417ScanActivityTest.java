/*
 * Drives the ID scan under Robolectric: IDScanActivity, started with a licence extra, launches
 * PDF417ScanActivity for a result; each test builds the scanner from that intent, hands its result
 * back by hand, and checks that the ID scan finishes, reopens KioskActivity and sends one local
 * PUSH_ACTION_INTENT broadcast with the result code and data. handBack relies on idScan, which
 * startIdScan sets.
 */
package net.wellenix.android.pdf417scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velsarel.kioskbrowser.IDScanActivity;
import com.velsarel.kioskbrowser.KioskActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PDF417ScanActivityTest {
    private final List<Intent> handedBack = new ArrayList<>();
    private IDScanActivity idScan;

    @Before
    public void setUp() {
        // Collects every PUSH_ACTION_INTENT local broadcast into handedBack, which handBack
        // expects to hold exactly one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handedBack.add(intent);
            }
        }, new IntentFilter("PUSH_ACTION_INTENT"));
    }

    /**
     * The ID scan as an intent starts it; returns the scanner's intent.
     */
    private Intent startIdScan() {
        idScan = Robolectric.buildActivity(IDScanActivity.class, new Intent().putExtra("licence", "bm90IGEga2V5")).setup().get();
        // The intent the ID scan started for a result is the scanner's launch; the tests build the
        // scanner from it so it sees the same extras.
        ShadowActivity.IntentForResult scan = shadowOf(idScan).getNextStartedActivityForResult();
        assertEquals(PDF417ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("bm90IGEga2V5", scan.intent.getStringExtra(PDF417ScanActivity.EXTRA_LICENSE_KEY));
        return scan.intent;
    }

    /**
     * The scanner's result handed to the ID scan, which passes it on and returns to the kiosk.
     */
    private Intent handBack(Intent scan, PDF417ScanActivity scanner) {
        assertTrue(scanner.isFinishing());
        // Robolectric does not return an activity's result to its caller by itself, so the
        // scanner's code and intent are passed to the ID scan here.
        shadowOf(idScan).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // LocalBroadcastManager delivers through the main looper, so idling it runs the broadcast
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idScan.isFinishing());
        Intent kiosk = shadowOf(idScan).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), kiosk.getComponent().getClassName());
        assertEquals(1, handedBack.size());
        assertEquals(106, handedBack.get(0).getIntExtra("type", 0));
        return handedBack.get(0);
    }

    @Test
    public void withoutAValidLicenceKeyTheScanEndsBeforeTheCameraAndTheKioskIsTold() {
        Intent scan = startIdScan();
        // setup runs create, start and resume; with this key the scanner has already finished with
        // ERROR_INVALID_LICENSE_KEY by then.
        PDF417ScanActivity scanner = Robolectric.buildActivity(PDF417ScanActivity.class, scan).setup().get();
        assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(scanner).getResultCode());

        Intent result = handBack(scan, scanner);
        assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, result.getIntExtra("resultcode", 0));
        assertEquals("", result.getStringExtra("data"));
    }

    @Test
    public void theReadDocumentReachesTheKiosk() {
        Intent scan = startIdScan();
        // Only created, so start and resume do not run; onData is called directly with a finished
        // read.
        PDF417ScanActivity scanner = Robolectric.buildActivity(PDF417ScanActivity.class, scan).create().get();
        // Encoded as ISO-8859-1, É is a single byte; getting the same text back at the kiosk shows
        // the scanner reads the bytes in that charset.
        scanner.onData(new PDF417Result("@\nANSI 636014\nDCSDOE\nDAC\u00c9MILIE".getBytes(StandardCharsets.ISO_8859_1)));
        // an intent that holds file descriptors may not be handed between activities
        assertFalse(shadowOf(scanner).getResultIntent().hasFileDescriptors());

        Intent result = handBack(scan, scanner);
        assertEquals(Activity.RESULT_OK, result.getIntExtra("resultcode", 0));
        assertEquals("@\nANSI 636014\nDCSDOE\nDAC\u00c9MILIE", result.getStringExtra("data"));
    }
}
