/*
 * Request payload pairing a device's Android ID with the licence key to deactivate.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

// The body of a POST to retrofit
public class DeactivateLicenceBody {
    public String androidID;
    public String licenceKey;
}
