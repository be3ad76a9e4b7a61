/*
 * The settings that the kiosk keeps in the default SharedPreferences store and that automatic
 * configuration can set or upload. Each constant's name() is its preference key. Each carries the
 * value type that the configuration JSON and ConfigSharedPreferences use for it (numbers are kept
 * as strings in the store but travel as numbers) and, for text that must take one of a few forms,
 * the check that AutomaticConfigPollingIntentService applies before storing it.
 */
package com.velsarel.kioskbrowser.azure;

public enum PreferenceType {

    // Read with getBoolean.
    above_screen_lock(Boolean.class),
    aggressively_hide_system_dialogs(Boolean.class),
    allow_bluetooth_devices(Boolean.class),
    allow_intents(Boolean.class),
    allow_popup_windows(Boolean.class),
    always_wake_device(Boolean.class),
    app_restart(Boolean.class),
    autoplay_audio(Boolean.class),
    autoplay_video(Boolean.class),
    back_toggles_fullscreen(Boolean.class),
    barcode_scanner(Boolean.class),
    cacheclear_page_load(Boolean.class),
    camera_icon(Boolean.class),
    colour_navigation_bar(Boolean.class),
    control_wifi_state(Boolean.class),
    custom_denied_page(Boolean.class),
    custom_error_page(Boolean.class),
    custom_launcher_icon(Boolean.class),
    custom_screensaver(Boolean.class),
    default_launcher_check(Boolean.class),
    disable_safe_mode(Boolean.class),
    display_toolbar_swipe_down(Boolean.class),
    enable_app_drawer(Boolean.class),
    enable_logging(Boolean.class),
    enable_timeout(Boolean.class),
    force_camera_uploads(Boolean.class),
    fullscreen_mode(Boolean.class),
    hardware_acceleration(Boolean.class),
    hide_action_bar(Boolean.class),
    hide_google_play_services_messages(Boolean.class),
    hide_menu_items(Boolean.class),
    hide_progress_bar(Boolean.class),
    hide_system_dialogs(Boolean.class),
    high_accuracy_location(Boolean.class),
    hyperlink_sound(Boolean.class),
    icon_loads_home_page(Boolean.class),
    idle_timeout_always_reload(Boolean.class),
    ignore_certificate_errors(Boolean.class),
    input_resize_page(Boolean.class),
    javascript_interface(Boolean.class),
    keep_screen_on(Boolean.class),
    lock_rotation(Boolean.class),
    multitap_settings(Boolean.class),
    nfc_enabled(Boolean.class),
    overview_mode(Boolean.class),
    page_zooming(Boolean.class),
    pause_javascript_timers_on_sleep(Boolean.class),
    prevent_alert_dialogs(Boolean.class),
    prevent_notification_access(Boolean.class),
    prevent_screen_power_off(Boolean.class),
    prevent_submit_keyboard(Boolean.class),
    prevent_uploads(Boolean.class),
    reboot_device(Boolean.class),
    redirect_custom_error_page(Boolean.class),
    reload_network_change(Boolean.class),
    reload_on_screen_on(Boolean.class),
    require_password(Boolean.class),
    reset_wifi(Boolean.class),
    screensaver_random(Boolean.class),
    show_app_drawer_icon(Boolean.class),
    show_back_icon(Boolean.class),
    show_bookmarks_icon(Boolean.class),
    show_browser_controls(Boolean.class),
    show_forward_icon(Boolean.class),
    show_home_icon(Boolean.class),
    show_print_menu(Boolean.class),
    show_reboot_device_menu(Boolean.class),
    show_refresh_icon(Boolean.class),
    show_restart_app_menu(Boolean.class),
    sleep_device(Boolean.class),
    sleep_power_connect(Boolean.class),
    sleep_power_disconnect(Boolean.class),
    standalone_mode(Boolean.class),
    timeout_cacheclear(Boolean.class),
    timeout_cookieclear(Boolean.class),
    timeout_formsclear(Boolean.class),
    timeout_storageclear(Boolean.class),
    url_blacklist(Boolean.class),
    url_whitelist(Boolean.class),
    use_device_backbutton(Boolean.class),
    use_wide_viewport(Boolean.class),
    volume_controls_enabled(Boolean.class),
    wake_device(Boolean.class),
    webview_update_recovery(Boolean.class),
    whitelist_deny_kiosk_url(Boolean.class),
    whitelist_redirect(Boolean.class),
    whitelist_troubleshoot(Boolean.class),
    wifi_enabled(Boolean.class),

