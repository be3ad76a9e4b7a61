/*
 * The licence gate. It reads and records the licence state in the private activation store that
 * PreferencesHelper and the old settings screen also open. All features are allowed only for a
 * licence that the licence server activated (recorded by activateLicence once RemoteCommunication
 * reports "ok"), for a Play purchase (recorded by UpgradeActivity after billing reports it paid),
 * or during a trial whose record PreferencesHelper.setRunInTrialMode writes. Nothing else opens it.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.velsarel.kioskbrowser.R;

import timber.log.Timber;

public class LicenceHelper {

    /**
     * Name of the private activation store, the same one ProModeHelper and PreferencesActivityL
     * open as "Activation".
     */
    public static final String ACTIVATION_PREFERENCES = "Activation";

    // Keys of the activation store, as ProModeHelper, PreferencesActivityL and
    // PreferencesHelper.setRunInTrialMode write them.
    private static final String ACTIVATED = "activated";
    private static final String LICENCE_KEY = "licenseKey";
    private static final String EMAIL = "email";
    private static final String PLAY_PURCHASE = "purchased";
    private static final String TRIAL_MODE = "trialMode";
    private static final String TRIAL_STARTED = "trialStarted";

    /**
     * Length of a trial counted from its recorded start. The first commit keeps the trial flag, its
     * start time and a days-remaining summary but names no length; this is the one place it is set.
     */
    static final int TRIAL_DAYS = 30;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static LicenceHelper sInstance;

    private final Context mContext;
    private final SharedPreferences activationPrefs;

    private LicenceHelper(Context context) {
        mContext = context;
        activationPrefs = context.getSharedPreferences(ACTIVATION_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Builds the singleton from the application context. KioskBrowser calls it before
     * PreferencesHelper.init, whose constructor takes this instance.
     */
    public static LicenceHelper init(Context context) {
        sInstance = new LicenceHelper(context.getApplicationContext());
        return sInstance;
    }

    public static LicenceHelper getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("LicenceHelper.init must be called before getInstance.");
        }
        return sInstance;
    }

    /**
     * The gate: a server-activated licence, a Play purchase or a running trial.
     */
    public boolean isAllowedAllFeatures() {
        return isActivated() || isPlayPurchase() || isRunningInTrialMode();
    }

    public boolean isActivated() {
        return activationPrefs.getBoolean(ACTIVATED, false);
    }

    /**
     * Records a licence the server has activated. Every caller runs it only after
     * RemoteCommunication.activateLicence got status "ok"; it sends nothing itself. RemoteCommunication
     * passes a null context, so the toast is shown only when one is given.
     */
    public void activateLicence(Context context, String licenceKey) {
        activationPrefs.edit()
                .putBoolean(ACTIVATED, true)
                .putString(LICENCE_KEY, licenceKey)
                .apply();
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.licence_activated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drops the licence after the server has confirmed the deactivation. A Play purchase is kept.
     * The callers show their own notice.
     */
    public void deactivateLicence(Context context) {
        activationPrefs.edit()
                .putBoolean(ACTIVATED, false)
                .remove(LICENCE_KEY)
                .remove(EMAIL)
                .apply();
    }

    /**
     * The key of the activated licence, or null when none is stored.
     */
    public String getLicenceKey() {
        String key = activationPrefs.getString(LICENCE_KEY, null);
        return (key == null || key.isEmpty()) ? null : key;
    }

    /**
     * True when a licence or a Play purchase is in place; the settings licence banner is hidden
     * then. A trial still shows it.
     */
    public boolean isLicensedBuild() {
        return isActivated() || isPlayPurchase();
    }

    public boolean isPlayPurchase() {
        return activationPrefs.getBoolean(PLAY_PURCHASE, false);
    }

    /**
     * Only UpgradeActivity calls this, with what billing reports for the pro item.
     */
    public void setPlayPurchase(Context context, boolean purchased) {
        activationPrefs.edit().putBoolean(PLAY_PURCHASE, purchased).apply();
        if (purchased && context != null) {
            Toast.makeText(context, context.getString(R.string.play_licence_activated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True on an unlicensed device from the recorded trial start until TRIAL_DAYS later. A clock
     * set before the start does not count as inside the trial.
     */
    public boolean isRunningInTrialMode() {
        if (isActivated() || isPlayPurchase() || !activationPrefs.getBoolean(TRIAL_MODE, false)) {
            return false;
        }
        long started = activationPrefs.getLong(TRIAL_STARTED, 0);
        long now = System.currentTimeMillis();
        return started > 0 && now >= started && now < started + TRIAL_DAYS * DAY_MILLIS;
    }

    /**
     * Whole days left in the trial, a part day counting as one; 0 outside a trial.
     */
    public String getTrialDaysRemainingSummary() {
        int days = 0;
        if (isRunningInTrialMode()) {
            long left = activationPrefs.getLong(TRIAL_STARTED, 0) + TRIAL_DAYS * DAY_MILLIS - System.currentTimeMillis();
            days = (int) ((left + DAY_MILLIS - 1) / DAY_MILLIS);
        }
        return mContext.getResources().getQuantityString(R.plurals.trial_days_remaining, days, days);
    }

    /**
     * Same as the four-argument form with a snackbar of the usual length.
     */
    public boolean notifyIsUnlicensed(boolean notify, View view, Snackbar snackbar) {
        return notifyIsUnlicensed(notify, view, false, snackbar);
    }

    /**
     * Returns true when the gate is closed. With notify set it then shows the unlicensed notice:
     * the given snackbar unless it is already showing, else a new one on view (kept up until
     * dismissed when indefinite is set), or a toast when there is no view.
     */
    public boolean notifyIsUnlicensed(boolean notify, View view, boolean indefinite, Snackbar snackbar) {
        if (isAllowedAllFeatures()) {
            return false;
        }
        if (notify) {
            try {
                if (snackbar != null) {
                    if (!snackbar.isShown()) snackbar.show();
                } else if (view != null) {
                    final Snackbar notice = Snackbar.make(view, R.string.unlicensed_notice,
                            indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
                    if (indefinite) notice.setAction(android.R.string.ok, v -> notice.dismiss());
                    notice.show();
                } else {
                    Toast.makeText(mContext, R.string.unlicensed_notice, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        return true;
    }

    /**
     * Returns true when the gate is closed, after a toast naming the feature, e.g.
     * "(html file input)".
     */
    public boolean showLicensedFeatureNotice(Context context, String feature) {
        if (isAllowedAllFeatures()) {
            return false;
        }
        Toast.makeText(context, context.getString(R.string.licensedfeature) + " (" + feature + ")", Toast.LENGTH_SHORT).show();
        return true;
    }
}
