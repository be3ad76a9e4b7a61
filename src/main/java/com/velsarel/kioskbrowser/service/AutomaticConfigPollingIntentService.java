/*
 * Runs queued background work of two kinds: pulling a remote JSON configuration and applying it,
 * and pushing a configuration JSON into a blob container under a freshly chosen id. A download
 * fetches JSON through the Retrofit client, either from the registered-device endpoint or from a
 * configured URL. handleJsonConfigObject then walks every top-level key: recognised preference
 * keys are type-checked and validated into a batch saved at the end, while command keys act at
 * once. A "fileset" key mirrors a blob container into local kiosk storage by listing, deleting
 * local extras, then downloading changed blobs. A static Wi-Fi lock is held during a download, and
 * outcomes reach the UI as EventBus InternalEvents.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.SafeJobIntentService;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.azure.FileSetDownloadResult;
import com.velsarel.kioskbrowser.azure.PreferenceType;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.ConfigPreference;
import com.velsarel.kioskbrowser.helper.ConfigSharedPreferences;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.model.AppInstall;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Work is enqueued only through startPoll or startUploadConfig, which tag the intent with TYPE;
 * onHandleWork dispatches on that tag on a worker thread.
 */
public class AutomaticConfigPollingIntentService extends SafeJobIntentService {
    /**
     * Both enqueue methods pass this same id, so downloads and uploads share one job queue.
     */
    static final int JOB_ID = 8000;

    /**
     * Intent extra key holding TYPE_DOWNLOAD or TYPE_UPLOAD; an intent without it is treated as a
     * download.
     */
    static final String TYPE = "TYPE";

    static final int TYPE_DOWNLOAD = 1;
    static final int TYPE_UPLOAD = 2;

    /**
     * Intent extra key for the boolean forwarded as the force argument of the registered-device
     * config request.
     */
    static final String FORCE_DOWNLOAD = "FORCE_DOWNLOAD";

    /**
     * Tag given to createWifiLock when the shared lock is first built.
     */
    static final String wifiLockTag = "AutomaticConfigPollingWiFiLock";

    /**
     * Static, so the lock is created once and shared by every service instance; onDestroy of any
     * instance releases it.
     */
    private static WifiManager.WifiLock wifiLock;

    /**
     * Non-null only while downloadConfig runs; a download intent handled while it is set is
     * dropped rather than queued again.
     */
    private Intent currentJob = null;

    public AutomaticConfigPollingIntentService() {
    }

    /**
     * Adds the extras to the caller's intent object itself before enqueueing it.
     */
    public static void startPoll(Context context, Intent intent, boolean force) {
        intent.putExtra(TYPE, TYPE_DOWNLOAD);
        intent.putExtra(FORCE_DOWNLOAD, force);
        enqueueWork(context, AutomaticConfigPollingIntentService.class, JOB_ID, intent);
    }

    /**
     * The JSON text travels in the "config" extra and is read back unchanged in onHandleWork.
     */
    public static void startUploadConfig(Context context, Intent intent, String configJson) {
        intent.putExtra(TYPE, TYPE_UPLOAD);
        intent.putExtra("config", configJson);
        enqueueWork(context, AutomaticConfigPollingIntentService.class, JOB_ID, intent);
    }