    // Numbers kept as strings and parsed by PreferencesHelper (some as decimals).
    automatic_config_download_frequency(Integer.class),
    barcode_scanner_timeout(Integer.class),
    delay_load_on_startup(Integer.class),
    idle_timeout(Integer.class),
    initial_zoom(Integer.class),
    input_resize_page_padding(Integer.class),
    multitap_count(Integer.class),
    reset_wifi_interval(Integer.class),
    screensaver_slide_delay(Integer.class),
    screensaver_timeout(Integer.class),

    // Plain text; visible_apps is stored as a string set but carried as one comma-separated string.
    automatic_config_url(String.class),
    barcode_redirect_url(String.class),
    blacklist_urls(String.class),
    bookmark_names(String.class),
    bookmarks(String.class),
    bookmarks_title(String.class),
    custom_app_title(String.class),
    custom_toolbar_url(String.class),
    default_bluetooth_device(String.class),
    default_camera(String.class),
    kiosk_url(String.class),
    screensaver_urls(String.class),
    settings_password(String.class),
    user_agent_custom(String.class),
    visible_apps(String.class),
    whitelist_urls(String.class),
    wifi_settings_password(String.class),

    // "H:mm" or "HH:mm", or empty for no time.
    app_restart_time(String.class, ValidationType.TIME),
    device_reboot_time(String.class, ValidationType.TIME),
    device_reboot_time_monday(String.class, ValidationType.TIME),
    device_reboot_time_tuesday(String.class, ValidationType.TIME),
    device_reboot_time_wednesday(String.class, ValidationType.TIME),
    device_reboot_time_thursday(String.class, ValidationType.TIME),
    device_reboot_time_friday(String.class, ValidationType.TIME),
    device_reboot_time_saturday(String.class, ValidationType.TIME),
    device_sleep_time(String.class, ValidationType.TIME),
    device_sleep_time_monday(String.class, ValidationType.TIME),
    device_sleep_time_tuesday(String.class, ValidationType.TIME),
    device_sleep_time_wednesday(String.class, ValidationType.TIME),
    device_sleep_time_thursday(String.class, ValidationType.TIME),
    device_sleep_time_friday(String.class, ValidationType.TIME),
    device_sleep_time_saturday(String.class, ValidationType.TIME),
    device_wake_time(String.class, ValidationType.TIME),
    device_wake_time_monday(String.class, ValidationType.TIME),
    device_wake_time_tuesday(String.class, ValidationType.TIME),
    device_wake_time_wednesday(String.class, ValidationType.TIME),
    device_wake_time_thursday(String.class, ValidationType.TIME),
    device_wake_time_friday(String.class, ValidationType.TIME),
    device_wake_time_saturday(String.class, ValidationType.TIME),

    // One of a fixed list of values.
    cache_mode(String.class, ValidationType.CACHE_MODE),
    custom_screensaver_type(String.class, ValidationType.SCREENSAVER),
    rotation(String.class, ValidationType.ORIENTATION),
    serial_number_source(String.class, ValidationType.SERIAL_SOURCE),
    theme(String.class, ValidationType.THEME_COLOUR),
    user_agent(String.class, ValidationType.USER_AGENT);

    /**
     * The form a text value must have before a downloaded configuration may store it.
     */
    public enum ValidationType {
        TIME,
        SERIAL_SOURCE,
        ORIENTATION,
        SCREENSAVER,
        USER_AGENT,
        CACHE_MODE,
        THEME_COLOUR
    }

    /**
     * The type of one key. validationType is null when any text is accepted. nullable tells
     * whether a JSON null may clear the value to an empty string: only text whose getters and
     * checks accept an empty value (free text and times), never a number or a boolean.
     */
    public static class PreferenceTypeMap {
        public final Class<?> type;
        public final ValidationType validationType;
        public final boolean nullable;

        PreferenceTypeMap(Class<?> type, ValidationType validationType) {
            this.type = type;
            this.validationType = validationType;
            this.nullable = type == String.class
                    && (validationType == null || validationType == ValidationType.TIME);
        }
    }

    private final PreferenceTypeMap typeMap;

    PreferenceType(Class<?> type) {
        this(type, null);
    }

    PreferenceType(Class<?> type, ValidationType validationType) {
        typeMap = new PreferenceTypeMap(type, validationType);
    }

    /**
     * Returns the type of a preference key, or null for a key that is not a setting here (such
     * keys are neither uploaded nor stored from a downloaded configuration).
     */
    public static PreferenceTypeMap getPreferenceTypeMap(String key) {
        if (key == null) {
            return null;
        }
        try {
            return valueOf(key).typeMap;
        } catch (IllegalArgumentException unknownKey) {
            return null;
        }
    }
}
