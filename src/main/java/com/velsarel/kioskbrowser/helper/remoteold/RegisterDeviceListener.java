package com.velsarel.kioskbrowser.helper.remoteold;

/**
 * Callback for device registration; failure carries a reason and a deviceExists flag.
 */
public interface RegisterDeviceListener {

    void onRegistrationSuccess();
    void onRegistrationFailure(String reason, Boolean deviceExists);

}
