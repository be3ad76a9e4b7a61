/*
 * Decides from stored flags and the build type whether pro features are unlocked, and shows the
 * toasts and snackbars that tell the user about demo or personal-use limits. A device counts as
 * licensed when it is paired through either remote preference file, has an activated licence, or
 * has a store purchase. These flags are read fresh from SharedPreferences on each call.
 * activateLicence, deactivateLicence and setPlayPurchase write the activation flags that the
 * checks later read. One shared instance is built on the first getInstance call and keeps that
 * first Context.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.R;

public class ProModeHelper {
    public static String PLAY_PURCHASE="purchased";
    private static ProModeHelper sInstance;
    private final Context mContext;
    private final SharedPreferences prefs;
    private final SharedPreferences remotePrefs;
    private final SharedPreferences kbremotePrefs;
    private final SharedPreferences activationPrefs;
    private final String demo;
    private final String demo_snackbar;
    private final String personal_snackbar;

    private ProModeHelper(Context context) {
        this.mContext = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.remotePrefs = mContext.getSharedPreferences("Remote", 0);
        this.kbremotePrefs = mContext.getSharedPreferences("RemoteV2",0);
        this.activationPrefs = mContext.getSharedPreferences("Activation", 0);
        this.demo = context.getString(R.string.demo);
        this.demo_snackbar = context.getString(R.string.demo_snackbar);
        this.personal_snackbar = context.getString(R.string.personal_snackbar);
    }

    /**
     * Not synchronized. Later calls ignore their context argument and return the instance built
     * with the first one.
     */
    public static ProModeHelper getInstance(Context context) {
        if (sInstance ==null) {
            sInstance = new ProModeHelper(context);
        }
        return sInstance;
    }

    private boolean isPaired() {
        Boolean paired = false;
        // Pairing in either the "Remote" or the "RemoteV2" file is enough.
        if (remotePrefs.getBoolean("paired", false) || kbremotePrefs.getBoolean("paired", false))
            paired = true;
        return paired;
    }

    public boolean isActivated() {
        return activationPrefs.getBoolean("activated",false);
    }

    public boolean isPlayPurchase() {
        return activationPrefs.getBoolean(PLAY_PURCHASE,false);
    }

    /**
     * Returns true only for a non-pro build with demo mode on and no pairing, licence or purchase.
     * With notify set it also shows a toast when view is null, otherwise an indefinite snackbar.
     * Example: an unpaired, unactivated, unpurchased non-pro build with pro_demo true gives true,
     * and activating a licence turns the same call to false.
     */
    public Boolean isProDemo(Boolean notify, View view) {
        // The preference falls back to the resource default when it has never been set.
        Boolean pro_demo = prefs.getBoolean("pro_demo", mContext.getResources().getBoolean(R.bool.default_pro_demo));
        if (isPaired()) {
            return false;
        }
        if (isActivated()) {
            return false;
        }
        if (isPlayPurchase()) {
            return false;
        }
        if (pro_demo && !BuildConfig.PRO_VERSION){
            if (notify) {
                if (view == null) {
                    Toast.makeText(mContext, demo, Toast.LENGTH_SHORT).show();
                } else {
                    showProSnackbar(view);
                }
            }
            return true;
        } else
            return false;
    }

    private void showProSnackbar(View view) {
        if (view != null) {
            try {
                final Snackbar snackbar = Snackbar.make(view, demo_snackbar, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            } catch (Exception ignored) {

            }
        }
    }

    public void showPersonalUseSnackbar(View view) {
        try {
            // Shown only when a store purchase exists but there is no pairing and no licence
            // activation.
            if (isPlayPurchase() && !isPaired() && !isActivated()) {
                if (view != null) {
                    Snackbar.make(view, personal_snackbar, Snackbar.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, personal_snackbar, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Unlike isProDemo, demo mode counts as allowed here. On a non-pro build with pro_demo on,
     * this returns true even without any licence.
     */
    public Boolean isAllowedProFeatures() {
        Boolean pro_demo = prefs.getBoolean("pro_demo", mContext.getResources().getBoolean(R.bool.default_pro_demo));
        if (pro_demo && !BuildConfig.PRO_VERSION) {
            return true;
        } else if (BuildConfig.PRO_VERSION || isPaired() || isActivated() || isPlayPurchase()) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean isProBuild() {
        return BuildConfig.PRO_VERSION || isPaired() || isActivated() || isPlayPurchase();
    }

    /**
     * Returns true when the feature is blocked, after a toast names the feature using the from
     * text.
     */
    public Boolean showProFeatureNotice(String from) {
        Boolean pro = isAllowedProFeatures();
        if (!pro) {
            Toast.makeText(mContext, mContext.getString(R.string.profeature) + " (" + from + ")", Toast.LENGTH_SHORT).show();
        }
        return !pro;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences change at once, so
     * isActivated sees true straight away.
     */
    public void activateLicence(Context context, String licenceKey) {
        SharedPreferences.Editor prefsEditor = activationPrefs.edit();
        prefsEditor.putBoolean("activated", true);
        prefsEditor.putString("licenseKey", licenceKey);
        prefsEditor.apply();
        Toast.makeText(context, context.getString(R.string.licence_activated), Toast.LENGTH_SHORT).show();
    }

    public void deactivateLicence(Context context) {
        SharedPreferences.Editor prefsEditor = activationPrefs.edit();
        prefsEditor.putBoolean("activated", false);
        // Also clears the stored email, which activateLicence does not set.
        prefsEditor.putString("licenseKey", "");
        prefsEditor.putString("email", "");
        prefsEditor.apply();
        Toast.makeText(context, context.getString(R.string.licence_deactivated), Toast.LENGTH_SHORT).show();
    }

    public void setPlayPurchase(Context context, boolean purchased) {
        SharedPreferences.Editor prefsEditor = activationPrefs.edit();
        prefsEditor.putBoolean(PLAY_PURCHASE, purchased);
        prefsEditor.apply();
        // Clearing the purchase shows no message.
        if (purchased) {
            Toast.makeText(context, context.getString(R.string.play_licence_activated), Toast.LENGTH_SHORT).show();
        }
    }
}
