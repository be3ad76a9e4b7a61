/*
 * Fallback screen with two ways out: restart the kiosk activity, or open settings, behind a
 * password when one is required. While shown in kiosk mode it resists being left. On pause it
 * moves its task back to the front when lock task mode is unsupported, and below Android 12
 * pausing or losing focus may close system dialogs. KioskBrowser.setActivityLaunching marks a
 * deliberate transition so these guards step aside, and onResume clears the mark with
 * setActivityLaunched.
 */
package com.velsarel.kioskbrowser.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.KBAppCompatActivity;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.ForegroundService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.EnterPasswordDialog;

import timber.log.Timber;

public class RecoveryActivity extends KBAppCompatActivity implements EnterPasswordDialog.EnterPasswordDialogListener {

  PreferencesHelper preferencesHelper;
  private ActivityManager am;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recovery);

    Toolbar mToolbar = findViewById(R.id.toolbar);
    preferencesHelper = PreferencesHelper.getInstance();
    if (null != mToolbar) {
      // Any failure setting up the toolbar is swallowed, leaving the screen without a title rather
      // than crashing.
      try {
        setSupportActionBar(mToolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(preferencesHelper.getKioskTitle());
      } catch (Throwable ignored) {
      }
    }

    ForegroundService.startLegacyNotificationBlockingService(this, false);

    Button recoveryAppRestartButton = findViewById(R.id.recoveryAppRestartButton);
    if (null != recoveryAppRestartButton) {
      recoveryAppRestartButton.setOnClickListener((View v) -> {
        AppState.checkLauncherEnabled(this);

        Intent i = new Intent(this, KioskActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
      });
    }

    Button recoverySettingsButton = findViewById(R.id.recoverySettingsButton);
    if (null != recoverySettingsButton) {
      recoverySettingsButton.setOnClickListener((View v) ->
      {
        if (preferencesHelper.passwordRequired()) {
          // The value 1 is stored in the dialog's arguments under "type";
          // onPasswordDialogPositiveClick opens settings whatever requestType it receives.
          passwordDialogRequested(1);
        } else {
          // Marking the launch before startActivity keeps the onPause caused by leaving from
          // pulling this task back to the front.
          KioskBrowser.setActivityLaunching();

          Intent i2 = new Intent(this, SettingsActivity.class);
          i2.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          startActivity(i2);
          finish();
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    KioskBrowser.setActivityLaunched();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (!hasFocus) {
      // Deliberate transitions and standalone mode leave the lost focus alone.
      if (KioskBrowser.isActivityLaunching() || preferencesHelper.inStandaloneMode()) {
        return;
      }

      if (am == null) {
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      }

      if (preferencesHelper.hideSystemDialogs()) {
        // The close-system-dialogs broadcast is sent only below Android 12 (S), where the platform
        // still accepts it from apps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
          sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (KioskBrowser.isActivityLaunching() || preferencesHelper.inStandaloneMode()) {
      return;
    }

    if (am == null) {
      am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    }

    // The task is forced back to the front, with home behind it, only when lock task mode is
    // unavailable.
    if (!DeviceOwner.isLockTaskModeSupported(this)) {
      am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    if (preferencesHelper.hideSystemDialogs()) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
      }
    }
  }

  @Override
  public void onPasswordDialogPositiveClick(String oldPassword, int requestType) {
    // A wrong password does nothing here; settings open only on an exact match with the stored app
    // password.
    if (oldPassword.contentEquals(preferencesHelper.getAppPassword())) {
      KioskBrowser.setActivityLaunching();

      Intent i = new Intent(this, SettingsActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startActivity(i);
      finish();
    }
  }

  /**
   * Long-press actions from the password dialog have no effect on this screen.
   */
  @Override
  public void onPasswordDialogLongPressClear() {

  }

  @Override
  public void onPasswordDialogLongPressKeyboard() {

  }

  public void passwordDialogRequested(int menuRequest) {
    try {
      FragmentManager fragmentManager = getSupportFragmentManager();
      EnterPasswordDialog enterPasswordDialog = new EnterPasswordDialog();
      Bundle bundle = new Bundle();
      bundle.putInt("type", menuRequest);

      // alreadyDefault is true when the stored password still equals the default password
      // resource.
      boolean alreadyDefault = preferencesHelper
        .getAppPassword()
        .contentEquals(getString(R.string.default_password));

      // The hint is shown only for a default password, and never when the HIDE_PASSWORD_HINT build
      // flag is set.
      bundle.putBoolean("showPasswordHint", BuildConfig.HIDE_PASSWORD_HINT ? false : alreadyDefault);
      bundle.putBoolean("hide_system_dialogs", preferencesHelper.hideSystemDialogs());

      // Marking the launch before showing the dialog keeps the focus loss it causes from
      // triggering the guards in onWindowFocusChanged and onPause.
      KioskBrowser.setActivityLaunching();
      enterPasswordDialog.setArguments(bundle);
      enterPasswordDialog.show(fragmentManager, "fragment_enter_password");
    } catch (Exception ex) {
      // If the dialog cannot be shown, the error is only logged and the screen stays as it was.
      Timber.d(ex);
    }
  }
}
