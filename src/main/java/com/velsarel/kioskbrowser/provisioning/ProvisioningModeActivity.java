/*
 * Answers the system's request for a provisioning mode without showing anything: it marks
 * provisioning as started, returns RESULT_OK with fully managed device mode in the result intent,
 * and finishes at once.
 */
package com.velsarel.kioskbrowser.provisioning;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import com.velsarel.kioskbrowser.KBAppCompatActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;

public class ProvisioningModeActivity extends KBAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        // Provisioning has started, record this fact
        KioskBrowser.setProvisioningActivityLaunched(true);

        Intent result = new Intent();
        // Fully managed device is the only mode this code ever returns.
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
