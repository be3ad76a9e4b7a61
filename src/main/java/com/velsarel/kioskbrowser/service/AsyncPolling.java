/*
 * Runs one device connection-status update off the main thread while holding a WiFi lock, so the
 * radio stays up for it. onPreExecute takes the lock on the main thread. doInBackground then calls
 * PollingService.UpdateDeviceConnStatus, and onPostExecute releases the lock.
 */
package com.velsarel.kioskbrowser.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import timber.log.Timber;

public class AsyncPolling extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private WifiManager.WifiLock wifiLock;
    final String wifiLockTag = "AsyncPollingWiFiLock";

    public AsyncPolling(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        PollingService.UpdateDeviceConnStatus(context, true);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        keepWiFiOn(false);
    }

    @Override
    protected void onPreExecute() {
        keepWiFiOn(true);
    }

    /**
     * The lock is created once per instance from the application context. It is only acquired or
     * released when its held state differs from the request, so repeated calls with the same value
     * do nothing.
     */
    public void keepWiFiOn(boolean on) {
        try {
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
                }
            }
            if (wifiLock != null) {
                if (on) {
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                        Timber.d("Acquired WiFiLock");
                    }
                } else {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                        Timber.d("Released WiFiLock");
                    }
                }
            }
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        }
    }
}
