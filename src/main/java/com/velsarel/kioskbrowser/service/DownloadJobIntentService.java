/*
 * Downloads a new APK of this app for a chosen release channel and hands it to DeviceOwner for
 * installation. downloadUpdate maps an upgrade action to a channel name, records whether the
 * screen was on, and enqueues the work. onHandleWork then runs on the job's worker thread and
 * picks one of two download paths by intent action. The two paths differ in API client and in the
 * directory the APK is written to. In both, the upgrade starts only after the response body has
 * been fully copied to disk.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.receiver.InternalReceiver;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class DownloadJobIntentService extends SafeJobIntentService {

    public static final String RELEASE_TYPE = "RELEASE_TYPE";

    private static final String ACTION_DOWNLOAD_KIOSK_BROWSER_MODERN = "ACTION_DOWNLOAD_KIOSK_BROWSER_MODERN";
    private static final String ACTION_DOWNLOAD_KIOSK_BROWSER = "ACTION_DOWNLOAD_KIOSK_BROWSER";

    /**
     * Every enqueueWork call for this class uses this id, so all download requests go into the
     * same job queue.
     */
    static final int JOB_ID = 4000;

    /**
     * Unrecognized actions keep the default "current", so any other action still downloads the
     * current release.
     */
    public static void downloadUpdate(Context context, String action, boolean isModern) {
        String versionType = "current";
        switch (action) {
            case InternalReceiver.UPGRADE_CURRENT_VERSION:
                versionType = "current";
                break;
            case InternalReceiver.UPGRADE_PREVIOUS_VERSION:
                versionType = "previous";
                break;
            case InternalReceiver.UPGRADE_ALPHA_VERSION:
                versionType = "alpha";
                break;
            case InternalReceiver.UPGRADE_BETA_VERSION:
                versionType = "beta";
                break;
            default:
                break;
        }

        // Remembered so the screen can be turned off again once the new version is in place.
        PreferencesHelper.getInstance().setScreenOnPriorToUpgrade(AppState.isScreenOn(context));

        Intent intent = new Intent(context, DownloadJobIntentService.class);
        intent.putExtra(RELEASE_TYPE, versionType);
        // The isModern flag chooses the action, which onHandleWork later uses to pick the client
        // and the destination directory.
        if (!isModern) {
            intent.setAction(ACTION_DOWNLOAD_KIOSK_BROWSER);
        } else {
            intent.setAction(ACTION_DOWNLOAD_KIOSK_BROWSER_MODERN);
        }
        enqueueWork(context, DownloadJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // On an unprovisioned device the job ends here and nothing is downloaded or installed.
        if (!DeviceOwner.isDeviceProvisioned(this)) {
            return;
        }

        String releaseType = intent.getStringExtra(RELEASE_TYPE);
        if (ACTION_DOWNLOAD_KIOSK_BROWSER.equals(intent.getAction())) {
            downloadLatestVersion(releaseType);
        } else if (ACTION_DOWNLOAD_KIOSK_BROWSER_MODERN.equals(intent.getAction())) {
            downloadLatestModernVersion(releaseType);
        }
    }

    private void downloadLatestVersion(String versionType) {

        String applicationName = this.getPackageName();
        if (applicationName == null) {
            Timber.d("There appears to be no version installed.");
            return;
        }
        // For example, versionType "beta" gives the APK_STORAGE_URL string followed by "beta/",
        // the package name and ".apk".
        String urlFilePath = getString(R.string.APK_STORAGE_URL) + versionType + "/" + applicationName + ".apk";
        // The legacy path saves into StorageHelper's default directory; the modern path uses the
        // app's external files directory.
        File fileObject = new File(StorageHelper.getDefaultStorageDirectory(DownloadJobIntentService.this), applicationName + ".apk");
        boolean downloadSuccess = false;

        try {
            //  Make sure we delete any existing files before downloading new one...
            fileObject.delete();
        } catch (Exception ignored) {
        }
        Call<ResponseBody> call;

        call = KioskBrowser.kbrApiClient.downloadFileWithDynamicUrl(urlFilePath);
        try {
            // execute() blocks, which is fine on the job's worker thread; a non-2xx response
            // leaves downloadSuccess false, so nothing is installed.
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                downloadSuccess = writeResponseBodyToDisk(response.body(), fileObject);
            }
        } catch (Exception exception) {
            Timber.d(exception);
        }

        // Reached with true only when writeResponseBodyToDisk copied the whole stream; network or
        // write errors only get logged.
        if (downloadSuccess) {
            DeviceOwner.upgradeFromPackageFile(this);
        }

    }

    private void downloadLatestModernVersion(String versionType) {

        String applicationName = this.getPackageName();
        if (applicationName == null) {
            Timber.d("There appears to be no version installed.");
            return;
        }
        String urlFilePath = getString(R.string.APK_STORAGE_URL) + versionType + "/" + applicationName + ".apk";
        // getExternalFilesDir(null) is the app-specific directory on external storage; the file
        // name is the package name plus ".apk".
        File fileObject = new File(this.getExternalFilesDir(null).toString(), applicationName + ".apk");
        boolean downloadSuccess = false;

        // This repeats the provisioning check that onHandleWork already made before calling this
        // method.
        if (DeviceOwner.isDeviceProvisioned(this)) {

            try {
                //  Make sure we delete any existing files before downloading new one...
                fileObject.delete();
            } catch (Exception ignored) {
            }
            Call<ResponseBody> call;

            // Uses krClient here, whereas the legacy path uses kbrApiClient.
            call = KioskBrowser.krClient.downloadFileWithDynamicUrl(urlFilePath);
            try {
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    downloadSuccess = writeResponseBodyToDisk(response.body(), fileObject);
                }
            } catch (Exception exception) {
                Timber.d(exception);
            }

            if (downloadSuccess) {
                DeviceOwner.upgradeFromPackageFile(this);
            }
        }

    }

    /**
     * Streams the body into the file in 4096-byte chunks and returns true only when it reaches end
     * of stream and both streams close without error; any IOException gives false.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File fileObject) {
        try {

            final int FILE_READ_BUFFER_SIZE = 4096;
            final long FILE_DOWNLOAD_UPDATE_SIZE = 250000L;

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[FILE_READ_BUFFER_SIZE];

                // OkHttp reports -1 when the length is unknown; the value is only used in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(fileObject);

                long fileLastSize = 0;

                while (true) {
                    int read = inputStream.read(fileReader);

                    // Flushing before the break means everything buffered is written before the
                    // finally block closes the stream.
                    if (read == -1) {
                        outputStream.flush();
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    // Logs the first chunk, then whenever more than 250000 bytes have passed since
                    // the last log; with 4096-byte reads that is after 62 chunks, at 253952 bytes.
                    if ((fileSizeDownloaded - fileLastSize) > FILE_DOWNLOAD_UPDATE_SIZE || fileSizeDownloaded == 0) {
                        Timber.d("file download: " + fileSizeDownloaded + " of " + fileSize);
                        fileLastSize = fileSizeDownloaded;
                    }

                    // Counted after the check, so each log line shows the bytes written before the
                    // current chunk.
                    fileSizeDownloaded += read;
                }
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

}
