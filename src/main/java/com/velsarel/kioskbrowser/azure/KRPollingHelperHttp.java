/*
 * Builds a JSON snapshot of the device, network, battery, location, licence and installed-app
 * state, and posts it as a heartbeat through the shared Retrofit client. reportDeviceInfo drives
 * the whole flow. It can hold a Wi-Fi lock for the request. It sends the installed-application
 * list only when a SHA-256 fingerprint of package/version pairs differs from the cached one. It
 * records the outcome in KioskBrowser's static heartbeat flags. After a 2xx response it caches the
 * new fingerprint, may start a wipe, and may register the device with the stored provisioning key.
 * The Wi-Fi lock is one static instance shared by every caller of keepWiFiOn.
 */
package com.velsarel.kioskbrowser.azure;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.NetworkHelper;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.model.DeviceStatusMessage;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.DeviceState;
import com.velsarel.kioskbrowser.util.Misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Reports device info as an HTTP heartbeat. The heartbeat URL is supplied by
 * {@link PreferencesHelper}.
 */
public class KRPollingHelperHttp {

    /**
     * Content type for every heartbeat body, so the JSON string is sent as UTF-8 encoded JSON.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Tag passed to createWifiLock when keepWiFiOn first builds the shared lock.
     */
    static final String wifiLockTag = "KRPollingWiFiLock";
    // Reuse WiFilock
    private static WifiManager.WifiLock wifiLock = null;

    /**
     * Returns true only when the server answered with a 2xx status and the follow-up steps
     * finished without throwing. Any exception, including a non-2xx status, returns false and sets
     * heartbeatFail and heartbeatFailMessage. The call blocks on network I/O, and on the main
     * thread it only logs an error and carries on. A null deviceStatusMessage just leaves out the
     * devicestatusmessage field.
     */
    public static boolean reportDeviceInfo(Context context, boolean keepWiFi,
                                           DeviceStatusMessage deviceStatusMessage) {
        boolean success = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.e("Running on main thread");
        }
        try {
            String pushyToken = "";
            // A push token is fetched only for remotely registered devices. A registration failure
            // is logged and leaves the token empty, which later omits the pushytoken field.
            if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                try {
                    if (!Pushy.isRegistered(context)) {
                        pushyToken = Pushy.register(context);
                    } else {
                        pushyToken = Pushy.getDeviceCredentials(context).token;
                    }
                } catch (PushyException e) {
                    Timber.d(e);
                }
            }
            // On success the lock is released unconditionally further down. On failure it is
            // released only when keepWiFi was set.
            if (keepWiFi) KRPollingHelperHttp.keepWiFiOn(true, context);
            // Set before any field is gathered, so it stays true even if building the payload
            // throws.
            KioskBrowser.heartbeatConnectionAttempted = true;

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("identifier", PreferencesHelper.getInstance().getDeviceUID());
            String serialNumber = Misc.getManufacturerSerialNumber(PreferencesHelper.getInstance().getSerialNumberSource());
            // An unavailable serial is sent as an empty string rather than being left out.
            if (serialNumber == null) serialNumber = "";
            jsonParam.put("kiosktype", "KB");
            jsonParam.put("serial", serialNumber);
            jsonParam.put("androidversion", Build.VERSION.RELEASE);
            jsonParam.put("model", Build.MODEL);
            jsonParam.put("kioskversion", "2.9.9 (Build 426)");
            jsonParam.put("kioskpackage", "com.velsarel.kioskbrowser");
            jsonParam.put("build", 426);
            jsonParam.put("brand", Build.BRAND);
            jsonParam.put("buildnumber", Build.DISPLAY);
            jsonParam.put("timezone", TimeZone.getDefault().getID());
            jsonParam.put("provisioned", DeviceOwner.isDeviceProvisioned(context));
            jsonParam.put("systemupdatepending", DeviceOwner.isSystemUpdatePending(context));
            jsonParam.put("wifinetwork", NetworkHelper.getWIFISSID(context));
            jsonParam.put("macaddress", NetworkHelper.getMacAddress(context));
            jsonParam.put("imei", NetworkHelper.getIMEI(context));
            jsonParam.put("screenon", AppState.isScreenOn(context));
            jsonParam.put("defaultlauncher", AppState.getDefaultLauncher(context));
            jsonParam.put("simserial", NetworkHelper.getSimSerialNumber(context));
            jsonParam.put("simoperator", NetworkHelper.getNetworkOperatorName(context));
            jsonParam.put("connectiontype", NetworkHelper.getNetworkClass(context));
            jsonParam.put("permissionsgranted", Permissions.allPermissionsGranted(context));

