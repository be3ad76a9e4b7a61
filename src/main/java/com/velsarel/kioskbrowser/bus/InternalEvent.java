/*
 * Event that other code in the app uses to signal one of a fixed set of kinds. The kind is a
 * string in Type and an optional detail is in Message. The TYPE_ constants list the accepted
 * kinds. The string values, not the constant names, are what listeners compare. Two values start
 * with INTERNAL_PUSH_ while the rest repeat their own constant names, so rename the values only
 * together with every place that sends or matches them.
 */
package com.velsarel.kioskbrowser.bus;

public class InternalEvent {

    public static final String TYPE_REGISTER_DEVICE = "INTERNAL_PUSH_REGISTER_DEVICE";
    public static final String TYPE_REGISTER_DEVICE_WITH_KEY = "TYPE_REGISTER_DEVICE_WITH_KEY";
    public static final String TYPE_RELOAD_HOME_PAGE = "TYPE_RELOAD_HOME_PAGE";
    public static final String TYPE_PUSH_RELOAD_UI = "INTERNAL_PUSH_RELOAD_UI";
    public static final String TYPE_EXIT_KIOSK_MODE = "TYPE_EXIT_KIOSK_MODE";
    public static final String TYPE_EXIT_KIOSK_MODE_LOCK_SCREEN = "TYPE_EXIT_KIOSK_MODE_LOCK_SCREEN";
    public static final String TYPE_LOG_UPLOAD_SUCCESS = "TYPE_LOG_UPLOAD_SUCCESS";
    public static final String TYPE_LOG_UPLOAD_FAIL = "TYPE_LOG_UPLOAD_FAIL";
    public static final String TYPE_REMOTE_REGISTRATION_START = "TYPE_REMOTE_REGISTRATION_START";
    public static final String TYPE_REMOTE_REGISTRATION_SUCCESS = "TYPE_REMOTE_REGISTRATION_SUCCESS";
    public static final String TYPE_REMOTE_REGISTRATION_FAIL = "TYPE_REMOTE_REGISTRATION_FAIL";
    public static final String TYPE_REMOTE_REGISTRATION_START_PROVISIONING = "TYPE_REMOTE_REGISTRATION_START_PROVISIONING";
    public static final String TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING = "TYPE_REMOTE_REGISTRATION_SUCCESS_PROVISIONING";
    public static final String TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING = "TYPE_REMOTE_REGISTRATION_FAIL_PROVISIONING";
    public static final String TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND = "TYPE_REMOTE_PUSH_LOCATE_WITH_SOUND";
    public static final String TYPE_JSON_UPLOAD_SUCCESS = "TYPE_JSON_UPLOAD_SUCCESS";
    public static final String TYPE_JSON_UPLOAD_FAIL = "TYPE_JSON_UPLOAD_FAIL";
    public static final String TYPE_CLEAR_CACHE_WEBSTORAGE = "TYPE_CLEAR_CACHE_WEBSTORAGE";
    public static final String TYPE_STATUS_BAR_SWIPE_DOWN = "TYPE_STATUS_BAR_SWIPE_DOWN";
    public static final String TYPE_ERROR_PAGE_AVAILABLE = "TYPE_ERROR_PAGE_AVAILABLE";
    public static final String TYPE_HOME_PAGE_AVAILABLE = "TYPE_HOME_PAGE_AVAILABLE";
    public static final String TYPE_LOAD_URL_FROM_MESSAGE = "TYPE_LOAD_URL_FROM_MESSAGE";
    public static final String TYPE_EXIT_SCREENSAVER = "TYPE_EXIT_SCREENSAVER";

    /**
     * Holds one of the TYPE_ constants above.
     */
    public String Type;
    /**
     * An optional detail for the event, such as a URL or text. Events with no detail leave it
     * null.
     */
    public String Message;

    public InternalEvent(String type, String message) {
        Type = type;
        Message = message;
    }

    /**
     * For events with no detail: Message stays null, so a listener must check it before use.
     */
    public InternalEvent(String type) {
        Type = type;
    }
}
