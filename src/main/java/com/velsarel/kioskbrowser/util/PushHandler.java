/*
 * Carries out a remote-management push command (the codes in KRPushTypes) that arrived through
 * Firebase (MyFcmListenerService) or Pushy (PushReceiver). Commands that act on the kiosk screen
 * are posted to KioskActivity as a RemoteEvent, after bringing the screen up when it is not
 * running. The others run here through the parts of the app that already do them: polling,
 * configuration download, log upload, restart, exit, reboot, upgrade, default launcher, app
 * removal and clearing the app's data. A push whose reference was just handled is dropped.
 */
package com.velsarel.kioskbrowser.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.KRPushTypes;
import com.velsarel.kioskbrowser.bus.RemoteEvent;
import com.velsarel.kioskbrowser.model.LogEntry;
import com.velsarel.kioskbrowser.receiver.InternalReceiver;
import com.velsarel.kioskbrowser.receiver.PushReceiver;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;
import com.velsarel.kioskbrowser.service.DownloadJobIntentService;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;
import com.velsarel.kioskbrowser.service.ObjectBoxJobIntentService;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

import timber.log.Timber;

public class PushHandler {

    /**
     * How long a kiosk screen that had to be started gets before the command is posted to it.
     */
    private static final int UI_START_DELAY = 2000;

    public static void handlePush(Context context, int command, String reference, String source, Intent intent) {
        // Firebase and Pushy may both deliver the same push.
        if (reference != null && reference.equals(PushReceiver.lastUniqueReferenceHandled)) {
            Timber.d("Push %s from %s already handled", reference, source);
            return;
        }
        PushReceiver.lastUniqueReferenceHandled = reference == null ? "" : reference;
        Context appContext = context.getApplicationContext();
        Timber.d("Push %d from %s, reference %s", command, source, reference);

        switch (command) {
            case KRPushTypes.PUSH_POLL_SERVER:
                KRPollingJobIntentService.startPoll(appContext, new Intent(appContext, KRPollingJobIntentService.class));
                break;
            case KRPushTypes.PUSH_RESTART_APPLICATION:
                AppState.restartApplication(appContext);
                break;
            case KRPushTypes.PUSH_DOWNLOAD_CONFIGURATION:
                AutomaticConfigPollingIntentService.startPoll(appContext, new Intent(appContext, AutomaticConfigPollingIntentService.class), false);
                break;
            case KRPushTypes.PUSH_FORCE_DOWNLOAD_CONFIGURATION:
                AutomaticConfigPollingIntentService.startPoll(appContext, new Intent(appContext, AutomaticConfigPollingIntentService.class), true);
                break;
            case KRPushTypes.PUSH_UPLOAD_LOGS:
                ObjectBoxJobIntentService.log(appContext, new LogEntry(0L, new Date(), "Remote log upload"), true);
                break;
            case KRPushTypes.PUSH_CLEAR_APP_DATA:
                ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                break;
            case KRPushTypes.PUSH_EXIT_APPLICATION:
                AppState.exitApplication();
                break;
            case KRPushTypes.PUSH_REBOOT:
                DeviceOwner.rebootDevice(appContext);
                break;
            case KRPushTypes.PUSH_UPGRADE_CURRENT:
                DownloadJobIntentService.downloadUpdate(appContext, InternalReceiver.UPGRADE_CURRENT_VERSION, true);
                break;
            case KRPushTypes.PUSH_UPGRADE_BETA:
                DownloadJobIntentService.downloadUpdate(appContext, InternalReceiver.UPGRADE_BETA_VERSION, true);
                break;
            case KRPushTypes.PUSH_SET_DEFAULT_LAUNCHER:
                if (!DeviceOwner.setDefaultLauncher(appContext)) AppState.makePreferred(appContext);
                break;
            case KRPushTypes.PUSH_UNINSTALL_APP:
                String packageName = intent == null ? null : intent.getStringExtra("packagename");
                if (packageName != null) DeviceOwner.uninstallPackage(appContext, packageName);
                break;
            case KRPushTypes.PUSH_TAKE_SCREENSHOT:
            case KRPushTypes.PUSH_OPEN_WIFI_SETTINGS:
            case KRPushTypes.PUSH_IDENTIFY_DEVICE:
            case KRPushTypes.PUSH_SCREEN_OFF:
            case KRPushTypes.PUSH_SCREEN_ON:
            case KRPushTypes.PUSH_OPEN_SETTINGS:
            case KRPushTypes.PUSH_OPEN_DATE_TIME_SETTINGS:
            case KRPushTypes.PUSH_REGAIN_FOCUS:
            case KRPushTypes.PUSH_LOCATE_WITH_SOUND:
            case KRPushTypes.PUSH_RELOAD_HOME_PAGE:
            case KRPushTypes.PUSH_CLEAR_CACHE:
            case KRPushTypes.PUSH_CLEAR_COOKIES:
            case KRPushTypes.PUSH_CLEAR_FORMS:
            case KRPushTypes.PUSH_CLEAR_CACHE_COOKIES_FORMS:
            case KRPushTypes.PUSH_CLEAR_WEB_STORAGE:
            case KRPushTypes.PUSH_EXECUTE_JS:
                postToKiosk(appContext, command);
                break;
            default:
                Timber.d("Unknown push command %d", command);
        }
    }

    private static void postToKiosk(Context context, int command) {
        if (KioskBrowser.isUIActivityRunning()) {
            EventBus.getDefault().post(new RemoteEvent(command));
        } else {
            AppState.launchUIActivity(context);
            new Handler(Looper.getMainLooper()).postDelayed(() -> EventBus.getDefault().post(new RemoteEvent(command)), UI_START_DELAY);
        }
    }
}