            boolean charging = false;
            int batteryLevel = 0;
            // Without a bundle, battery defaults to level 0 and not charging. The bundle holds
            // both values as strings, so they are parsed here. A missing or non-numeric level
            // throws and fails the whole heartbeat.
            Bundle bundle = DeviceState.GetBatteryInfo(context);
            if (bundle != null) {
                batteryLevel = Integer.valueOf(bundle.getString("batteryLevel"));
                charging = Boolean.valueOf(bundle.getString("charging"));
            }

            // Installed Apps: only send when the APK population changes
            String cachedAppsFingerprint = PreferencesHelper.getInstance().getInstalledAppsFingerprintCache();
            String liveAppsFingerprint = getInstalledAppsFingerprint(context);
            // Example: if cached and live digests match, an empty array is sent. Installing or
            // upgrading an app changes the live digest, so the full list goes out. An empty live
            // fingerprint, returned when hashing fails, also sends an empty array and leaves the
            // cache untouched.
            boolean includeInstalledApps = liveAppsFingerprint != null
                    && !liveAppsFingerprint.isEmpty()
                    && !liveAppsFingerprint.equals(cachedAppsFingerprint);
            if (includeInstalledApps) {
                jsonParam.put("installedapplications", getInstalledApplicationsForDeviceInfoJSON(context));
                // Remove the legacy installed-apps cache if it is still present
                PreferencesHelper.getInstance().clearInstalledAppsCacheLegacyIfPresent();
            } else {
                // Unchanged or unknown: send an empty array
                jsonParam.put("installedapplications", new JSONArray());
            }

            jsonParam.put("batterylevel", batteryLevel);
            jsonParam.put("ischarging", charging);
            // Coordinates default to 0/0. The in-app last location takes priority. Otherwise the
            // passive provider's last known fix is used, but only when fine-location permission is
            // granted.
            jsonParam.put("latitude", 0);
            jsonParam.put("longitude", 0);
            if (KioskActivity.mLastLocation != null) {
                jsonParam.remove("latitude");
                jsonParam.remove("longitude");
                jsonParam.put("latitude", KioskActivity.mLastLocation.getLatitude());
                jsonParam.put("longitude", KioskActivity.mLastLocation.getLongitude());
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    // Any exception while reading the passive fix is logged and keeps the 0/0
                    // defaults.
                    Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (lastKnownLocation != null) {
                        jsonParam.remove("latitude");
                        jsonParam.remove("longitude");
                        jsonParam.put("latitude", lastKnownLocation.getLatitude());
                        jsonParam.put("longitude", lastKnownLocation.getLongitude());
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }
            jsonParam.put("subscriptionkey", PreferencesHelper.getInstance().getSubscriptionKey());
            // A null licence key is sent as an empty string.
            jsonParam.put("licencekey", LicenceHelper.getInstance().getLicenceKey() == null ? "" : LicenceHelper.getInstance().getLicenceKey());
            jsonParam.put("intrial", LicenceHelper.getInstance().isRunningInTrialMode());
            jsonParam.put("wipecommandreceived", PreferencesHelper.getInstance().getWipeCommandReceived());
            jsonParam.put("defaultuseragent", PreferencesHelper.getInstance().getDefaultUserAgent());
            jsonParam.put("lasturlloaded", KioskActivity.lastUrlLoaded);
            // Devices at API level 25 or below report idlemode as false.
            if (Build.VERSION.SDK_INT > 25) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                jsonParam.put("idlemode", powerManager.isDeviceIdleMode());
            } else {
                jsonParam.put("idlemode", false);
            }
            if (deviceStatusMessage != null) {
                // Rebuilding from the string nests an independent JSONObject holding the message's
                // JSON.
                jsonParam.put("devicestatusmessage", new JSONObject(deviceStatusMessage.toJsonObject().toString()));
                Timber.d("deviceStatusMessage %s", deviceStatusMessage.status);
            }
            if (!pushyToken.isEmpty()) {
                jsonParam.put("pushytoken", pushyToken);
            }

