package com.velsarel.kioskbrowser.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreferenceTypeTest {

    private static PreferenceType.PreferenceTypeMap map(String key) {
        return PreferenceType.getPreferenceTypeMap(key);
    }

    @Test
    public void keysMapToTheTypeTheSettingsStoreHolds() {
        assertEquals(Boolean.class, map("enable_logging").type);
        assertFalse(map("enable_logging").nullable);
        // Stored as "5" and parsed, but carried in the configuration as a number.
        assertEquals(Integer.class, map("idle_timeout").type);
        assertFalse(map("idle_timeout").nullable);
        assertEquals(String.class, map("kiosk_url").type);
        assertNull(map("kiosk_url").validationType);
        assertTrue(map("visible_apps").nullable);
        assertEquals(String.class, map("device_wake_time_monday").type);
        assertEquals(PreferenceType.ValidationType.TIME, map("device_wake_time_monday").validationType);
        assertTrue(map("app_restart_time").nullable);
        // A null may not clear a value that must be one of a list.
        assertEquals(PreferenceType.ValidationType.ORIENTATION, map("rotation").validationType);
        assertFalse(map("rotation").nullable);
    }

    @Test
    public void keysWithTheirOwnHandlingOrNoSettingAreUnknown() {
        // The configuration service handles these itself only when the type map does not know them.
        for (String key : new String[]{"licence_key", "fileset", "heartbeat_http_url", "custom_icon_base64", "crashCount", "KIOSK_URL", null}) {
            assertNull(key, map(key));
        }
    }
}
