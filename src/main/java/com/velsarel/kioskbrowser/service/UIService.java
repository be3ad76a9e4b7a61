/*
 * Keeps a kiosk-mode overlay and screen watchers running. onCreate adds a translucent strip, 25 dp
 * high and full width, at the top of the screen; its gesture listener turns a fling that starts
 * near the top edge into a SWIPE_DOWN local broadcast. It registers one receiver for screen on and
 * off that records device events and can wake the screen again. On newer Android it starts a loop
 * that collapses the notification shade every 10 ms while notification access is to be prevented.
 * onStartCommand rebuilds the overlay; onDestroy removes it and stops the loop, the receiver and
 * the thread.
 */
package com.velsarel.kioskbrowser.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.Event.DeviceEventSource;
import com.velsarel.kioskbrowser.azure.Event.DeviceEventType;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.lang.reflect.Method;

import timber.log.Timber;

public class UIService extends Service {

    public static final String SERVICE_EVENT = "SERVICE_EVENT";
    public static final Integer SWIPE_DOWN = 1;
    private LinearLayout overlayLayout;
    private CustomReceiver customReceiver;
    private PreferencesHelper preferencesHelper;
    private Boolean collapseNotifications = false;
    private HandlerThread handlerThread;

    /**
     * Created with the looper of the thread that constructs the service, so the collapse loop runs
     * on the main thread. The runnable reposts itself every 10 ms only while both the preference
     * and the collapseNotifications flag hold; once either is false, it stops posting itself.
     */
    Handler collapseNotificationsHandler = new Handler();
    Runnable collapseNotificationsRunnable = new Runnable() {
        @Override
        public void run() {
            if (preferencesHelper.preventNotificationAccess()) {
                collapseNotifications();
                if (collapseNotifications)
                    collapseNotificationsHandler.postDelayed(this, 10);
            }
        }
    };

    @Override
    public void onCreate() {

        preferencesHelper = PreferencesHelper.init(this);
        createView();

        customReceiver = new CustomReceiver();

        // Screen broadcasts are delivered on this background thread, so the receiver's work stays
        // off the main thread.
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);

