/*
 * Samsung Knox support check for the old settings screen, which lists its Samsung section only on
 * a device that can run Knox, that is a Samsung device.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.os.Build;

public class Knox {

    public static boolean isKnoxCapable(Context context) {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
