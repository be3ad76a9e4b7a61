/*
 * One preference read from a settings file in SharedPreferences' XML form, where the element name
 * is the type: <string name="key">value</string>, <boolean name="key" value="true"/>, and so on.
 * It is the JSON profile entry under another name, so JSONSharedPreferences stores both.
 */
package com.velsarel.kioskbrowser.helper;

import com.velsarel.kioskbrowser.helper.remoteold.JSONPreference;

public class XMLPreference extends JSONPreference {

    public XMLPreference(String key, String value, String type) {
        super(key, value, type);
    }
}
