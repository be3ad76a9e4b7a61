/*
 * Downloads APK files from URLs, or copies one bundled in the assets, and starts installing them
 * through the DeviceOwner helpers as background job work. The static starters build an intent with
 * a TYPE extra and, for downloads, a parcelable list of AppInstall entries, all queued under one
 * job ID. onHandleWork picks the path from TYPE, but only on a provisioned device. Each download
 * entry goes through download, package-info read and install start, one entry after another.
 * Progress and failures go out as status messages through KRPollingJobIntentService, and as toasts
 * posted to the main thread.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.SafeJobIntentService;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.model.AppInstall;
import com.velsarel.kioskbrowser.model.DeviceStatusMessage;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class InstallJobIntentService extends SafeJobIntentService {

    private static final String TEST_PACKAGE_NAME = "com.velsarel.kiosktest";
    static final int JOB_ID = 9000;
    static final String TYPE = "TYPE";

    private static final String APP_INSTALL_LIST = "APP_INSTALL_LIST";
    /**
     * Package name given to entries built from a plain URL string. Status messages for those
     * entries carry this value, while the install messages read the real name from the downloaded
     * archive.
     */
    private static final String PACKAGE_NAME_NOT_DEFINED = "PACKAGE_NAME_NOT_DEFINED";

    /**
     * Values for the TYPE extra. onHandleWork reads a missing TYPE as TYPE_APKS.
     */
    private static final int TYPE_APKS = 1;
    private static final int TYPE_TEST_APK = 3;

    /**
     * Takes a comma-separated URL list. For example, " a.apk , b.apk " is trimmed and the spaces
     * around commas removed, giving "a.apk,b.apk" and two entries. An empty string queues nothing.
     */
    public static void startInstallService(Context context, String apks) {
        if (!apks.equals("")) {
            apks = apks.trim().replaceAll("\\s*,\\s*", ",");
            String[] apkList = apks.split(",");
            ArrayList<AppInstall> apkArrayList = new ArrayList<>();
            for (String url : apkList) {
                apkArrayList.add(new AppInstall(url, PACKAGE_NAME_NOT_DEFINED));
            }
            Timber.d("Apps to install = %s", apkArrayList.size());
            if (apkArrayList.size() > 0) {
                Intent intent = new Intent(context, InstallJobIntentService.class);
                intent.putExtra(TYPE, TYPE_APKS);
                intent.putParcelableArrayListExtra(APP_INSTALL_LIST, apkArrayList);
                enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
            }
        }
    }

    /**
     * Queues the given entries as they are, keeping whatever package names they already carry.
     */
    public static void startInstallService(Context context, ArrayList<AppInstall> appInstallArrayList) {
        Intent intent = new Intent(context, InstallJobIntentService.class);
        intent.putExtra(TYPE, TYPE_APKS);
        intent.putParcelableArrayListExtra(APP_INSTALL_LIST, appInstallArrayList);
        enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so the catch path
     * logs and falls through to queue the install. The method returns early only when the test
     * package is already installed.
     */
    public static void installTestAPK(Context context) {
        try {
            if (context.getPackageManager().getPackageInfo(TEST_PACKAGE_NAME, 0) != null) {
                return;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        Intent intent = new Intent(context, InstallJobIntentService.class);
        intent.putExtra(TYPE, TYPE_TEST_APK);
        enqueueWork(context, InstallJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the service. toast() relies on this to show toasts from outside the worker
     * thread.
     */
    final Handler mHandler = new Handler();

    @Override
    protected void onHandleWork(Intent intent) {
        // Both work types are dropped without action while the device is not provisioned.
        if (DeviceOwner.isDeviceProvisioned(this)) {
            if (intent.getIntExtra(TYPE, TYPE_APKS) == TYPE_APKS) {
                ArrayList<AppInstall> apks = intent.getParcelableArrayListExtra(APP_INSTALL_LIST);
                if (apks != null)
                    handleInstall(apks);
            } else if (intent.getIntExtra(TYPE, TYPE_APKS) == TYPE_TEST_APK) {
                handleTestAPKInstall();
            }
        }
    }

    private void handleInstall(ArrayList<AppInstall> appInstalls) {
        for (AppInstall appInstall : appInstalls) {
            // Every entry reuses the same temp.apk path in the app's external files directory.
            // Deleting it first removes the previous entry's download before this one is written.
            File file = new File(getExternalFilesDir(null).toString(), "temp.apk");
            try {
                file.delete();
            } catch (Exception e) {
                // Do nothing
            }
            // This stays false on a non-successful HTTP response or an exception, and that leads
            // to the "download failed" message at the end of the loop body.
            boolean downloaded = false;

            KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                    "downloading",
                    "Downloading " + appInstall.getUrl(),
                    "applicationinstallstatus",
                    appInstall.getPackageName()
            ));

            // The call runs synchronously on the job's worker thread, so entries are downloaded
            // strictly in order.
            final Call<ResponseBody> call = KioskBrowser.krClient.downloadFileWithDynamicUrl(appInstall.getUrl());
            try {
                Response<ResponseBody> response = call.execute();
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    downloaded = writeResponseBodyToDisk(responseBody, file);
                    if (downloaded) {
                        KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                                "downloaded",
                                "Successfully downloaded " + appInstall.getUrl(),
                                "applicationinstallstatus",
                                appInstall.getPackageName()
                        ));
                    }
                } else {
                    toast(getString(R.string.failed_to_download) + " " + appInstall.getUrl());
                }
            } catch (Exception e) {
                Timber.d(e);

                toast(getString(R.string.failed_to_download) + " " + appInstall.getUrl());

                KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                        "download failed",
                        "Failed to download " + appInstall.getUrl() + " | Error = " + e.getMessage(),
                        "applicationinstallstatus",
                        appInstall.getPackageName()
                ));
            }
            if (downloaded) {
                // Provisioning is checked again here, after a possibly long download. If the
                // device is no longer provisioned, the file is kept but no install is attempted
                // and no message is sent.
                if (DeviceOwner.isDeviceProvisioned(this)) {
                    try {
                        // If the archive cannot be parsed, reading packageName below throws, and
                        // the catch reports "install failed".
                        PackageInfo packageInfo = this.getPackageManager()
                                .getPackageArchiveInfo(file.getPath(), 0);

                        // The result only tells whether the install was started. Completion is not
                        // tracked here.
                        boolean installStarted = DeviceOwner.installPackageKR(this, file.getPath(), packageInfo.packageName);
                        if (!installStarted) {

                            KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                                    "install failed",
                                    "Failed to start installing " + packageInfo.packageName,
                                    "applicationinstallstatus",
                                    appInstall.getPackageName()
                            ));

                            toast(getString(R.string.failed_to_install) + " " + appInstall.getUrl());
                        } else {
                            KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                                    "installing",
                                    "Started installing " + packageInfo.packageName + " (" + packageInfo.versionName + ")",
                                    "applicationinstallstatus",
                                    appInstall.getPackageName()
                            ));
                        }
                    } catch (Exception e) {
                        Timber.d(e);

                        toast(getString(R.string.failed_to_install) + " " + appInstall.getUrl());

                        KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                                "install failed",
                                "Failed to start installing " + appInstall.getUrl(),
                                "applicationinstallstatus",
                                appInstall.getPackageName()
                        ));
                    }
                }
            } else {
                KRPollingJobIntentService.sendDeviceStatusMessage(this, new DeviceStatusMessage(
                        "download failed",
                        "Failed to download " + appInstall.getUrl(),
                        "applicationinstallstatus",
                        appInstall.getPackageName()
                ));
            }
        }
    }

    /**
     * Installs the APK bundled in the assets under the same provisioning condition, showing a
     * toast only on failure.
     */
    private void handleTestAPKInstall() {
        if (DeviceOwner.isDeviceProvisioned(this)) {
            try {
                // Calls DeviceOwner to set the lock-task package list to this single package
                // before the copy and install.
                DeviceOwner.setLockTaskPackages(this, new String[]{"com.android.vending"});
                try {
                    // Copies the asset in 1 KB chunks. A copy failure is only logged, and the
                    // install is then attempted on whatever file is at the target path.
                    InputStream in = getAssets().open("com.velsarel.kiosktest.apk");
                    OutputStream out = new FileOutputStream(getExternalFilesDir(null).toString() + "/com.velsarel.kiosktest.apk");
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Timber.d(e);
                }
                File file = new File(getExternalFilesDir(null).toString(), "com.velsarel.kiosktest.apk");
                PackageInfo packageInfo = this.getPackageManager()
                        .getPackageArchiveInfo(file.getPath(), 0);
                boolean installStarted = DeviceOwner.installPackageKR(this, file.getPath(), packageInfo.packageName);
                if (!installStarted)
                    toast(getString(R.string.failed_to_install_test_apk));
            } catch (Exception e) {
                Timber.d(e);
                toast(getString(R.string.failed_to_install_test_apk));
            }
        }
    }

    // Shows the toast on the main thread from the background worker
    void toast(final CharSequence text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(InstallJobIntentService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Streams the body to the file in 4 KB chunks. Returns true once the stream reaches its end,
     * and false on any IOException. The finally block closes both streams whichever way the method
     * exits.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] fileReader = new byte[4096];

            // contentLength is -1 when the server sends no length. The value is used only in the
            // progress log.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);

            long lastLoggedSize = 0;
            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                outputStream.write(fileReader, 0, read);
                // The count is tested before the current chunk is added. So the first chunk logs
                // 0, and with full 4096-byte chunks the next log comes at the 63rd chunk, when
                // 253952 exceeds 250000.
                if (fileSizeDownloaded - lastLoggedSize > 250000 || fileSizeDownloaded == 0) {
                    Timber.d("file download: " + fileSizeDownloaded + " of " + fileSize + " | " + file.getAbsolutePath());
                    lastLoggedSize = fileSizeDownloaded;
                }
                fileSizeDownloaded += read;
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
