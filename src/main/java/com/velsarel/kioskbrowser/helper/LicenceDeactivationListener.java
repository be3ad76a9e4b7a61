/*
 * Callback for the result of a licence deactivation attempt.
 */
package com.velsarel.kioskbrowser.helper;

public interface LicenceDeactivationListener {
    void onDeactivationSuccess();
    void onDeactivationFailure(String reason);
}
