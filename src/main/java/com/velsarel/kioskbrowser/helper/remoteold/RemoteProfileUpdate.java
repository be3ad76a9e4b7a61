/*
 * Brings the older remote service's profile to a device paired with it (the "Remote" store that
 * PreferencesActivityL's login and registration fill), as the registration tells: "when you
 * return to the home screen your device profile will be downloaded". KioskActivity starts it each
 * time it comes to the front. RemoteProfileDownload asks for the profile with the device's state;
 * a newer revision or another profile is written into the settings (JSONSharedPreferences, from
 * the profile's "preferences" list of key, value and type), its revision and profile id are kept,
 * and its files are fetched by RemoteFileDownload. A profile that asks to unpair devices ends the
 * pairing as an unregister does.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.helper.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class RemoteProfileUpdate {

    public static void start(final Context context, boolean inFocus) {
        final SharedPreferences remotePrefs = context.getSharedPreferences("Remote", 0);
        final String apiKey = remotePrefs.getString("api_key", null);
        String macaddress = remotePrefs.getString("macaddress", null);
        if (macaddress == null) {
            macaddress = NetworkHelper.getMacAddress(context);
        }
        if (apiKey == null || macaddress == null) {
            return;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = 0;
        boolean charging = false;
        if (battery != null) {
            level = Math.round(100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }

        RemoteProfileDownloadListener listener = new RemoteProfileDownloadListener() {
            @Override
            public void onDownloadSuccess(String jsonProfile, String jsonProfileFiles, Integer revision, Integer profileid, Boolean updaterequired, Boolean unpairdevices) {
                if (unpairdevices) {
                    remotePrefs.edit().putBoolean("paired", false).putInt("revision", 0).putInt("profileid", 0).remove("macaddress").apply();
                    return;
                }
                if (!updaterequired) {
                    return;
                }
                try {
                    List<JSONPreference> list = new ArrayList<>();
                    JSONArray preferences = new JSONObject(jsonProfile).optJSONArray("preferences");
                    for (int i = 0; preferences != null && i < preferences.length(); i++) {
                        JSONObject preference = preferences.getJSONObject(i);
                        list.add(new JSONPreference(preference.optString("key", null), preference.optString("value", null), preference.optString("type")));
                    }
                    JSONSharedPreferences.put(list, PreferenceManager.getDefaultSharedPreferences(context));
                    remotePrefs.edit().putInt("revision", revision).putInt("profileid", profileid).apply();

                    Map<Integer, String> files = new HashMap<>();
                    JSONObject jsonFiles = new JSONObject(jsonProfileFiles);
                    for (Iterator<String> ids = jsonFiles.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        files.put(Integer.valueOf(id), jsonFiles.getString(id));
                    }
                    new RemoteFileDownload(context, new RemoteFileDownloadListener() {
                        @Override
                        public void onDownloadSuccess() {
                            Timber.d("Remote profile files downloaded");
                        }

                        @Override
                        public void onDownloadFailure(String reason) {
                            Timber.d("Remote profile files not downloaded: %s", reason);
                        }
                    }, files, true).execute(apiKey);
                } catch (JSONException | NumberFormatException e) {
                    Timber.d(e, "Remote profile not read");
                }
            }

            @Override
            public void onDownloadFailure(String reason) {
                Timber.d("Remote profile not downloaded: %s", reason);
            }
        };
        new RemoteProfileDownload(listener, charging, inFocus).execute(apiKey, macaddress,
                String.valueOf(remotePrefs.getInt("revision", 0)), String.valueOf(remotePrefs.getInt("profileid", 0)),
                BuildConfig.VERSION_NAME, "0,0", String.valueOf(level), NetworkHelper.getWIFISSID(context));
    }
}
