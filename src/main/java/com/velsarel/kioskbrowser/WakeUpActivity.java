/*
 * Full-screen activity that turns the screen on above the lock screen and makes sure the launcher
 * is enabled. After 1.5 seconds it starts KioskActivity and finishes.
 */
package com.velsarel.kioskbrowser;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velsarel.kioskbrowser.util.AppState;

import timber.log.Timber;

public class WakeUpActivity extends KBAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeup);

        // The mask equals the flags, so these four flags are set and every other window flag is
        // left as it was.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // On versions above O, setTurnScreenOn is also called; a failure is only logged, and the
        // window flags still apply.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            try {
                setTurnScreenOn(true);
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        // Ensure the launcher is enabled
        AppState.checkLauncherEnabled(this);

        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing KioskActivity. The
        // callback is never removed, so KioskActivity still starts even after a clock tap has
        // finished this activity.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WakeUpActivity.this, KioskActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            WakeUpActivity.this.startActivity(intent);
            WakeUpActivity.this.finish();
        }, 1500);

        ImageView clock = findViewById(R.id.clock);
        if (clock != null) {
            clock.setOnClickListener(view -> {
                WakeUpActivity.this.finish();
            });
        }
    }
}
