/*
 * Base of every settings section in SettingsActivity. A section loads its XML screen itself (in
 * onCreate or onCreatePreferences) and reaches the hosting activity through mListener, which is
 * the activity when it implements OnPreferenceFragmentInteractionListener. While the section is
 * resumed it hears every change to the settings store through onSharedPreferenceChanged, and the
 * activity's title shows the title of the section's screen.
 */
package com.velsarel.kioskbrowser.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public abstract class CustomPreferenceFragmentCompat extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The hosting activity, or null when it does not take the sections' requests.
     */
    protected OnPreferenceFragmentInteractionListener mListener;

    /**
     * What a section may ask of the activity that hosts it.
     */
    public interface OnPreferenceFragmentInteractionListener {
        void changeTheme();

        void setDisableTimeout(Boolean b);

        void handleLicensedPrefs(PreferenceScreen preferenceScreen);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnPreferenceFragmentInteractionListener) {
            mListener = (OnPreferenceFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sections that load their screen in onCreate with addPreferencesFromResource have nothing to
     * do here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            if (preferenceScreen.getTitle() != null) {
                requireActivity().setTitle(preferenceScreen.getTitle());
            }
            preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onPause();
    }

    /**
     * Sections that react to a changed setting override this.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
