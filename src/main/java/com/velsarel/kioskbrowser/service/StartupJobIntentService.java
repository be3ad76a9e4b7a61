/*
 * Polls every five seconds until the configured home page and, when enabled, the custom error page
 * exist as local files. An EventBus event is posted when each one appears. Each check stops when
 * its file is found, or once its count passes 50. A home page that does not resolve to a file URL
 * stops at the first check with no event. At worst the job holds its worker for 51 rounds of five
 * seconds, about 255 seconds.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class StartupJobIntentService extends SafeJobIntentService {

    static final int JOB_ID = 2000;
    /**
     * Queues the work under this service's fixed job ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartupJobIntentService.class, JOB_ID, work);
    }

    public static final Integer ERROR_PAGE_AVAILABLE = 0x2;
    public static final Integer HOME_PAGE_AVAILABLE = 0x3;

    /**
     * Shared between onHandleWork and the check methods. A check clears its flag when the file is
     * found, which ends that check in the loop.
     */
    private Boolean checkHomePageExists = true;
    private Integer homePageCheckCount = 0;

    private Boolean checkErrorPageExists = true;
    private Integer errorPageCheckCount = 0;

    @Override
    protected void onHandleWork(Intent intent) {
        PreferencesHelper preferences = PreferencesHelper.getInstance();

        // Reset at the start of each job, so a later job starts fresh counts. The error page is
        // checked only when custom error pages are enabled.
        checkErrorPageExists = preferences.customErrorPage();
        checkHomePageExists = true;
        homePageCheckCount = 0;
        errorPageCheckCount = 0;

        while (checkErrorPageExists || checkHomePageExists) {
            if (checkErrorPageExists) {
                errorPageCheckCount += 1;
                checkErrorPageFileExists();
                // The count reaches 51 on the 51st round, and that ends the check after 51
                // attempts.
                if (errorPageCheckCount > 50) {
                    checkErrorPageExists = false;
                }
            }
            if (checkHomePageExists) {
                homePageCheckCount += 1;
                checkHomePageFileExists(preferences);
                if (homePageCheckCount > 50) {
                    checkHomePageExists = false;
                }
            }
            try {
                // The loop sleeps even after the round that clears both flags, so the job ends
                // five seconds after the last check.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    private void checkHomePageFileExists(PreferencesHelper preferences) {
        try {
            String homePageUrl = preferences.getKioskUrl();
            if (homePageUrl.contains("%LOCALCONTENT%")) {
                homePageUrl = homePageUrl.replace("%LOCALCONTENT%/", "file://" + StorageHelper.getKioskStorageDirectory(this, StorageHelper.LOCAL_CONTENT));
            }
            if (homePageUrl.contains("%LOCALSTORAGE%")) {
                homePageUrl = homePageUrl.replace("%LOCALSTORAGE%/", "file://" + StorageHelper.getDefaultStorageDirectory(this) + "/");
            }
            if (homePageUrl.contains("file://")) {
                if (new File(homePageUrl.replace("file://", "")).exists()) {
                    checkHomePageExists = false;
                    InternalEvent internalEvent = new InternalEvent(InternalEvent.TYPE_HOME_PAGE_AVAILABLE);
                    EventBus.getDefault().post(internalEvent);
                }
            } else {
                // Anything not resolving to a file URL stops this check at once, without an event.
                checkHomePageExists = false;
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    private void checkErrorPageFileExists() {
        try {
            String errorPageName = getString(R.string.default_error_page);
            // The directory string and the page name are joined directly, with no separator added.
            if (new File(StorageHelper.getKioskStorageDirectory(this, StorageHelper.CUSTOM_ERROR_PAGE) + errorPageName).exists()) {
                checkErrorPageExists = false;
                InternalEvent internalEvent = new InternalEvent(InternalEvent.TYPE_ERROR_PAGE_AVAILABLE);
                EventBus.getDefault().post(internalEvent);
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }
}
