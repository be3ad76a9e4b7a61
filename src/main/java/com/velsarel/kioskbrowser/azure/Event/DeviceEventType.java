/*
 * Named integer codes 1 to 38 for device event types, grouped by area: power and screen, network,
 * admin access, boot and shutdown, profile file downloads, screensaver, sleep and wake, and
 * software updates. Each constant has its own value, so a stored number maps back to exactly one
 * name.
 */
package com.velsarel.kioskbrowser.azure.Event;

public class DeviceEventType
{
    public final static int REGISTERED = 1;
    public final static int NOT_CHARGING = 2;
    public final static int CHARGING = 3;
    public final static int SCREEN_ON = 4;
    public final static int SCREEN_OFF = 5;
    public final static int PROFILE_DOWNLOAD = 6;

    /**
     * Network state codes. The three connected codes each name a link type.
     */
    public final static int NETWORK_DISCONNECTED = 7;
    public final static int WIFI_CONNECTED = 8;
    public final static int ETHERNET_CONNECTED = 9;
    public final static int MOBILE_NETWORK_CONNECTED = 10;

    /**
     * Admin access failures, one code for a wrong password and one for an unrecognised
     * fingerprint.
     */
    public final static int INCORRECT_ADMIN_PASSWORD_ENTERED = 11;
    public final static int ADMIN_FINGERPRINT_NOT_RECOGNISED = 12;

    public final static int BOOT_COMPLETED = 13;
    public final static int SHUTDOWN_INITIATED = 14;

    public final static int UPDATED_DEVICE_INFORMATION = 15;

    public final static int VIDEO_SCREENSAVER_PLAYBACK_FAILED = 16;
    public final static int VIDEO_SCREENSAVER_PLAYBACK_FAILED_FILE_NOT_FOUND = 17;

    /**
     * Codes 18 to 25 cover downloads of profile files: one generic download code, one generic
     * error code, then one code per kind of file.
     */
    public final static int PROFILE_FILE_DOWNLOAD = 18;
    public final static int PROFILE_FILE_DOWNLOAD_ERROR = 19;
    public final static int PROFILE_FILE_DOWNLOAD_ICON = 20;
    public final static int PROFILE_FILE_DOWNLOAD_SCREENSAVER = 21;
    public final static int PROFILE_FILE_DOWNLOAD_SCREENSAVER_VIDEO = 22;
    public final static int PROFILE_FILE_DOWNLOAD_LOCAL_CONTENT = 23;
    public final static int PROFILE_FILE_DOWNLOAD_ERROR_PAGE = 24;
    public final static int PROFILE_FILE_DOWNLOAD_ACCESS_DENIED_PAGE = 25;
    public final static int IMAGE_SCREENSAVER_NO_FILES_FOUND = 26;

    public final static int WAKE_DEVICE = 27;
    public final static int DEVICE_SLEEP = 28;

    public final static int APP_STARTED = 29;

    public final static int SOFTWARE_DOWNLOADED = 30;
    public final static int SOFTWARE_DOWNLOAD_FAILED = 31;
    public final static int SOFTWARE_UPDATE_NOT_REQUIRED = 32;
    public final static int SOFTWARE_UPDATED = 33;
    public final static int REBOOT_DEVICE = 34;

    /**
     * Codes 36 and 37 are the remote counterparts of wake (27) and sleep (28).
     */
    public final static int APP_RESTART = 35;
    public final static int WAKE_DEVICE_REMOTE = 36;
    public final static int DEVICE_SLEEP_REMOTE = 37;

    /**
     * Highest code in use, so a new type takes 39 rather than reusing a number.
     */
    public final static int PUSH_RECEIVED_OLD = 38;
}
