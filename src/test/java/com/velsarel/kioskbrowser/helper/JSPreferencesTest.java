/*
 * Checks that JSPreferences keeps page values in a store apart from the app's "settings"
 * preferences file. A value that was set reads back, a key never set reads as an empty string, and
 * clearAll empties the page values while the "kiosk" entry in "settings" survives.
 */
package com.velsarel.kioskbrowser.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSPreferencesTest {

    @Test
    public void pageValuesAreKeptApartFromSettingsAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the "settings" entry exists before the page values are set and
        // cleared.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("kiosk", "kept").commit();

        JSPreferences.setValue(context, "basket", "3 items");
        assertEquals("3 items", JSPreferences.getValue(context, "basket"));
        assertEquals("", JSPreferences.getValue(context, "missing"));

        JSPreferences.clearAll(context);
        assertEquals("", JSPreferences.getValue(context, "basket"));
        assertEquals("kept", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("kiosk", ""));
    }
}
