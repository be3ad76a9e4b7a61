/*
 * Reacts to this app being replaced, and to any package being removed. After a replacement, it
 * relaunches the UI, restores the default launcher on provisioned devices outside standalone mode,
 * and may schedule UpgradeCompleteAlarmReceiver to turn the screen off again. After a removal, it
 * starts a KR poll when the device is registered.
 */
package com.velsarel.kioskbrowser.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import java.util.Calendar;

import timber.log.Timber;

public class MyPackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

        if(intent != null) {
            if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                Timber.d("MY_PACKAGE_REPLACED");

                // The UI is relaunched after every replacement, before any provisioning check.
                AppState.launchUIActivity(context);

                if(!preferencesHelper.inStandaloneMode() && DeviceOwner.isDeviceProvisioned(context)) {
                    DeviceOwner.setDefaultLauncher(context);
                }
                // Turn the screen back off after an upgrade if it was off beforehand
                if(DeviceOwner.isDeviceProvisioned(context) && !preferencesHelper.wasScreenOnPriorToUpgrade() && preferencesHelper.upgradeRequested()) {

                    // Wall-clock time five seconds from now; for example, 1,000,000 ms becomes
                    // 1,005,000 ms.
                    long scheduledTime = Calendar.getInstance().getTimeInMillis() + 5000;

                    // With request code 100 and FLAG_UPDATE_CURRENT, a later replacement updates
                    // the same PendingIntent instead of adding a second one. FLAG_IMMUTABLE is
                    // added only on API 23 and above.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 100, new Intent(context, UpgradeCompleteAlarmReceiver.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

                    // RTC_WAKEUP makes the alarm fire even if the device is asleep at that moment.
                    AppState.scheduleAlarm(context, android.app.AlarmManager.RTC_WAKEUP, scheduledTime, pi);
                }
            } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {

                // The removal of any package triggers the poll, not just the removal of this app.
                if(PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                    KRPollingJobIntentService.startPoll(context, new Intent(context, KRPollingJobIntentService.class));
                }
            }
        }
    }
}
