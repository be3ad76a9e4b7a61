/*
 * Runs one ID barcode scan. On creation it launches the PDF417 scanner with the licence it was
 * given. It sends the scanner's outcome as a local "PUSH_ACTION_INTENT" broadcast, then returns to
 * KioskActivity and finishes. Pressing back skips the broadcast and takes the same exit.
 */
package com.velsarel.kioskbrowser;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.Theme;

import net.wellenix.android.pdf417scanner.PDF417ScanActivity;

public class IDScanActivity extends AppCompatActivity {

    /**
     * Request code that matches the scanner's result to this activity in onActivityResult.
     */
    private static final int SCAN_ACTIVITY_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.setTheme(this, this);
        KioskBrowser.setActivityLaunched();
        Intent scanIntent = new Intent(IDScanActivity.this, PDF417ScanActivity.class);
        String licence = getIntent().getStringExtra("licence");

        // The licence arrives as the extra "licence" but the scanner receives it under
        // "license_key".
        scanIntent.putExtra("license_key", licence);

        startActivityForResult(scanIntent, SCAN_ACTIVITY_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SCAN_ACTIVITY_CODE) {

            // Stays empty on cancel, failure or a missing result intent, so listeners get an empty
            // string unless the scanner returned OK.
            String dataResult = "";
            if (resultCode == RESULT_OK && data != null) {
                dataResult = data.getStringExtra("data");
            }

            Intent intent = new Intent("PUSH_ACTION_INTENT");
            intent.putExtra("type",106);
            intent.putExtra("resultcode",resultCode);
            intent.putExtra("data",dataResult);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Runs for every request code, so any result ends this activity.
        handleExit();
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    private void handleExit()
    {
        Intent intent = new Intent(IDScanActivity.this, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        Misc.sleep(1000);
    }

}
