/*
 * Moves configuration between a list of typed ConfigPreference entries and a SharedPreferences
 * store, in both directions. put writes each entry according to its declared type: integers as
 * strings, booleans as booleans, and the visible_apps key as a string set. uploadJsonFile reads
 * back every stored key known to PreferenceType and turns it into typed JSON values. It then hands
 * the pretty-printed JSON to AutomaticConfigPollingIntentService for upload.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.velsarel.kioskbrowser.azure.PreferenceType;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

public class ConfigSharedPreferences
{
    /**
     * Entries with no key or no type are ignored. A null integer or boolean value leaves the
     * stored preference unchanged, while a null string is replaced through setEmptyValue and then
     * written.
     */
    private static void put(ConfigPreference keyValue, SharedPreferences sharedPreferences)
    {
        if (keyValue.getKey() == null || keyValue.getType() == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (keyValue.getType().equals(Integer.class)
                || keyValue.getType().equals(int.class))
        {
            if (keyValue.getValue() == null) {
                return;
            }
            // Integer-typed values are stored as strings, which is why uploadJsonFile parses them
            // back from String.
            editor.putString(keyValue.getKey(), keyValue.getValue());
        }
        else if (keyValue.getType().equals(String.class))
        {
            if (keyValue.getValue() == null) {
                keyValue.setEmptyValue();
            }

            // visible_apps is the only string key stored as a set. Every other string key is
            // stored as plain text.
            if (!keyValue.getKey().contentEquals(PreferenceType.visible_apps.name())) {
                editor.putString(keyValue.getKey(), keyValue.getValue());
            } else if (keyValue.getValue().equals("")) {
                editor.putStringSet(keyValue.getKey(), Collections.emptySet());
            } else {
                String trimmed = keyValue.getValue().trim();
                // The split removes the spaces around the commas, and the set removes repeats: " a
                // , b,b " is trimmed to "a , b,b", split into [a, b, b], and stored as {a, b}.
                String[] parsed = trimmed.split("\\s*,\\s*");

                Set<String> result = new HashSet<String>(Arrays.asList(parsed));
                editor.putStringSet(keyValue.getKey(), result);
            }
        }
        else if (keyValue.getType().equals(Boolean.class)
                || keyValue.getType().equals(boolean.class))
        {
            if (keyValue.getValue() == null) {
                return;
            }
            editor.putBoolean(keyValue.getKey(), keyValue.getBooleanValue());
        }

        // Each entry gets its own editor and asynchronous apply, so a list is written as many
        // separate commits, not as one batch.
        editor.apply();
    }

    public static void put(List<ConfigPreference> keyValues, SharedPreferences sharedPreferences)
    {
        for (ConfigPreference keyValue : keyValues ) {
            put(keyValue, sharedPreferences);
        }
    }

    /**
     * Builds one JSON object from all stored preferences and starts the upload service with it.
     * Values that fail to convert are logged and left out, and the rest are still sent. With
     * excludePasswords the settings and wifi passwords are left out too.
     */
    public static void uploadJsonFile(SharedPreferences sharedPreferences, boolean excludePasswords, Context context)
    {
        JsonObject jsonResult = new JsonObject();

        Map<String, ?> allKeyValues = sharedPreferences.getAll();

        for(Map.Entry<String, ?> entry : allKeyValues.entrySet())
        {
            String key = entry.getKey();

            PreferenceType.PreferenceTypeMap preferenceType = PreferenceType.getPreferenceTypeMap(key);

            // Keys that PreferenceType does not know are never sent.
            if (preferenceType == null) continue;
            
            try {

                if(preferenceType.type == Integer.class) {
                    try {
                        // A stored "5" becomes the number 5. A value like "2.5" fails the integer
                        // parse and is sent as 2.5 through the float fallback. If both parses
                        // fail, the outer catch drops the key.
                        jsonResult.addProperty(key, Integer.parseInt((String) entry.getValue()));
                    } catch (Exception e) {
                        Timber.d(e);
                        jsonResult.addProperty(key, Float.parseFloat((String) entry.getValue()));
                    }
                }
                else if (key.equals(PreferenceType.visible_apps.name()))
                {
                     // Turns the string set written by put back into one comma-separated string;
                     // HashSet order is not kept, so the order of entries may differ from the
                     // original input.
                     jsonResult.addProperty(key, TextUtils.join(",", (Set<String>) entry.getValue()));
                }
                else if (Objects.requireNonNull(entry.getValue()).getClass() == Boolean.class)
                {
                    jsonResult.addProperty(key, (Boolean) entry.getValue());
                }
                else if(Objects.requireNonNull(entry.getValue()).getClass() == String.class)
                {
                    boolean skipSendPasswords = false;

                    // The automatic configuration URL is always left out of the upload.
                    if (key.equals(PreferenceType.automatic_config_url.name())) {
                        skipSendPasswords = true;
                    } else if (key.equals(PreferenceType.settings_password.name())
                            || key.equals(PreferenceType.wifi_settings_password.name())) {
                        skipSendPasswords = excludePasswords;
                    }

                    if (!skipSendPasswords) {
                        jsonResult.addProperty(key, (String) entry.getValue());
                    }
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        Intent intent = new Intent(context, AutomaticConfigPollingIntentService.class);
        AutomaticConfigPollingIntentService.startUploadConfig(context, intent, gson.toJson(jsonResult));
    }
}
