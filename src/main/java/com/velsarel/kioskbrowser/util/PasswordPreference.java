/*
 * A dialog-based preference that stores a string and tells dependent preferences when saving it
 * changes whether they should be disabled.
 */
package com.velsarel.kioskbrowser.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class PasswordPreference extends DialogPreference {

    public PasswordPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public void setText(String text) {

        // Comparing the state before and after the save means dependents are notified only when it
        // changes, not on every save.
        final boolean wasBlocking = shouldDisableDependents();

        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }

    }

}
