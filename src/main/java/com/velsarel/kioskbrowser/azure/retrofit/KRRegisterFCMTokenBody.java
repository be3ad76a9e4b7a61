/*
 * Payload pairing a device identifier with its new push token.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

public class KRRegisterFCMTokenBody {
    String identifier;
    String token;

    public KRRegisterFCMTokenBody(String identifier, String token) {
        this.identifier = identifier;
        this.token = token;
    }
}
