/*
 * Reads the sticky battery-changed broadcast and returns the level as a percentage and the
 * charging flag, both as strings in a Bundle. isCharging parses the flag back into a boolean. On
 * any failure the defaults "0" and "false" are returned.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import timber.log.Timber;

public class DeviceState {



    public static Bundle GetBatteryInfo(Context context) {
        Boolean isCharging = false;
        int batteryLevel = 0;
         try {
             // A null receiver just returns the current sticky intent without registering
             // anything; a null result throws here and falls through to the catch.
             Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
             int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
             // FULL also counts as charging, so a full device on power reports true.
             isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 45 with scale 50 gives round(0.9 * 100) = 90.
            batteryLevel = Math.round(level / (float)scale * 100);
         }
         catch (Exception e)
         {
             Timber.d(e);
         }
         Bundle b = new Bundle();
         b.putString("batteryLevel", String.valueOf(batteryLevel));
         b.putString("charging", String.valueOf(isCharging));
         return b;
    }

    public static boolean isCharging(Context context)
    {
        return Boolean.parseBoolean(GetBatteryInfo(context).getString("charging"));
    }
}