            String heartbeatUrl = PreferencesHelper.getInstance().getHeartbeatHttpUrl();
            int status = postHeartbeat(heartbeatUrl, jsonParam.toString());
            // A status outside 200–299 throws here. The fingerprint caching, wipe and registration
            // steps below are then skipped, and the heartbeat counts as failed.
            if (status < 200 || status >= 300) {
                throw new Exception("HeartBeat HTTP " + status);
            }
            // Cached only once the server has taken the list, so a failed heartbeat sends it again.
            if (includeInstalledApps) {
                PreferencesHelper.getInstance().setInstalledAppsFingerprintCache(liveAppsFingerprint);
            }

            // The wipe flag has already been reported in the payload before the wipe starts.
            if (PreferencesHelper.getInstance().getWipeCommandReceived()) {
                DeviceOwner.wipeDevice(context);
            }

            // Not yet paired or registered: register with the stored provisioning key
            if (!PreferencesHelper.getInstance().isRemotelyPairedOrRegistered() && PreferencesHelper.getInstance().getProvisioningRegistrationKey() != null && !PreferencesHelper.getInstance().getProvisioningRegistrationKey().equals("")) {
                // Runs only with a non-empty provisioning key. When the device is neither paired
                // nor KR-registered and the key passes isKRRegistrationKey, this and the next
                // block both call registerDevice with the same key.
                KRCommunication.registerDevice(PreferencesHelper.getInstance().getProvisioningRegistrationKey(), true);
            }

            if (!PreferencesHelper.getInstance().isRemotelyRegisteredToKR() && PreferencesHelper.getInstance().getProvisioningRegistrationKey() != null && Misc.isKRRegistrationKey(PreferencesHelper.getInstance().getProvisioningRegistrationKey())) {
                // The stored key is a KR registration key, so register the device with KR
                KRCommunication.registerDevice(PreferencesHelper.getInstance().getProvisioningRegistrationKey(), true);
            }

            // Reached only after a 2xx response and the follow-up steps.
            KioskBrowser.heartbeatFail = false;
            KRPollingHelperHttp.keepWiFiOn(false, context);

