/*
 * Stores a list of typed key/value entries in SharedPreferences. The list method passes each entry
 * in order to the private writer, which picks the put call from the entry's type name and applies
 * one editor per entry.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.List;

public class JSONSharedPreferences {

    @SuppressLint("DefaultLocale")
    private static void put(JSONPreference jpref, SharedPreferences prefs){
        // Incomplete preferences are skipped
        if (jpref.getKey() == null || jpref.getValue() == null || jpref.getType() == null ){
            return;
        }
        // An empty type is filled in by setType() before the type is read again for matching.
        if (jpref.getType().equals("")){
            jpref.setType();
        }
        SharedPreferences.Editor edit = prefs.edit();
        // Types match case-insensitively, so "Int" uses putInt. Any other type name applies an
        // empty edit.
        if (jpref.getType().toLowerCase().equals("string")){
            edit.putString(jpref.getKey(), jpref.getValue());
        }else if (jpref.getType().toLowerCase().equals("long")){
            edit.putLong(jpref.getKey(), jpref.getLongValue());
        }else if (jpref.getType().toLowerCase().equals("int")){
            edit.putInt(jpref.getKey(), jpref.getIntValue());
        }else if (jpref.getType().toLowerCase().equals("float")){
            edit.putFloat(jpref.getKey(), jpref.getFloatValue());
        }else if (jpref.getType().toLowerCase().equals("boolean")){
            edit.putBoolean(jpref.getKey(), jpref.getBooleanValue());
        }
        edit.apply();
    }

    public static void put(List<JSONPreference> list, SharedPreferences prefs){
        for (JSONPreference pref : list){
            put(pref, prefs);
        }
    }


}
