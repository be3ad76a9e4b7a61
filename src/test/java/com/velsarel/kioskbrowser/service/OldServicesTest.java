/*
 * The old startup and UI services: home page report, overlay, shade collapse, screen events and
 * the swipe from the overlay.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.afollestad.inquiry.Inquiry;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.azure.Event.DeviceEvent;
import com.velsarel.kioskbrowser.azure.Event.DeviceEventType;
import com.velsarel.kioskbrowser.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldServicesTest.RecordingStatusBar.class)
public class OldServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Type codes from each SERVICE_EVENT local broadcast, in arrival order; a broadcast without a
     * type extra adds 0, which would break the list-equality checks.
     */
    private final List<Integer> serviceEvents = new ArrayList<>();

    /** Counts the shade collapses UIService asks the status bar for. */
    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        /**
         * Static because Robolectric creates the shadow instances itself, so the count cannot live
         * on an instance the test holds; it is zeroed in listen for each test.
         */
        static int collapses;

        @Implementation
        protected void collapsePanels() {
            collapses++;
        }
    }

    @Before
    public void listen() {
        // A new application for each test, but static state stays: the settings helper starts anew.
        TestSupport.freshProcess();
        RecordingStatusBar.collapses = 0;
        // A local broadcast receiver collects every service event, so the assertions compare the
        // whole sequence and any extra or missing event fails the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                serviceEvents.add(intent.getIntExtra("type", 0));
            }
        }, new IntentFilter(UIService.SERVICE_EVENT));
    }

    @Test
    public void startupServiceReportsTheLocalHomePageOnceItsFileExists() throws Exception {
        // The home page URL names index.html under %LOCALSTORAGE%, and the next line creates that
        // file in the default storage directory, so the service finds the page present.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("kiosk_url", "%LOCALSTORAGE%/index.html").commit();
        assertTrue(new File(StorageHelper.getDefaultStorageDirectory(app), "index.html").createNewFile());
        Intent intent = new Intent(app, StartupService.class);
        // onHandleIntent is called directly, so the service's work runs synchronously on the test
        // thread instead of on a worker thread.
        Robolectric.buildService(StartupService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so the report reaches the
        // receiver only once that looper runs its queued tasks.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(StartupService.HOME_PAGE_AVAILABLE), serviceEvents);
    }

    @Test
    public void uiServiceOverlaysTheScreenCollapsesTheShadeRecordsScreenEventsAndReportsASwipe() throws Exception {
        // The kiosk activity is set up and overlay permission is granted before UIService starts,
        // since the service adds its overlay window on start.
        Robolectric.buildActivity(KioskActivity.class).setup();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(UIService.class).create().startCommand(0, 1);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last window added is taken as the overlay, because the activity set up earlier may
        // have added windows of its own.
        View overlay = overlays.get(overlays.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

        // Advancing the main looper by one second lets delayed work run, including the shade
        // collapse counted by RecordingStatusBar.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(RecordingStatusBar.collapses > 0);

        // The system screen broadcasts go to UIService's receiver; the check below reads them back
        // as DeviceEvent rows from the Inquiry database, in order.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Every looper is idled, not only the main one, so work posted to any thread finishes
        // before the table is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        List<Integer> types = new ArrayList<>();
        for (DeviceEvent event : Inquiry.get(KioskActivity.INQUIRY_INSTANCE).select(DeviceEvent.class).all())
            types.add(event.getType());
        assertEquals(List.of(DeviceEventType.SCREEN_OFF, DeviceEventType.SCREEN_ON), types);

        // A fling down from the top edge of the overlay
        long down = SystemClock.uptimeMillis();
        // The gesture stays at x=100 and moves from y=10 through y=60 to y=120 within 20 ms: a
        // 110-pixel downward drag that starts near the top edge of the overlay.
        overlay.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        overlay.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        overlay.onTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, 120, 0));
        ShadowLooper.idleMainLooper();
        // The list must hold only SWIPE_DOWN, so neither the start nor the screen events may have
        // sent a service event.
        assertEquals(List.of(UIService.SWIPE_DOWN), serviceEvents);
    }
}
