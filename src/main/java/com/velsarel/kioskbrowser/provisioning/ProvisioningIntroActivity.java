/*
 * Shows a setup screen after provisioning that asks the user to grant the draw-over-apps and
 * modify-system-settings permissions. onCreate marks provisioning as under way, sets the default
 * launcher, runs the post-provisioning operations and reports RESULT_OK; each grant button opens
 * the matching system settings page. onResume checks both permissions whenever the user returns
 * and relabels the granted ones. Once both are granted, it clears the provisioning flag and
 * closes, just as the skip button does.
 */
package com.velsarel.kioskbrowser.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import com.velsarel.kioskbrowser.KBAppCompatActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.PostProvisioningTask;

public class ProvisioningIntroActivity extends KBAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Provisioning has started, record this fact
        KioskBrowser.setProvisioningActivityLaunched(true);

        Button drawOverlayBtn = findViewById(R.id.buttonGrantOverlay);
        Button writeSettingsBtn = findViewById(R.id.buttonGrantSystemSettings);
        Button skipBtn = findViewById(R.id.buttonSkip);

        drawOverlayBtn.setOnClickListener(view -> {
            Toast.makeText(this, getString(R.string.overlay_permission_notice), Toast.LENGTH_SHORT).show();
            // The package: URI opens the settings page for this app alone, not a list of all apps.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        });

        writeSettingsBtn.setOnClickListener(view -> {
            Toast.makeText(this, getString(R.string.write_system_settings_permission_notice), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
        });

        skipBtn.setOnClickListener(view -> {
            // Skipping leaves the permissions ungranted but still sets the default launcher and
            // clears the flag set at the start of onCreate.
            DeviceOwner.setDefaultLauncher(this);
            KioskBrowser.setProvisioningActivityLaunched(false);
            finish();
        });

        DeviceOwner.setDefaultLauncher(this);

        // Perform actions that need completed after a provisioning
        new PostProvisioningTask(this).performPostProvisioningOperations(getIntent());

        // The result is set without calling finish, so the screen stays open until both
        // permissions are granted or the user skips.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs each time the user comes back from a settings page, which is where the
        // permission is granted, so the labels are refreshed here.
        Button drawOverlayBtn = findViewById(R.id.buttonGrantOverlay);
        Button writeSettingsBtn = findViewById(R.id.buttonGrantSystemSettings);

        // If permissions granted, reflect this in UI
        if (Permissions.hasDrawOverlayPermissions(this))
            drawOverlayBtn.setText(R.string.permission_granted);
        if (Permissions.hasWriteSettingsPermissions(this))
            writeSettingsBtn.setText(R.string.permission_granted);

        // If all permissions granted, exit setup
        if (Permissions.hasDrawOverlayPermissions(this) &&
                Permissions.hasWriteSettingsPermissions(this)) {

            DeviceOwner.setDefaultLauncher(this);
            KioskBrowser.setProvisioningActivityLaunched(false);
            finish();
        }
    }
}
