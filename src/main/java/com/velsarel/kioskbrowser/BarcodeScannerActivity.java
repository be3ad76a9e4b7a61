/*
 * Full-screen activity that scans a barcode with the camera and hands the text back to the kiosk
 * browser through an EventBus BarcodeScanEvent, then returns to KioskActivity. onCreate reads the
 * pre-scan values and the callback mode from the intent or the saved state, and picks the camera
 * from preferences. The camera runs only between onResume and onPause. handleResult gives
 * feedback, posts the event and exits. An idle timer, restarted on resume and on every user
 * interaction, exits on its own if nothing is scanned in time.
 */
package com.velsarel.kioskbrowser;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.zxing.Result;
import com.velsarel.kioskbrowser.bus.BarcodeScanEvent;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.Theme;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class BarcodeScannerActivity extends KBAppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private Integer currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private AudioManager mAudioManager;
    private MediaPlayer mp;
    /**
     * Set on the first beep and never cleared, so the sound plays at most once per activity
     * instance.
     */
    private Boolean beeped = false;
    private TextView scanText;
    /**
     * Passed unchanged into the BarcodeScanEvent in the non-JavaScript path.
     */
    private String preScanData = null;
    private String preScanInput = null;
    /**
     * When true, the raw result goes out with the JavaScript flag instead of the encoded result
     * with the pre-scan values.
     */
    private Boolean javaScriptCallback = false;
    PreferencesHelper preferencesHelper;
    private WindowInsetsControllerCompat insets;
    private final Handler _idleHandler = new Handler();
    /**
     * Fires after the configured idle delay. It releases the camera before leaving so the scanner
     * does not keep it after exit.
     */
    private Runnable _idleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mScannerView.stopCamera();  // Stop camera on idle timeout
            } catch (Exception e) {
            }
            BarcodeScannerActivity.this.handleExit();
            BarcodeScannerActivity.this._idleHandler.removeCallbacks(BarcodeScannerActivity.this._idleRunnable);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Check camera permission first
        int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Checked before any layout or camera setup; without the permission the activity finishes
        // and returns at once, so nothing below runs.
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permissions to access camera not granted. Manage in Android Settings > Apps", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Theme.setTheme(this, this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.barcode_scanner);

        preferencesHelper = PreferencesHelper.getInstance();

        LicenceHelper.getInstance().notifyIsUnlicensed(true, findViewById(R.id.barcodeLinear), true, null);

        mScannerView = findViewById(R.id.zxingscannerview);

        // A fresh launch reads the intent extras; a recreation reads the bundle written by
        // onSaveInstanceState, so the values survive rotation.
        if (state == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                preScanData = null;
                preScanInput = null;
            } else {
                preScanData = extras.getString("preScanData", null);
                preScanInput = extras.getString("preScanInput", null);
                javaScriptCallback = extras.getBoolean("javaScriptCallback", false);
            }
        } else {
            preScanData = state.getString("preScanData", null);
            preScanInput = state.getString("preScanInput", null);
            javaScriptCallback = state.getBoolean("javaScriptCallback", false);
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            try {
                setSupportActionBar(myToolbar);
            } catch (Throwable t) {
            }
        }

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        hideSystemBars();
        loadPrefs();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        scanText = findViewById(R.id.scanText);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("preScanData", preScanData);
        state.putString("preScanInput", preScanInput);
        state.putBoolean("javaScriptCallback", javaScriptCallback);
    }

    private void loadPrefs() {
        PreferencesHelper p = PreferencesHelper.getInstance();

        setTitle(p.getKioskTitle());
        // Only "FRONT" or "BACK", in any case, set the camera; any other value leaves
        // currentCameraId as it was, the back camera at first.
        if (p.getDefaultCamera().toUpperCase().contentEquals("FRONT")) {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else if (p.getDefaultCamera().toUpperCase().contentEquals("BACK")) {
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.barcodescanner, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                mScannerView.stopCamera();
                handleExit();
                return true;
            case R.id.action_switchcamera:
                try {
                    mScannerView.stopCamera();
                    // Swaps between back and front. The camera must be stopped before it is
                    // restarted with the new id.
                    currentCameraId = currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    mScannerView.startCamera(currentCameraId);
                } catch (Exception e) {
                    Timber.d(e);
                }
                return true;
            case R.id.action_toggleflash:
                try {
                    mScannerView.toggleFlash();
                } catch (Exception e) {
                    Timber.d(e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        delayedIdle();
    }

    /**
     * Cancels any pending timeout before posting a new one, so only one idle exit is ever queued.
     * postDelayed treats the preference value as milliseconds.
     */
    private void delayedIdle() {
        _idleHandler.removeCallbacks(_idleRunnable);
        _idleHandler.postDelayed(_idleRunnable, preferencesHelper.getBarcodeScannerTimeout());
    }

    @Override
    public void onBackPressed() {
        handleExit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fill the screen
        hideSystemBars();

        // When focus is lost while scanning, the task is pulled back to the front if lock task
        // mode is unavailable, and system dialogs are closed.
        if (!hasFocus) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (!DeviceOwner.isLockTaskModeSupported(this)) {
                am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            }
            // The close-dialogs broadcast is sent only below API 31, since the platform restricts
            // it from that level on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the idle timer and releases the beep player so neither outlives the activity.
        _idleHandler.removeCallbacks(_idleRunnable);
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemBars();
        delayedIdle();
        try {
            // The result handler is set again on each resume, before the camera starts, so scans
            // reach handleResult.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(currentCameraId);  // Start camera on resume
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            mScannerView.stopCamera();  // Stop camera on pause
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the existing KioskActivity through CLEAR_TOP rather than stacking a new one, then
     * finishes this scanner.
     */
    private void handleExit() {
        Intent i = new Intent(this, KioskActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        Misc.sleep(1000);
    }

    @Override
    public void handleResult(Result rawResult) {
        playBeep();

        scanText.setText(("barcode result " + rawResult.getText()));

        if (!javaScriptCallback) {
            String encodedResult = rawResult.getText();

            try {
                if (!rawResult.getText().toLowerCase().startsWith("http://") && !rawResult.getText().toLowerCase().startsWith("https://") && !rawResult.getText().toLowerCase().startsWith("file://")) {
                    encodedResult = URLEncoder.encode(rawResult.getText(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
            }

            EventBus.getDefault().post(new BarcodeScanEvent(encodedResult, preScanData, preScanInput));
        } else {
            Timber.d(rawResult.getText());
            // The JavaScript path posts the unencoded text with the flag set and leaves out the
            // pre-scan values.
            EventBus.getDefault().post(new BarcodeScanEvent(rawResult.getText(), true));
        }

        try {
            handleExit();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private void playBeep() {
        int ringerMode = mAudioManager.getRingerMode();

        // Silent and vibrate modes both vibrate for 700 ms. Normal mode plays the beep sound
        // instead. Any other mode gives no feedback.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT: {
                Vibrator v;
                v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(700);
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE: {
                Vibrator v;
                v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(700);
                break;
            }
            case AudioManager.RINGER_MODE_NORMAL: {
                if (beeped == true) return;
                beeped = true;
                try {
                    // The player is created lazily and reused. It is stopped first if still
                    // playing so start begins again.
                    if (mp == null) {
                        mp = MediaPlayer.create(this, R.raw.beep);
                    }
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    mp.start();
                } catch (Exception e) {
                    Timber.e(e);
                }
                break;
            }
        }
    }

    /**
     * Draws edge to edge, hides the status and navigation bars, and lets a swipe show them
     * briefly. The controller is created once and reused on later calls.
     */
    private void hideSystemBars() {
        Window window = getWindow();
        final View decorView = window.getDecorView();

        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (insets == null) {
            insets = new WindowInsetsControllerCompat(window, decorView);
        }

        insets.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insets.hide(WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.navigationBars());
    }
}
