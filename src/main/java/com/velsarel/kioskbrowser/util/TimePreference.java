/*
 * Stores a time of day as an "HH:MM" string preference and shows it as the summary. The persisted
 * string is parsed into lastHour and lastMinute when the initial value is set, and getTime formats
 * those fields back with zero padding.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference {
    /**
     * Both fields hold 99 when no time is stored.
     */
    public int lastHour = 0;
    public int lastMinute = 0;

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText("Set");
        setNegativeButtonText("Cancel");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    public static int getHour(String time) {
        // Splits on ':' and parses the first piece, so "07:30" gives 7; a malformed string throws.
        String[] pieces = time.split(":");
        return (Integer.parseInt(pieces[0]));
    }

    public static int getMinute(String time) {
        String[] pieces = time.split(":");
        // "07:30" gives 30; a string without ':' throws ArrayIndexOutOfBoundsException.
        return (Integer.parseInt(pieces[1]));
    }

    @Override
    public CharSequence getSummary() {
        try {
            // Falls back to the normal summary if formatting the time throws.
            return getTime();
        } catch (Exception e) {
            return super.getSummary();
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        super.onSetInitialValue(defaultValue);
        String time;
        if (defaultValue == null) {
            time = getPersistedString("");
        } else {
            time = getPersistedString(defaultValue.toString());
        }

        if (time.contentEquals("")) {
            time = "99:99"; // placeholder for "no time set"
        }

        lastHour = getHour(time);
        lastMinute = getMinute(time);
    }

    public void setTime(String time) {
        persistString(time);
        setSummary(time);
    }

    public String getTime() {

        if (lastHour == 99 && lastMinute == 99) return ""; // no time set

        // Pads single digits with a zero, so hour 7 and minute 5 give "07:05".
        return (lastHour < 10 ? "0" + lastHour : lastHour) + ":"
                + (lastMinute < 10 ? "0" + lastMinute : lastMinute);
    }
}
