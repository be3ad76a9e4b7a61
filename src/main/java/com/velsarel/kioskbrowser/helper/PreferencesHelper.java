/*
 * Wraps three SharedPreferences stores behind typed getters and setters: the default settings
 * store for kiosk options, a private "RemoteV2" store for pairing, keys, profile and device
 * identity, and an activation store for licence, trial, settings level and provisioning flags. A
 * single instance is built by init from the application context, and its constructor runs
 * upgradePreferences at once, so stored values are migrated before any getter is used. Most
 * getters read a key named after a PreferenceType constant and fall back to a resource default.
 * Many also return a fixed value whenever the licence helper does not allow all features. Numeric
 * settings are stored as strings and parsed, and several are converted to milliseconds.
 */
package com.velsarel.kioskbrowser.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.azure.PreferenceType;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.Knox;
import com.velsarel.kioskbrowser.util.Misc;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.pushy.sdk.Pushy;

import timber.log.Timber;

public class PreferencesHelper {

    /**
     * Default settings store obtained through PreferenceManager. It holds almost every kiosk
     * option, plus internal flags such as the crash counter, the logging expiry, the first-launch
     * marker and the upgrade markers.
     */
    private final SharedPreferences prefs;
    /**
     * Private "RemoteV2" store for remote management state: paired and kr_paired flags, keys, SAS
     * strings, profile id and revision, device UID and installed-apps caches. unpairDevice and
     * disconnectFromKR each reset part of it.
     */
    private final SharedPreferences kbremotePrefs;
    /**
     * Private "Remote" store of the older remote service: its paired flag, api key and MAC.
     */
    private final SharedPreferences remotePrefs;
    /**
     * Private store named by LicenceHelper.ACTIVATION_PREFERENCES. Here it keeps the
     * licence-required and trial flags, the settings level read by upgradePreferences, the secmod
     * flag and the post-provisioning flag.
     */
    private final SharedPreferences activationPrefs;
    /**
     * Supplies the fallback value for most keys when nothing is stored, and the defaults that
     * several getters compare against.
     */
    private final Resources res;

    /**
     * Taken from LicenceHelper's own singleton while this instance is built. Gated getters call
     * isAllowedAllFeatures on every call rather than caching the answer.
     */
    private final LicenceHelper licenceHelper;

    /**
     * Key under which generateDeviceUID writes the random UUID and getDeviceUID reads it, both in
     * the remote store.
     */
    private final String DEVICE_UID_PREF = "device_uid";

    /**
     * Set once by init and never cleared in this class; getInstance depends on it being set.
     */
    private static PreferencesHelper sInstance;

    /**
     * Private, so init is the only way in. The order matters: all three stores, the resources and
     * the licence helper must be assigned before upgradePreferences runs, because the migration
     * calls getters that read them.
     */
    private PreferencesHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        kbremotePrefs = context.getSharedPreferences("RemoteV2", Context.MODE_PRIVATE);
        remotePrefs = context.getSharedPreferences("Remote", Context.MODE_PRIVATE);
        activationPrefs = context.getSharedPreferences(LicenceHelper.ACTIVATION_PREFERENCES, Context.MODE_PRIVATE);
        res = context.getResources();
        licenceHelper = LicenceHelper.getInstance();

