/*
 * Runs after provisioning completes and shows no layout: it marks provisioning as started and runs
 * the post-provisioning operations. If they succeed, it starts the launch intent that
 * PostProvisioningTask supplies, and it finishes in every case.
 */
package com.velsarel.kioskbrowser.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velsarel.kioskbrowser.KBAppCompatActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.util.PostProvisioningTask;

import timber.log.Timber;

public class ProvisioningSuccessActivity extends KBAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Provisioning has started, record this fact
        KioskBrowser.setProvisioningActivityLaunched(true);

        PostProvisioningTask task = new PostProvisioningTask(this);
        // When the operations report failure, no launch is attempted.
        if (!task.performPostProvisioningOperations(getIntent())) {
            finish();
            return;
        }

        Intent launchIntent = task.getPostProvisioningLaunchIntent(getIntent());

        // A null launch intent is treated as the app not having become device or profile owner;
        // this is logged and shown in a long toast.
        if (launchIntent != null) {
            KioskBrowser.setActivityLaunching();
            startActivity(launchIntent);
        } else {
            Timber.e("ProvisioningSuccessActivity.onCreate() invoked, but ownership not assigned");
            Toast.makeText(this, "Failed to become device/profile owner", Toast.LENGTH_LONG).show();
        }

        finish();
    }
}
