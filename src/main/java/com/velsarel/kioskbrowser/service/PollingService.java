/*
 * Sends a device heartbeat to a remote web API and applies its reply. onHandleIntent holds a Wi-Fi
 * lock, raises the static locked flag and runs UpdateDeviceConnStatus. That method builds a
 * form-encoded POST of device state: battery, location, focus, screen, network type, security
 * modes and the last loaded page. It tries up to three times and switches to a backup endpoint
 * after a TLS handshake failure. A successful reply stores the returned values through setSasPref,
 * clears the error status in RemoteCommunication and stamps the last successful update time, and
 * any parsed reply may unpair the device; the Wi-Fi lock is released in onDestroy.
 */
package com.velsarel.kioskbrowser.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.azure.RemotePrefs;
import com.velsarel.kioskbrowser.azure.UpdateResult;
import com.velsarel.kioskbrowser.helper.NetworkHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceState;
import com.velsarel.kioskbrowser.util.Parameters;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import timber.log.Timber;

public class PollingService extends IntentService {

    /**
     * Raised while a heartbeat is being processed and lowered when it ends, when it fails or when
     * the service is destroyed; being public and static, it can be read without a service
     * instance.
     */
    public static Boolean locked = false;
    final String wifiLockTag = "PollingServiceWiFiLock";
    private WifiManager.WifiLock wifiLock;

    public PollingService() {
        super("PollingService");
    }

