/*
 * Payload carrying only the identifier of the device to deregister.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

public class KRDeregisterDeviceBody {
    String identifier;

    public KRDeregisterDeviceBody(String identifier) {
        this.identifier = identifier;
    }
}
