package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStarts() {
        assertEquals(KioskBrowser.class, RuntimeEnvironment.getApplication().getClass());
        Robolectric.buildActivity(KioskActivity.class).setup();
    }
}
