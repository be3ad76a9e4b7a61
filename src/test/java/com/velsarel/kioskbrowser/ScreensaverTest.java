/*
 * Robolectric tests of the kiosk's custom screensaver in its image, website and video kinds. Each
 * test writes its settings through start(), builds KioskActivity and then advances the main looper
 * clock with Kiosk.idle. That moves the test past the one-minute idle timeout and the five-second
 * slide delay. A tap or touch, or an empty image folder, must end the screensaver, and
 * assertKioskPageBack checks that the screensaver fragment is gone and the page container is
 * visible again. Kiosk.freshProcess runs before each test so settings and singletons from the last
 * one don't carry over.
 */
package com.velsarel.kioskbrowser;

import static com.velsarel.kioskbrowser.Kiosk.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.velsarel.kioskbrowser.helper.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {

    /**
     * Set by start() and read by the assertions; each test builds a new activity.
     */
    private KioskActivity kiosk;

    @Before
    public void setUp() {
        Kiosk.freshProcess();
    }

    @Test
    public void imageSlideshowStartsWhenIdleAndATapEndsIt() throws Exception {
        File folder = new File(StorageHelper.getKioskStorageDirectory(RuntimeEnvironment.getApplication(), StorageHelper.SCREENSAVER));
        folder.mkdirs();
        // All four files get PNG bytes whatever their extension; the flipper is expected to hold
        // two slides, so the dot-file and notes.txt are skipped and the .JPG extension matches
        // regardless of case.
        for (String name : new String[]{"a.png", "b.JPG", ".c.png", "notes.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        start("IMAGE");
        // At 59 seconds the screensaver is still hidden and at 61 it shows, so the timeout "1"
        // counts in minutes.
        idle(Duration.ofSeconds(59));
        assertEquals(View.GONE, kiosk.findViewById(R.id.screensaver_container).getVisibility());
        idle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.screensaver_container).getVisibility());
        ViewFlipper flipper = kiosk.findViewById(R.id.screensaverFlipper);
        assertEquals(2, flipper.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        // Five more seconds move the flipper from slide 0 to slide 1, so the slide delay "5"
        // counts in seconds.
        idle(Duration.ofSeconds(5));
        assertEquals(1, flipper.getDisplayedChild());

        flipper.performClick();
        // One millisecond of idling lets the work posted by the click run before the checks.
        idle(Duration.ofMillis(1));
        assertKioskPageBack("imageScreensaver");
    }

    @Test
    public void emptyFolderEndsTheImageScreensaver() {
        start("IMAGE");
        // No files were written, so once the timeout passes the image screensaver is expected to
        // end by itself and leave the page showing.
        idle(Duration.ofSeconds(61));
        assertKioskPageBack("imageScreensaver");
    }

    @Test
    public void webPagesFromSettingsRotateAndATouchEndsThem() {
        // Comma-separated URLs are expected to be shown in order, a.html first.
        Kiosk.settings().putString("screensaver_urls", "http://localhost:8086/files/a.html,http://localhost:8086/files/b.html").apply();
        start("WEBSITE");
        idle(Duration.ofSeconds(62));
        WebView page = kiosk.findViewById(R.id.screensaverWebViewId);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://localhost:8086/files/a.html", shadow.getLastLoadedUrl());
        // The shadow WebView never reports a finished load by itself; the move to b.html is
        // expected only after onPageFinished is delivered and the five-second delay has passed.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        idle(Duration.ofSeconds(5));
        assertEquals("http://localhost:8086/files/b.html", shadow.getLastLoadedUrl());

        // A single ACTION_DOWN at (10, 10) with the current uptime is enough to end the
        // screensaver.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(Duration.ofMillis(1));
        assertKioskPageBack("webViewScreensaver");
    }

    @Test
    public void videoFromTheFolderLoopsWhenIdleAndATouchEndsIt() throws Exception {
        start("VIDEO");
        // No kioskvideo.mkv exists yet, so the idle timeout passes without the container being
        // shown.
        idle(Duration.ofSeconds(61));
        ViewGroup container = kiosk.findViewById(R.id.screensaver_container);
        assertEquals(View.GONE, container.getVisibility());

        File video = new File(StorageHelper.getKioskStorageDirectory(kiosk, StorageHelper.SCREENSAVER), "kioskvideo.mkv");
        video.getParentFile().mkdirs();
        // Only the file's presence and path are checked, so four bytes are enough content.
        Files.write(video.toPath(), new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3});
        // A second full minute is needed after the file appears; the VideoView is expected as the
        // container's first child, playing the file's path.
        idle(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video.getPath(), shadowOf((VideoView) container.getChildAt(0)).getVideoPath());

        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(Duration.ofMillis(1));
        // The touch is expected to empty the container as well as hide it.
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    /** Screensaver after a minute idle, slides every five seconds. */
    private void start(String type) {
        // The settings are stored as strings: type, a timeout in minutes and a slide delay in
        // seconds.
        Kiosk.settings().putBoolean("custom_screensaver", true).putString("custom_screensaver_type", type)
                .putString("screensaver_timeout", "1").putString("screensaver_slide_delay", "5").apply();
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
    }

    /**
     * Checks by fragment tag that the screensaver is gone and that the screensaver container is
     * hidden while the page container is visible.
     */
    private void assertKioskPageBack(String screensaverTag) {
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag(screensaverTag));
        assertEquals(View.GONE, kiosk.findViewById(R.id.screensaver_container).getVisibility());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.fragment_container).getVisibility());
    }
}
