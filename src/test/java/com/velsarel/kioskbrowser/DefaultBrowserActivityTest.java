/*
 * Robolectric tests of DefaultBrowserActivity as the target of browsable VIEW intents. open()
 * checks that the manifest routes such an intent to it, builds it with the intent, and expects a
 * licence toast, a finish and a start of KioskActivity. One test has a kiosk already running,
 * which loads the URL itself. The other builds the kiosk from the start intent that open() returns
 * and expects the URL once the main looper has run.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = (Application) TestSupport.freshProcess();
    }

    @Test
    public void urlIsLoadedByTheRunningKiosk() {
        // The kiosk runs before the intent arrives, and the test never builds the started one, so
        // this instance must load the URL.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();

        open("https://page.example/a");
        assertEquals("https://page.example/a", Kiosk.page(kiosk).getLastLoadedUrl());
    }

    @Test
    public void urlIsLoadedByTheKioskItStarts() {
        Intent started = open("http://page.example/b");
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, started).setup().get();
        // The new kiosk is given two seconds of main looper time before its loaded URL is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("http://page.example/b", Kiosk.page(kiosk).getLastLoadedUrl());
    }

    /** Sends the VIEW intent where the manifest routes it; returns the kiosk start it made. */
    private Intent open(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        // The first match must be DefaultBrowserActivity, so browsable links reach it first.
        assertEquals(DefaultBrowserActivity.class.getName(), handlers.get(0).activityInfo.name);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the starts made before
        }
        DefaultBrowserActivity browser = Robolectric.buildActivity(DefaultBrowserActivity.class, view).create().get();
        // Unlicensed on a fresh process, it shows this toast yet still finishes and starts
        // KioskActivity with the link.
        assertEquals("This is a licensed feature (default browser)", ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KioskActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }
}
