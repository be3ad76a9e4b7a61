/*
 * Payload pairing a device identifier with the registration key. The constructor sets both.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

public class KRRegisterDeviceBody {
    String identifier;
    String registrationkey;

    public KRRegisterDeviceBody(String identifier, String registrationkey) {
        this.identifier = identifier;
        this.registrationkey = registrationkey;
    }
}
