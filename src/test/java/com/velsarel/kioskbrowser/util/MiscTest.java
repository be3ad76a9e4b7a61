/*
 * Robolectric tests, on a plain Application, for three Misc helpers: recognising a registration
 * key in dashed 8-4-4-4-12 hex form, alone or embedded in text; counting whole hours between two
 * dates; and giving the current UTC time as .NET ticks.
 */
package com.velsarel.kioskbrowser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiscTest {
    private static final String KEY = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";

    @Test
    public void registrationKeyIsFoundAloneOrInsideTextAndMalformedOnesAreRejected() {
        assertTrue(Misc.isKRRegistrationKey(KEY));
        // Surrounding whitespace and URL text are dropped, and the key's case is kept as found.
        assertEquals(KEY, Misc.getKRRegistrationKeyFromString("  " + KEY + "\n"));
        assertEquals(KEY, Misc.getKRRegistrationKeyFromString("https://kr.example/register?key=" + KEY + "&site=lobby"));
        assertEquals(KEY.toUpperCase(), Misc.getKRRegistrationKeyFromString("Key: " + KEY.toUpperCase()));

        assertFalse(Misc.isKRRegistrationKey("3f2504e0-4f89-11d3-9a0c-0305e82c330"));   // one digit short
        assertFalse(Misc.isKRRegistrationKey("3f2504e0-4f89-11d3-9a0c-0305e82c33g1"));  // not hex
        assertFalse(Misc.isKRRegistrationKey("3f2504e04f8911d39a0c0305e82c3301"));      // no dashes
        assertFalse(Misc.isKRRegistrationKey(""));
        assertFalse(Misc.isKRRegistrationKey(null));
        // Text without a key gives null rather than throwing.
        assertNull(Misc.getKRRegistrationKeyFromString("AB12-CD34"));
    }

    @Test
    public void dateDiffCountsWholeHoursFromStartToEnd() {
        Date start = new Date(1_000_000_000_000L);
        // 15 days is exactly 360 hours; one millisecond short of 360 hours gives 359, so partial
        // hours are dropped, and an end two hours earlier gives -2.
        assertEquals(360, Misc.getDateDiffHours(start, new Date(start.getTime() + 15L * 24 * 3600 * 1000)));
        assertEquals(359, Misc.getDateDiffHours(start, new Date(start.getTime() + 360L * 3600 * 1000 - 1)));
        assertEquals(-2, Misc.getDateDiffHours(start, new Date(start.getTime() - 2L * 3600 * 1000)));
    }

    @Test
    public void utcTicksCountFromTheDotNetEpoch() {
        // 2000-01-01T00:00:00Z is 630822816000000000 ticks in .NET
        long before = System.currentTimeMillis();
        long ticks = Misc.getUTCTicks();
        long after = System.currentTimeMillis();
        // A tick is 100 ns, so dividing by 10,000 gives milliseconds; 946684800000 is the Unix
        // millisecond value of the same instant as the tick constant.
        long millisSince2000 = (ticks - 630822816000000000L) / 10000;
        // The result must fall between clock reads taken just before and just after the call, so
        // no tolerance is needed.
        assertTrue(millisSince2000 >= before - 946684800000L && millisSince2000 <= after - 946684800000L);
    }
}