    /**
     * Runs on the IntentService worker thread, so the blocking network calls stay off the main
     * thread. The first attempt always uses the primary endpoint (useSSL true). The Wi-Fi lock
     * taken here is not released at the end of this method but in onDestroy, which IntentService
     * reaches once its queue is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            keepWiFiOn(true);
            locked = true;
            PollingService.UpdateDeviceConnStatus(this, true);
            // Called after the heartbeat, so the intent delivered through PollingAlarmReceiver is
            // completed only once the network work is done.
            PollingAlarmReceiver.completeWakefulIntent(intent);
            locked = false;
            Timber.d("onHandleIntent() finished");

        } catch (Exception Ex) {
            Timber.d(Ex, Ex.getMessage());
            locked = false;
        }

    }

    /**
     * Makes up to three POST attempts and stops at the first one that gets HTTP 200 with a
     * parseable body, whether or not the server reports an update. When useSSL is true, the
     * primary endpoint is used and companykey is added; when it is false, the backup endpoint is
     * used without the company key. Each failure records its message through
     * setHeartbeatStatus(true, ...), so if every attempt fails, the last failure's text remains.
     */
    public static void UpdateDeviceConnStatus(Context context, Boolean useSSL) {

        boolean success = false;

        SharedPreferences kbremotePrefs = context.getSharedPreferences("RemoteV2", Context.MODE_PRIVATE);
        PreferencesHelper preferencesHelper = PreferencesHelper.init(context);

        HttpURLConnection urlConnection = null;

        try {

            // The wait between attempts doubles. Attempt 0 fails, wait 2000 ms; attempt 1 fails,
            // wait 4000 ms; attempt 2 fails, no wait and the loop ends.
            long timeToSleep = 2000;
            for (int i = 0; i < 3; i++) {

                try {

                    Timber.d("Polling attempt " + String.valueOf(i));

                    // The parameter list is rebuilt on each attempt, so a retry picks up a changed
                    // useSSL, battery or location value.
                    List<Pair<String, String>> parameters = new ArrayList<>();
                    parameters.add(new Pair<>("identifier", kbremotePrefs.getString("device_uid", "")));
                    if (useSSL)
                        parameters.add(new Pair<>("companykey", kbremotePrefs.getString("company_key", "")));

                    Bundle batteryInfo = DeviceState.GetBatteryInfo(context);
                    // Location is sent only when battery info is available and a last location
                    // exists; otherwise both coordinates are left out.
                    if (batteryInfo != null) {

                        parameters.add(new Pair<>("battery", batteryInfo.getString("batteryLevel")));
                        parameters.add(new Pair<>("charging", batteryInfo.getString("charging")));
                        if (KioskActivity.mLastLocation != null) {
                            parameters.add(new Pair<>("latitude", String.valueOf(KioskActivity.mLastLocation.getLatitude())));
                            parameters.add(new Pair<>("longitude", String.valueOf(KioskActivity.mLastLocation.getLongitude())));
                        }

                    }

                    parameters.add(new Pair<>("infocus", KioskActivity.inFocus.toString()));
                    Boolean screenOn = AppState.isScreenOn(context);
                    parameters.add(new Pair<>("screenon", screenOn.toString()));
                    parameters.add(new Pair<>("lastsuccessfulpageload", KioskActivity.lastSuccessfulPageLoad));

                    // Network type is optional: if it can't be determined, the parameter is simply
                    // omitted and the heartbeat still goes out.
                    try {
                        String connType = NetworkHelper.getNetworkClass(context);
                        parameters.add(new Pair<>("connectiontype", connType));
                    } catch (Exception Ex) {
                    }

                    parameters.add(new Pair<>("knoxstatus", String.valueOf(preferencesHelper.isKnoxEnabled())));
                    parameters.add(new Pair<>("secmodstatus", String.valueOf(preferencesHelper.isSecModEnabled())));
                    parameters.add(new Pair<>("lasturlloaded", KioskActivity.lastUrlLoaded));

                    String azureEndpoint = context.getString(R.string.azure_webapi_heartbeat);
                    URL urlToRequest = new URL(azureEndpoint);
                    if (!useSSL) {
                        azureEndpoint = context.getString(R.string.azure_webapi_backup_heartbeat);
                        urlToRequest = new URL(azureEndpoint);
                    }

                    // The cast follows the URL scheme, so an endpoint configured as plain http
                    // gets a plain HttpURLConnection.
                    if (azureEndpoint.startsWith("https")) {
                        urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                    }

                    // Each attempt can block for up to 20 s connecting and another 20 s reading.
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);

                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // Writing and closing the body before getResponseCode sends the request; the
                    // body is the string built by Parameters.getQuery from the list above.
                    PrintWriter writer = new PrintWriter(urlConnection.getOutputStream());
                    writer.print(Parameters.getQuery(parameters));
                    writer.close();

                    int responseCode = urlConnection.getResponseCode();

                    // Any non-200 status is turned into an exception, so it takes the same
                    // failure, wait and status path as a network error.
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        throw new Exception("HTTP statuscode " + String.valueOf(responseCode));

                    InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
                    JsonReader jsonReader = new JsonReader(streamReader);
                    // Lenient parsing lets Gson accept a body that isn't strictly well-formed
                    // JSON.
                    jsonReader.setLenient(true);

                    Gson gson = new Gson();
                    UpdateResult result = gson.fromJson(jsonReader, UpdateResult.class);
                    // A 200 reply without an update still ends the loop: it is logged, and the
                    // loop breaks without marking success or clearing the error status.
                    if (!result.hasUpdated()) {

                        Timber.d(result.message);

                    } else {

                        preferencesHelper.setSasPref(result.eventsas, result.screenshotsas, result.deviceeventsas, result.devicesessionsas, result.devicesessioneventsas);

                        success = true;
                        RemoteCommunication.setHeartbeatStatus(false, null);
                        RemoteCommunication.LAST_SUCCESSFUL_CONNECTION_STATUS_UPDATE = SystemClock.elapsedRealtime();

                    }

                    // The unpair flag is checked on every parsed reply, whether updated or not.
                    if (result.unpairDevice()) {

                        preferencesHelper.unpairDevice(true);

                    }

                    break;

                } catch (Exception ex) {

                    Timber.d("Polling attempt " + String.valueOf(i) + " fail");
                    Timber.d(ex, ex.getMessage());
                    // A failed TLS handshake switches the next attempt to the backup endpoint
                    if (ex instanceof SSLHandshakeException)
                        useSSL = false;
                    else
                        useSSL = true;

                    // Recorded after every failed attempt and before any wait, so status readers
                    // see the error while retries are still pending.
                    RemoteCommunication.setHeartbeatStatus(true, ex.getMessage());

                    if (i < 2) {

                        try {

                            // An interrupt cuts the wait short and is ignored; the next attempt
                            // follows at once, and the delay still doubles.
                            Thread.sleep(timeToSleep);

                        } catch (InterruptedException ie) {
                        }
                        timeToSleep *= 2;
                    }

                } finally {

                    // Disconnects after every attempt, successful or not, so each retry opens a
                    // new connection.
                    if (urlConnection != null) {

                        urlConnection.disconnect();

                    }
                }
            }

            // Repeats the success bookkeeping done inside the loop, so the final status is cleared
            // whenever an attempt succeeded.
            if (success) {

                RemoteCommunication.setHeartbeatStatus(false, null);
                RemoteCommunication.LAST_SUCCESSFUL_CONNECTION_STATUS_UPDATE = SystemClock.elapsedRealtime();

            }

        } catch (Exception Ex) {
            // Catches anything that escapes the per-attempt handling and records it as a heartbeat
            // error.
            Timber.e(Ex, Ex.getMessage());
            RemoteCommunication.setHeartbeatStatus(true, Ex.getMessage());
        }
    }

    /**
     * Creates the lock lazily from the application context in full Wi-Fi mode. It then acquires or
     * releases the lock only when the held state differs, so repeated calls with the same value do
     * nothing. Errors are logged and otherwise ignored, so the heartbeat proceeds even without the
     * lock.
     */
    private void keepWiFiOn(boolean on) {
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null)
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
            }

            if (wifiLock != null) {
                if (on && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                    Timber.d("Acquired WiFiLock");
                } else if (!on && wifiLock.isHeld()) {
                    wifiLock.release();
                    Timber.d("Released WiFiLock");
                }
            }
        } catch (Exception Ex) {
            Timber.e(Ex, Ex.getMessage());
        }
    }

    /**
     * Final cleanup after the worker finishes: lowers locked and releases the Wi-Fi lock taken in
     * onHandleIntent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("PollingService onDestroy()");
        locked = false;
        keepWiFiOn(false);
    }
}
