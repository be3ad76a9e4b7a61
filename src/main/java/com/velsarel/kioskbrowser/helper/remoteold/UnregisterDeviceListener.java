/*
 * Callbacks through which RemoteUnregister reports a device delete's outcome.
 */
package com.velsarel.kioskbrowser.helper.remoteold;

public interface UnregisterDeviceListener {
    public void onUnregisterSuccess();

    public void onUnregisterFailure(String reason);
}
