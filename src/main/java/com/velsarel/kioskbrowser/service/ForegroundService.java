/*
 * Keeps a thin touch strip at the top of the screen for as long as the service runs. A swipe that
 * starts in the strip is reported as a status-bar swipe-down on the EventBus. On builds with the
 * custom status bar and releases below P, the strip can also briefly show the battery level.
 * onStartCommand creates the strip when it is missing or removes it on a pause request, and
 * onDestroy removes it. An optional partial wake lock is held between start and destroy.
 */
package com.velsarel.kioskbrowser.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/* The ForegroundService puts a thin overlay strip over the top of the screen
   which detects swipe-down gestures on the status bar area and reports them
   on the EventBus.
*/

public class ForegroundService extends Service {

    /**
     * Intent extra that asks a running service to take its strip down without stopping.
     */
    public static final String ADMIN_PAUSE_REQUEST = "ADMIN_PAUSE_REQUEST";

    /**
     * One binder instance per service; each onBind points it at this service again.
     */
    private final ForegroundBinder foregroundBinder = new ForegroundBinder();

    /**
     * Null whenever the strip is not attached to the window manager; onStartCommand uses that to
     * decide whether to recreate it.
     */
    private LinearLayout linearLayout;
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        createSwipeView();
    }

    // To avoid notification pull down for API Level < 26
    public static void startLegacyNotificationBlockingService(Context context, boolean pauseApp) {
        // Does nothing on API 26 and later; below that, ContextCompat.startForegroundService is a
        // plain startService call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                Intent intent = new Intent(context, ForegroundService.class);
                if (pauseApp) {
                    intent.putExtra(ADMIN_PAUSE_REQUEST, true);
                }
                ContextCompat.startForegroundService(context, intent);
            } catch (Exception e) {
                Timber.d(e);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createSwipeView() {

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams = getLayoutParams();

        GestureDetector gestureDetector = new GestureDetector(this, new CustomGestureListener());

        // Overlay permission was granted at install time before M, so the runtime check is only
        // needed from M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Permissions.hasDrawOverlayPermissions(this)) {
            try {
                // Feeds every touch to the gesture detector, but the strip still returns the
                // LinearLayout's own onTouchEvent result, so the detector's answer is ignored.
                linearLayout = new LinearLayout(this) {
                    public boolean onTouchEvent(MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return super.onTouchEvent(event);
                    }
                };
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                // The battery label exists only on builds with the custom status bar, and only
                // below P.
                if (BuildConfig.SHOW_CUSTOM_STATUS_BAR && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    TextView textView = new TextView(this);
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    textView.setId(R.id.batteryTextViewId);
                    textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    textView.setBackgroundColor(ContextCompat.getColor(this, R.color.battery_background));
                    textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    textView.setPadding(5, 0, 5, 0);
                    textView.setLayoutParams(llp);
                    // Kept invisible until a qualifying swipe fills it in.
                    textView.setVisibility(View.INVISIBLE);
                    linearLayout.addView(textView);
                }

                // If addView throws, for example when the overlay is refused, the field is reset
                // to null so a later onStartCommand tries again.
                windowManager.addView(linearLayout, layoutParams);
            } catch (Exception e) {
                Timber.d(e);
                linearLayout = null;
            }
        }
    }

    public class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // The return value is not used, since the strip's onTouchEvent ignores the detector's
            // result.
            return false;
        }

        // Swipe down event detection code
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            try {
                // event1 is the first touch down, get its Y position
                if (event1.getY() < 50) {
                    // The non-short-circuit & evaluates both conditions; the battery label is
                    // shown only on a provisioned device outside standalone mode.
                    if (linearLayout != null && (DeviceOwner.isDeviceProvisioned(ForegroundService.this) & !PreferencesHelper.getInstance().inStandaloneMode())) {
                        if (BuildConfig.SHOW_CUSTOM_STATUS_BAR) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                try {
                                    TextView textView = linearLayout.findViewById(R.id.batteryTextViewId);
                                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                    Intent batteryStatus = ForegroundService.this.registerReceiver(null, ifilter);
                                    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                    // For example, level 7 on scale 8 gives 87.5, rounded to 88%;
                                    // level 45 on scale 100 gives 45%.
                                    float percentage = level * 100f / scale;
                                    int batteryPercentage = Math.round(percentage);
                                    textView.setText(batteryPercentage + "%");
                                    textView.setVisibility(View.VISIBLE);
                                    // Hides the label again after 3000 ms; errors in the delayed
                                    // hide are ignored.
                                    textView.postDelayed(
                                            () -> {
                                                try {
                                                    textView.setVisibility(View.INVISIBLE);
                                                } catch (Exception ignored) {
                                                }
                                            }, 3000);
                                } catch (Exception e) {
                                    Timber.d(e);
                                }
                            }
                        }
                    }
                    // Posted for every fling that starts near the top, whether or not the battery
                    // label was updated.
                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_STATUS_BAR_SWIPE_DOWN));
                    return true;
                }
            } catch (Exception e) {
                Timber.d(e);
            }
            return false;
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.format = PixelFormat.TRANSLUCENT;
        // 25 dp in pixels; for example, density 3.0 gives 75 px.
        params.height = (int) (25.0F * getResources().getDisplayMetrics().density);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
        // The type starts as TYPE_SYSTEM_ERROR and is lowered to TYPE_SYSTEM_ALERT when
        // notification access isn't blocked, the app is in standalone mode, or lock task mode is
        // supported.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        if ((!PreferencesHelper.getInstance().preventNotificationAccess()) || PreferencesHelper.getInstance().inStandaloneMode() || DeviceOwner.isLockTaskModeSupported(this)) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Android 8.0 (API 26) and later
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // From Android 8.0 the two system types are not allowed for app overlays, so the
            // result above is replaced.
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Not focusable, so key input still reaches the window underneath; not touch-modal, so
        // touches outside the strip go through; laid out in screen coordinates so it can sit over
        // the status bar area.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        return params;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A pause request only removes the strip and returns without taking the wake lock.
        if (intent != null && intent.getBooleanExtra(ADMIN_PAUSE_REQUEST, false)) {
            removeSwipeView();
            return START_STICKY;
        }
        try {
            // Also reached when START_STICKY restarts the service with a null intent, which puts
            // the strip back.
            if (linearLayout == null) {
                createSwipeView();
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        // Taken on each start; if the lock is already held, nothing more happens.
        acquireWakeLock(this, false);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        foregroundBinder.onBind(this);
        return foregroundBinder;
    }

    @Override
    public void onDestroy() {
        removeSwipeView();
        // release=true lets go of the wake lock if it is held.
        acquireWakeLock(this, true);
    }

    private void removeSwipeView() {
        try {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (linearLayout != null) {
                windowManager.removeView(linearLayout);
                linearLayout = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void acquireWakeLock(Context context, boolean release) {
        // The wake lock logic runs only when Build.MODEL equals this exact string; on other
        // devices this method does nothing.
        if (Build.MODEL.equals("VSD243")) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Created lazily once and reused, so acquire and release always act on the same lock.
            if (wakeLock == null) {
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kioskbrowser:cpu");
            }
            // The isHeld checks keep release from being called on a lock that isn't held and stop
            // it being acquired twice.
            if (wakeLock.isHeld() && release) {
                wakeLock.release();
            } else if (!wakeLock.isHeld() && !release) {
                wakeLock.acquire();
            }
        }
    }
}
