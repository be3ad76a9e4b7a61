/*
 * Entry activity for Android TV: it saves in preferences that the device is a TV, then starts
 * KioskActivity and finishes at once.
 */
package com.velsarel.kioskbrowser.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;

public class TVLauncherActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
    // Set this in first page app
    preferencesHelper.setAndroidTVDevice(this);

    completeLaunch();
  }

  private void completeLaunch() {
    AppState.checkLauncherEnabled(this);

    Intent i = new Intent(this, KioskActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);

    // Finishing removes this activity from the task, so pressing back in the kiosk does not return
    // here.
    finish();
  }
}
