/*
 * Keeps string values that web pages store through the app in their own private preferences file,
 * separate from the app's settings. Every method catches and logs its own failures, so callers
 * never see an exception.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.SharedPreferences;

import timber.log.Timber;

public class JSPreferences {
    private static final String PREFS_NAME = "javascript_values";

    /**
     * Returns an empty string both for a missing key and for any failure, so callers cannot tell
     * the two cases apart.
     */
    public static String getValue(Context context, String key) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(key, "");
        } catch (Exception e) {
            Timber.d(e);
        }
        return "";
    }

    public static void setValue(Context context, String key, String value) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // apply writes to disk in the background, so the value is readable from this process
            // right away even before the write finishes.
            editor.apply();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Removes every stored JavaScript value, but no other app preference.
     */
    public static void clearAll(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
        } catch(Exception e) {
            Timber.d(e);
        }
    }
}
