/*
 * Runs after boot, except on ChromeOS and in standalone mode. It re-checks that the launcher is
 * enabled, asks DeviceOwner to make this app the default launcher if it is not, and reopens
 * KioskActivity once the UI has been launched before.
 */
package com.velsarel.kioskbrowser.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Misc;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if((Misc.isRunningChromeOS() == false) && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Timber.d("Boot completed");

            PreferencesHelper eph = PreferencesHelper.getInstance();

            if (eph.inStandaloneMode() == false) {
                AppState.checkLauncherEnabled(context);

                // The default launcher is read only once, before setDefaultLauncher, so the check
                // below still sees the earlier value and starts the activity even if that call
                // just succeeded.
                String defaultLauncher = AppState.getDefaultLauncher(context);

                if (defaultLauncher.equals(context.getPackageName()) == false) {
                    DeviceOwner.setDefaultLauncher(context);
                }

                if (defaultLauncher.equals(context.getPackageName()) == false && eph.hasUIEverLaunched()) {
                    Intent newIntent = new Intent(context, KioskActivity.class);
                    // NEW_TASK is required because the activity is started from a receiver
                    // context, not from an Activity.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(newIntent);
                }
            }
        }
    }
}
