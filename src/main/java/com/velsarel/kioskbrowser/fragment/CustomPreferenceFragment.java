/*
 * Base of the old settings screen's sections (PreferencesActivityL): a framework
 * PreferenceFragment whose host activity takes its requests through
 * OnPreferenceFragmentInteractionListener. Each time the section comes to the front it hands its
 * screen to the host, which marks the pro-only preferences on it, and while it is in front every
 * change to the settings reaches onSharedPreferenceChanged, which sections override.
 */
package com.velsarel.kioskbrowser.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class CustomPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected OnPreferenceFragmentInteractionListener mListener;

    public interface OnPreferenceFragmentInteractionListener {
        void handleProPrefs(PreferenceScreen screen);

        void changeTheme();

        void setDisableTimeout(Boolean disable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnPreferenceFragmentInteractionListener) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        mListener.handleProPrefs(getPreferenceScreen());
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
