/*
 * Answer of the old remote API's heartbeat (PollingService): the device-status answer (message,
 * updated, unpair) with the SAS URLs under which the device uploads its events, screenshots,
 * device events, sessions and session events.
 */
package com.velsarel.kioskbrowser.azure;

import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusResult;

public class UpdateResult extends DeviceStatusResult {
    public String eventsas;
    public String screenshotsas;
    public String deviceeventsas;
    public String devicesessionsas;
    public String devicesessioneventsas;
}
