/*
 * Response payload for a device-status change, filled from the response body; the updated and
 * unpair flags are private and are read through the two accessors.
 */
package com.velsarel.kioskbrowser.azure.retrofit;

// The body of a POST result from retrofit
public class DeviceStatusResult {
    public String message;

    private boolean updated;
    private boolean unpair;

    public boolean hasUpdated() { return updated; }
    public boolean unpairDevice() { return unpair; }
}