        upgradePreferences();
    }

    /**
     * Creates the singleton only on the first call that passes a non-null context; later calls
     * ignore their context and return the existing instance. The application context is kept so
     * the instance does not hold on to an Activity. A null context before any instance exists
     * returns null rather than throwing.
     */
    public static PreferencesHelper init(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new PreferencesHelper(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * For code that runs after startup. It throws IllegalArgumentException until init has created
     * the instance, so init must be called first.
     */
    public static PreferencesHelper getInstance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
        }
    }

    /**
     * Writes the androidtv flag only when Misc.isDirectToTV reports true, and nothing here ever
     * clears it. Once set, isAndroidTV stays true and inStandaloneMode follows it.
     */
    public void setAndroidTVDevice(Context context) {
        if (Misc.isDirectToTV(context)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("androidtv", true);
            edit.apply();
        }
    }

    public boolean isAndroidTV() {
        return prefs.getBoolean("androidtv", false);
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a new store reports a first launch until setFirstLaunch runs.
        return prefs.getBoolean("firstLaunchStandard", true);
    }

    public void setFirstLaunch() {
        // The guard avoids a write once the flag is already false.
        if (isFirstLaunch()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("firstLaunchStandard", false);
            edit.apply();
        }
    }

    /**
     * Set date when logging expires
     */
    private void setLoggingExpiry(long expiryTime) {
        // commit writes to disk before returning, unlike apply. The in-memory value that
        // loggingEnabled re-reads within the same call is updated either way.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("logging_expiry", expiryTime);
        edit.commit();
    }

    private long getLoggingExpiry() {
        // Zero means no expiry is recorded; loggingEnabled treats it as a cue to start a new
        // window.
        return prefs.getLong("logging_expiry", 0);
    }

    /**
     * Changes only the flag; the expiry window is handled by loggingEnabled, which clears it while
     * the flag is off and starts one when the flag is on and no expiry is stored.
     */
    public void setLoggingEnabled(boolean enabled) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PreferenceType.enable_logging.name(), enabled);
        edit.commit();
    }

    /*
     * This returns true when logging is enabled and hasn't expired.
     * If logging is enabled but has expired it is disabled.
     */
    public boolean loggingEnabled() {
        // With the flag off, any stored expiry is reset to 0 before returning false, so turning
        // logging on again later starts a fresh window rather than reusing an old one.
        if (!prefs.getBoolean(PreferenceType.enable_logging.name(), false)) {
            if (getLoggingExpiry() != 0) {
                setLoggingExpiry(0);
            }

            return false;
        }

        if (getLoggingExpiry() == 0) {
            // Example: logging is turned on at time T with no expiry stored, so the expiry becomes
            // T + 86,400,000 ms and the method returns true until then.
            setLoggingExpiry((System.currentTimeMillis() + 24L * 60L * 60L * 1000L)); // Default to 24 hours from now
        }

        /*
         * Logging is not switched off after expiry when remotely paired
         * or when automatic configuration is enabled
         */
        if (getLoggingExpiry() < System.currentTimeMillis() && !isRemotelyPairedAzure() && !automaticConfigEnabled()) {
            // Once the window has passed and neither remote pairing nor automatic configuration
            // applies, the flag itself is turned off. The next call then takes the first branch
            // and zeroes the expiry.
            setLoggingEnabled(false);
        }

        // The result is the enabled flag as left by the expiry check above, so logging stays on
        // past its window while remotely paired or automatically configured.
        return prefs.getBoolean(PreferenceType.enable_logging.name(), false);
    }

    /**
     * Stores the licence required mode in the activation preferences
     */
    public void setRunInLicenceRequiredMode(boolean trialModeActive) {
        // The parameter is named trialModeActive but is stored under licencedMode.
        // upgradePreferences sets it true on a store that has never been stamped with a settings
        // level.
        SharedPreferences.Editor edit = activationPrefs.edit();
        edit.putBoolean("licencedMode", trialModeActive);
        edit.apply();
    }

    public boolean isRunningInLicenceRequiredMode() {
        // False until setRunInLicenceRequiredMode has written the key.
        return activationPrefs.getBoolean("licencedMode", false);
    }

    public void setRunInTrialMode() {
        // Stores the trial flag and the wall-clock start time in one edit. No method in this class
        // reads either key back.
        SharedPreferences.Editor edit = activationPrefs.edit();
        edit.putBoolean("trialMode", true);
        edit.putLong("trialStarted", System.currentTimeMillis());
        edit.apply();
    }

    /**
     * Counts crashes that come in quick succession and returns the new count. Example: crashes at
     * 0 s, 10 s and 25 s give 1, 2 and 3, because each is within 30 s of the previous one; a
     * further crash at 70 s gives 1. With no lastCrash stored the time reads as 0, so the first
     * crash always yields 1. commit makes the count durable before the method returns.
     */
    public int setCrashCount() {
        SharedPreferences.Editor edit = prefs.edit();
        int crashCount = prefs.getInt("crashCount", 0);
        if ((System.currentTimeMillis() - getLastCrashTime()) > (30 * 1000)) { // If last crash was over 30 seconds ago reset the count to 1
            crashCount = 1;
        } else {
            crashCount++;
        }
        edit.putInt("crashCount", crashCount);
        edit.putLong("lastCrash", System.currentTimeMillis());
        edit.commit();
        return crashCount;
    }

    /**
     * Key for the uptime-based expiry used by shouldDisplayRemoteManagementPrefsNotice.
     */
    private static final String KBR_PREFS_U_NOTICE_EXPIRY = "kbrPrefsNoticeExpiry";
    /**
     * Key for a string stored and returned unchanged by setLastSleepFired and getLastSleepFired.
     */
    private static final String LAST_SLEEP_FIRED = "last_sleep_fired";

    /**
     * Returns true at most once per five minutes of uptime. When elapsedRealtime passes the stored
     * expiry, it stores now plus 300,000 ms and returns true. elapsedRealtime counts from boot, so
     * the stored value only compares meaningfully within the same boot.
     */
    public boolean shouldDisplayRemoteManagementPrefsNotice() {
        long uNoticeExpiry = prefs.getLong(KBR_PREFS_U_NOTICE_EXPIRY, 0);
        if (SystemClock.elapsedRealtime() > uNoticeExpiry) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(KBR_PREFS_U_NOTICE_EXPIRY, (SystemClock.elapsedRealtime() + (1000 * 60 * 5)));
            edit.commit();
            return true;
        }

        return false;
    }

    private long getLastCrashTime() {
        // Returns 0 when no crash has been recorded, which setCrashCount treats as long ago.
        return prefs.getLong("lastCrash", 0);
    }

    /**
     * Migrates stored settings according to the level saved in the activation store, then stamps
     * that store with level 426. Each block applies when the stored level is below its threshold,
     * and the blocks are checked from the highest threshold to the lowest. All writes share one
     * editor, which is applied once at the end.
     */
    public void upgradePreferences() {
        // A missing level reads as 0 here, which marks a store that has never been stamped; such
        // stores are switched into licence-required mode.
        if(activationPrefs.getInt("settingsLevel", 0) == 0){
            setRunInLicenceRequiredMode(true);
        }
        // Here a missing level reads as 426 instead, so an unstamped store skips every block
        // below. Example: a stored level of 150 runs the blocks for below 423, 181 and 180, but
        // not those for below 149, 145, 85 or 75.
        int settingsLevel = activationPrefs.getInt("settingsLevel", 426);
        SharedPreferences.Editor edit = prefs.edit();
        boolean requiresSave = false;
        if ((settingsLevel < 423)){
            edit.putBoolean(PreferenceType.webview_update_recovery.name(), true);
            requiresSave = true;
        }
        if (settingsLevel < 181){
            // Copies the idle timeout into the reset interval, converting milliseconds to seconds.
            // Example: an idle timeout of "5" minutes is 300,000 ms, which is stored as "300".
            if(resetWiFiWhenDown()){
                int interval = getIdleTimeout()/1000;
                edit.putString(PreferenceType.reset_wifi_interval.name(), Integer.toString(interval));
                requiresSave = true;
            }
        }

        if ((settingsLevel < 180)){
            edit.putBoolean(PreferenceType.wifi_enabled.name(), true);
            requiresSave = true;
        }

        if (settingsLevel < 149){
            // Fullscreen mode turns swipe-down on. Otherwise a hidden action bar turns it off, and
            // with neither setting the key is left as it was.
            if(fullScreenModeEnabled()){
                edit.putBoolean(PreferenceType.display_toolbar_swipe_down.name(), true);
            } else {
                if(alwaysHideActionBar()){
                   edit.putBoolean(PreferenceType.display_toolbar_swipe_down.name(), false);
                }
            }
            requiresSave = true;
        }

        if (settingsLevel < 145){
            edit.putBoolean(PreferenceType.show_home_icon.name(), true);
            edit.putBoolean(PreferenceType.show_back_icon.name(), true);
            edit.putBoolean(PreferenceType.show_forward_icon.name(), true);
            requiresSave = true;
        }

        if (settingsLevel < 85) {
            // Copies the idle timeout string unchanged. Both keys are read as minutes by their
            // getters, so no conversion is needed.
            String screensaverTimeout = prefs.getString(PreferenceType.idle_timeout.name(), "5");
            edit.putString(PreferenceType.screensaver_timeout.name(), screensaverTimeout);
            requiresSave = true;
        }

        if (settingsLevel < 75) {
            // The three clearing flags follow the old cache-clear setting. The false branch leaves
            // requiresSave untouched, but any level below 75 also meets the block for below 85,
            // which sets it, so these writes are still applied.
            if (clearCache()) {
                edit.putBoolean(PreferenceType.timeout_cookieclear.name(), true);
                edit.putBoolean(PreferenceType.timeout_formsclear.name(), true);
                edit.putBoolean(PreferenceType.cacheclear_page_load.name(), true);
                requiresSave = true;
            } else{
                edit.putBoolean(PreferenceType.timeout_cookieclear.name(), false);
                edit.putBoolean(PreferenceType.timeout_formsclear.name(), false);
                edit.putBoolean(PreferenceType.cacheclear_page_load.name(), false);
            }

            // Both this check and the page-zooming check below write use_wide_viewport. The
            // zooming check runs second, so its value is the one the editor keeps.
            if(overviewMode()){
                edit.putBoolean(PreferenceType.use_wide_viewport.name(), true);
                requiresSave = true;
            } else {
                edit.putBoolean(PreferenceType.use_wide_viewport.name(), false);
            }
            if (pageZooming()){
                edit.putBoolean(PreferenceType.use_wide_viewport.name(), true);

            } else{
                edit.putBoolean(PreferenceType.use_wide_viewport.name(), false);
            }
        }

        // One apply for all queued changes; the write happens in the background.
        if(requiresSave == true){
            edit.apply();
        }

        // Reads the level again, with 0 as the default, so the stamp is written whenever the
        // stored value differs, including on the very first run.
        if(activationPrefs.getInt("settingsLevel", 0) != 426) {
            SharedPreferences.Editor actEdit = activationPrefs.edit();
            actEdit.putInt("settingsLevel", 426);
            actEdit.apply();
        }
    }

    /*
     * Default settings are below
     */

    public String getKioskUrl() {
        // Falls back to the resource default both when the key is absent and when it holds an
        // empty string.
        String urlToLoad = prefs.getString(PreferenceType.kiosk_url.name(), res.getString(R.string.pref_default_kiosk_url));
        if(urlToLoad.length() == 0){
            urlToLoad = res.getString(R.string.pref_default_kiosk_url);
        }
        if(!urlToLoad.toLowerCase().startsWith("http://") && !urlToLoad.toLowerCase().startsWith("https://") && !urlToLoad.toLowerCase().startsWith("file://") && !urlToLoad.toUpperCase().startsWith("%LOCALCONTENT%") && !urlToLoad.toUpperCase().startsWith("%LOCALSTORAGE%") && !urlToLoad.toLowerCase().startsWith("about:blank")){
            urlToLoad = "http://" + urlToLoad;
        }
        return urlToLoad;
    }

    /**
     * Removing initial_zoom in the same edit makes getInitialZoom fall back to the resource
     * default for the new page. The method returns true unless building the edit throws; the URL
     * itself is not checked, and apply writes to disk later.
     */
    public Boolean setKioskUrl(String url) {
        Boolean isValid = false;
        try {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(PreferenceType.initial_zoom.name());
            edit.putString(PreferenceType.kiosk_url.name(), url);
            edit.apply();
            isValid = true;
        } catch (Exception ignore){
        }
        return isValid;
    }

    public String getKioskTitle(){
        // Unlike getKioskUrl, an empty stored title is returned as it is; only an absent key falls
        // back to the app name.
        return prefs.getString(PreferenceType.custom_app_title.name(), res.getString(R.string.app_name));
    }

    public void setKioskTitle(String title){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PreferenceType.custom_app_title.name(), title);
        edit.apply();
    }

    public void setScreenOnPriorToUpgrade(boolean screenOnPriorToUpgrade){
        // Writes the screen state, then marks an upgrade as requested in a second edit.
        // wasScreenOnPriorToUpgrade and upgradeRequested read the two keys back.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("screen_on_upgrade", screenOnPriorToUpgrade);
        edit.apply();

        // Saving the screen state means an upgrade has been requested
        setUpgradeRequested(true);
    }

    public boolean wasScreenOnPriorToUpgrade(){
        return prefs.getBoolean("screen_on_upgrade", false);
    }

    public void setUpgradeRequested(boolean upgradeRequested){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("upgrade_requested", upgradeRequested);
        edit.apply();
    }

    public boolean upgradeRequested(){
        return prefs.getBoolean("upgrade_requested", false);
    }

    public Boolean showCustomToolbarButton(){
        // The button is shown only with full features and a non-empty custom URL; an absent key
        // reads as "" and so hides it.
        if(licenceHelper.isAllowedAllFeatures()) {
            return !prefs.getString(PreferenceType.custom_toolbar_url.name(), "").contentEquals("");
        }
        return false;
    }

    public Boolean showCustomToolbarRecoveryButton(){
        return BuildConfig.SHOW_CUSTOM_RECOVERY_ICON;
    }

    public String getCustomToolBarButtonUrl(){
        String urlToLoad = prefs.getString(PreferenceType.custom_toolbar_url.name(), res.getString(R.string.default_custom_toolbar_url));
        if(urlToLoad.contentEquals("")){
            return getKioskUrl();
        }
        if(!urlToLoad.toLowerCase().contains("http://") && !urlToLoad.toLowerCase().contains("https://") && !urlToLoad.toLowerCase().contains("file://") && !urlToLoad.toUpperCase().startsWith("%LOCALCONTENT%") && !urlToLoad.toUpperCase().startsWith("%LOCALSTORAGE%")){
            urlToLoad = "http://" + urlToLoad;
        }
        return urlToLoad;
    }

    public String getAppPassword(){
        // An absent or empty stored password falls back to the default resource, so this never
        // returns an empty string unless the resource itself is empty.
        String password = prefs.getString(PreferenceType.settings_password.name(), res.getString(R.string.default_password));
        if(password.length() == 0){
            password = res.getString(R.string.default_password);
        }
        return password;
    }

    public String getWiFiPassword(){
        String password = prefs.getString(PreferenceType.wifi_settings_password.name(), res.getString(R.string.default_wifi_settings_password));
        if(password.length() == 0){
            password = res.getString(R.string.default_wifi_settings_password);
        }
        return password;
    }

    public Boolean isDefaultOrEmptyWiFiPassword(){
        // True when the stored value is empty or equal to the default resource. An absent key
        // reads as the default, so it also returns true.
        String password = prefs.getString(PreferenceType.wifi_settings_password.name(), res.getString(R.string.default_wifi_settings_password));
        if(password.length() == 0){
            return true;
        }
        return password.contentEquals(res.getString(R.string.default_wifi_settings_password));
    }

    public Boolean passwordRequired(){
        // Without full features a password is always required; with them the setting defaults to
        // true.
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.require_password.name(), true);
        }
        return true;
    }

    public Boolean showAboveScreenLock(){
        if(licenceHelper.isAllowedAllFeatures()){
            return prefs.getBoolean(PreferenceType.above_screen_lock.name(), res.getBoolean(R.bool.default_above_screen_lock));
        }
        return false;
    }

    public Boolean iconLoadsHomepage(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.icon_loads_home_page.name(), true);
        }
        return true;
    }

    public Integer getIdleTimeout(){
        // The value is minutes stored as a string and parsed as a double, so fractions work: "5"
        // gives 300,000 ms and "0.5" gives 30,000 ms. A non-numeric value throws
        // NumberFormatException to the caller, and the cast to int caps very large values at
        // Integer.MAX_VALUE.
        Double timeout = Double.parseDouble(prefs.getString(PreferenceType.idle_timeout.name(), "5"));
        return (int) (timeout * 1000 * 60); // Takes minutes and returns milliseconds
    }

    public Boolean timeoutEnabled(){
        return prefs.getBoolean(PreferenceType.enable_timeout.name(), res.getBoolean(R.bool.default_enable_timeout));
    }

    public Boolean idleTimeoutAlwaysReload(){
       return prefs.getBoolean(PreferenceType.idle_timeout_always_reload.name(), res.getBoolean(R.bool.default_idle_timeout_always_reload));
    }

    public Boolean reloadOnScreenOn(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.reload_on_screen_on.name(), res.getBoolean(R.bool.default_reload_on_screen_on));
        }
        return false;
    }

    public Integer getDelayedLoadOnStartup(){
        // Whole seconds stored as a string: "3" gives 3,000 ms. A non-integer value throws to the
        // caller.
        int delay =  Integer.parseInt(prefs.getString(PreferenceType.delay_load_on_startup.name(), res.getString(R.string.default_delay_load_on_startup)));
        return delay * 1000; // Takes seconds and returns milliseconds
    }

    public Boolean delayedLoadEnabled(){
        // Enabled only with full features and a delay above zero; parse errors from
        // getDelayedLoadOnStartup reach the caller.
        if(licenceHelper.isAllowedAllFeatures()) {
            return getDelayedLoadOnStartup() > 0;
        }
        return false;
    }

    public Boolean clearCache(){
        // The cache and web-storage clearing flags default to true when the key has never been
        // written.
        return prefs.getBoolean(PreferenceType.timeout_cacheclear.name(), true);
    }
    public Boolean clearWebStorage(){
        return prefs.getBoolean(PreferenceType.timeout_storageclear.name(), true);
    }

    public Boolean clearCachePageLoad(){
        return prefs.getBoolean(PreferenceType.cacheclear_page_load.name(), res.getBoolean(R.bool.default_cacheclear_page_load));
    }

    public Boolean clearCookies(){
        return prefs.getBoolean(PreferenceType.timeout_cookieclear.name(), res.getBoolean(R.bool.default_timeout_cookieclear));
    }

    public Boolean clearForms(){
        return prefs.getBoolean(PreferenceType.timeout_formsclear.name(), true);
    }

    public Boolean reloadOnNetworkChange(){
        return prefs.getBoolean(PreferenceType.reload_network_change.name(), res.getBoolean(R.bool.default_reload_network_change));
    }

    public Boolean resetWiFiWhenDown(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.reset_wifi.name(), res.getBoolean(R.bool.default_reset_wifi)) && !getKioskUrl().contains("file://");
        }
        return false;
    }

    public Integer getResetWiFiInterval(){
        // Whole seconds as a string, returned in milliseconds: "60" gives 60,000. Parse errors
        // reach the caller.
        int timeout =  Integer.parseInt(prefs.getString(PreferenceType.reset_wifi_interval.name(), res.getString(R.string.default_reset_wifi_interval)));
        return timeout * 1000; // Takes seconds and returns milliseconds
    }

    public Boolean useDeviceBackButton(){
        return prefs.getBoolean(PreferenceType.use_device_backbutton.name(), true);
    }

    public Boolean volumeControlsEnabled(){
        return prefs.getBoolean(PreferenceType.volume_controls_enabled.name(), true);
    }

    public Boolean pageZooming(){
        return prefs.getBoolean(PreferenceType.page_zooming.name(), true);
    }

    public Boolean overviewMode(){
        return prefs.getBoolean(PreferenceType.overview_mode.name(), true);
    }

    public Boolean useWideViewPort(){
        return prefs.getBoolean(PreferenceType.use_wide_viewport.name(), true);
    }

    /**
     * Returns 0 without full features. The value is normally a string. If it was stored as an int,
     * getString throws ClassCastException; the int is then read and written back as a string, so
     * later calls take the normal path. Any other failure, such as a non-numeric string, leaves
     * the result at 0.
     */
    public Integer getInitialZoom(){

        int initialZoom = 0;

        if(licenceHelper.isAllowedAllFeatures()){
            try {
                initialZoom = Integer.parseInt(prefs.getString(PreferenceType.initial_zoom.name(), res.getString(R.string.default_initial_zoom)));
            } catch (ClassCastException notString) {
                initialZoom = prefs.getInt(PreferenceType.initial_zoom.name(), 0);

                SharedPreferences.Editor edit = prefs.edit();
                edit.remove(PreferenceType.initial_zoom.name());
                edit.putString(PreferenceType.initial_zoom.name(), String.valueOf(initialZoom));
                edit.apply();
            } catch (Exception e) {
            }
        }
        return initialZoom;
    }

    public Boolean showBrowserControls(){
        return prefs.getBoolean(PreferenceType.show_browser_controls.name(), res.getBoolean(R.bool.default_show_browser_controls));
    }

    public Boolean showHomeIcon(){
        // Each toolbar icon getter returns false while browser controls are off, whatever its own
        // key holds.
        if(!showBrowserControls()) {
            return false;
        }
        return prefs.getBoolean(PreferenceType.show_home_icon.name(), res.getBoolean(R.bool.default_show_home_icon));
    }

    public Boolean showBookmarksIcon(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.show_bookmarks_icon.name(), res.getBoolean(R.bool.default_show_bookmarks_icon));
        }
        return false;
    }

    public String[] getBookmarkUrls(){
        // Example: "a,b" gives two entries. An empty stored string splits into one empty element,
        // so it is the string length check that triggers the fallback. A string of only commas
        // splits into zero elements and falls back too. The fallback is a single entry holding the
        // kiosk URL.
        String urlString = prefs.getString(PreferenceType.bookmarks.name(), "");
        String[] urls = urlString.split(",");
        if(urlString.length() == 0 || urls.length == 0){
            String homepage = getKioskUrl();
            urls = new String[]{homepage};
        }
        return urls;
    }

    public String[] getBookmarkNames(){
        // Missing names fall back to the URL list, so each bookmark is then labelled by its
        // address. The lengths of the name and URL arrays are not matched against each other here.
        String nameString = prefs.getString(PreferenceType.bookmark_names.name(), "");
        String[] names = nameString.split(",");
        if(nameString.length() == 0 || names.length == 0){
            return getBookmarkUrls();
        }
        return names;
    }

    public String getBookmarksTitle() {
        // The resource title is used without full features, and also when the custom title is
        // empty.
        String title = res.getString(R.string.default_bookmarks_title);
        if (licenceHelper.isAllowedAllFeatures()) {
            String customTitle = prefs.getString(PreferenceType.bookmarks_title.name(), res.getString(R.string.default_bookmarks_title));
            if (customTitle.length() > 0) {
                return customTitle;
            }
        }
        return title;
    }

    public Boolean showRefreshIcon(){
        if(!showBrowserControls()) {
            return false;
        }
        return prefs.getBoolean(PreferenceType.show_refresh_icon.name(), res.getBoolean(R.bool.default_show_refresh_icon));
    }

    public Boolean showBackIcon(){
        if(!showBrowserControls()) {
            return false;
        }
        return prefs.getBoolean(PreferenceType.show_back_icon.name(), res.getBoolean(R.bool.default_show_back_icon));
    }

    public Boolean showForwardIcon(){
        if(!showBrowserControls()) {
            return false;
        }
        return prefs.getBoolean(PreferenceType.show_forward_icon.name(), res.getBoolean(R.bool.default_show_forward_icon));
    }

    public String getUserAgent() {
        return prefs.getString(PreferenceType.user_agent.name(), res.getString(R.string.default_user_agent));
    }

    public String getCustomUserAgent(){
        // Returns an empty string without full features or when no custom agent is set.
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getString(PreferenceType.user_agent_custom.name(), "");
        }
        return "";
    }

    public String getDefaultUserAgent(){
        // Kept in the remote store with an empty default, unlike the user-agent choice, which
        // lives in the default store.
        return kbremotePrefs.getString("default_user_agent", "");
    }

    public void setDefaultUserAgent(String defaultAgent){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("default_user_agent", defaultAgent);
        edit.apply();
    }

    public Boolean playHyperlinkSound(){
        return prefs.getBoolean(PreferenceType.hyperlink_sound.name(), false);
    }

    public Boolean lockRotation() {
        return prefs.getBoolean(PreferenceType.lock_rotation.name(), false);
    }

    public String getOrientation() {
        return prefs.getString(PreferenceType.rotation.name(), res.getString(R.string.default_rotation));
    }

    public Boolean autoplayVideo(){
        return prefs.getBoolean(PreferenceType.autoplay_video.name(), res.getBoolean(R.bool.default_autoplay_video));
    }

    public Boolean autoplayAudio(){
        return prefs.getBoolean(PreferenceType.autoplay_audio.name(), res.getBoolean(R.bool.default_autoplay_audio));
    }

    public Boolean customLauncherIcon(){
        return prefs.getBoolean(PreferenceType.custom_launcher_icon.name(), res.getBoolean(R.bool.default_custom_launcher_icon));
    }

    public Boolean screensaverEnabled() {
        return prefs.getBoolean(PreferenceType.custom_screensaver.name(), false);
    }

    public int getScreensaverTimeout() {
        // Minutes as a string converted to milliseconds, as in getIdleTimeout; parse errors reach
        // the caller.
        Double timeout = Double.parseDouble(prefs.getString(PreferenceType.screensaver_timeout.name(), res.getString(R.string.default_screensaver_timeout)));
        return (int) (timeout * 1000 * 60);
    }

    public String getScreensaverType() {
        return prefs.getString(PreferenceType.custom_screensaver_type.name(), res.getString(R.string.default_screensaver_type));
    }

    public String getScreensaverUrls(){
        // Returns null when never set; otherwise the raw comma-separated string.
        return prefs.getString(PreferenceType.screensaver_urls.name(), null);
    }

    public int getScreensaverUrlCount(){
        // Counts the comma-separated entries and returns 0 when nothing is stored. An empty stored
        // string still splits into one element and counts as 1.
        int urlCount = 0;
        if(getScreensaverUrls() != null){
            List<String> urls = new LinkedList<String>(Arrays.asList(getScreensaverUrls().split(",")));
            urlCount = urls.size();
        }

        return urlCount;
    }

    public Integer getScreensaverSlideDelay() {
        // Seconds, returned without conversion; parse errors reach the caller.
        return Integer.parseInt(prefs.getString(PreferenceType.screensaver_slide_delay.name(), "15")); // Default 15 seconds
    }

    public Boolean randomiseScreensaverContent() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.screensaver_random.name(), res.getBoolean(R.bool.default_screensaver_random));
        }
        return false;
    }

    public Boolean whiteListEnabled(){
        return prefs.getBoolean(PreferenceType.url_whitelist.name(), res.getBoolean(R.bool.default_whitelist_enabled));
    }

    public Boolean whiteListDenyKioskUrl(){
        return prefs.getBoolean(PreferenceType.whitelist_deny_kiosk_url.name(), res.getBoolean(R.bool.default_whitelist_deny_kiosk_url));
    }

    public Boolean blackListEnabled(){
        return prefs.getBoolean(PreferenceType.url_blacklist.name(), res.getBoolean(R.bool.default_blacklist_enabled));
    }

    public String getWhiteListUrls(){
        return prefs.getString(PreferenceType.whitelist_urls.name(), null);
    }

    public String getBlackListUrls(){
        return prefs.getString(PreferenceType.blacklist_urls.name(), null);
    }

    public Boolean whiteListRedirect() {
        return prefs.getBoolean(PreferenceType.whitelist_redirect.name(), res.getBoolean(R.bool.default_whitelist_redirect));
    }

    public Boolean customErrorPage(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.custom_error_page.name(), res.getBoolean(R.bool.default_custom_error_page));
        }
        // Without full features this follows the BuildConfig flag instead of a fixed false.
        return BuildConfig.EMBEDDED_ERROR_PAGE;
    }

    public Boolean redirectCustomErrorPage(){
        if(licenceHelper.isAllowedAllFeatures()){
            return prefs.getBoolean(PreferenceType.redirect_custom_error_page.name(), res.getBoolean(R.bool.default_redirect_custom_error_page));
        }
        return false;
    }

    public Boolean customDeniedPage(){
        if(licenceHelper.isAllowedAllFeatures()){
            return prefs.getBoolean(PreferenceType.custom_denied_page.name(), res.getBoolean(R.bool.default_custom_denied_page));
        }
        return false;
    }

    public Boolean ignoreCertificateErrors() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.ignore_certificate_errors.name(), res.getBoolean(R.bool.default_ignore_certificate_errors));
        }
        return false;
    }

    public Boolean preventUploads(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.prevent_uploads.name(), res.getBoolean(R.bool.default_prevent_uploads));
        }
        return false;
    }

    public Boolean forceCameraUpload(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.force_camera_uploads.name(), res.getBoolean(R.bool.default_force_camera_uploads));
        }
        return false;
    }

    public Boolean keepScreenOn() {
        return prefs.getBoolean(PreferenceType.keep_screen_on.name(), true);
    }

    public Boolean preventScreenPowerOff() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.prevent_screen_power_off.name(), res.getBoolean(R.bool.default_prevent_screen_power_off));
        }
        return false;
    }

    public Boolean useHardwareAcceleration() {
        return prefs.getBoolean(PreferenceType.hardware_acceleration.name(), true);
    }

    public Boolean backTogglesFullscreen() {
        // Like iconLoadsHomepage, hideSystemDialogs, wifiEnabled and preventNotificationAccess,
        // the fallback without full features is true rather than false.
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.back_toggles_fullscreen.name(), res.getBoolean(R.bool.default_back_toggles_fullscreen));
        }
        return true;
    }

    public Boolean hideSystemDialogs() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.hide_system_dialogs.name(), true);
        }
        return true;
    }

    public Boolean aggressivelyHideSystemDialogs() {
        // Needs both full features and hideSystemDialogs; with hideSystemDialogs off, the
        // aggressive option is ignored.
        if(licenceHelper.isAllowedAllFeatures() && hideSystemDialogs()) {
            return prefs.getBoolean(PreferenceType.aggressively_hide_system_dialogs.name(), res.getBoolean(R.bool.default_aggressively_hide_system_dialogs));
        }
        return false;
    }

    public Boolean barcodeScanner() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.barcode_scanner.name(), false);
        }
        return false;
    }

    public Boolean cameraIcon() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.camera_icon.name(), res.getBoolean(R.bool.default_camera_icon));
        }
        return false;
    }

    public Boolean inputResizesPage() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.input_resize_page.name(), false);
        }
        return false;
    }

    public Integer getInputResizesPagePadding() {
        // Accepts decimals and truncates them: "12.7" gives 12. Any parse failure or stored type
        // mismatch returns 0 instead of throwing.
        try {
            Double padding = Double.parseDouble(prefs.getString(PreferenceType.input_resize_page_padding.name(), "0"));
            return padding.intValue();
        } catch (Exception ignore) {}
        return 0;
    }

    public Boolean preventKeyboardSubmit() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.prevent_submit_keyboard.name(), false);
        }
        return false;
    }

    public String getDefaultCamera() {
        // Starts from the resource default and replaces it only with full features.
        String camera = res.getString(R.string.default_default_camera);
        if(licenceHelper.isAllowedAllFeatures()) {
            camera = prefs.getString(PreferenceType.default_camera.name(), res.getString(R.string.default_default_camera));
        }
        return camera;
    }

    public Boolean multiTapSettings() {
        return prefs.getBoolean(PreferenceType.multitap_settings.name(), true);
    }

    public Boolean fullScreenModeEnabled() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.fullscreen_mode.name(), false);
        }
        return false;
    }

    public String getBarcodeRedirectUrl(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getString(PreferenceType.barcode_redirect_url.name(), "");
        }
        return "";
    }

    public String getTheme() {
        // The theme name follows the same rule: the resource default unless full features allow
        // the stored value.
        String themeColour = res.getString(R.string.pref_default_theme);
        if(licenceHelper.isAllowedAllFeatures()) {
            themeColour = prefs.getString(PreferenceType.theme.name(), themeColour);
        }
        return themeColour;
    }

    public Boolean colourNavigationBar() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.colour_navigation_bar.name(),res.getBoolean(R.bool.default_colour_navigation_bar));
        }
        return false;
    }

    public Boolean progressBarEnabled() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.hide_progress_bar.name(), false);
        }
        return false;
    }

    /* Remote Load Properties */
    public Boolean isRemotelyPairedAzure(){
        // Written by setPaired and cleared by unpairDevice. It also affects loggingEnabled,
        // automaticConfigEnabled and logSessionRemotely.
        return kbremotePrefs.getBoolean("paired", false);
    }

    public Boolean isRemotelyPaired(){
        // The older remote service's pairing, which PreferencesActivityL keeps in its own "Remote"
        // store apart from the "RemoteV2" one above.
        return remotePrefs.getBoolean("paired", false);
    }

    public boolean isRemotelyPairedOrRegistered() {
        // True when either the paired flag or the kr_paired flag is set.
        if (isRemotelyPairedAzure()) {
            return true;
        }

        if (isRemotelyRegisteredToKR()) {
            return true;
        }

        return false;
    }

    public Boolean isRemotelyRegisteredToKR() {
        // Written by setRegisteredWithKR and cleared by disconnectFromKR. While it is true,
        // getAutomaticConfigUrl ignores the stored URL.
        return kbremotePrefs.getBoolean("kr_paired", false);
    }

    public void setCompanyKey(String companyKey){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("company_key", companyKey);
        edit.apply();
    }

    public String getCompanyKey(){
        return kbremotePrefs.getString("company_key", "");
    }

    public Boolean hasValidCompanyKey(){
        // As hasValidRegistrationKey: only emptiness is checked, and unpairDevice empties it.
        return !this.getCompanyKey().isEmpty();
    }

    public void setInstalledAppsCache(String appsCacheJson) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("kr_installed_apps_key", appsCacheJson);
        edit.apply();
    }

    public String getInstalledAppsCache() {
        return kbremotePrefs.getString("kr_installed_apps_key", "");
    }

    public void clearInstalledAppsCacheLegacyIfPresent(){
        // Removes the key only when it is present, so no write happens when nothing is stored.
        if(kbremotePrefs.contains("kr_installed_apps_key")){
            kbremotePrefs.edit().remove("kr_installed_apps_key").apply();
        }
    }

    public String getInstalledAppsFingerprintCache() {
        return kbremotePrefs.getString("kr_installed_apps_fingerprint_key", "");
    }

    public void setInstalledAppsFingerprintCache(String fingerprint) {
        kbremotePrefs.edit().putString("kr_installed_apps_fingerprint_key", fingerprint).apply();
    }

    public void setSubscriptionKey(String pushSubscriptionKey){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("kr_subscription_key", pushSubscriptionKey);
        edit.apply();
    }

    public String getSubscriptionKey(){
        return kbremotePrefs.getString("kr_subscription_key", "");
    }

    public void setRegistrationKey(String registrationKey){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("registration_key", registrationKey);
        edit.apply();
    }

    public String getRegistrationKey(){
        return kbremotePrefs.getString("registration_key", "");
    }

    public void setProvisioningRegistrationKey(String provisioningRegistrationKey){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("provisioning_registration_key", provisioningRegistrationKey);
        edit.apply();
    }

    public String getProvisioningRegistrationKey(){
        return kbremotePrefs.getString("provisioning_registration_key", "");
    }

    public Boolean hasValidRegistrationKey(){
        // Only emptiness is checked. unpairDevice and disconnectFromKR both reset the key to "",
        // so this becomes false after either.
        return !this.getRegistrationKey().isEmpty();
    }

    public void setSentFCMTokenToServer(Boolean sentFCMTokenToServer){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        // Stored under the key sentGCMTokenToServer, which unpairDevice and disconnectFromKR also
        // reset to false directly.
        edit.putBoolean("sentGCMTokenToServer", sentFCMTokenToServer);
        edit.apply();
    }

    public Boolean sentFCMTokenToServer(){
        return kbremotePrefs.getBoolean("sentGCMTokenToServer", false);
    }
    public void setPaired(boolean paired) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("paired", paired);
        edit.apply();
    }

    public void setRegisteredWithKR(boolean registered) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("kr_paired", registered);
        edit.apply();
    }

    public void setSasPref(String eventSAS, String screenshotSAS, String deviceEventSAS, String deviceSessionSAS, String deviceSessionEventSAS) {
        // All or nothing: if any of the five values is null, nothing is written and the previous
        // values stay.
        if (eventSAS != null && screenshotSAS != null && deviceEventSAS != null && deviceSessionSAS != null && deviceSessionEventSAS != null) {
            SharedPreferences.Editor edit = kbremotePrefs.edit();
            edit.putString("event_sas_pref", eventSAS);
            edit.putString("screenshot_sas_pref", screenshotSAS);
            edit.putString("device_event_sas_pref", deviceEventSAS);
            edit.putString("device_session_sas_pref", deviceSessionSAS);
            edit.putString("device_session_event_sas_pref", deviceSessionEventSAS);
            edit.apply();
        }
    }

    /**
     * Resets pairing in one edit: paired off, profile id and revision 0, token flag off, company
     * and registration keys and all five SAS strings emptied, and session logging back to true.
     * With unregisterAndUnsubscribe it also unregisters from Pushy when registered. An exception,
     * including one from the Pushy calls, is logged through Timber and swallowed, and the edit may
     * already have been applied by then.
     */
    public void unpairDevice(boolean unregisterAndUnsubscribe) {
        try {
            SharedPreferences.Editor edit = kbremotePrefs.edit();
            edit.putBoolean("paired", false);
            edit.putInt("profile_id", 0);
            edit.putInt("profile_revision", 0);
            edit.putBoolean("sentGCMTokenToServer", false);
            edit.putString("company_key", "");
            edit.putString("registration_key", "");
            edit.putString("event_sas_pref", "");
            edit.putString("screenshot_sas_pref", "");
            edit.putString("device_event_sas_pref", "");
            edit.putString("device_session_sas_pref", "");
            edit.putString("device_session_event_sas_pref", "");
            edit.putBoolean("log_session", true);
            edit.apply();

            if (unregisterAndUnsubscribe) {
                if (Pushy.isRegistered(KioskBrowser.getInstance().getApplicationContext())) {
                    Pushy.unregister(KioskBrowser.getInstance().getApplicationContext());
                }
            }
        } catch (Exception ex){
            Timber.d(ex);
        }
    }

    public void disconnectFromKR(){
        // Clears the KR flag, the registration key and the automatic config URL (which lives in
        // the default store) through their setters, then clears the token flag and three SAS
        // strings in one edit. The paired flag, the company key and the profile fields are left
        // alone.
        setRegisteredWithKR(false);
        setRegistrationKey("");
        setAutomaticConfigUrl("");

        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("sentGCMTokenToServer", false);
        edit.putString("event_sas_pref", "");
        edit.putString("screenshot_sas_pref", "");
        edit.putString("device_event_sas_pref", "");
        edit.apply();
    }

    public void setProfileID(int profileID) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putInt("profile_id", profileID);
        edit.apply();
    }

    public int getProfileId() {
        return kbremotePrefs.getInt("profile_id", 0);
    }

    public void setProfileRevision(int revision) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putInt("profile_revision", revision);
        edit.apply();
    }

    public int getProfileRevision() {
        return kbremotePrefs.getInt("profile_revision", 0);
    }

    public boolean isManualRefreshProfileEnabled() {
        return kbremotePrefs.getBoolean("profile_manual_refresh", false);
    }

    public void setManualRefreshProfile(boolean pref) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("profile_manual_refresh", pref);
        edit.apply();
    }

    public Integer getMultiTapSettingsCount(){
        // The count is stored as a string. While the action bar is always hidden, values above 10
        // are capped at 10: "15" gives 10 then, and 15 otherwise.
        String defaultMultitapCount = res.getString(R.string.default_multitap_count);
        int multiTapCount = Integer.parseInt(prefs.getString(PreferenceType.multitap_count.name(), defaultMultitapCount));
        if(alwaysHideActionBar() && multiTapCount > 10){
            multiTapCount = 10;
        }

        return multiTapCount;
    }

    public String getDeviceUID() {
        // Returns "undefined" until generateDeviceUID has run.
        return kbremotePrefs.getString(DEVICE_UID_PREF, "undefined");
    }

    public void generateDeviceUID() {
        // Makes a new random UUID on every call and commits it synchronously.
        // getAutomaticConfigUrl includes this value once the device is KR-registered.
        String deviceUID = UUID.randomUUID().toString();
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString(DEVICE_UID_PREF, deviceUID);
        edit.commit();

        // Clear the installed-apps cache left from the previous device UID
        setInstalledAppsCache("");
        setInstalledAppsFingerprintCache("");
    }

    public String getScreenshotSAS() {
        return kbremotePrefs.getString("screenshot_sas_pref", "");
    }

    public void setScreenshotSAS(String sas) {
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("screenshot_sas_pref", sas);
        edit.apply();
    }

    public void setHeartbeatHttpUrl(String heartbeatHttpUrl){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putString("kr_heartbeat_http_url", heartbeatHttpUrl);
        edit.apply();
    }

    public String getHeartbeatHttpUrl(){
        // An absent or empty value falls back to the resource default, so this never returns ""
        // unless the resource is empty.
        String url = kbremotePrefs.getString("kr_heartbeat_http_url", "");
        if(url.isEmpty()){
            url = res.getString(R.string.DEFAULT_KR_HEARTBEAT_HTTP_URL);
        }
        return url;
    }

    public String getDeviceEventSAS() {
        return kbremotePrefs.getString("device_event_sas_pref", "");
    }

    public String getDeviceSessionSAS() { return kbremotePrefs.getString("device_session_sas_pref", ""); }

    public String getDeviceSessionEventSAS() { return kbremotePrefs.getString("device_session_event_sas_pref", ""); }

    public void setLogSessionRemotely(boolean logSessionRemotely){
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("log_session", logSessionRemotely);
        edit.apply();
    }

    public Boolean logSessionRemotely(){
        // False whenever the paired flag is off, whatever is stored. When paired and never set, it
        // defaults to true.
        Boolean logSession = false;
        if(isRemotelyPairedAzure()){
            logSession = kbremotePrefs.getBoolean("log_session", true);
        }
        return logSession;
    }


    public Boolean allowJavascriptInterface(Context context){
        // Without full features it shows a short toast before returning false, so every such call
        // shows it again. Because it shows a Toast, it must be called from a thread with a Looper,
        // usually the main thread.
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.javascript_interface.name(), res.getBoolean(R.bool.default_javascript_interface));
        }
        Toast.makeText(context, res.getString(R.string.licensedfeature), Toast.LENGTH_SHORT).show();
        return false;
    }

    public Boolean pauseJavaScriptTimersOnSleep() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.pause_javascript_timers_on_sleep.name(), res.getBoolean(R.bool.default_pause_javascript_timers_on_sleep));
        }
        return false;
    }

    public void setPauseJavaScriptTimersOnSleep(boolean javaScriptTimersOnSleep) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PreferenceType.pause_javascript_timers_on_sleep.name(), javaScriptTimersOnSleep);
        edit.apply();
    }

    public Boolean preventAlertDialogs() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.prevent_alert_dialogs.name() , res.getBoolean(R.bool.default_prevent_alert_dialogs));
        }
        return false;
    }

    public Boolean alwaysHideActionBar() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.hide_action_bar.name() , res.getBoolean(R.bool.default_hide_action_bar));
        }
        return false;
    }

    public Boolean displayToolbarOnSwipeDown() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.display_toolbar_swipe_down.name() , res.getBoolean(R.bool.default_display_toolbar_swipe_down));
        }
        return false;
    }

    public boolean inStandaloneMode() {
        // True if any one of four sources holds: the androidtv flag, Misc.isRunningChromeOS, the
        // BuildConfig flag or the preference. The preference cannot switch standalone mode off
        // while one of the others is true.
        return isAndroidTV() ||
                Misc.isRunningChromeOS() ||
                BuildConfig.FORCE_STANDALONE_MODE ||
                prefs.getBoolean(PreferenceType.standalone_mode.name() , res.getBoolean(R.bool.default_standalone_mode));
    }

    public boolean allowIntents() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.allow_intents.name() , res.getBoolean(R.bool.default_allow_intents));
        }
        return false;
    }


    public boolean hideMenuItems(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.hide_menu_items.name() , res.getBoolean(R.bool.default_hide_menu_items));
        }
        return false;
    }

    public Boolean troubleshootWhiteBlackList(){
        return prefs.getBoolean(PreferenceType.whitelist_troubleshoot.name() , false);
    }

    public Boolean showPrintMenuItem(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.show_print_menu.name() , res.getBoolean(R.bool.default_show_print_menu));
        }
        return false;
    }

    public Boolean showRestartAppMenuItem(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.show_restart_app_menu.name() , res.getBoolean(R.bool.default_show_restart_app_menu));
        }
        return false;
    }

    public Boolean showRebootDeviceMenuItem(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.show_reboot_device_menu.name() , res.getBoolean(R.bool.default_show_reboot_device_menu));
        }
        return false;
    }

    public Boolean scheduledWakeUpEnabled(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.wake_device.name() , res.getBoolean(R.bool.default_wake_device));
        }
        return false;
    }

    public Boolean scheduledAppRestartEnabled(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.app_restart.name() , res.getBoolean(R.bool.default_app_restart));
        }
        return false;
    }

    /**
     * Reads an "HH:mm" wake time for a Calendar day constant. Sunday and any unlisted value use
     * the general device_wake_time key; Monday to Saturday replace it with their own key, so a
     * missing per-day value gives null rather than the general time. Example: "07:30" for
     * Calendar.TUESDAY gives 07:30:00 on the Tuesday of the current week. A value without a colon,
     * or with non-numeric parts, is caught, logged and gives null.
     */
    private Calendar getWakeUpTimeDay(int day){

        Calendar calendar = Calendar.getInstance();
        try {
            String timeExtra = prefs.getString(PreferenceType.device_wake_time.name(), null);
            switch (day) {
                case Calendar.MONDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_monday.name(), null);
                    break;
                case Calendar.TUESDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_tuesday.name(), null);
                    break;
                case Calendar.WEDNESDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_wednesday.name(), null);
                    break;
                case Calendar.THURSDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_thursday.name(), null);
                    break;
                case Calendar.FRIDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_friday.name(), null);
                    break;
                case Calendar.SATURDAY:
                    timeExtra = prefs.getString(PreferenceType.device_wake_time_saturday.name(), null);
                    break;
            }

            if (timeExtra != null && !timeExtra.contentEquals("")) {
                String[] timeParts = timeExtra.split(":");

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
                calendar.set(Calendar.SECOND, 0);
                // Setting DAY_OF_WEEK moves the date within the current week, so the result may be
                // earlier than now. MILLISECOND is not reset and carries the current value.
                calendar.set(Calendar.DAY_OF_WEEK, day);

                return calendar;
            }
        }
        catch (Exception ex){
            Timber.d(ex);
        }
        return null;
    }

    public Boolean scheduledSleepEnabled(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.sleep_device.name() , res.getBoolean(R.bool.default_sleep_device));
        }
        return false;
    }
    public Boolean scheduledRebootEnabled(){
       if(licenceHelper.isAllowedAllFeatures()) {
           return prefs.getBoolean(PreferenceType.reboot_device.name(), res.getBoolean(R.bool.default_reboot_device));
       }
        return false;
    }

    /**
     * AppState.WAKE selects the wake schedule, AppState.SLEEP the sleep schedule, and any other
     * value the reboot schedule.
     */
    public Calendar getSleepWakeRebootTimeDay(int scheduleType, int day){

        if(scheduleType == AppState.WAKE){
            return getWakeUpTimeDay(day);
        }
        else if(scheduleType == AppState.SLEEP){
            return getSleepTimeDay(day);
        }
        return getRebootTimeDay(day);
    }

    /**
     * Same rules as getWakeUpTimeDay, using the sleep keys: Sunday uses the general key, and
     * per-day keys replace it for Monday to Saturday.
     */
    private Calendar getSleepTimeDay(int day){

        Calendar calendar = Calendar.getInstance();
        try {
            String sleepExtra = prefs.getString(PreferenceType.device_sleep_time.name(), null);
            switch (day) {
                case Calendar.MONDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_monday.name(), null);
                    break;
                case Calendar.TUESDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_tuesday.name(), null);
                    break;
                case Calendar.WEDNESDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_wednesday.name(), null);
                    break;
                case Calendar.THURSDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_thursday.name(), null);
                    break;
                case Calendar.FRIDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_friday.name(), null);
                    break;
                case Calendar.SATURDAY:
                    sleepExtra = prefs.getString(PreferenceType.device_sleep_time_saturday.name(), null);
                    break;
            }

            if (sleepExtra != null && !sleepExtra.contentEquals("")) {
                String[] sleepTimeParts = sleepExtra.split(":");

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sleepTimeParts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(sleepTimeParts[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.DAY_OF_WEEK, day);

                return calendar;
            }
        }
        catch (Exception ex){
            Timber.d(ex);
        }
        return null;
    }

    /**
     * Same rules again, using the reboot keys; malformed or missing values give null.
     */
    private Calendar getRebootTimeDay(int day){

        Calendar calendar = Calendar.getInstance();
        try {
            String rebootExtra = prefs.getString(PreferenceType.device_reboot_time.name(), null);
            switch(day){
                case Calendar.MONDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_monday.name(), null);
                    break;
                case Calendar.TUESDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_tuesday.name(), null);
                    break;
                case Calendar.WEDNESDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_wednesday.name(), null);
                    break;
                case Calendar.THURSDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_thursday.name(), null);
                    break;
                case Calendar.FRIDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_friday.name(), null);
                    break;
                case Calendar.SATURDAY:
                    rebootExtra = prefs.getString(PreferenceType.device_reboot_time_saturday.name(), null);
                    break;
            }

            if(rebootExtra != null && !rebootExtra.contentEquals("")){
                String[] rebootTimeParts = rebootExtra.split(":");

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(rebootTimeParts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(rebootTimeParts[1]));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.DAY_OF_WEEK, day);
                return calendar;
            }
        }
        catch (Exception ex){
            Timber.d(ex);
        }
        return null;
    }

    /**
     * Today's date at the stored "HH:mm" with seconds set to 0, so the result may already be in
     * the past. Returns null when unset, empty or malformed.
     */
    public Calendar getAppRestartTime(){

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        try {
            String restartExtra = prefs.getString(PreferenceType.app_restart_time.name(), null);
            if(restartExtra != null && !restartExtra.contentEquals("")){
                String[] restartTimeParts = restartExtra.split(":");
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(restartTimeParts[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(restartTimeParts[1]));
                calendar.set(Calendar.SECOND, 0);
                return calendar;
            }
        }
        catch (Exception ex){
            Timber.d(ex);
        }
        return null;
    }

    public Boolean sleepOnPowerDisconnect(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.sleep_power_disconnect.name(), res.getBoolean(R.bool.default_sleep_power_disconnect));
        }
        return false;
    }

    public Boolean sleepOnPowerConnect(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.sleep_power_connect.name(), res.getBoolean(R.bool.default_sleep_power_connect));
        }
        return false;
    }

    public Boolean alwaysWakeDevice(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.always_wake_device.name(), res.getBoolean(R.bool.default_always_wake_device));
        }
        return false;
    }

    public int getCacheMode(){

        String cacheMode = res.getString(R.string.default_cache_mode);
        if(licenceHelper.isAllowedAllFeatures()) {
            cacheMode = prefs.getString(PreferenceType.cache_mode.name(), res.getString(R.string.default_cache_mode));
        }
        switch (cacheMode.toUpperCase()) {
            case "LOAD_NO_CACHE":
                return WebSettings.LOAD_NO_CACHE;
            case "LOAD_CACHE_ELSE_NETWORK":
                return WebSettings.LOAD_CACHE_ELSE_NETWORK;
            case "LOAD_CACHE_ONLY":
                return WebSettings.LOAD_CACHE_ONLY;
            default:
                return WebSettings.LOAD_DEFAULT;
        }
    }

    public Boolean nfcEnabled(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.nfc_enabled.name(), res.getBoolean(R.bool.default_nfc_enabled));
        }
        return false;
    }

    public Boolean controlWiFiState(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.control_wifi_state.name(), res.getBoolean(R.bool.default_control_wifi_state));
        }
        return false;
    }

    public Boolean wifiEnabled(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.wifi_enabled.name(), res.getBoolean(R.bool.default_wifi_enabled));
        }
        return true;
    }

    public Boolean preventNotificationAccess(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.prevent_notification_access.name(), res.getBoolean(R.bool.default_prevent_notification_access));
        }
        return true;
    }
    public Boolean highAccuracyLocation(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.high_accuracy_location.name(), res.getBoolean(R.bool.default_high_accuracy_location));
        }
        return false;
    }

    public Boolean allowBluetoothAccess(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.allow_bluetooth_devices.name(), res.getBoolean(R.bool.default_allow_bluetooth_devices));
        }
        return false;
    }

    public String getDefaultBluetoothDevice(){
        return prefs.getString(PreferenceType.default_bluetooth_device.name(), res.getString(R.string.default_bluetooth_device));
    }

    public Boolean isDefaultBluetoothDeviceSet() {
        // True when the stored device differs from the default resource; an absent key reads as
        // the default and gives false.
        return !getDefaultBluetoothDevice().equals(res.getString(R.string.default_bluetooth_device));
    }

    public void setDefaultBluetoothDevice(String defaultDevice){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PreferenceType.default_bluetooth_device.name(), defaultDevice);
        edit.apply();
    }

    public void setJavascriptRotatedScreen(boolean screenRotated) {
        final SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putBoolean("javascript_screen_rotate", screenRotated);
        prefsEdit.apply();
    }

    public Boolean javascriptRotatedScreen() {
        return prefs.getBoolean("javascript_screen_rotate", false);
    }

    public int getBarcodeScannerTimeout(){
        // Whole seconds converted to milliseconds: "30" gives 30,000. Both the resource parse and
        // the stored-value parse can throw to the caller.
        int defaultTimeout = Integer.parseInt(res.getString(R.string.default_barcode_scanner_timeout));
        int timeout = defaultTimeout;
        if(licenceHelper.isAllowedAllFeatures()) {
            timeout = Integer.parseInt(prefs.getString(PreferenceType.barcode_scanner_timeout.name(), res.getString(R.string.default_barcode_scanner_timeout)));
        }
        return timeout * 1000;
    }

    public int getSerialNumberSource(){

        String serialNumberSource = res.getString(R.string.default_serial_number_source);
        if(licenceHelper.isAllowedAllFeatures()) {
            serialNumberSource = prefs.getString(PreferenceType.serial_number_source.name(), res.getString(R.string.default_serial_number_source));
        }
        switch (serialNumberSource){
            case "RIL_SERIAL_NUMBER":
                return 1;
            case "RO_SERIAL_NUMBER":
                return 2;
            case "SYS_SERIAL_NUMBER":
                return 3;
            default:
                return 0;
        }
    }

    public Boolean hideGooglePlayServicesMessages(){
        return prefs.getBoolean(PreferenceType.hide_google_play_services_messages.name(), res.getBoolean(R.bool.default_hide_google_play_services_messages));
    }

    public Boolean allowPopupWindows(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.allow_popup_windows.name(), res.getBoolean(R.bool.default_allow_popup_windows));
        }
        return false;
    }

    public Boolean automaticUIRecovery(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.webview_update_recovery.name(), res.getBoolean(R.bool.default_webview_update_recovery));
        }
        return false;
    }

    public Boolean defaultLauncherCheck(){

        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.default_launcher_check.name(), res.getBoolean(R.bool.default_default_launcher_check));
        }
        return false;
    }

    public boolean isAppDrawerEnabled() {
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.enable_app_drawer.name(), res.getBoolean(R.bool.default_enable_app_drawer));
        }
        return false;
    }

    public Boolean showAppDrawerIcon(){
        // Needs the app drawer to be enabled as well; otherwise the icon setting is ignored.
        if(licenceHelper.isAllowedAllFeatures() && isAppDrawerEnabled()) {
            return prefs.getBoolean(PreferenceType.show_app_drawer_icon.name(), res.getBoolean(R.bool.default_show_app_drawer_icon));
        }
        return false;
    }

    public String[] getAppsForDrawer() {
        // Returns null without full features or when no set is stored; otherwise an array copy of
        // the stored set.
        if(licenceHelper.isAllowedAllFeatures()) {
            Set<String> prefItems = prefs.getStringSet(PreferenceType.visible_apps.name(), null);
            if (prefItems != null) {
                return prefItems.toArray(new String[0]);
            }
        }
        return null;
    }

    public Boolean disableSafeMode(){
        if(licenceHelper.isAllowedAllFeatures()) {
            return prefs.getBoolean(PreferenceType.disable_safe_mode.name(), res.getBoolean(R.bool.default_disable_safe_mode));
        }
        return false;
    }

    public void setSecModStatus(boolean secmodEnabled) {
        SharedPreferences.Editor edit = activationPrefs.edit();
        edit.putBoolean("secmod_enabled", secmodEnabled);
        edit.apply();
    }

    public Boolean isSecModEnabled() {
        return activationPrefs.getBoolean("secmod_enabled", false);
    }

    /**
     * Knox features come through the security module, which the Samsung section opens, so they
     * are on when the module is enabled on a Knox-capable device.
     */
    public Boolean isKnoxEnabled() {
        return isSecModEnabled() && Knox.isKnoxCapable(KioskBrowser.getInstance());
    }

    public String getAutomaticConfigUrl(){
        String configUrl = prefs.getString(PreferenceType.automatic_config_url.name(), "");
        if(!configUrl.equals("") && !configUrl.toLowerCase().startsWith("http://")
                && !configUrl.toLowerCase().startsWith("https://")
                && !configUrl.toLowerCase().startsWith("file://")){
            configUrl = "http://" + configUrl;
        }

        if(isRemotelyRegisteredToKR()){
            configUrl = res.getString(R.string.azure_kr_management_webapi) + "/api/GetKBConfiguration?identifier=" + getDeviceUID();
        }

        return configUrl;
    }

    public void setAutomaticConfigUrl(String configUrl){
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PreferenceType.automatic_config_url.name(), configUrl);
        edit.apply();
    }

    public Boolean automaticConfigEnabled(){
        // Always off while the paired flag is set. Otherwise it is on when getAutomaticConfigUrl
        // is non-empty, which is always the case while KR-registered.
        Boolean enabled = false;
        if(!isRemotelyPairedAzure()) {
            enabled = !getAutomaticConfigUrl().equals("");
        }

        return enabled;
    }

    public Integer getAutomaticConfigDownloadFrequency(){
        // Clamps the stored value: above 1440 it becomes 1440, below the resource default it
        // becomes 15, and otherwise it is used as stored. Example: "5000" gives 1440. If parsing
        // the stored value fails, the resource default is returned.
        int defaultDownloadFrequency = Integer.parseInt(res.getString(R.string.default_automatic_config_download_frequency));

        try {
            int configDownloadFrequency = Integer.parseInt(prefs.getString(PreferenceType.automatic_config_download_frequency.name(), res.getString(R.string.default_automatic_config_download_frequency)));
            if(configDownloadFrequency > 1440){
                defaultDownloadFrequency = 1440;
            } else if(configDownloadFrequency < defaultDownloadFrequency){
                defaultDownloadFrequency = 15;
            } else{
                defaultDownloadFrequency = configDownloadFrequency;
            }
        }
        catch (Exception ex){
            Timber.d(ex);
        }

        return defaultDownloadFrequency;
    }

    public void setWipeCommandReceived(){
        // One-way flag: nothing in this class sets it back to false.
        SharedPreferences.Editor edit = kbremotePrefs.edit();
        edit.putBoolean("wipe_command_received", true);
        edit.apply();
    }

    public Boolean getWipeCommandReceived(){
        return kbremotePrefs.getBoolean("wipe_command_received", false);
    }

    public void setPostProvisioningComplete(){
        // Like the wipe flag, this is only ever set to true here.
        SharedPreferences.Editor edit = activationPrefs.edit();
        edit.putBoolean("postProvisioningComplete", true);
        edit.apply();
    }

    public Boolean isPostProvisioningComplete(){
        return activationPrefs.getBoolean("postProvisioningComplete", false);
    }

    public void setFileSetDownloadFailed(boolean fileSetFailed){
        SharedPreferences.Editor kbremoteEdit = kbremotePrefs.edit();
        kbremoteEdit.putBoolean("file_set_download_failed", fileSetFailed);
        kbremoteEdit.apply();
    }

    public Boolean getFileSetDownloadFailed(){
        return kbremotePrefs.getBoolean("file_set_download_failed", false);
    }

    public void setIsDeviceProvisioned(boolean isProvisioned){
        SharedPreferences.Editor kbremoteEdit = kbremotePrefs.edit();
        kbremoteEdit.putBoolean("device_provisioned", isProvisioned);
        kbremoteEdit.apply();
    }

    public Boolean getIsDeviceProvisioned(){
        return kbremotePrefs.getBoolean("device_provisioned", false);
    }

    public String getLastSleepFired() {
        return prefs.getString(LAST_SLEEP_FIRED, "");
    }

    public void setLastSleepFired(String value) {
        prefs.edit().putString(LAST_SLEEP_FIRED, value).apply();
    }

    // True once markUILaunched has been called
    public Boolean hasUIEverLaunched() {
        return prefs.getBoolean("ui_has_ever_launched", false);
    }

    public void markUILaunched() {
        // Write once: the guard skips any further write after the first launch has been recorded.
        if (!hasUIEverLaunched()) {
            prefs.edit().putBoolean("ui_has_ever_launched", true).apply();
        }
    }
}