    // Called on worker thread
    @Override
    protected void onHandleWork(Intent intent) {
        // A missing TYPE extra defaults to TYPE_DOWNLOAD, so such an intent takes this branch.
        if (intent.getIntExtra(TYPE, TYPE_DOWNLOAD) == TYPE_DOWNLOAD) {
            if (currentJob == null) {
                currentJob = intent;
                // downloadConfig catches Exception internally, so for those failures the reset on
                // the next line still runs and later downloads are not blocked.
                downloadConfig(intent.getBooleanExtra(FORCE_DOWNLOAD, false));
                currentJob = null;
            }
        } else if (intent.getIntExtra(TYPE, TYPE_DOWNLOAD) == TYPE_UPLOAD) {
            // Uploads are not guarded by currentJob; each upload intent runs.
            uploadConfig(intent.getStringExtra("config"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock if a download left it held when the service stops.
        keepWiFiOn(false, this);
    }

    /**
     * Does nothing when automatic config is disabled. The Wi-Fi lock is acquired before the
     * network call and released on each exit path: after a handled response, in the inner catch,
     * and in the outer catch.
     */
    private void downloadConfig(boolean force) {
        try {
            if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                keepWiFiOn(true, this.getApplicationContext());

                Call<JsonElement> call;
                // Registered devices ask the service endpoint with subscription key, device UID
                // and force flag; otherwise the raw JSON is fetched from the user-configured URL.
                if(PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {

                    call = KioskBrowser.krClient.getConfig(PreferencesHelper.getInstance().getSubscriptionKey(),
                            PreferencesHelper.getInstance().getDeviceUID(), force);
                } else {
                    // Get config from dynamic Url
                    call = KioskBrowser.krClient.getConfigWithDynamicUrlRaw(PreferencesHelper.getInstance().getAutomaticConfigUrl());

                }

                try {
                    // Synchronous call, acceptable because onHandleWork runs on a worker thread.
                    Response<JsonElement> response = call.execute();
                    Timber.d("Url = " + response.raw().request().url() + " | Status Code = " + response.raw().code());
                    // Retrofit leaves the body null for unsuccessful HTTP statuses, so nothing is
                    // applied then; a body that is not a JSON object makes getAsJsonObject throw,
                    // which the catch below logs.
                    if (response.body() != null) {
                        JsonElement element = response.body();
                        JsonObject jsonObject = element.getAsJsonObject();
                        handleJsonConfigObject(jsonObject);
                    }
                    keepWiFiOn(false, getApplicationContext());
                } catch (Exception ex) {
                    Timber.d(ex);
                    keepWiFiOn(false, getApplicationContext());
                }


            }
        } catch (Exception ex) {
            Timber.d(ex);
            keepWiFiOn(false, getApplicationContext());
        }
    }

    /**
     * Keys are handled in the object's iteration order. Preference values are only collected here
     * and written in one batch after the loop, while command keys such as installs, wipe or
     * fileset run immediately when reached.
     */
    private void handleJsonConfigObject(JsonObject jsonObject) {
        List<ConfigPreference> configPreferences = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            // A null map means the key is not a preference, so it falls through to the command-key
            // checks below.
            PreferenceType.PreferenceTypeMap preferenceType = PreferenceType.getPreferenceTypeMap(entry.getKey());
            if (preferenceType != null) {
                JsonElement jsonElement = entry.getValue();
                // The JSON kind must match the declared type or the entry is dropped silently: for
                // example the string "true" for a Boolean preference is ignored, because strings
                // are accepted only when the type is String.
                if (jsonElement.isJsonPrimitive()) {
                    Type type = preferenceType.type;
                    JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();

                    if (jsonPrimitive.isString()) {
                        if (type.equals(String.class)) {
                            String stringValue = jsonPrimitive.getAsString();
                            boolean isValid = true;
                            if (preferenceType.validationType == PreferenceType.ValidationType.TIME) {
                                // Accepts H:MM or HH:MM with hours 0 to 23, plus the empty string;
                                // "7:05" and "07:05" pass, "24:00" and "7:5" fail.
                                isValid = (stringValue.equals("") || stringValue.matches("^([0-9]|0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$"));
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.SERIAL_SOURCE) {
                                // This check is case-sensitive, unlike the other enumerated values
                                // below.
                                isValid = stringValue.equals("DEFAULT") || stringValue.equals("RIL_SERIAL_NUMBER") || stringValue.equals("RO_SERIAL_NUMBER") || stringValue.equals("SYS_SERIAL_NUMBER");
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.ORIENTATION) {
                                // Matched case-insensitively, then rewritten to the exact stored
                                // spelling, e.g. "reverse portrait" becomes "Reverse Portrait".
                                isValid = (stringValue.toUpperCase().equals("LANDSCAPE") || stringValue.toUpperCase().equals("REVERSE LANDSCAPE") || stringValue.toUpperCase().equals("PORTRAIT") || stringValue.toUpperCase().equals("REVERSE PORTRAIT"));
                                if (isValid) {
                                    //set correct Orientation for saving
                                    if (stringValue.toUpperCase().equals("LANDSCAPE")) {
                                        stringValue = "Landscape";
                                    } else if (stringValue.toUpperCase().equals("REVERSE LANDSCAPE")) {
                                        stringValue = "Reverse Landscape";
                                    } else if (stringValue.toUpperCase().equals("PORTRAIT")) {
                                        stringValue = "Portrait";
                                    } else if (stringValue.toUpperCase().equals("REVERSE PORTRAIT")) {
                                        stringValue = "Reverse Portrait";
                                    }
                                }
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.SCREENSAVER) {
                                // These enumerated checks ignore case but keep the value as
                                // received, so "video" is stored lower-case.
                                isValid = (stringValue.equalsIgnoreCase("IMAGE") || stringValue.equalsIgnoreCase("VIDEO") || stringValue.equalsIgnoreCase("WEBSITE"));
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.USER_AGENT) {
                                isValid = (stringValue.equalsIgnoreCase("DEFAULT") || stringValue.equalsIgnoreCase("DESKTOP") || stringValue.equalsIgnoreCase("CUSTOM"));
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.CACHE_MODE) {
                                isValid = (stringValue.equalsIgnoreCase("LOAD_DEFAULT") || stringValue.equalsIgnoreCase("LOAD_NO_CACHE") || stringValue.equalsIgnoreCase("LOAD_CACHE_ELSE_NETWORK") || stringValue.equalsIgnoreCase("LOAD_CACHE_ONLY"));
                            } else if (preferenceType.validationType == PreferenceType.ValidationType.THEME_COLOUR) {
                                // Lower-cases only for the comparison; the stored value keeps its
                                // original case, e.g. "Teal" is saved as "Teal".
                                isValid = (stringValue.toLowerCase().equals("blue") || stringValue.toLowerCase().equals("cyan") || stringValue.toLowerCase().equals("green") || stringValue.toLowerCase().equals("grey") || stringValue.toLowerCase().equals("orange") || stringValue.toLowerCase().equals("pink") || stringValue.toLowerCase().equals("purple") || stringValue.toLowerCase().equals("red") || stringValue.toLowerCase().equals("teal") || stringValue.toLowerCase().equals("yellow"));
                            }

                            if (isValid) {
                                configPreferences.add(new ConfigPreference(entry.getKey(), stringValue, String.class));
                            }
                        }
                    } else if (jsonPrimitive.isBoolean()) {
                        if (type.equals(Boolean.class)) {
                            // Booleans are passed on as the strings "true" or "false".
                            configPreferences.add(new ConfigPreference(entry.getKey(), jsonPrimitive.getAsString(), Boolean.class));
                        }
                    } else if (jsonPrimitive.isNumber()) {
                        if (type.equals(Integer.class)) {
                            // A number written with a decimal point is passed as its double text,
                            // e.g. 5.0 becomes "5.0"; a whole number keeps its literal text, e.g.
                            // 30 stays "30".
                            if (jsonPrimitive.getAsString().contains(".")) {
                                configPreferences.add(new ConfigPreference(entry.getKey(), String.valueOf(jsonPrimitive.getAsDouble()), Integer.class));
                            } else {
                                configPreferences.add(new ConfigPreference(entry.getKey(), jsonPrimitive.getAsString(), Integer.class));
                            }
                        }
                    }
                } else if (jsonElement.isJsonNull() && preferenceType.nullable) {
                    configPreferences.add(new ConfigPreference(entry.getKey(), "", String.class));
                }
            } else if (entry.getKey().equals("custom_icon_base64")) {
                // Process custom icon base 64 image
                try {
                    // Extract BASE64 image as bytes from JSON
                    String cleanBase64 = entry.getValue().getAsString().replace("data:image/png;base64,", "");
                    // Undecodable input makes decodeByteArray return null; the exception that
                    // follows is caught below and the icon is left unchanged.
                    byte[] bytes = Base64.decode(cleanBase64, Base64.DEFAULT);
                    // Convert byte array to bitmap and save to app root directory
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // Overwrites customicon.png in the storage root; downloadFileSet skips this
                    // name when deleting, so a file-set sync keeps it.
                    File file = new File(StorageHelper.getKioskStorageDirectory(this, StorageHelper.ROOTDIR), "customicon.png");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // PNG is lossless, so Android ignores the quality value for this format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                    }
                    bitmap.recycle();
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            } else if (entry.getKey().equals("licence_key")) {
                // Process licence key activation
                if (!LicenceHelper.getInstance().isActivated()) {
                    String licenceKey = entry.getValue().getAsString();
                    if (licenceKey != null && !licenceKey.equals("")) {
                        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        RemoteCommunication.activateLicence(null, licenceKey, androidId, false);
                    }
                }
            } else if (entry.getKey().equals("disconnect_device")) {
                // process disconnect command
                if (entry.getValue().getAsBoolean()) {
                    PreferencesHelper.getInstance().disconnectFromKR();
                    // After dropping the registration, an immediate poll is started so the new
                    // state is picked up at once.
                    AppState.beginInstantKRPolling(getApplicationContext());
                }
            } else if (entry.getKey().equals("wipe_device")) {
                // Process wipe command
                if (entry.getValue().getAsBoolean()) {
                    // Only records the wipe command; the immediate poll that follows is what acts
                    // on the recorded flag.
                    PreferencesHelper.getInstance().setWipeCommandReceived();
                    AppState.beginInstantKRPolling(getApplicationContext());
                }
            } else if (entry.getKey().equals("install_apps") || entry.getKey().equals("install_update_apps")) {
                // Both keys share this handling; Iterable.forEach needs API 24 on Android, so on
                // older versions the key is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    ArrayList<AppInstall> installs = new ArrayList<>();
                    PackageManager packageManager = getPackageManager();
                    array.forEach(appInfo -> {
                        try {
                            // Each entry must have version, package and url; a missing or mistyped
                            // field skips only that entry via the outer catch.
                            int versionCode = appInfo.getAsJsonObject().get("version").getAsInt();
                            String packageName = appInfo.getAsJsonObject().get("package").getAsString();
                            String url = appInfo.getAsJsonObject().get("url").getAsString();
                            try {
                                PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                                long installVersion = PackageInfoCompat.getLongVersionCode(info);
                                // Queued only when the installed version is lower, e.g. installed
                                // 12 with requested 13 is queued, while 13 or 14 is skipped.
                                if (installVersion < versionCode) {
                                    installs.add(new AppInstall(url, packageName));
                                }
                            } catch (Exception pex) {
                                installs.add(new AppInstall(url, packageName));
                                Timber.d(pex);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    });
                    // All queued packages go to one install-service start; nothing is started for
                    // an empty list.
                    if (installs.size() > 0) {
                        InstallJobIntentService.startInstallService(this, installs);
                    }
                }
            } else if (entry.getKey().equals("uninstall_apps")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    PackageManager packageManager = getPackageManager();
                    array.forEach(appInfo -> {
                        try {
                            String packageName = appInfo.getAsJsonObject().get("package").getAsString();
                            try {
                                // Only uninstall packages that are installed
                                packageManager.getPackageInfo(packageName, 0);
                                DeviceOwner.uninstallPackage(this, packageName);
                            } catch (Exception pex) {
                                Timber.d(pex);
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    });
                }
            } else if (entry.getKey().equals("fileset")) {
                // Expects an object with "sas" and "download"; the sync runs only when forced or
                // when the previous attempt was recorded as failed.
                JsonObject fileSet = entry.getValue().getAsJsonObject();
                String sas = fileSet.getAsJsonPrimitive("sas").getAsString();
                boolean forceDownload = fileSet.getAsJsonPrimitive("download").getAsBoolean();
                if (PreferencesHelper.getInstance().getFileSetDownloadFailed() || forceDownload) {
                    downloadFileSet(sas);
                }

            } else if (entry.getKey().equals("screenshotsas")) {
                // Stored as received; the value is not checked here.
                String sas = entry.getValue().getAsString();
                // Save SAS token for accessing storage used for uploading screenshots
                PreferencesHelper.getInstance().setScreenshotSAS(sas);


            } else if(entry.getKey().equals("heartbeat_http_url")){
                try {

                    String url= entry.getValue().getAsString();
                    // Null or empty URLs leave the stored heartbeat URL unchanged; a JSON null
                    // makes getAsString throw, which is logged.
                    if(url != null && !url.isEmpty()) {
                        PreferencesHelper.getInstance().setHeartbeatHttpUrl(url);
                    }
                } catch(Exception ex){
                    Timber.d(ex);
                }



            }
        }

        // Writes, upgrades and reloads the UI only when at least one preference passed validation.
        if (!configPreferences.isEmpty()) {
            ConfigSharedPreferences.put(configPreferences, PreferenceManager.getDefaultSharedPreferences(KioskBrowser.getInstance().getApplicationContext()));
            PreferencesHelper.getInstance().upgradePreferences();
            EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_PUSH_RELOAD_UI));
        }
    }

    /**
     * Runs in phases: list the remote tree, delete local entries absent from it, then download
     * blobs whose MD5 differs. fsResult carries the resolved kiosk URL, a failure flag and a
     * home-page reload flag. The failure flag is persisted at the end, and the "fileset" handler
     * checks it to retry next poll.
     */
    private void downloadFileSet(String sas) {
        FileSetDownloadResult fsResult = new FileSetDownloadResult();
        try {
            String kioskUrl = PreferencesHelper.getInstance().getKioskUrl();
            fsResult.setKioskUrl(kioskUrl);
            // Replaces "%LOCALCONTENT%/" with the same directory string getFilePathFromFileSetPath
            // uses as its base, so the kiosk URL can be matched against resolved file paths in
            // saveFileSetFilesRecursive.
            if(kioskUrl.contains("%LOCALCONTENT%")) {
                // Resolve the localcontent placeholder with the current local storage path.
                String updatedUrl = PreferencesHelper.getInstance().getKioskUrl().replace("%LOCALCONTENT%" + "/", StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.LOCAL_CONTENT));
                fsResult.setKioskUrl(updatedUrl);
            }

            // The SAS URI alone grants access to the container; no other credentials are supplied.
            CloudBlobContainer blobContainer = new CloudBlobContainer(new URI(sas));

            BlobRequestOptions options = new BlobRequestOptions();
            // Disable MD5 content validation.
            options.setDisableContentMD5Validation(true);

            // fileSet collects paths to keep, built from the remote listing; currentFiles collects
            // what exists locally. Both are compared later as plain strings.
            List<String> fileSet = new ArrayList<>();
            List<String> currentFiles = new ArrayList<>();
            File rootDirectory = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.ROOTDIR));
            String rootDirPath = rootDirectory.getAbsolutePath();
            // Create list of files that are in the cloud as a reference for files to keep
            for (ListBlobItem blobItem : blobContainer.listBlobs()) {
                if (blobItem instanceof CloudBlockBlob) {
                    CloudBlockBlob blockBlob = (CloudBlockBlob) blobItem;
                    String blobName = blockBlob.getName();
                    fileSet.add(rootDirPath + "/" + blobName);
                    Timber.d("File should download (if required) to: " + rootDirPath + "/" + blobName);
                } else if (blobItem instanceof CloudBlobDirectory) {
                    CloudBlobDirectory directory = (CloudBlobDirectory) blobItem;
                    fileSet.add(rootDirPath + "/" + directory.getPrefix());
                    listFileGroupFilesRecursive(directory, fileSet, rootDirPath, fsResult);
                }
            }
            // Stops before any deletion when listing failed, so an incomplete remote listing never
            // causes local files to be removed.
            if (fsResult.downloadFail()) {
                PreferencesHelper.getInstance().setFileSetDownloadFailed(fsResult.downloadFail());
                return;
            }

            // Directories are added with a trailing slash, before their contents.
            fileFolderRecursive(rootDirectory, currentFiles);
            // Keep the top level storage folders themselves
            File customPageError = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.CUSTOM_ERROR_PAGE));
            File customPageDenied = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.CUSTOM_DENIED_PAGE));

            File localContent = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.LOCAL_CONTENT));
            File screenSaverRootPath = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.SCREENSAVER));

            File screenShotPath = new File(StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.SCREENSHOTS));
            // Adds the top-level storage folders to the keep list so they survive even when the
            // container has nothing under them.
            fileSet.add(customPageError.getAbsolutePath() + "/");
            fileSet.add(customPageDenied.getAbsolutePath() + "/");
            fileSet.add(localContent.getAbsolutePath() + "/");
            fileSet.add(screenSaverRootPath.getAbsolutePath() + "/");
            fileSet.add(screenShotPath.getAbsolutePath() + "/");

            // Now we have compared files, delete any not in the sas used by the file set compared to those in local storage

            List<String> filesToDelete = new ArrayList<>();
            // currentFiles followed by fileSet; removeAll on the next step strips every occurrence
            // of each keep path, leaving only local entries absent remotely.
            filesToDelete.addAll(currentFiles);
            filesToDelete.addAll(fileSet);

            // Example: local [a, b/, b/c] with keep list [a] leaves [b/, b/c] to delete.
            filesToDelete.removeAll(fileSet);

            for (String fileName : filesToDelete) {
                // don't delete custom Icon
                if (!fileName.toLowerCase().contains("customicon.png")) {
                    deleteLocalFile(fileName);
                    Timber.d("Deleting file: %s", fileName);
                    // Deleting anything under a path containing "screensaver" tells the
                    // screensaver to close.
                    if (fileName.toLowerCase().contains("screensaver")) {
                        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_EXIT_SCREENSAVER));
                    }
                }
            }

            // Now download the updated or new files.
            for (ListBlobItem blobItem : blobContainer.listBlobs()) {
                if (blobItem instanceof CloudBlockBlob) {
                    CloudBlockBlob blockBlob = (CloudBlockBlob) blobItem;

                    boolean shouldDownload = true;
                    // Compare the MD5 to the file set md5 and if it's the same, don't download
                    blockBlob.downloadAttributes();
                    String sasmd5 = blockBlob.getMetadata().get("MD5");

                    String blobName = blockBlob.getName();

                    // Returns null for names that resolve outside their storage folder; such blobs
                    // are skipped.
                    String absoluteFileName = getFilePathFromFileSetPath(blobName);
                    if (absoluteFileName == null) {
                        Timber.d("Skipping file outside storage directory: %s", blobName);
                        continue;
                    }

                    // A missing local file makes this throw; the catch only logs, so
                    // shouldDownload stays true and the file is fetched.
                    try (FileInputStream in = new FileInputStream(absoluteFileName)) {
                        if (StorageHelper.md5(in).equals(sasmd5)) {
                            shouldDownload = false;
                            Timber.d("File is identical, do not download: %s", absoluteFileName);
                        }
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }


                    if (shouldDownload) {
                        Timber.d("Attempting file download: %s", absoluteFileName);
                        try {
                            File file = new File(absoluteFileName);
                            // Creates missing parent folders so nested blob names can be written.
                            com.google.common.io.Files.createParentDirs(file);
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                blockBlob.download(out, null, options, null);
                            }
                            Timber.d("Downloaded: %s", absoluteFileName);
                            // Each top-level file written triggers a UI reload event.
                            EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_PUSH_RELOAD_UI));
                        } catch (Exception ex) {
                            Timber.d("Failed to download: %s", absoluteFileName);
                            // One failed file marks the whole set failed but the loop continues
                            // with the rest.
                            fsResult.setDownloadFail(true);
                        }
                    }
                } else if (blobItem instanceof CloudBlobDirectory) {
                    saveFileSetFilesRecursive((CloudBlobDirectory) blobItem, fsResult);
                }
            }
            // The flag is set only in saveFileSetFilesRecursive, when a downloaded file's path
            // equals the resolved kiosk URL.
            if(fsResult.reloadHomePage()) {
                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_RELOAD_HOME_PAGE));
            }
        } catch (Exception ex) {
            Timber.d(ex);
            // Any other exception in these phases, such as an invalid SAS URI, also counts as
            // failure.
            fsResult.setDownloadFail(true);
        }

        // Persisted on both outcomes, so a fully successful run clears an earlier failure.
        PreferencesHelper.getInstance().setFileSetDownloadFailed(fsResult.downloadFail());


    }

    /**
     * The sasUrl parameter receives the local root path from downloadFileSet, and every blob name
     * and directory prefix is appended to it. Any listing exception sets the failure flag, which
     * makes downloadFileSet stop before deleting.
     */
    private void listFileGroupFilesRecursive(CloudBlobDirectory cloudBlobDirectory, List<String> fileList, String sasUrl, FileSetDownloadResult fsResult) {
        try {
            for (ListBlobItem blobItem : cloudBlobDirectory.listBlobs()) {
                if (blobItem instanceof CloudBlockBlob) {
                    CloudBlockBlob blockBlob = (CloudBlockBlob) blobItem;
                    blockBlob.downloadAttributes();


                    String blobName = blockBlob.getName();
                    fileList.add(sasUrl + "/" + blobName);
                    Timber.d("File should download (if required) to: " + sasUrl + "/" + blobName);

                } else if (blobItem instanceof CloudBlobDirectory) {
                    CloudBlobDirectory directory = (CloudBlobDirectory) blobItem;
                    fileList.add(sasUrl + "/" + directory.getPrefix());
                    listFileGroupFilesRecursive(directory, fileList, sasUrl, fsResult);
                }
            }

        } catch (Exception ex) {
            Timber.d(ex);
            fsResult.setDownloadFail(true);
        }
    }

    /**
     * Mirrors one remote directory level at a time, recursing into subdirectories; errors set the
     * failure flag but do not stop the caller's outer loop.
     */
    private void saveFileSetFilesRecursive(CloudBlobDirectory cloudBlobDirectory, FileSetDownloadResult fsResult) {
        BlobRequestOptions options = new BlobRequestOptions();
        // Disable MD5 content validation.
        options.setDisableContentMD5Validation(true);

        try {
            for (ListBlobItem blobItem : cloudBlobDirectory.listBlobs()) {
                if (blobItem instanceof CloudBlockBlob) {
                    CloudBlockBlob blockBlob = (CloudBlockBlob) blobItem;
                    // Compare the MD5 to the file set md5 and if it's the same, don't download
                    blockBlob.downloadAttributes();
                    // A null "MD5" entry never matches the local hash, so such blobs are always
                    // downloaded.
                    String sasmd5 = blockBlob.getMetadata().get("MD5");

                    String blobName = blockBlob.getName();

                    String absoluteFileName = getFilePathFromFileSetPath(blobName);
                    if (absoluteFileName == null) {
                        Timber.d("Skipping file outside storage directory: %s", blobName);
                        continue;
                    }

                    boolean shouldDownload = true;

                    try (FileInputStream in = new FileInputStream(absoluteFileName)) {
                        if (StorageHelper.md5(in).equals(sasmd5)) {
                            shouldDownload = false;
                            Timber.d("File is identical, do not download: %s", absoluteFileName);
                        }
                    } catch (Exception ex) {
                        Timber.d("File not found: %s", absoluteFileName);
                    }

                    // Blobs whose path contains placeholderkbremote.txt are never downloaded; only
                    // their folder is created, in the directory branch below.
                    if (absoluteFileName.contains("placeholderkbremote.txt")) {
                        shouldDownload = false;
                    }
                    if (shouldDownload) {
                        Timber.d("Attempting file download: %s", absoluteFileName);
                        try {
                            // Exits the screensaver before a screensaver file is overwritten.
                            if (getFileTypeFromFileSetPath(blobName) == StorageHelper.SCREENSAVER) {
                                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_EXIT_SCREENSAVER));
                            }
                            File file = new File(absoluteFileName);
                            // Both sides are absolute paths built from the same base directories,
                            // so equality means the home page file itself is being replaced.
                            if(fsResult.getKioskUrl().equals(absoluteFileName)) {
                                Timber.d("file group download, reload home page");
                                fsResult.setReloadHomePage(true);
                            }
                            com.google.common.io.Files.createParentDirs(file);
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                blockBlob.download(out, null, options, null);
                            }
                        } catch (Exception ex) {
                            Timber.d("Failed to download file: %s", absoluteFileName);
                            fsResult.setDownloadFail(true);
                        }
                    }
                } else if (blobItem instanceof CloudBlobDirectory) {
                    CloudBlobDirectory directory = (CloudBlobDirectory) blobItem;
                    // Resolves the directory prefix like a file path and skips it when it falls
                    // outside storage.
                    String httpPath = getFilePathFromFileSetPath(directory.getPrefix());
                    if (httpPath == null) {
                        Timber.d("Skipping folder outside storage directory: %s", directory.getPrefix());
                        continue;
                    }
                    // Trailing slash removed so File names the folder itself.
                    if (httpPath.endsWith("/")) {
                        httpPath = httpPath.substring(0, httpPath.length() - 1);
                    }
                    File file = new File(httpPath);
                    // createParentDirs makes only the ancestors; mkdir then creates the folder, so
                    // empty remote folders also exist locally.
                    if (!file.exists()) {
                        Files.createParentDirs(file);
                        if (!file.exists()) {
                            file.mkdir();
                        }
                    }
                    saveFileSetFilesRecursive(directory, fsResult);

                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
            fsResult.setDownloadFail(true);
        }
    }

    /**
     * Directories are recorded with a trailing slash and files without one. A null result from
     * listFiles throws, which downloadFileSet's catch records as a failed download.
     */
    private void fileFolderRecursive(File directoryToSearch, List<String> fileNames) {
        for (final File fileEntry : directoryToSearch.listFiles()) {
            if (fileEntry.isDirectory()) {
                fileNames.add(fileEntry.getAbsolutePath() + "/");
                fileFolderRecursive(fileEntry, fileNames);
            } else {
                fileNames.add(fileEntry.getAbsolutePath());
            }
        }
    }

    /**
     * Accepts paths with or without a trailing slash. A directory is emptied first because
     * File.delete removes only empty directories; failures are logged, never rethrown.
     */
    private void deleteLocalFile(String filename) {
        try {
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length() - 1);
            }
            File file = new File(filename);
            if (file.isDirectory()) {
                recursiveDelete(file);
            }
            file.delete();
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Depth-first: subdirectories are emptied before each is removed, so the final delete of this
     * folder can succeed.
     */
    private void recursiveDelete(File file) {
        try {
            for (File subFile : file.listFiles()) {
                if (subFile.isDirectory()) {
                    recursiveDelete(subFile);
                } else {
                    subFile.delete();
                }
            }
            file.delete();
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Maps a blob name's first path segment to a storage type; any other name maps to ROOTDIR.
     */
    private int getFileTypeFromFileSetPath(String fileSetPath) {
        int type = StorageHelper.ROOTDIR;
        if (fileSetPath.startsWith("localcontent/")) {
            type = StorageHelper.LOCAL_CONTENT;
        } else if (fileSetPath.startsWith("screensaver/")) {
            type = StorageHelper.SCREENSAVER;
        } else if (fileSetPath.startsWith("errorpage/")) {
            type = StorageHelper.CUSTOM_ERROR_PAGE;
        } else if (fileSetPath.startsWith("accessdenied/")) {
            type = StorageHelper.CUSTOM_DENIED_PAGE;
        }
        return type;
    }

    /**
     * Chooses the base directory by prefix, removes the prefix, and concatenates the remainder
     * onto the base with no separator. Returns null when the result escapes the base, e.g.
     * "localcontent/../../x".
     */
    private String getFilePathFromFileSetPath(String fileSetPath) {
        String baseDirectory = StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.ROOTDIR);
        String relativePath = fileSetPath;
        if (fileSetPath.startsWith("localcontent/")) {
            baseDirectory = StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.LOCAL_CONTENT);
            relativePath = fileSetPath.replace("localcontent/", "");
        } else if (fileSetPath.startsWith("screensaver/")) {
            baseDirectory = StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.SCREENSAVER);
            relativePath = fileSetPath.replace("screensaver/", "");
        } else if (fileSetPath.startsWith("errorpage/")) {
            baseDirectory = StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.CUSTOM_ERROR_PAGE);
            relativePath = fileSetPath.replace("errorpage/", "");
        } else if (fileSetPath.startsWith("accessdenied/")) {
            baseDirectory = StorageHelper.getKioskStorageDirectory(KioskBrowser.getInstance().getApplicationContext(), StorageHelper.CUSTOM_DENIED_PAGE);
            relativePath = fileSetPath.replace("accessdenied/", "");
        }
        String absoluteFilename = baseDirectory + relativePath;
        if (!isInsideDirectory(baseDirectory, absoluteFilename)) {
            return null;
        }
        return absoluteFilename;
    }

    /**
     * Canonicalises both paths, resolving ".." and symlinks. A separator is appended before the
     * prefix test so a sibling such as "/data/kiosk2" does not count as inside "/data/kiosk". An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDirectory, String path) {
        try {
            String base = new File(baseDirectory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException ex) {
            Timber.d(ex);
            return false;
        }
    }


    /**
     * Picks an unused id, uploads the JSON text as "<id>.json", sets its content type, and posts
     * success carrying the id. An exception or a null id posts a failure event instead.
     */
    private void uploadConfig(String configJson) {
        String sasJsonConfig = "https://blobstore.example/jsonconfig?sv=2025-07-05&spr=https&st=2026-05-20T19%3A49%3A54Z&se=2040-05-21T19%3A49%3A00Z&sr=c&sp=racw&sig=SAS_SIGNATURE_PLACEHOLDER";
        try {
            CloudBlobContainer blobContainer = new CloudBlobContainer(new URI(sasJsonConfig));

            String configString = GenerateUniqueConfigString(blobContainer);
            if (configString != null) {
                CloudBlockBlob blob = blobContainer.getBlockBlobReference(configString + ".json");
                blob.uploadText(configJson);
                // The content type is set locally after the upload and only takes effect once
                // uploadProperties sends it.
                blob.getProperties().setContentType("application/json");
                blob.uploadProperties();
                EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_JSON_UPLOAD_SUCCESS, configString));
                return;

            }
        } catch (
                Exception ex) {
            Timber.d(ex);
        }

        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_JSON_UPLOAD_FAIL));
    }

    // Generates random ids until one is found that has no existing config blob in the container.
    // Returns null if the container cannot be queried.
    private static String GenerateUniqueConfigString(CloudBlobContainer blobContainer) {
        boolean unique = false;
        String configId = null;
        while (!unique) {
            try {
                String testNewId = generateRandomString(4);
                CloudBlockBlob blob = blobContainer.getBlockBlobReference(testNewId + ".json");
                if (!blob.exists()) {
                    configId = testNewId;
                    unique = true;
                }
            } catch (Exception ex) {
                Timber.d(ex);
                break;
            }
        }
        return configId;

    }

    /**
     * Draws each character uniformly from a 31-character alphabet without 0, 1, I, L or O; a
     * length of zero returns an empty string.
     */
    public static String generateRandomString(int length) {
        StringBuilder builder = new StringBuilder();

        String characters = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"; //Characters allowed in the generated id

        Random r = new Random();

        for (int i = 0; i < length; i++) {
            builder.append(characters.charAt(r.nextInt(characters.length())));
        }
        return builder.toString();
    }

    /**
     * The shared lock is built on first use from the application context. If WifiManager is
     * unavailable the call does nothing and creation is retried next time. Acquire runs only when
     * not held and release only when held, so repeated calls with the same flag have no further
     * effect.
     */
    @SuppressWarnings("Deprecation")
    public static void keepWiFiOn(boolean on, Context context) {
        try {
            if (wifiLock == null) {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    // WIFI_MODE_FULL is deprecated, which is why the deprecation warning is
                    // suppressed on this method.
                    wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
                }
            }
            if (wifiLock != null) {
                if (on && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Timber.d("Acquired WiFi Lock");
                } else if (!on && wifiLock.isHeld()) {
                    wifiLock.release();
                    Timber.d("Released WiFi Lock");
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

}
