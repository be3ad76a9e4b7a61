/*
 * One preference of a settings profile: its key, its value as text and its type, named as
 * SharedPreferences' own XML names them (string, int, long, float, boolean). Profiles of the old
 * remote service bring it as JSON, settings files as XML (XMLPreference); JSONSharedPreferences.put
 * stores either kind.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

public class JSONPreference {

    private String key;
    private String value;
    private String type;

    public JSONPreference() {
    }

    public JSONPreference(String key, String value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Works the type out from the value for an entry that names none: true or false is a
     * boolean, anything else a string, as the settings store keeps numbers as strings too.
     */
    public void setType() {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            type = "boolean";
        } else {
            type = "string";
        }
    }

    public long getLongValue() {
        return Long.parseLong(value.trim());
    }

    public int getIntValue() {
        return Integer.parseInt(value.trim());
    }

    public float getFloatValue() {
        return Float.parseFloat(value.trim());
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(value.trim());
    }
}
