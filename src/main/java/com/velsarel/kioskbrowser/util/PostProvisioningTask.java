/*
 * Runs one-time setup after the app is provisioned as device owner and builds the intent that
 * continues into the provisioning intro screen. performPostProvisioningOperations marks completion
 * in preferences first, so any later call returns false at once. It then applies device-owner
 * setup and copies the kiosk URL, registration key, licence key and config URL from the
 * provisioning admin extras. getPostProvisioningLaunchIntent passes those same extras on to
 * ProvisioningIntroActivity, but only when this package is device owner.
 */
package com.velsarel.kioskbrowser.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.provisioning.ProvisioningIntroActivity;
import com.velsarel.kioskbrowser.worker.KRPollingWorker;

import timber.log.Timber;

public class PostProvisioningTask {

    private final Context mContext;
    /**
     * Obtained once in the constructor and used only to confirm device-owner status.
     */
    private final DevicePolicyManager mDevicePolicyManager;

    /**
     * PostProvisioningTask constructor
     *
     * @param context Reference to this activity's context object.
     */
    public PostProvisioningTask(Context context) {
        this.mContext = context;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Performs post-registration steps.
     * Returns false if they have already been performed, true otherwise.
     */
    public boolean performPostProvisioningOperations(Intent intent) {

        boolean result = false;

        if (PreferencesHelper.getInstance().isPostProvisioningComplete()) {
            return result; // false
        }

        // The flag is set before any work, so a failure further down still prevents a second run.
        PreferencesHelper.getInstance().setPostProvisioningComplete(); // we got triggered at least once

        PreferencesHelper.getInstance().setIsDeviceProvisioned(true); // we're running as device owner

        DeviceOwner.firstLaunch(mContext, true); // configure device owner

        result = true; // initial provisioning triggered, return true

        try {
            // If the extras bundle is absent, getParcelableExtra returns null and the next line
            // throws. The catch block logs it, setup that already ran is kept, and the method
            // still returns true.
            PersistableBundle bundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            String kioskUrl = bundle.getString("kiosk_url", null);
            String registrationKey = bundle.getString("registration_key", null);
            String licenceKey = bundle.getString("licence_key", null);
            // Defaults to "" rather than null, so a missing config URL and an empty one are both
            // skipped below.
            String automaticConfigUrl = bundle.getString("automatic_config_url", "");

            PreferencesHelper preferences = PreferencesHelper.getInstance();

            if (registrationKey != null) {
                Timber.d("registration key received");
                preferences.setProvisioningRegistrationKey(registrationKey);
            }

            if (!automaticConfigUrl.equals("")) {
                preferences.setAutomaticConfigUrl(automaticConfigUrl);
            }

            // Only attempt activation if the licence isn't already activated.
            if (licenceKey != null && !LicenceHelper.getInstance().isActivated()) {
                Timber.d("licence key received");
                if (!licenceKey.equals("")) {
                    String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    RemoteCommunication.activateLicence(null, licenceKey, androidId, false);
                }
            }

            if (kioskUrl != null) {
                preferences.setKioskUrl(kioskUrl);
            }

        } catch (Exception e) {
            Timber.d(e);
        }

        // start the background polling worker in case it's not already running
        KRPollingWorker.start(mContext);

        return result;
    }

    public Intent getPostProvisioningLaunchIntent(Intent intent) {
        PersistableBundle bundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String packageName = mContext.getPackageName();
        // Returns null when this package is not device owner; callers must check for that.
        if (!mDevicePolicyManager.isDeviceOwnerApp(packageName)) {
            return null;
        }

        Intent launchIntent = new Intent(mContext, ProvisioningIntroActivity.class);
        launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return launchIntent;
    }
}
