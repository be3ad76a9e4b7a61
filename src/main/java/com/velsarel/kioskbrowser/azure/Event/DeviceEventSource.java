/*
 * Named integer codes 1 to 7 for what raised a device event. Renumbering one changes what
 * already-recorded values mean.
 */
package com.velsarel.kioskbrowser.azure.Event;

public class DeviceEventSource
{
    public final static int HEARTBEAT = 1;
    public final static int INFO = 2;
    public final static int PROFILE = 3;
    public final static int REGISTRATION = 4;
    public final static int DEVICE = 5;
    public final static int BACKUP_HEARTBEAT = 6;
    public final static int PUSH_RECEIVED = 7;
}
