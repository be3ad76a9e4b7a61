/*
 * String constants used as the stored names for remote-management state: pairing flags, company,
 * registration, subscription and provisioning keys, profile id and revision, installed-app data,
 * heartbeat URL and the *_SAS_PREF entries. Because these strings are what gets persisted,
 * changing one makes previously stored values unreachable under the new name.
 */
package com.velsarel.kioskbrowser.azure;

public class RemotePrefs {

    public static final String REMOTE_PAIRED = "paired";
    public static final String REMOTE_KR_PAIRED = "kr_paired";
    public static final String COMPANY_KEY = "company_key";
    public static final String EVENT_SAS_PREF = "event_sas_pref";
    public static final String DEVICE_SESSION_SAS_PREF = "device_session_sas_pref";
    public static final String DEVICE_SESSION_EVENT_SAS_PREF = "device_session_event_sas_pref";
    public static final String DEVICE_EVENT_SAS_PREF = "device_event_sas_pref";
    public static final String SCREENSHOT_SAS_PREF = "screenshot_sas_pref";
    public static final String LOG_SESSION = "log_session";
    /**
     * This value differs in form from the lowercase entries around it, so it should not be treated
     * as interchangeable with them.
     */
    public static final String REMOTE_SHARED_PREFS_AZURE = "RemoteV2";
    public static final String FILE_SET_DOWNLOAD_FAILED = "file_set_download_failed";
    public static final String REGISTRATION_KEY = "registration_key";
    public static final String KR_INSTALLED_APPS_KEY = "kr_installed_apps_key";
    public static final String KR_INSTALLED_APPS_FINGERPRINT_KEY = "kr_installed_apps_fingerprint_key";
    public static final String PROFILE_ID_KEY = "profile_id";
    public static final String PROFILE_REVISION_KEY = "profile_revision";
    public static final String PROFILE_MANUAL_REFRESH = "profile_manual_refresh";
    public static final String PROVISIONING_REGISTRATION_KEY = "provisioning_registration_key";
    public static final String DEVICE_PROVISIONED = "device_provisioned";
    public static final String KR_HEARTBEAT_HTTP_URL = "kr_heartbeat_http_url";
    public static final String KR_SUBSCRIPTION_KEY = "kr_subscription_key";
}