        // One receiver is registered for both actions; the single unregisterReceiver in onDestroy
        // removes both.
        registerReceiver(customReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, handler);
        registerReceiver(customReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON), null, handler);

        // The collapse loop is started only above API 24 (N), with its first run after 1 s.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            collapseNotifications = true;
            collapseNotificationsHandler.postDelayed(collapseNotificationsRunnable, 1000);
        }
    }

    /**
     * Checks the preference again, so a call while notification access is allowed does nothing.
     * Any reflection failure, such as a method the platform lacks, is logged and ignored.
     */
    private void collapseNotifications() {

        try {

            if (preferencesHelper.preventNotificationAccess()) {

                // StatusBarManager is hidden API, so it is reached through reflection
                @SuppressLint("WrongConstant") Object statusBarService = getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

                // API 16 and below expose collapse; later versions expose collapsePanels.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {

                    Method collapse = statusbarManager.getMethod("collapse");
                    collapse.setAccessible(true);
                    collapse.invoke(statusBarService);

                } else {

                    Method collapsePanels = statusbarManager.getMethod("collapsePanels");
                    collapsePanels.setAccessible(true);
                    collapsePanels.invoke(statusBarService);

                }
            }

        } catch (Exception Ex) {

            Timber.d(Ex, Ex.getMessage());

        }
    }

    /**
     * The overlay is added only when the app may draw over other apps: always before API 23,
     * otherwise as reported by Settings.canDrawOverlays. If adding the view fails, overlayLayout
     * is left null, so onStartCommand tries again.
     */
    private void createView() {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = getLayoutParams();

        final GestureDetector gestureDetector = new GestureDetector(this, new CustomGestureListener(this));

        boolean canDraw = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            canDraw = true;
        else
            canDraw = Settings.canDrawOverlays(this);

        if (canDraw) {

            try {

                // Every touch goes to the gesture detector first and is then handled normally.
                overlayLayout = new LinearLayout(this) {
                    @Override
                    public boolean onTouchEvent(@NonNull MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return super.onTouchEvent(event);
                    }
                };

                wm.addView(overlayLayout, params);

            } catch (Exception Ex) {

                Timber.d(Ex, Ex.getMessage());
                overlayLayout = null;

            }
        }
    }

    /**
     * Height is 25 dp converted to pixels; for example, density 2.0 gives 50 px. The window type
     * is TYPE_SYSTEM_ERROR when notification access is prevented outside standalone mode and
     * TYPE_SYSTEM_ALERT otherwise. Above API 25 it is always TYPE_APPLICATION_OVERLAY, the overlay
     * type apps must use from API 26.
     */
    public WindowManager.LayoutParams getLayoutParams() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;

        int heightInDp = 25;
        float density = getResources().getDisplayMetrics().density;
        params.height = (int) (heightInDp * density);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        if (!preferencesHelper.preventNotificationAccess() || preferencesHelper.inStandaloneMode()) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Not focusable, so key input stays with the window below; not touch modal, so touches
        // outside the strip reach other windows; laid out in screen, so the strip can sit over the
        // status bar area.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        return params;
    }

    /**
     * Runs on the handler thread passed at registration.
     */
    public class CustomReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                KioskActivity.insertDeviceEvent(DeviceEventType.SCREEN_OFF, DeviceEventSource.DEVICE);

                // Wakes the screen only when it should stay on and power-off prevention is set,
                // unless KioskBrowser.forceScreenOff is set.
                if (preferencesHelper.keepScreenOn() && preferencesHelper.preventScreenPowerOff() && !KioskBrowser.forceScreenOff) {

                    try {
                        // Acquiring a bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen
                        // back on. The lock is released right after; the 2000 ms timeout bounds it
                        // if release is never reached.
                        new AsyncTask<Void, Void, Void>() {
                            protected Void doInBackground(Void... params) {
                                try {
                                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "KioskBrowser");
                                    wl.acquire(2000);
                                    wl.release();
                                } catch (Exception Ex) {
                                    Timber.d(Ex, Ex.getMessage());
                                }

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception Ex) {
                    }

                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                KioskActivity.insertDeviceEvent(DeviceEventType.SCREEN_ON, DeviceEventSource.DEVICE);

            }

        }

    }

    /**
     * Each start rebuilds the overlay, removing any existing one first, so layout parameters that
     * depend on preferences are read again. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        collapseNotifications = true;
        try {

            if (overlayLayout == null) {

                createView();

            } else {

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(overlayLayout);
                createView();

            }

        } catch (Exception Ex) {

            Timber.d(Ex, Ex.getMessage());

        }

        return Service.START_STICKY;
    }

    /**
     * Binding isn't supported; the service is used only through start calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Clearing the flag stops the collapse loop at its next run.
        collapseNotifications = false;
        try {

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (overlayLayout != null)
                wm.removeView(overlayLayout);

        } catch (Exception Ex) {
        }

        unregisterReceiver(customReceiver);
        // quitSafely lets broadcasts already queued on the thread finish before it ends.
        handlerThread.quitSafely();

        this.stopSelf();

    }

    public class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        Context context;

        public CustomGestureListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * A fling counts only when its first touch lies in the top 50 px of the overlay; it is
         * then broadcast as SWIPE_DOWN and reported as handled. Direction and velocity are not
         * checked. Any exception, such as a missing first event, is logged, and the fling is
         * reported as unhandled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean gestureHandled = false;

            try {

                e1.getY();

                if (e1.getY() < 50) {

                    Intent broadcastIntent = new Intent(SERVICE_EVENT);
                    broadcastIntent.putExtra("type", SWIPE_DOWN);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    gestureHandled = true;

                }

            } catch (Exception Ex) {

                Timber.d(Ex, Ex.getMessage());

            }

            return gestureHandled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

    }

}
