/*
 * Watches local storage after startup for the kiosk home page file and, when enabled, the custom
 * error page. Once a file exists, it tells the UI through a local broadcast on
 * UIService.SERVICE_EVENT. onHandleIntent checks both every 5 seconds; each check method clears
 * its own flag when the file is found or needs no waiting. Each counter gives up after 51 checks,
 * about four minutes.
 */
package com.velsarel.kioskbrowser.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;

import java.io.File;

import timber.log.Timber;

public class StartupService extends IntentService {

    /**
     * Values of the "type" extra on SERVICE_EVENT broadcasts; UIService uses 1 (SWIPE_DOWN) on the
     * same action.
     */
    public static final Integer ERROR_PAGE_AVAILABLE = 2;
    public static final Integer HOME_PAGE_AVAILABLE = 3;

    private PreferencesHelper preferencesHelper;
    private Boolean checkHomePageExists = true;
    private Integer homePageCheckCount = 0;
    private Boolean checkErrorPageExists = true;
    private Integer errorPageCheckCount = 0;

    public StartupService() {
        super("StartupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        preferencesHelper = PreferencesHelper.init(this);
        // The error page is checked only when a custom error page is configured; the home page is
        // always checked at least once.
        checkErrorPageExists = preferencesHelper.customErrorPage();

        while (checkErrorPageExists || checkHomePageExists) {

            if (checkErrorPageExists) {
                errorPageCheckCount++;
                checkErrorPageFileExists();
                // The counter rises before the check, so the flag is cleared after the 51st
                // unsuccessful check: 51 checks 5 s apart, roughly 255 s.
                if (errorPageCheckCount > 50)
                    checkErrorPageExists = false;
            }

            if (checkHomePageExists) {

                homePageCheckCount++;
                checkHomePageFileExists();
                if (homePageCheckCount > 50)
                    checkHomePageExists = false;

            }

            // The sleep runs after every pass, including the last, so the loop ends about 5 s
            // after both flags clear.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException Ex) {
            }
        }

        try {

            PollingAlarmReceiver.completeWakefulIntent(intent);

        } catch (Exception Ex) {
            Timber.d(Ex, Ex.getMessage());
        }


    }

    private void checkHomePageFileExists() {

        try {

            String kiosk_url = preferencesHelper.getKioskUrl();

            if (kiosk_url.contains("%LOCALCONTENT%")) {
                kiosk_url = kiosk_url.replace("%LOCALCONTENT%/", "file://" + StorageHelper.getKioskStorageDirectory(this, StorageHelper.LOCAL_CONTENT));
            }

            if (kiosk_url.contains("%LOCALSTORAGE%")) {
                kiosk_url = kiosk_url.replace("%LOCALSTORAGE%/", "file://" + StorageHelper.getDefaultStorageDirectory(this) + "/");
            }

            if (kiosk_url.contains("file://")) {

                File file = new File(kiosk_url.replace("file://", ""));
                if (file.exists()) {

                    checkHomePageExists = false;
                    Intent broadcastIntent = new Intent(UIService.SERVICE_EVENT);
                    broadcastIntent.putExtra("type", HOME_PAGE_AVAILABLE);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                }

            } else {

                checkHomePageExists = false;

            }

        } catch (Exception Ex) {

            Timber.d(Ex, Ex.getMessage());

        }
    }

    private void checkErrorPageFileExists() {

        try {

            // The configured file name is appended as-is to the custom error page directory.
            String defaultErrorPage = getString(R.string.default_error_page);
            File file = new File(StorageHelper.getKioskStorageDirectory(this, StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage);

            if (file.exists()) {

                checkErrorPageExists = false;
                Intent broadcastIntent = new Intent(UIService.SERVICE_EVENT);
                broadcastIntent.putExtra("type", ERROR_PAGE_AVAILABLE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            }

        } catch (Exception Ex) {

            Timber.d(Ex, Ex.getMessage());
        }
    }
}
