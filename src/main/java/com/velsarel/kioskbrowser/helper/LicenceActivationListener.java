/*
 * Callback for the result of a licence activation attempt.
 */
package com.velsarel.kioskbrowser.helper;

public interface LicenceActivationListener {
    void onActivationSuccess(String licenceGuid, boolean planChanged);
    void onActivationFailure(String reason);
}