            success = true;
        } catch (Exception e) {
            Timber.d(e);
            KioskBrowser.heartbeatFail = true;
            KioskBrowser.heartbeatFailMessage = e.getMessage();
            if (keepWiFi) KRPollingHelperHttp.keepWiFiOn(false, context);
        }
        return success;
    }

    /**
     * Executes the call synchronously and returns only the HTTP status. Body and error body are
     * both closed in finally, so the response is released whatever the code. Network errors
     * propagate to reportDeviceInfo's catch.
     */
    private static int postHeartbeat(String url, String jsonBody) throws Exception {
        Response<ResponseBody> resp = KioskBrowser.krClient
                .heartbeat(url, RequestBody.create(JSON_MEDIA_TYPE, jsonBody))
                .execute();
        try {
            return resp.code();
        } finally {
            if (resp.body() != null) resp.body().close();
            if (resp.errorBody() != null) resp.errorBody().close();
        }
    }

    // Order-independent digest of package + versionCode pairs; apps are sorted by
    // package name first so the list order does not affect the result.
    private static String getInstalledAppsFingerprint(Context context) {
        // Any failure listing apps or creating the digest returns "". reportDeviceInfo treats that
        // as unknown and sends no list.
        try {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> apps = new ArrayList<>(
                Misc.getInstalledAppsRevised(context).getAllApplications());
            // Null entries and null package names compare as "", so sorting never throws on them.
            // Hashing then skips them.
            Collections.sort(apps, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo a, ApplicationInfo b) {
                    String pa = (a != null && a.packageName != null) ? a.packageName : "";
                    String pb = (b != null && b.packageName != null) ? b.packageName : "";
                    return pa.compareTo(pb);
                }
            });
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (ApplicationInfo app : apps) {
                if (app == null || app.packageName == null) {
                    continue;
                }
                long versionCode = 0;
                // A package whose info cannot be read is hashed with versionCode 0, so one bad
                // package doesn't fail the fingerprint.
                try {
                    PackageInfo pi = pm.getPackageInfo(app.packageName, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = pi.getLongVersionCode();
                    } else {
                        versionCode = pi.versionCode;
                    }
                } catch (Exception ignored) {
                }
                // Example: package a.b at version 42 feeds "a.b:42;" into the digest. The colon
                // and trailing semicolon keep names and versions of consecutive entries from
                // running together.
                String line = app.packageName + ":" + versionCode + ";";
                digest.update(line.getBytes(StandardCharsets.UTF_8));
            }
            return Misc.bytesToHex(digest.digest());
        } catch (Exception e) {
            Timber.d(e);
            return "";
        }
    }

    /**
     * Builds one object per installed app with package name, label, system flags, launchability
     * and version. An app whose label or basic fields fail is dropped. An app whose package info
     * fails is kept without version fields.
     */
    private static JSONArray getInstalledApplicationsForDeviceInfoJSON(Context context) {
        JSONArray jsonArray = new JSONArray();
        List<ApplicationInfo> pkgAppsList = Misc.getInstalledAppsRevised(context).getAllApplications();
        PackageManager packageManager = context.getPackageManager();
        for (ApplicationInfo appInfo : pkgAppsList) {
            try {
                JSONObject jsonObject = new JSONObject();
                String label = appInfo.loadLabel(packageManager).toString();
                jsonObject.put("packagename", appInfo.packageName);
                jsonObject.put("label", label);
                // systemapp is true for preinstalled apps, including those updated since.
                // systemupdatedapp is true only for the updated ones.
                jsonObject.put("systemapp", !((appInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0));
                jsonObject.put("systemupdatedapp", !((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0));
                jsonObject.put("launchable", (packageManager.getLaunchIntentForPackage(appInfo.packageName) != null));

                try {
                    PackageInfo info = packageManager.getPackageInfo(appInfo.packageName, 0);
                    jsonObject.put("version", info.versionName);
                    // This sends the int versionCode field. The fingerprint uses the long version
                    // code on Android P and later.
                    jsonObject.put("versioncode", info.versionCode);
                } catch (Exception e2) {
                    Timber.d(e2);
                }
                jsonArray.put(jsonObject);
            } catch (Exception e3) {
                Timber.d(e3);
            }
        }
        return jsonArray;
    }

    /**
     * Creates the lock once from the application context, then acts only on a change of state. The
     * isHeld checks keep at most one acquire outstanding, so a single false call releases it, and
     * repeated calls with the same state do nothing. Errors are only logged.
     */
    public static void keepWiFiOn(boolean state, Context context) {
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
                }
            }
            if (wifiLock != null) {
                if (state && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Timber.d("Acquired WiFi Lock");
                } else if (!state && wifiLock.isHeld()) {
                    wifiLock.release();
                    Timber.d("Released WiFi Lock");
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }
}
