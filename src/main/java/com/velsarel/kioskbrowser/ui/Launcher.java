/*
 * Startup activity that decides where the app goes. On ChromeOS it shows a non-cancelable dialog
 * whose button finishes the activity. Otherwise it may show a permissions prompt, and launching
 * continues either at once or when the prompt's close callback fires. Outside standalone mode,
 * completeLaunch sends the user to lock-screen security settings on first launch, or tries to
 * become the default launcher before starting KioskActivity. In every case it then records that
 * the first launch happened and finishes.
 */
package com.velsarel.kioskbrowser.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.KBAppCompatActivity;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.PermissionsDialogListener;

public class Launcher extends KBAppCompatActivity implements PermissionsDialogListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the activity is already finishing after the base onCreate, nothing else runs.
    if (isFinishing()) {
      return;
    }

    if (Misc.isRunningChromeOS()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.chrome_os_not_supported_detailed))
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
          // Exit on dismiss
          finish();
          dialog.dismiss();
        });
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      showPermissionsPrompt();
    }
  }

  private void showPermissionsPrompt() {
    boolean showingPermissionsDialog = false;
    if (!Misc.isRunningChromeOS() && !BuildConfig.DISABLE_PERMISSIONS_PROMPT) {
      showingPermissionsDialog = Permissions.showAllPermissionsPrompt(
        this,
        this,
        getSupportFragmentManager(), this);
    }

    // A shown dialog returns true, and launching then waits for onPermissionsDialogClose, so
    // handleLaunch runs only once either way.
    if (!showingPermissionsDialog) {
      handleLaunch();
    }
  }

  private void handleLaunch() {
    completeLaunch();
  }

  private void completeLaunch() {
    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
    if (!preferencesHelper.inStandaloneMode()) {
      // isFirstLaunch is still true here because setFirstLaunch only runs at the end of this
      // method.
      if (BuildConfig.GUIDE_LOCK_SCREEN_SETTINGS && preferencesHelper.isFirstLaunch()) {
        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        Toast.makeText(this, getString(R.string.lock_screen_notice), Toast.LENGTH_LONG).show();
        AppState.makePreferred(this);
      } else if (DeviceOwner.setDefaultLauncher(this)) {
        DeviceOwner.firstLaunch(this, preferencesHelper.isFirstLaunch());
        launchKioskActivity();
      } else {
        AppState.makePreferred(this);
      }
    } else {
      launchKioskActivity();
    }

    // This runs on every branch, including the security-settings guide, so a later launch goes on
    // to the setDefaultLauncher path.
    preferencesHelper.setFirstLaunch();
    finish();
  }

  private void launchKioskActivity() {
    AppState.checkLauncherEnabled(this);

    Intent i = new Intent(Launcher.this, KioskActivity.class);
    // CLEAR_TOP reuses a KioskActivity already in the task and clears any activities above it.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
  }

  @Override
  public void onPermissionsDialogClose() {
    handleLaunch();
  }
}
