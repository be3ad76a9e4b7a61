/*
 * One setting taken from a configuration: its preference key, its value as text and the type
 * (Integer, String or Boolean) under which ConfigSharedPreferences stores it.
 */
package com.velsarel.kioskbrowser.helper;

public class ConfigPreference {
    private final String key;
    private String value;
    private final Class<?> type;

    public ConfigPreference(String key, String value, Class<?> type) {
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

    public Class<?> getType() {
        return type;
    }

    /**
     * Replaces a missing value with an empty string.
     */
    public void setEmptyValue() {
        value = "";
    }

    /**
     * True only for the text "true", in any case.
     */
    public boolean getBooleanValue() {
        return Boolean.parseBoolean(value);
    }
}
