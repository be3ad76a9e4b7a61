/*
 * Checks, under Robolectric, that SleepDispatcher.fire returns false and leaves
 * KioskBrowser.forceScreenOff unset for a time a minute ahead or a minute past the STALE_AFTER_MS
 * limit, returns true and sets it for a time a minute ago, then ignores that same time from a
 * second source while accepting a later one.
 */
package com.velsarel.kioskbrowser.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepDispatcherTest {

    @Test
    public void sleepsOncePerDueTimeAndNeverForFutureOrStaleTimes() {
        Context app = TestSupport.freshProcess();
        // Reset first so that the false check after the two rejected calls shows they did not set
        // it.
        KioskBrowser.forceScreenOff = false;
        long now = System.currentTimeMillis();

        assertFalse(SleepDispatcher.fire(app, "alarm", at(now + 60_000)));
        assertFalse(SleepDispatcher.fire(app, "ticker", at(now - SleepDispatcher.STALE_AFTER_MS - 60_000)));
        assertFalse(KioskBrowser.forceScreenOff);

        assertTrue(SleepDispatcher.fire(app, "alarm", at(now - 60_000)));
        assertTrue(KioskBrowser.forceScreenOff);
        // the ticker comes to the same time after the alarm; a later time is handled again
        assertFalse(SleepDispatcher.fire(app, "ticker", at(now - 60_000)));
        assertTrue(SleepDispatcher.fire(app, "ticker", at(now - 30_000)));
    }

    private static Calendar at(long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        return time;
    }
}
