/*
 * Payload pairing a device identifier with an integer status code; the constructor sets both
 * fields.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

// The body of a POST to retrofit
public class DeviceStatusBody {
    String identifier;
    int status;

    public DeviceStatusBody(String identifier, int status)
    {
        this.identifier = identifier;
        this.status = status;
    }
}
