/*
 * Edits a TimePreference with a 24-hour TimePicker. lastHour and lastMinute both equal to 99 mean
 * no time is set. The picker is preloaded from those fields, or from 0:00 when unset. OK writes
 * the picked time through the change listener; the optional Clear button sets the 99 pair so that
 * closing stores an empty time.
 */
package com.velsarel.kioskbrowser.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velsarel.kioskbrowser.azure.PreferenceType;
import com.velsarel.kioskbrowser.util.TimePreference;

public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    //time picker
    private TimePicker timePicker = null;

    @Override
    protected View onCreateDialogView(Context context) {
        timePicker = new TimePicker(context);
        return timePicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        timePicker.setIs24HourView(true); //force 24h format
        TimePreference preference = (TimePreference) getPreference();

        int hour = 0;
        int minute = 0;

        // The pair must both be 99 to count as unset; otherwise the stored hour and minute preload
        // the picker.
        if (preference.lastHour != 99 && preference.lastMinute != 99) {
            hour = preference.lastHour;
            minute = preference.lastMinute;
        }

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Below API 23 the setCurrentHour and setCurrentMinute methods are used; from API 23 on,
        // setHour and setMinute.
        if (currentApiVersion < android.os.Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        TimePreference preference = (TimePreference) getPreference();
        // Every time preference except app_restart_time gets a Clear button, so the restart time
        // can't be emptied here.
        if (!preference.getKey().equals(PreferenceType.app_restart_time.name())) {
            builder.setNeutralButton("Clear", this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass records which button was pressed; Clear is not the positive button, so
        // onDialogClosed later receives false.
        super.onClick(dialog, which);

        if (which == AlertDialog.BUTTON_NEUTRAL) {
            TimePreference preference = (TimePreference) getPreference();
            preference.lastHour = 99;
            preference.lastMinute = 99;
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        TimePreference preference = (TimePreference) getPreference();
        if (positiveResult) {
            int currentApiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentApiVersion < android.os.Build.VERSION_CODES.M) {
                preference.lastHour = timePicker.getCurrentHour();
                preference.lastMinute = timePicker.getCurrentMinute();
            } else {
                preference.lastHour = timePicker.getHour();
                preference.lastMinute = timePicker.getMinute();
            }

            // The picker values were just copied into lastHour and lastMinute, so getTime builds
            // the string from them.
            String time = preference.getTime();
            if (preference.callChangeListener(time)) {
                preference.setTime(time);
            }
        } else if (preference.lastHour == 99 && preference.lastMinute == 99) {
            if (preference.callChangeListener("")) {
                preference.setTime("");
            }
        }
    }

}
