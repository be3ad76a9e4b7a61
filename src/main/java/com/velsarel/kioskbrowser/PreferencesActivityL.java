/*
 * Runs the app's settings screen as a header-based preference activity whose nested fragments each
 * load one preference XML, and ties that screen to an idle timer, pro-feature gating, licence
 * activation and two remote-pairing flows. onCreate fills a set of static fields that the static
 * fragments and callbacks read later: the helpers, the "Remote", "RemoteV2" and "Activation"
 * preference files, the go-pro menu item, and the idle handler and runnable. Each user
 * interaction, resume or dialog activity restarts a countdown, one minute in most cases, that
 * returns to KioskActivity and closes settings unless the timeout has been disabled. The first
 * remote flow chains login, registration and unregistration and keeps its state in "Remote". The
 * second flow starts an authentication activity, receives the result as a local broadcast and
 * stores it in "RemoteV2".
 */
package com.velsarel.kioskbrowser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.prefs.MaterialMultiSelectListPreference;
import com.auth0.core.Token;
import com.auth0.core.UserProfile;
import com.auth0.lock.LockActivity;
import com.devpaul.bluetoothutillib.SimpleBluetooth;
import com.devpaul.bluetoothutillib.utils.SimpleBluetoothListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.azure.RegistrationKeyDialog;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusResult;
import com.velsarel.kioskbrowser.fragment.CustomPreferenceFragment;
import com.velsarel.kioskbrowser.helper.CustomTabsHelper;
import com.velsarel.kioskbrowser.helper.LicenceDeactivation;
import com.velsarel.kioskbrowser.helper.LicenceDeactivationListener;
import com.velsarel.kioskbrowser.helper.NetworkHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.ProModeHelper;
import com.velsarel.kioskbrowser.helper.SecurityModule;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.helper.XMLPreference;
import com.velsarel.kioskbrowser.helper.XMLSharedPreferences;
import com.velsarel.kioskbrowser.helper.remoteold.LoginListener;
import com.velsarel.kioskbrowser.helper.remoteold.RegisterDeviceListener;
import com.velsarel.kioskbrowser.helper.remoteold.RemoteLogin;
import com.velsarel.kioskbrowser.helper.remoteold.RemoteRegistration;
import com.velsarel.kioskbrowser.helper.remoteold.RemoteUnregister;
import com.velsarel.kioskbrowser.helper.remoteold.UnregisterDeviceListener;
import com.velsarel.kioskbrowser.service.UIService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.ChangelogDialog;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Knox;
import com.velsarel.kioskbrowser.util.LicenceDialog;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.PermissionsDialog;
import com.velsarel.kioskbrowser.util.PermissionsDialogListener;
import com.velsarel.kioskbrowser.util.RemoteLoginDialog;
import com.velsarel.kioskbrowser.util.Theme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Besides hosting the headers, the activity is the callback target for the preference fragments
 * (theme, timeout and pro-preference requests) and for the registration-key, remote-login and
 * licence dialogs.
 */
public class PreferencesActivityL extends AppCompatPreferenceActivity
        implements
        CustomPreferenceFragment.OnPreferenceFragmentInteractionListener,
        RegistrationKeyDialog.RegistrationKeyDialogListener,
        RemoteLoginDialog.RemoteLoginDialogListener,
        LicenceDialog.LicenseDialogListener {

    /**
     * Name of the settings export/import file, read from a string resource in onCreate; import,
     * export and the admin summaries all join it to a storage directory.
     */
    private static String xml_file;
    /**
     * These helpers and preference files are static so the static nested fragments and the static
     * helper methods can reach them without an activity instance; they stay null until the first
     * onCreate runs.
     */
    private static ProModeHelper proHelper;
    private static PreferencesHelper preferencesHelper;
    private static SharedPreferences remotePrefs;
    private static SharedPreferences kbremotePrefs;
    private static SharedPreferences activationPrefs;
    /**
     * While true, the idle runnable still runs but no longer leaves settings; it is set by the
     * upgrade paths, the disable-timeout menu item and setDisableTimeout, which fragments call
     * before starting the remote authentication flow.
     */
    private boolean disableTimeout = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so handleGoProUpgradeButton, itself static, can show or hide the item; it is null
     * until onCreateOptionsMenu has run, and every use checks for that.
     */
    static MenuItem mGoPro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied after super.onCreate here, and onResume applies it again, so a
        // theme preference change also shows when returning to this screen.
        Theme.setAppCompatPreferenceActivityTheme(this, this);

        // UIService is stopped here and again in onResume, so it is not left running while the
        // settings screen is showing.
        KioskBrowser.setActivityLaunched();
        stopService(new Intent(this, UIService.class));
        setupActionBar();
        // Mode 0 is Context.MODE_PRIVATE; the three files hold the first remote flow's pairing
        // state, the second flow's login data, and the licence activation state.
        remotePrefs = getSharedPreferences("Remote", 0);
        kbremotePrefs = getSharedPreferences("RemoteV2", 0);
        activationPrefs = getSharedPreferences("Activation", 0);

        proHelper = ProModeHelper.getInstance(this);
        preferencesHelper = PreferencesHelper.init(this);

        // Any failure here, such as a null support action bar, is swallowed so the screen still
        // opens without the up button.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception ignored) { }

        xml_file = getString(R.string.xml_file);
        // getExtras returns null when the launching intent carries no extras, hence the check;
        // getBoolean returns false when the "exit" key is absent, so makePreferred runs only when
        // a caller sets it to true.
        Bundle b = getIntent().getExtras();
        if (b != null ) {
            Boolean exit = b.getBoolean("exit");
            if (exit) {
                AppState.makePreferred(this);
            }
        }

        // flags and mask carry the same two bits, so setFlags switches on keep-screen-on and
        // dismiss-keyguard and leaves every other window flag unchanged.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        int mask = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        getWindow().setFlags(flags, mask);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The same receiver is registered twice, once per action; the single unregisterReceiver
        // call in onDestroy removes both registrations, because LocalBroadcastManager drops every
        // filter held for that receiver.
        broadcastManager.registerReceiver(authenticationReceiver, new IntentFilter("Lock.Authentication"));
        broadcastManager.registerReceiver(authenticationReceiver, new IntentFilter("Lock.Cancel"));
        // The banner is inflated in setupActionBar, which ran above, so it can be found by id
        // here.
        handleProBanner(this);
    }

    private void setupActionBar() {

        // The list view sits three levels below the container that should hold the toolbar, so
        // three getParent hops reach it; a different framework layout would make this cast or
        // lookup fail and stop onCreate.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.list).getParent().getParent().getParent();
        RelativeLayout toolbarLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        Toolbar toolbar = toolbarLayout.findViewById(R.id.toolbar);
        // The banner is inflated with attachToRoot false so its layout parameters come from root
        // without adding it yet; addView at index 0 then inserts it.
        RelativeLayout proUpgradeBanner = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pro_upgrade_banner, root, false);
        // The banner goes in at index 0 first and the toolbar at index 0 afterwards, so the final
        // order is toolbar, then banner, then the original content.
        root.addView(proUpgradeBanner, 0);

        if (toolbar != null) {
            try {
                // A view with a parent cannot be added to another parent, since addView throws in
                // that case, so the toolbar is taken out of its inflated wrapper first.
                toolbarLayout.removeView(toolbar);
                root.addView(toolbar, 0);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // Zero elevation removes the action bar shadow so the bar and the banner below it
                // read as one block.
                getSupportActionBar().setElevation(0.0F);
            } catch (Throwable ignored) {
            }
        }

        if (proUpgradeBanner != null) {
            proUpgradeBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The idle timer is stopped and the timeout disabled before leaving, so
                        // the countdown cannot bring up KioskActivity in the middle of the
                        // purchase or website flow.
                        _idleHandler.removeCallbacks(_idleRunnable);
                        disableTimeout = true;

                        // The build flag picks the destination: in-app purchase through
                        // UpgradeActivity when allowed, otherwise the website through gotoWebsite.
                        if (!BuildConfig.PREVENT_PLAY_PURCHASE) {
                            Intent intent = new Intent(PreferencesActivityL.this, UpgradeActivity.class);
                            startActivity(intent);
                        } else {
                            gotoWebsite();
                        }

                    } catch (Exception ex) {
                        Timber.d(ex, ex.getMessage());
                    }
                }
            });
        }

    }

    @Override
    public void changeTheme() {
        try {
            // Called by fragments when theme-related preferences change; invalidateHeaders makes
            // the framework call onBuildHeaders again, so the header list is rebuilt.
            Theme.setAppCompatPreferenceActivityTheme(this, this);
            invalidateHeaders();
        } catch (Exception ex) {
            Timber.d(ex, ex.getMessage());
        }
    }

    @Override
    public void setDisableTimeout(Boolean disable) {
        // Lets fragments switch the idle timeout off, for example before starting the remote
        // authentication activity; the runnable checks this flag at the moment it fires.
        disableTimeout = disable;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fragment_preferences, menu);
        // The item is kept so its visibility can be updated after licence or demo changes without
        // rebuilding the menu.
        mGoPro = menu.findItem(R.id.action_go_pro);
        handleGoProUpgradeButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case handled here counts as consumed; only unknown items fall through to the
        // superclass, whose result is returned instead.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button simply closes settings; it does not go through the exit logic
                // below.
                finish();
                break;

            case R.id.action_go_pro:

                _idleHandler.removeCallbacks(_idleRunnable);
                disableTimeout = true;

                if (!BuildConfig.PREVENT_PLAY_PURCHASE) {
                    Intent intent = new Intent(this, UpgradeActivity.class);
                    startActivity(intent);
                } else {
                    gotoWebsite();
                }

                break;

            case R.id.action_disable_timeout:

                // Unlike the other cases, this only stops the timer and sets the flag; the timeout
                // stays off for the rest of this activity instance unless setDisableTimeout(false)
                // is called.
                _idleHandler.removeCallbacks(_idleRunnable);
                disableTimeout = true;

                Toast.makeText(this, getString(R.string.settings_timeout_disabled), Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_system_settings:
                // Opening system settings can fail if no activity handles the action; the failure
                // is only logged.
                try {
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(settingsIntent);
                } catch (Exception ex) {
                    Timber.d(ex, ex.getMessage());
                }
                break;

            case R.id.action_settings_exit:
                //run code to readd us as the preferred launcher if necessary
                if (!preferencesHelper.inStandaloneMode()) {
                    AppState.makePreferred(this);
                } else {
                    // In standalone mode the app hands control to whichever home app the system
                    // picks: NEW_TASK lets the home activity start in its own task, and CLEAR_TOP
                    // with SINGLE_TOP reuse an existing instance.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(startMain);
                    finish();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the two registrations made in onCreate.
        broadcastManager.unregisterReceiver(authenticationReceiver);
        // This instance's runnable is removed even when it is no longer the shared one, so nothing
        // posted by this activity can run after destruction.
        _idleHandler.removeCallbacks(idleRunnable);
        // Clearing the static runnable releases the reference it holds to this instance, unless
        // another instance has taken it over since. A later constructor will create a fresh one.
        if (_idleRunnable == idleRunnable) {
            _idleRunnable = null;
        }
    }

    /**
     * Handler() binds to the Looper of the thread that initialises this class, so delayed
     * runnables run on that thread; removeCallbacks and postDelayed must target this one handler.
     */
    private static final Handler _idleHandler = new Handler();
    /**
     * Shared idle runnable used by every static delayedIdle call; it points at whichever instance
     * constructed or resumed most recently.
     */
    private static Runnable _idleRunnable;
    /** This instance's own idle runnable, which onResume makes the shared one again. */
    private Runnable idleRunnable;

    /**
     * The idle runnable is static but needs this instance to start KioskActivity and to finish, so
     * each constructor and each resume replaces it. The timer therefore always acts on the most
     * recently constructed or resumed PreferencesActivityL, and every static caller of delayedIdle
     * posts that one runnable.
     */
    public PreferencesActivityL() {
        // The same object is stored both in the static slot and in this instance's field, so
        // onResume can put it back after another instance has replaced the static one.
        _idleRunnable = idleRunnable = new Runnable() {
            @Override
            public void run() {
                // When the timeout is disabled the runnable does nothing beyond the removal below,
                // so the screen stays open until the next delayedIdle call posts it again.
                if (!disableTimeout) {
                    //idle for x minutes so go back to the main activity
                    Intent intent = new Intent(PreferencesActivityL.this, KioskActivity.class);
                    // CLEAR_TOP brings an existing KioskActivity to the top and closes the
                    // activities above it in the task, and finish also ends this settings
                    // instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                // Dropping any queued copy of the shared runnable keeps a repost from firing a
                // second time right after the first one.
                _idleHandler.removeCallbacks(_idleRunnable);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only this instance's own runnable is removed; if another instance owns the shared slot,
        // that instance's countdown keeps running.
        _idleHandler.removeCallbacks(idleRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        stopService(new Intent(this, UIService.class));
        // This instance's runnable is put back in the shared slot before posting, so the countdown
        // that starts now closes this activity and not an older one.
        _idleRunnable = idleRunnable;
        // One minute means 1 * 1000 * 60 = 60000 ms until the runnable fires, unless interaction
        // restarts the count.
        delayedIdle(1);
        Theme.setAppCompatPreferenceActivityTheme(this, this);
        // Pro status can change while the activity is in the background, so the banner and menu
        // item are checked again on every resume.
        handleProBanner(this);
        handleGoProUpgradeButton();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or trackball event restarts the one-minute countdown, so the screen
        // closes only after a full minute without input.
        delayedIdle(1);
    }

    @Override
    public boolean onIsMultiPane() {
        // Headers and the selected fragment are shown side by side only on extra-large screens.
        return isXLargeTablet(this);
    }

    private static boolean isXLargeTablet(Context context) {
        // The mask keeps the size bits of screenLayout; only the extra-large size class and any
        // larger value pass, so a large screen such as a 7-inch tablet gets single-pane layout.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Headers come from the pref_headers XML and are then filtered; each header opens one of
        // the fragments allowed by isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
        List<Header> removeHeaders = new ArrayList<>();
        // The headers are removed after the loop ends, because removing from target while the
        // for-each loop runs over it would throw ConcurrentModificationException.
        for (Header header : target){

            // The remote header is hidden only by the build flag, whatever the pairing state.
            if (header.titleRes == R.string.pref_header_remote && BuildConfig.PREF_HIDE_REMOTE){
                removeHeaders.add(header);
            }

            // The Samsung header stays only on devices that Knox reports as capable; on others it
            // is removed before the list is shown.
            if (header.titleRes == R.string.pref_header_samsung && !Knox.isKnoxCapable(this)) {
                removeHeaders.add(header);
            }

        }
        // removeAll drops every header collected above; a header matched by both tests appears
        // twice in removeHeaders, which removeAll handles without error.
        target.removeAll(removeHeaders);
    }

    /**
     * Shared change listener that mirrors a preference's value into its summary; it returns true
     * so the framework always stores the new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // value.toString() is used for both branches, so callers must pass a non-null value.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored value matches no entry value, which
                // clears the summary rather than showing a wrong label.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(
                                index >= 0 ? listPreference.getEntries()[index]
                                        : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.

                try {
                    // setSummary failures are swallowed so a preference that rejects the summary
                    // still keeps its new value.
                    preference.setSummary(stringValue);
                } catch (Exception ignored) {

                }
            }
            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {
        // The listener is installed first so later edits keep the summary current.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Running the listener once with the stored string fills the summary before any edit; a
        // key that has never been saved gives "" and so an empty summary.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Fragment names outside this list are refused, so each new nested fragment class has to
        // be added here before a header can open it.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DisplayPreferenceFragment.class.getName().equals(fragmentName)
                || ToolbarPreferenceFragment.class.getName().equals(fragmentName)
                || ContentPreferenceFragment.class.getName().equals(fragmentName)
                || HardwarePreferenceFragment.class.getName().equals(fragmentName)
                || BluetoothPreferenceFragment.class.getName().equals(fragmentName)
                || ConnectivityPreferenceFragment.class.getName().equals(fragmentName)
                || WhitelistPreferenceFragment.class.getName().equals(fragmentName)
                || RemotePreferenceFragment.class.getName().equals(fragmentName)
                || RootPreferenceFragment.class.getName().equals(fragmentName)
                || PowerPreferenceFragment.class.getName().equals(fragmentName)
                || SamsungPreferenceFragment.class.getName().equals(fragmentName)
                || AdvancedPreferenceFragment.class.getName().equals(fragmentName)
                || AppDrawerPreferenceFragment.class.getName().equals(fragmentName)
                || AdminPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);
    }

    private static void delayedIdle(int delayMinutes) {
        // Removing before posting leaves at most one pending copy, so repeated calls push the
        // deadline forward instead of stacking runs.
        _idleHandler.removeCallbacks(_idleRunnable);
        // The delay is given in minutes: delayedIdle(1) waits 60000 ms and delayedIdle(10) waits
        // 600000 ms.
        _idleHandler.postDelayed(_idleRunnable, (delayMinutes * 1000 * 60));
    }

    private static void handleGoProUpgradeButton() {
        // The go-pro item is shown whenever this is not a pro build, including during a pro demo.
        Boolean displayProIcon = !proHelper.isProBuild();
        if (mGoPro != null ) {
            mGoPro.setVisible(displayProIcon);
        }
    }

    private static void handleProBanner(Activity activity) {
        // The banner may be missing, for example in an activity that has no banner view, so both
        // branches check for null before changing visibility.
        RelativeLayout proUpgradeBanner = (RelativeLayout) activity.findViewById(R.id.proUpgradeBanner);

        if (proHelper.isProBuild()) {
            if (proUpgradeBanner !=null) { proUpgradeBanner.setVisibility(View.GONE); }
        } else {
            if (proUpgradeBanner !=null) { proUpgradeBanner.setVisibility(View.VISIBLE); }
        }

    }

    @Override
    public void handleProPrefs(PreferenceScreen screen) {

        try {

            //enable/disable pro prefs dependent on pro status
            //delete demo pref when/if pro build

            Boolean displayProIcon = !proHelper.isProBuild();
            // Pro-only settings are usable in a pro build or during a pro demo; in a demo they
            // stay enabled but keep the pro marker, because displayProIcon is still true.
            Boolean enable = proHelper.isProBuild() || proHelper.isProDemo(false, null);

            handleProBanner(this);
            handleGoProUpgradeButton();

            //handle demo pref if pro build to hide

            if (screen != null) {

                // Once the build is pro, the demo preference is taken out of whichever group holds
                // it; getParent searches nested groups because the preference may not be a direct
                // child of the screen.
                if (proHelper.isProBuild()) {

                    Preference pProDemo = screen.findPreference("pro_demo");
                    if (pProDemo != null) {
                        getParent(pProDemo, screen).removePreference(pProDemo);
                    }
                }

                // Each lookup below returns null when the key is not on this fragment's screen,
                // which is the usual case since each fragment shows only part of these keys;
                // setPreferenceLayout ignores null, so one list can serve every fragment.
                Preference prefPreventScreenPowerOff = screen.findPreference("prevent_screen_power_off");
                setPreferenceLayout(displayProIcon, enable, prefPreventScreenPowerOff);

                Preference prefInitialZoom = screen.findPreference("initial_zoom");
                setPreferenceLayout(displayProIcon, enable, prefInitialZoom);

                Preference prefFullscreenMode = screen.findPreference("fullscreen_mode");
                setPreferenceLayout(displayProIcon, enable, prefFullscreenMode);

                Preference prefBackTogglesFullscreen = screen.findPreference("back_toggles_fullscreen");
                setPreferenceLayout(displayProIcon, enable, prefBackTogglesFullscreen);

                Preference prefHideSystemDialogs = screen.findPreference("hide_system_dialogs");
                setPreferenceLayout(displayProIcon, enable, prefHideSystemDialogs);

                Preference prefBarcodeScanner = screen.findPreference("barcode_scanner");
                setPreferenceLayout(displayProIcon, enable, prefBarcodeScanner);

                Preference prefBarcodeURL = screen.findPreference("barcode_redirect_url");
                setPreferenceLayout(displayProIcon, enable, prefBarcodeURL);

                Preference prefCustomScreensaver = screen.findPreference("custom_screensaver");
                setPreferenceLayout(displayProIcon, enable, prefCustomScreensaver);

                Preference prefCustomErrorPage = screen.findPreference("custom_error_page");
                setPreferenceLayout(displayProIcon, enable, prefCustomErrorPage);

                Preference prefCustomDeniedPage = screen.findPreference("custom_denied_page");
                setPreferenceLayout(displayProIcon, enable, prefCustomDeniedPage);

                Preference prefRootHideSystemBar = screen.findPreference("root_hide_system_bar");
                setPreferenceLayout(displayProIcon, enable, prefRootHideSystemBar);

                Preference prefEnablePlugins = screen.findPreference("enable_plugins");
                setPreferenceLayout(displayProIcon, enable, prefEnablePlugins);

                Preference prefInputResizePage = screen.findPreference("input_resize_page");
                setPreferenceLayout(displayProIcon, enable, prefInputResizePage);

                Preference prefPreventSubmitKeyboard = screen.findPreference("prevent_submit_keyboard");
                setPreferenceLayout(displayProIcon, enable, prefPreventSubmitKeyboard);

                Preference prefHideSystemBarNonInteractive = screen.findPreference("hide_system_bar_non_interactive");
                setPreferenceLayout(displayProIcon, enable, prefHideSystemBarNonInteractive);

                Preference prefDefaultCamera  = screen.findPreference("default_camera");
                setPreferenceLayout(displayProIcon, enable, prefDefaultCamera);

                Preference prefTheme = screen.findPreference("theme");
                setPreferenceLayout(displayProIcon, enable, prefTheme);

                Preference prefHideProgressBar = screen.findPreference("hide_progress_bar");
                setPreferenceLayout(displayProIcon, enable, prefHideProgressBar);

                Preference prefVolumeControls = screen.findPreference("volume_controls_enabled");
                setPreferenceLayout(displayProIcon, enable, prefVolumeControls);

                Preference prefRequirePassword = screen.findPreference("require_password");
                setPreferenceLayout(displayProIcon, enable, prefRequirePassword);

                Preference prefIconLoadsHomepage = screen.findPreference("icon_loads_home_page");
                setPreferenceLayout(displayProIcon, enable, prefIconLoadsHomepage);

                Preference prefJavaScriptInterface = screen.findPreference("javascript_interface");
                setPreferenceLayout(displayProIcon, enable, prefJavaScriptInterface);

                Preference prefCustomToolBarUrl = screen.findPreference("custom_toolbar_url");
                setPreferenceLayout(displayProIcon, enable, prefCustomToolBarUrl);

                Preference prefShowPrintMenu = screen.findPreference("show_print_menu");
                setPreferenceLayout(displayProIcon, enable, prefShowPrintMenu);

                Preference prefWifiSettingsPassword = screen.findPreference("wifi_settings_password");
                setPreferenceLayout(displayProIcon, enable, prefWifiSettingsPassword);

                Preference prefWakeDevice = screen.findPreference("wake_device");
                setPreferenceLayout(displayProIcon, enable, prefWakeDevice);

                // The wake, sleep and reboot schedules each have a base key plus Monday to
                // Saturday keys, and all of them are gated the same way.
                Preference prefDeviceWakeTime = screen.findPreference("device_wake_time");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_monday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_tuesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_wednesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_thursday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_friday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                prefDeviceWakeTime = screen.findPreference("device_wake_time_saturday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceWakeTime);

                Preference prefSleepDevice = screen.findPreference("sleep_device");
                setPreferenceLayout(displayProIcon, enable, prefSleepDevice);

                Preference prefDeviceSleepTime = screen.findPreference("device_sleep_time");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_monday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_tuesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_wednesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_thursday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_friday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                prefDeviceSleepTime = screen.findPreference("device_sleep_time_saturday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceSleepTime);

                Preference prefRebootDevice = screen.findPreference("reboot_device");
                setPreferenceLayout(displayProIcon, enable, prefRebootDevice);

                Preference prefDeviceRebootTime = screen.findPreference("device_reboot_time");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_monday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_tuesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_wednesday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_thursday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_friday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                prefDeviceRebootTime = screen.findPreference("device_reboot_time_saturday");
                setPreferenceLayout(displayProIcon, enable, prefDeviceRebootTime);

                Preference prefNFCEnabled = screen.findPreference("nfc_enabled");
                setPreferenceLayout(displayProIcon, enable, prefNFCEnabled);

                Preference prefControlWiFiState = screen.findPreference("control_wifi_state");
                setPreferenceLayout(displayProIcon, enable, prefControlWiFiState);

                Preference prefScreensaverRandom = screen.findPreference("screensaver_random");
                setPreferenceLayout(displayProIcon, enable, prefScreensaverRandom);

                Preference prefHideActionBar = screen.findPreference("hide_action_bar");
                setPreferenceLayout(displayProIcon, enable, prefHideActionBar);

                Preference prefScreensaverType = screen.findPreference("custom_screensaver_type");
                setPreferenceLayout(displayProIcon, enable, prefScreensaverType);

                Preference prefScreensaverSlideDelay = screen.findPreference("screensaver_slide_delay");
                setPreferenceLayout(displayProIcon, enable, prefScreensaverSlideDelay);

                Preference prefScreensaverUrls = screen.findPreference("screensaver_urls");
                setPreferenceLayout(displayProIcon, enable, prefScreensaverUrls);

                // The XML import and export buttons are gated the same way; their click handlers
                // also check pro status themselves.
                Preference prefImportXml = screen.findPreference("buttonImportXML");
                setPreferenceLayout(displayProIcon, enable, prefImportXml);

                Preference buttonExportXML = screen.findPreference("buttonExportXML");
                setPreferenceLayout(displayProIcon, enable, buttonExportXML);

                Preference prefPreventNotificationAccess = screen.findPreference("prevent_notification_access");
                setPreferenceLayout(displayProIcon, enable, prefPreventNotificationAccess);

                Preference prefColourNavigationBar = screen.findPreference("colour_navigation_bar");
                setPreferenceLayout(displayProIcon, enable, prefColourNavigationBar);

                Preference prefResetWiFi = screen.findPreference("reset_wifi");
                setPreferenceLayout(displayProIcon, enable, prefResetWiFi);

                Preference prefAllowIntents = screen.findPreference("allow_intents");
                setPreferenceLayout(displayProIcon, enable, prefAllowIntents);

                Preference prefStandaloneMode = screen.findPreference("standalone_mode");
                setPreferenceLayout(displayProIcon, enable, prefStandaloneMode);

                Preference prefHideMenuItems = screen.findPreference("hide_menu_items");
                setPreferenceLayout(displayProIcon, enable, prefHideMenuItems);

                Preference prefDefaultBluetoothDevice = screen.findPreference("default_bluetooth_device");
                setPreferenceLayout(displayProIcon, enable, prefDefaultBluetoothDevice);

                Preference prefAllowBluetoothDevices = screen.findPreference("allow_bluetooth_devices");
                setPreferenceLayout(displayProIcon, enable, prefAllowBluetoothDevices);

                Preference prefCameraIcon = screen.findPreference("camera_icon");
                setPreferenceLayout(displayProIcon, enable, prefCameraIcon);

                Preference prefAggressivelyHideSystemDialogs = screen.findPreference("aggressively_hide_system_dialogs");
                setPreferenceLayout(displayProIcon, enable, prefAggressivelyHideSystemDialogs);

                Preference prefAppRestart = screen.findPreference("app_restart");
                setPreferenceLayout(displayProIcon, enable, prefAppRestart);

                Preference prefAppRestartTime = screen.findPreference("app_restart_time");
                setPreferenceLayout(displayProIcon, enable, prefAppRestartTime);

                Preference prefIgnoreCertificateErrors = screen.findPreference("ignore_certificate_errors");
                setPreferenceLayout(displayProIcon, enable, prefIgnoreCertificateErrors);

                Preference prefPreventAlertDialogs = screen.findPreference("prevent_alert_dialogs");
                setPreferenceLayout(displayProIcon, enable, prefPreventAlertDialogs);

                Preference prefDelayLoadOnStartup = screen.findPreference("delay_load_on_startup");
                setPreferenceLayout(displayProIcon, enable, prefDelayLoadOnStartup);

                Preference prefResetWiFiInterval = screen.findPreference("reset_wifi_interval");
                setPreferenceLayout(displayProIcon, enable, prefResetWiFiInterval);

                Preference prefDisplayToolbarSwipeDown = screen.findPreference("display_toolbar_swipe_down");
                setPreferenceLayout(displayProIcon, enable, prefDisplayToolbarSwipeDown);

                Preference prefCacheMode = screen.findPreference("cache_mode");
                setPreferenceLayout(displayProIcon, enable, prefCacheMode);

                Preference prefBookmarksIcon = screen.findPreference("show_bookmarks_icon");
                setPreferenceLayout(displayProIcon, enable, prefBookmarksIcon);

                Preference prefBookmarks = screen.findPreference("bookmarks");
                setPreferenceLayout(displayProIcon, enable, prefBookmarks);

                Preference prefBookmarkNames = screen.findPreference("bookmark_names");
                setPreferenceLayout(displayProIcon, enable, prefBookmarkNames);

                Preference prefBarcodeScannerTimeout = screen.findPreference("barcode_scanner_timeout");
                setPreferenceLayout(displayProIcon, enable, prefBarcodeScannerTimeout);

                Preference prefSleepPowerDisconnect = screen.findPreference("sleep_power_disconnect");
                setPreferenceLayout(displayProIcon, enable, prefSleepPowerDisconnect);

                Preference prefPreventUploads = screen.findPreference("prevent_uploads");
                setPreferenceLayout(displayProIcon, enable, prefPreventUploads);

                Preference prefShowRestartAppMenu = screen.findPreference("show_restart_app_menu");
                setPreferenceLayout(displayProIcon, enable, prefShowRestartAppMenu);

                Preference prefSerialNumberSource = screen.findPreference("serial_number_source");
                setPreferenceLayout(displayProIcon, enable, prefSerialNumberSource);

                Preference prefUserAgentCustom = screen.findPreference("user_agent_custom");
                setPreferenceLayout(displayProIcon, enable, prefUserAgentCustom);

                Preference prefEnableAppDrawer = screen.findPreference("enable_app_drawer");
                setPreferenceLayout(displayProIcon, enable, prefEnableAppDrawer);

                Preference prefVisibleApps = screen.findPreference("visible_apps");
                setPreferenceLayout(displayProIcon, enable, prefVisibleApps);

                Preference prefShowAppDrawerIcon = screen.findPreference("show_app_drawer_icon");
                setPreferenceLayout(displayProIcon, enable, prefShowAppDrawerIcon);

                Preference prefAlwaysWakeDevice = screen.findPreference("always_wake_device");
                setPreferenceLayout(displayProIcon, enable, prefAlwaysWakeDevice);
            }

        } catch (Exception ex) {
            // Any failure while walking the screen is logged, and the preferences already updated
            // keep their new state.
            Timber.e(ex, ex.getMessage());
        }
    }

    /**
     * Enabled state is set on every call, while the layout is only swapped when it differs from
     * the wanted one; a preference with a custom layout other than pro_preference is left as it is
     * when showPro is false.
     */
    private void setPreferenceLayout(boolean showPro, boolean enable, Preference preference) {
        if (preference!=null) {
            preference.setEnabled(enable);
            if (showPro) {
                if (preference.getLayoutResource() != R.layout.pro_preference) {
                    preference.setLayoutResource(R.layout.pro_preference);
                }
            } else {
                if (preference.getLayoutResource() == R.layout.pro_preference) {
                    preference.setLayoutResource(R.layout.preference);
                }
            }
        }
    }

    private static void handleActivationStatus(Context context, PreferenceScreen screen, String androidID) {

        if (screen!=null) {

            Preference buttonEnterLicenceKey = screen.findPreference("buttonEnterLicenceKey");
            if (buttonEnterLicenceKey !=null) {

                // The activated layout marks the licence button while the device is activated and
                // goes back to the standard preference layout otherwise.
                setActivatedPreferenceLayout(proHelper.isActivated(), buttonEnterLicenceKey);

                if (proHelper.isActivated()) {
                    buttonEnterLicenceKey.setTitle(context.getString(R.string.device_licensed));
                    buttonEnterLicenceKey.setEnabled(true);
                    // For an activated device the summary reads "Android ID: " followed by the ID,
                    // a space and the tap-to-deactivate text; the deactivation callback passes ""
                    // as the ID.
                    buttonEnterLicenceKey.setSummary("Android ID: "+androidID+" " + context.getString(R.string.tap_deactivate));
                } else {
                    buttonEnterLicenceKey.setTitle(context.getString(R.string.pref_title_licence_key));
                    buttonEnterLicenceKey.setEnabled(true);
                    // An empty summary hides the stale Android ID line after deactivation.
                    buttonEnterLicenceKey.setSummary("");
                }

                // With licensing hidden by the build, the button is removed after being updated,
                // so its state stays correct if it is put back.
                if (BuildConfig.HIDE_LICENSING) {
                    getParent(buttonEnterLicenceKey, screen).removePreference(buttonEnterLicenceKey);
                }

            }
        }


    }

    private static void setActivatedPreferenceLayout(boolean activated, Preference preference) {
        if (preference!=null) {
            if (activated) {
                if (preference.getLayoutResource() != R.layout.activated_preference) {
                    preference.setLayoutResource(R.layout.activated_preference);
                }
            } else {
                if (preference.getLayoutResource() == R.layout.activated_preference) {
                    preference.setLayoutResource(R.layout.preference);
                }
            }
        }
    }

    /**
     * Updates the remote fragment's buttons from the two pairing states; the second flow's state
     * is checked before the first, so a device marked paired by both shows the second flow's
     * titles.
     */
    private static void handleRemoteStatus(Context context, PreferenceScreen screen) {

        if (screen!=null) {

            Preference buttonRemoteStatus = screen.findPreference("buttonRemoteStatus");
            Preference buttonRegistration = screen.findPreference("buttonRegistration");
            Preference buttonRegistrationV2 = screen.findPreference("buttonRegistrationV2");
            Preference buttonRegistrationKey = screen.findPreference("buttonRegistrationKey");
            Preference buttonConnectionDiagnostics = screen.findPreference("buttonConnectionDiagnostics");

            Preference listPollingInterval = screen.findPreference("remote_polling_interval");
            if (listPollingInterval!=null) {
                // The polling interval only applies while paired by either flow, so it is disabled
                // otherwise.
                if (preferencesHelper.isRemotelyPairedAzure() || preferencesHelper.isRemotelyPaired()) {
                    listPollingInterval.setEnabled(true);
                } else {
                    listPollingInterval.setEnabled(false);
                }
            }

            // Titles change only when all four buttons exist on the screen; if any is missing, no
            // title is changed.
            if (buttonRemoteStatus!=null && buttonRegistration!=null && buttonRegistrationV2!=null && buttonRegistrationKey!=null) {

                // In the first branch only the V2 button's title changes, and in the second only
                // the first flow's button, so the other button keeps the title it already had.
                if (preferencesHelper.isRemotelyPairedAzure()) {
                    buttonRemoteStatus.setTitle(context.getString(R.string.device_paired));
                    buttonRegistrationV2.setTitle(context.getString(R.string.pref_title_remote_logoutV2));
                } else if (preferencesHelper.isRemotelyPaired()) {
                    buttonRemoteStatus.setTitle(context.getString(R.string.device_paired));
                    buttonRegistration.setTitle(context.getString(R.string.pref_title_remote_logout));
                } else {
                    buttonRemoteStatus.setTitle(context.getString(R.string.device_disconnected));
                    buttonRegistration.setTitle(context.getString(R.string.pref_title_remote_login));
                    buttonRegistrationV2.setTitle(context.getString(R.string.pref_title_remote_loginV2));
                }

            }

            if (buttonRegistrationKey!=null) {
                // Entering a registration key is blocked while paired by either flow and allowed
                // again after unpairing.
                if (preferencesHelper.isRemotelyPaired() || preferencesHelper.isRemotelyPairedAzure()) {
                    buttonRegistrationKey.setEnabled(false);
                } else {
                    buttonRegistrationKey.setEnabled(true);
                }
            }

            if (buttonConnectionDiagnostics!=null) {
                // Diagnostics report on the second flow's connection, so the button is enabled
                // only while paired that way.
                if (preferencesHelper.isRemotelyPairedAzure()) {
                    buttonConnectionDiagnostics.setEnabled(true);
                } else {
                    buttonConnectionDiagnostics.setEnabled(false);
                }
            }

        }

    }

    @Override
    public void onRegistrationKeyDialogActivity(){
        // Activity in the registration-key dialog restarts the one-minute countdown so settings do
        // not close while a key is being typed.
        delayedIdle(1);
    }

    @Override
    public void onRegistrationKeyDialogFinish(String registrationKey) {

        // The key is stored before the broadcast goes out, so whatever handles the broadcast can
        // read the new key.
        preferencesHelper.setRegistrationKey(registrationKey);
        // fire off intent
        Intent intent = new Intent("PUSH_ACTION_INTENT");
        // Type 102 marks this push action for the broadcast's receiver; the same action with type
        // 1 is used elsewhere for a heartbeat.
        intent.putExtra("type", 102);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // return to the main activity
        Intent defaultActivityIntent = new Intent(PreferencesActivityL.this, KioskActivity.class);
        defaultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(defaultActivityIntent);
        finish();

    }

    @Override
    public void onLicenseDialogFinish(Object screen, String androidID) {
        // The dialog passes the screen as Object, so it is cast back; a null screen gives null
        // here and both handlers skip their screen work.
        handleActivationStatus(this, (PreferenceScreen) screen, androidID);
        handleProPrefs((PreferenceScreen) screen);
        handleGoProUpgradeButton();
    }

    @Override
    public void onLicenseDialogActivity() {
        //reset the idle timeout while the dialog is in use
        delayedIdle(1);
    }

    /**
     * Convenience overload with the arguments swapped; it starts the search at the screen.
     */
    private static PreferenceGroup getParent(Preference preference, PreferenceScreen screen) {
        return getParent(screen, preference);
    }

    /**
     * Depth-first search by identity that returns the group holding preference directly, or null
     * when it is not under root; for screen > category "A" > item, searching for item returns
     * category "A".
     */
    private static PreferenceGroup getParent(PreferenceGroup root, Preference preference) {

        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference p = root.getPreference(i);
            if (p == preference) {
                return root;
            }
            // Every nested group, including nested screens, is searched in turn, and the first
            // match wins.
            if (PreferenceGroup.class.isInstance(p)) {
                PreferenceGroup parent = getParent((PreferenceGroup) p, preference);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return null;
    }

    private void gotoWebsite() {

        try {

            // A null package name means no browser supporting Custom Tabs was found, so a plain
            // ACTION_VIEW intent is used instead.
            String packageName = CustomTabsHelper.getPackageNameToUse(this);
            if (packageName==null) {
                //fallback just in case
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website)));
                startActivity(browserIntent);
            } else {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                int color = ContextCompat.getColor(this, R.color.material_green_primary);
                // The tab's toolbar colour, title and back-arrow close icon are set here; the same
                // setup appears in the fragments' link buttons.
                builder.setToolbarColor(color);
                builder.setShowTitle(true);
                Bitmap closeButton = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp);
                builder.setCloseButtonIcon(closeButton);
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(this, Uri.parse(getString(R.string.website)));
            }
        } catch (Exception e) {
            // Any failure, such as no activity able to open the link, ends in one toast.
            Toast.makeText(this, this.getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Exports the default shared preferences to the export file in the default storage directory;
     * only a pro demo or pro build may export, and anything else gets a pro-feature toast.
     */
    private static void writePreferencesToXML(Context context) {

        if (proHelper.isProDemo(true, null) || proHelper.isProBuild()) {
            //informational dialog, lets the user know where the data has been written etc
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The notice is shown before the write and does not depend on its outcome; a failed
            // write is only logged.
            builder.setMessage(context.getString(R.string.xmlexport_prompt))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String defaultstorage = StorageHelper.getDefaultStorageDirectory(context);
                // The default shared preferences are written in full, under the storage directory
                // and the xml_file name.
                XMLSharedPreferences.writeSharedPreferences(prefs, defaultstorage, xml_file);

            } catch (Exception ex) {
                Timber.e(ex, ex.getMessage());
            }

        } else {
            Toast.makeText(context, context.getString(R.string.profeature), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Imports preferences from the export file into the default shared preferences, and from a
     * saved custom path as well; like export, it is limited to pro demos and pro builds.
     */
    private static void readPreferencesFromXML(Context context) {

        if (proHelper.isProDemo(true, null) || proHelper.isProBuild()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultStorage = StorageHelper.getDefaultStorageDirectory(context);
            // defaultStorage is used only for the messages and the comparison below; the read
            // itself is given only the file name.
            Timber.d("Attempting XML Import");

            try {

                List<XMLPreference> list = XMLSharedPreferences.getXMLPreferences(xml_file);
                // Values from the file are written into the same preferences the screens use;
                // which entries get replaced is decided by XMLSharedPreferences.put.
                XMLSharedPreferences.put(list, prefs);
                Toast.makeText(context, "Imported from " + defaultStorage + "/" + xml_file, Toast.LENGTH_SHORT).show();

            } catch (XmlPullParserException e) {
                // Parse and read errors each show their own toast; any other exception is only
                // logged, so the user sees nothing.
                Timber.d(e, "XML Parse error");
                Toast.makeText(context, "Unable to parse XML file.", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Timber.d(e, "IO Exception");
                Toast.makeText(context, "Unable to read " + defaultStorage + "/" + xml_file, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Timber.e(ex, ex.getMessage());
            }


            //also import from a previously used custom xml path if the storage location has changed
            String xml_path = prefs.getString("xml_path", null); //will return null if no path found
            // The storage directory is looked up again, and the custom-path import runs only when
            // xml_path is set and this second lookup differs from the first.
            String latestStorage = StorageHelper.getDefaultStorageDirectory(context);

            if ((xml_path != null) && (!latestStorage.equals(defaultStorage))) {
                try {

                    List<XMLPreference> list = XMLSharedPreferences.getCustomXMLPreferences(xml_path, xml_file);
                    XMLSharedPreferences.put(list, prefs);
                    // The saved path and file name are joined directly, while the first import
                    // inserts "/" between them.
                    Toast.makeText(context, "Imported from " + xml_path + xml_file, Toast.LENGTH_SHORT).show();

                } catch (XmlPullParserException e) {
                    Timber.d(e, "XML Parse error");
                    Toast.makeText(context, "Unable to parse XML file.", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Timber.d(e, "IO Exception");
                    Toast.makeText(context, "Unable to read " + xml_path + xml_file, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Timber.e(ex, ex.getMessage());
                }
            }


        } else {
            Toast.makeText(context, context.getString(R.string.profeature), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Registers the device with the first remote service using an API key from a login; success
     * marks it paired in "Remote" and refreshes the remote buttons and the banner.
     */
    private static void deviceRegistration(final Context context, final Activity activity, String apiKey, final PreferenceScreen screen) {

        // The MAC address is read once and captured by the listener, so the value stored on
        // success is the one that was sent.
        final String macaddress = NetworkHelper.getMacAddress(context);

        RegisterDeviceListener rdl = new RegisterDeviceListener() {
            @Override
            public void onRegistrationSuccess() {

                Toast.makeText(context, "Device registered!", Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor prefsEditor;
                prefsEditor = remotePrefs.edit();
                // paired=true is what the first flow's button checks to choose between login and
                // unregister.
                prefsEditor.putBoolean("paired", true);

                // A null MAC is not stored, so unregistering later looks the address up again.
                if (macaddress != null) {
                    prefsEditor.putString("macaddress", macaddress);
                }

                prefsEditor.apply();
                handleRemoteStatus(context, screen);
                handleProBanner(activity);

            }

            @Override
            public void onRegistrationFailure(String msg, Boolean deviceexists) {

                // A failure caused by an existing device gets its own message; any other failure
                // shows the server message.
                if (deviceexists) {
                    Toast.makeText(context, "A device with this MAC/IMEI is already registered to another user, please contact support.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Registration Failure: " + msg, Toast.LENGTH_SHORT).show();
                }

            }
        };

        // With no API key nothing is sent and no callback runs.
        if (apiKey != null) {

            // The version text sent during registration is fixed here and is the same text the
            // about screen shows.
            String kioskVersion = "2.5.6 (Build 184) Package com.velsarel.kioskbrowser";
            float fbatterylevel = 0;

            try {
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra("level", -1);
                int scale = batteryIntent.getIntExtra("scale", -1);
                // For example level 45 and scale 100 give 45 / 100f * 100 = 45.0; if reading the
                // battery intent fails, the level stays 0.
                fbatterylevel = (level / (float) scale) * 100.0f;
            } catch (Exception ex) {
                Timber.d(ex, ex.getMessage());
            }

            // Math.round on a float gives an int; 45.0 becomes 45, sent below as "45".
            Integer batterylevel = Math.round(fbatterylevel);
            // The storage path reported here comes from external storage plus a fixed folder, not
            // from StorageHelper as elsewhere in this class.
            String defaultstorage = Environment.getExternalStorageDirectory().toString()+"/kioskbrowser/";
            RemoteRegistration rr = new RemoteRegistration(rdl);
            // The task receives its arguments in this order: API key, MAC, version, battery level
            // and storage path.
            rr.execute(apiKey, macaddress, kioskVersion, batterylevel.toString(), defaultstorage);

        }
    }

    private static void deviceUnregister(final Context context, final Activity activity, String apiKey, final PreferenceScreen screen) {

        UnregisterDeviceListener udl = new UnregisterDeviceListener() {
            @Override
            public void onUnregisterSuccess() {

                Toast.makeText(context, "Device unregistered!", Toast.LENGTH_SHORT).show();

                SharedPreferences.Editor prefsEditor;
                prefsEditor = remotePrefs.edit();
                // Unregistering clears pairing and resets revision and profile ID to 0, so a later
                // registration starts with no stored revision or profile.
                prefsEditor.putBoolean("paired", false);
                prefsEditor.putInt("revision", 0);
                prefsEditor.putInt("profileid", 0);
                // The stored MAC is removed so the next registration stores a fresh one.
                prefsEditor.remove("macaddress");
                prefsEditor.apply();

                handleRemoteStatus(context, screen);
                handleProBanner(activity);

            }

            @Override
            public void onUnregisterFailure(String msg) {
                Toast.makeText(context, "Unable to unregister device: " + msg, Toast.LENGTH_LONG).show();
            }
        };

        if (apiKey != null) {

            // The MAC saved at registration is preferred, so the same device record is removed
            // even if the current address differs; the live address is only a fallback.
            String macaddress = remotePrefs.getString("macaddress", null); //so we unregister the correct device

            if (macaddress == null) {
                macaddress = NetworkHelper.getMacAddress(context);
            }

            RemoteUnregister ru = new RemoteUnregister(udl);
            ru.execute(apiKey, macaddress);

        }
    }

    /**
     * Logs in to the first remote service; on success it stores the API key and email, then goes
     * straight on to deviceRegistration with the new key, so one dialog submit runs the whole
     * login, register and refresh chain.
     */
    private static void serverLogin(final Context context, final Activity activity, final PreferenceScreen screen, final String username, String userpassword) {

        LoginListener ll = new LoginListener() {
            @Override
            public void onLoginSuccess(String apikey) {

                //store latest api key and associated username
                SharedPreferences.Editor prefsEditor;
                prefsEditor = remotePrefs.edit();
                // The key is saved before registration starts, so a later unregister can read it
                // from "Remote" even if registration fails.
                prefsEditor.putString("api_key", apikey);
                prefsEditor.putString("email", username);
                prefsEditor.apply();

                deviceRegistration(context, activity, apikey, screen);

            }

            @Override
            public void onLoginFailure(String msg) {
                Toast.makeText(context, "Login Failed: "+ msg, Toast.LENGTH_SHORT).show();
            }
        };

        RemoteLogin rl = new RemoteLogin(ll);
        rl.execute(username, userpassword);

    }

    /**
     * Loads the general settings, guards the kiosk URL, and reapplies pro gating and theme when
     * the demo preference changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference buttonKiosk_url = findPreference("kiosk_url");
            if (buttonKiosk_url !=null) {

                buttonKiosk_url.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Editing the URL gets ten minutes, 600000 ms, instead of one; the next
                        // interaction or preference change goes back to one minute.
                        delayedIdle(10); //longer idle timeout while the url is edited
                        // Returning false leaves the click to the framework's default handling.
                        return false;
                    }
                });

                buttonKiosk_url.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        boolean isValid = true;

                        if (BuildConfig.PREVENT_NON_COMPANY_URL && !newValue.toString().toUpperCase().startsWith(getString(R.string.website).toUpperCase())) {
                            isValid = false;
                            Toast.makeText(getActivity(), R.string.invalid_url, Toast.LENGTH_LONG).show();
                        }

                        // Returning false rejects the new value, so the previous URL stays saved.
                        return isValid;
                    }
                });

            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Any change in this fragment restarts the one-minute countdown.
            delayedIdle(1);

            if (key.equals("pro_demo")) {

                // The host listener is null-checked because the fragment may not be attached to a
                // listener when the change arrives.
                if (mListener !=null) {
                    PreferenceScreen screen = getPreferenceScreen();
                    // Starting or ending the demo changes which settings are enabled, so the
                    // current screen is gated again and the theme reapplied.
                    mListener.handleProPrefs(screen);
                    mListener.changeTheme();
                }

            }
        }

    }

    /**
     * Loads the display settings, fills the screensaver summary, and reapplies the theme when the
     * theme or navigation-bar colour changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DisplayPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference prefCustomScreensaver = findPreference("custom_screensaver");
            if (prefCustomScreensaver !=null) {
                String defaultstorage = StorageHelper.getKioskStorageDirectory(getActivity(), StorageHelper.SCREENSAVER);
                // The summary template holds placeholders that are replaced here with the
                // screensaver folder and with the two video file names joined by "/".
                String screensaverSummary = getString(R.string.pref_summary_custom_screensaver).replace("#SCREENSAVERPATH#", defaultstorage);
                screensaverSummary = screensaverSummary.replace("#SCREENSAVERVIDEOS#", getString(R.string.default_video_file)+"/"+getString(R.string.secondary_video_file));
                prefCustomScreensaver.setSummary(screensaverSummary);
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only these two keys affect the theme, so other display changes leave it as it is.
            if (key.equals("theme") || key.equals("colour_navigation_bar")) {
                //apply the theme when appropriate prefs change
                mListener.changeTheme();
            }
        }
    }

    /**
     * Loads the toolbar settings and fills the launcher icon summary with the app's root storage
     * folder.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ToolbarPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_toolbar);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //set the summary for this pref dynamically
            Preference custom_launcher_icon = findPreference("custom_launcher_icon");
            // The launcher icon preference is used without a null check, so the pref_toolbar XML
            // has to contain that key.
            String defaultstorage = StorageHelper.getKioskStorageDirectory(getActivity(), StorageHelper.ROOTDIR);
            String customIconSummary = getString(R.string.pref_summary_custom_launcher_icon).replace("#DEFAULTSTORAGE#", defaultstorage);
            custom_launcher_icon.setSummary(customIconSummary);

        }

    }

    /**
     * Loads the content settings, fills the error and denied page summaries, and keeps wide
     * viewport on whenever overview mode is switched on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ContentPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_content);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //set the summary for this pref dynamically
            Preference custom_error_page = findPreference("custom_error_page");
            if (custom_error_page!=null) {
                // Each summary's placeholder is replaced with that page's own storage folder,
                // looked up separately.
                String customErrorPageSummary = getString(R.string.pref_summary_custom_error_page);
                customErrorPageSummary = customErrorPageSummary.replace("#DEFAULTSTORAGE#", StorageHelper.getKioskStorageDirectory(getActivity(), StorageHelper.CUSTOM_ERROR_PAGE));
                custom_error_page.setSummary(customErrorPageSummary);
            }

            Preference custom_denied_page = findPreference("custom_denied_page");
            if (custom_denied_page!=null) {
                String customDeniedPageSummary = getString(R.string.pref_summary_custom_denied_page);
                customDeniedPageSummary = customDeniedPageSummary.replace("#DEFAULTSTORAGE#", StorageHelper.getKioskStorageDirectory(getActivity(), StorageHelper.CUSTOM_DENIED_PAGE));
                custom_denied_page.setSummary(customDeniedPageSummary);
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Turning overview mode on also checks use_wide_viewport; turning it off leaves wide
            // viewport as it was.
            if (key.contentEquals("overview_mode")) {
                //autochange wide viewport preference on click
                Boolean enabled = sharedPreferences.getBoolean("overview_mode", true);
                // The stored value is read again rather than taken from the widget; the true
                // default applies only if the key is missing.
                if (enabled) {
                    CheckBoxPreference chkUseWideViewport = (CheckBoxPreference) getPreferenceScreen().findPreference("use_wide_viewport");
                    chkUseWideViewport.setChecked(true);
                }
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HardwarePreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the hardware settings from XML; no other handling happens here.
            addPreferencesFromResource(R.xml.pref_hardware);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

    }

    /**
     * Loads the Bluetooth settings, scans, and after each scan lists the paired devices as
     * tappable entries; tapping one stores its address as the default device.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class BluetoothPreferenceFragment extends CustomPreferenceFragment {

        /**
         * Created in onCreate and released in onDestroy; it is null if creation failed, and
         * onDestroy checks for that.
         */
        private SimpleBluetooth simpleBluetooth;

        /**
         * Shared click handler for the generated device entries; the title it reads is the device
         * address set when the entry was built.
         */
        Preference.OnPreferenceClickListener bluetoothDeviceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Preference prefDefaultDevice = findPreference("default_bluetooth_device");
                // The default preference's summary shows the chosen address straight away, without
                // waiting for a preference change event.
                prefDefaultDevice.setSummary(preference.getTitle());
                preferencesHelper.setDefaultBluetoothDevice(preference.getTitle().toString());
                // Returning false leaves the click to the framework's default handling after the
                // default has been saved.
                return false;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_bluetooth);
            // Binding fills the summary with the stored default value.
            bindPreferenceSummaryToValue(findPreference("default_bluetooth_device"));

            // When the stored value is still the default resource text, the summary is set from
            // the resource itself.
            if (preferencesHelper.getDefaultBluetoothDevice().equals(getString(R.string.default_bluetooth_device))) {
                Preference prefDefault = findPreference("default_bluetooth_device");
                if (prefDefault!=null) {
                    prefDefault.setSummary(R.string.default_bluetooth_device);
                }
            }


            try {

                simpleBluetooth = new SimpleBluetooth(getActivity(), getActivity());
                // Initialised without prompting the user; the listener is then attached before the
                // first scan, so the first discovery result is not missed.
                simpleBluetooth.initializeSimpleBluetoothSilent();

                simpleBluetooth.setSimpleBluetoothListener(new SimpleBluetoothListener() {
                    @Override
                    public void onBluetoothDataReceived(byte[] bytes, String data) {

                    }

                    @Override
                    public void onDeviceConnected(BluetoothDevice device) {

                    }

                    @Override
                    public void onDeviceDisconnected(BluetoothDevice device) {

                    }

                    @Override
                    public void onDiscoveryStarted() {

                    }

                    @Override
                    public void onDiscoveryFinished() {

                        // The flattened list is built before anything is removed, so removing from
                        // the screen while looping over this separate list is allowed.
                        ArrayList<Preference> list = getPreferenceList(getPreferenceScreen(), new ArrayList<Preference>());
                        for (Preference p : list) {
                            // Entries from an earlier scan carry "paireddevice" in their key and
                            // are removed, so rescanning does not duplicate them.
                            if (p.getKey().contains("paireddevice")) {
                                getPreferenceScreen().removePreference(p);
                            }
                        }

                        // The entries list the adapter's paired devices, not the devices found by
                        // discovery; discovery ending only triggers the refresh.
                        final ArrayList<BluetoothDevice> devices = simpleBluetooth.getBluetoothUtility().getPairedDevices();

                        int count = 0;
                        for (BluetoothDevice device : devices) {

                            Timber.d(device.getAddress());
                            if (device.getName()!=null) {
                                Timber.d(device.getName());
                            }

                            Preference pref = new Preference(getActivity());
                            // The address is the title because the click handler stores the title
                            // as the default device; the name, when there is one, appears only in
                            // the summary.
                            pref.setTitle(device.getAddress());
                            if (device.getName()!=null) {
                                pref.setSummary(getString(R.string.bluetooth_set_as_default) + " (" + device.getName() +")");
                            } else {
                                pref.setSummary(getString(R.string.bluetooth_set_as_default));
                            }

                            pref.setLayoutResource(R.layout.preference);
                            // Keys are numbered from zero in list order, so three paired devices
                            // give paireddevice0, paireddevice1 and paireddevice2.
                            pref.setKey("paireddevice"+String.valueOf(count));
                            pref.setOnPreferenceClickListener(bluetoothDeviceClick);
                            getPreferenceScreen().addPreference(pref);
                            count++;
                        }

                        // A zero count means no entry was added, so a toast explains why the list
                        // is empty.
                        if (count==0) {
                            Toast.makeText(getActivity(), getString(R.string.bluetooth_no_paired_devices_found), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // An initial scan runs when the fragment is created; its toast shows even though
                // the result arrives later through onDiscoveryFinished.
                simpleBluetooth.scan(); //initial scan
                Toast.makeText(getActivity(), getString(R.string.bluetooth_scan_started), Toast.LENGTH_LONG).show();


            } catch (Exception ex) {
                Timber.d(ex, ex.getMessage());
            }


        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();

            Preference prefDefaultDevice = findPreference("default_bluetooth_device");
            if (prefDefaultDevice!=null) {
                // Tapping the default device entry starts a new scan instead of opening an editor;
                // returning true marks the click as handled.
                prefDefaultDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // If the Bluetooth helper failed to initialise, this call fails and
                            // the exception is swallowed, so the tap does nothing.
                            simpleBluetooth.scan();
                            Toast.makeText(getActivity(), getString(R.string.bluetooth_scan_started), Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {

                        }
                        return true;
                    }
                });
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (simpleBluetooth !=null){
                // Connections are closed before the helper is ended, and both steps are skipped if
                // the helper was never created.
                simpleBluetooth.getBluetoothUtility().closeConnections();
                simpleBluetooth.endSimpleBluetooth();
            }
        }

        /**
         * Collects the non-group preferences under p, depth first, into list and returns that same
         * list; only categories and screens are opened, so other group types are added whole.
         */
        private ArrayList<Preference> getPreferenceList(Preference p, ArrayList<Preference> list) {
            if(p instanceof PreferenceCategory || p instanceof PreferenceScreen) {
                PreferenceGroup pGroup = (PreferenceGroup) p;
                int pCount = pGroup.getPreferenceCount();
                for(int i = 0; i < pCount; i++) {
                    getPreferenceList(pGroup.getPreference(i), list);
                }
            }

            else { list.add(p); }

            return list;
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ConnectivityPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the connectivity settings from XML; no other handling happens here.
            addPreferencesFromResource(R.xml.pref_connectivity);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class WhitelistPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the URL whitelist settings from XML; no other handling happens here.
            addPreferencesFromResource(R.xml.pref_url);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

    }

    /**
     * Runs both remote flows: the first through the login dialog or unregister, the second through
     * terms, the authentication activity or a device status change, plus the registration-key
     * entry and connection diagnostics.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RemotePreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_remote_l);

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The support fragment manager hosts the login, registration-key and licence dialogs,
            // so they are found again by tag after recreation.
            final FragmentManager fm = ((AppCompatPreferenceActivity) getActivity()).getSupportFragmentManager();
            final PreferenceScreen screen = getPreferenceScreen();

            // Buttons are updated before their click handlers are set up, so titles and enabled
            // states are correct the first time the screen is drawn.
            handleRemoteStatus(getActivity(), screen);
            //restore dialogListener on preference screen if dialog is open (ok/cancel)
            if (savedInstanceState != null) {
                // After recreation a showing login dialog is restored by tag, and its mScreen is
                // pointed at this fragment's new screen so the submit refreshes the screen now
                // visible.
                RemoteLoginDialog remoteLoginDialog = (RemoteLoginDialog) fm.findFragmentByTag("remoteLoginDialog");
                if (remoteLoginDialog != null) {
                    remoteLoginDialog.mScreen = screen; //assign the active preference screen
                }
            }

            //define button click that will invoke remote login/logout prompts
            Preference buttonRegistration =  findPreference("buttonRegistration");
            if (buttonRegistration!=null) {
                buttonRegistration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        // The two flows exclude each other: while paired by the second flow, the
                        // first flow's button only warns.
                        if (preferencesHelper.isRemotelyPairedAzure()) {
                            Toast.makeText(getActivity(), getString(R.string.remote_paired_warning), Toast.LENGTH_LONG).show();
                        } else {
                            // The pairing flag and API key come from "Remote", which
                            // deviceRegistration and deviceUnregister write.
                            boolean paired = remotePrefs.getBoolean("paired", false);
                            String apiKey = remotePrefs.getString("api_key", null);
                            PreferenceScreen screen = getPreferenceScreen();

                            // Unpaired opens the login dialog, whose submit reaches
                            // onLoginDialogSubmit; paired unregisters with the stored key.
                            if (!paired) {

                                RemoteLoginDialog remoteLoginDialog = new RemoteLoginDialog();
                                remoteLoginDialog.show(fm, "remoteLoginDialog");
                                remoteLoginDialog.mScreen = screen;

                            } else {
                                deviceUnregister(getActivity(), getActivity(), apiKey, screen);
                            }
                        }
                        return true;
                    }
                });
            }

            Preference buttonRegistrationV2 =  findPreference("buttonRegistrationV2");
            if (buttonRegistrationV2!=null) {
                buttonRegistrationV2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        // The mirror check: while paired by the first flow, the second flow's
                        // button only warns.
                        if (preferencesHelper.isRemotelyPaired()) {
                            Toast.makeText(getActivity(), getString(R.string.remote_azure_paired_warning), Toast.LENGTH_LONG).show();
                        } else {

                            if (!preferencesHelper.isRemotelyPairedAzure()) {
                                // The timeout is switched off before the terms dialog, so the idle
                                // timer cannot close settings while the user reads terms or signs
                                // in through LockActivity.
                                mListener.setDisableTimeout(true);

                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.terms)
                                        .customView(R.layout.dialog_terms, true)
                                        .positiveText(android.R.string.ok)
                                        .negativeText(android.R.string.cancel)
                                        .neutralText(R.string.kbremote_more_info)
                                        .cancelable(false)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Accepting the terms starts LockActivity; its
                                                // result arrives through the "Lock.Authentication"
                                                // or "Lock.Cancel" broadcasts handled by
                                                // authenticationReceiver.
                                                Intent intent = new Intent(getActivity(), LockActivity.class);
                                                startActivity(intent);
                                            }
                                        })
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                try {
                                                    String packageName = CustomTabsHelper.getPackageNameToUse(getActivity());
                                                    if (packageName==null) {
                                                        //fallback just in case
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.kbremote_more_info_url)));
                                                        startActivity(browserIntent);
                                                    } else {
                                                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                                        int color = ContextCompat.getColor(getActivity(), R.color.material_green_primary);
                                                        builder.setToolbarColor(color);
                                                        builder.setShowTitle(true);
                                                        Bitmap closeButton = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp);
                                                        builder.setCloseButtonIcon(closeButton);
                                                        CustomTabsIntent customTabsIntent = builder.build();
                                                        customTabsIntent.launchUrl(getActivity(), Uri.parse(getString(R.string.kbremote_more_info_url)));
                                                    }

                                                    // The terms dialog is dismissed only after the info
                                                    // page has opened; if opening fails, the dialog
                                                    // stays and a toast is shown.
                                                    dialog.dismiss();

                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }).build();

                                // LinkMovementMethod makes links in the terms text respond to
                                // taps.
                                TextView terms = dialog.getCustomView().findViewById(R.id.termsText);
                                if (terms!=null) {
                                    terms.setMovementMethod(LinkMovementMethod.getInstance());
                                }

                                dialog.show();

                            } else {

                                // When already paired, the button asks the server for a device
                                // status change; a null future means no request was made, and
                                // nothing further happens.
                                ListenableFuture<DeviceStatusResult> result = RemoteCommunication.ChangeDeviceStatus(getActivity(), preferencesHelper.hasValidCompanyKey());
                                if (result != null) {
                                    Futures.addCallback(result, new FutureCallback<DeviceStatusResult>() {
                                        @Override
                                        public void onSuccess(DeviceStatusResult result) {

                                            // A response that changed nothing is only logged.
                                            if (!result.hasUpdated()) {
                                                Timber.d(result.message);
                                            }

                                            // When the server asks for it, the device is unpaired
                                            // locally before the buttons are refreshed, so
                                            // handleRemoteStatus sees the new state.
                                            if (result.unpairDevice()) {
                                                preferencesHelper.unpairDevice(true);
                                            }

                                            handleRemoteStatus(getActivity(), screen);

                                            if (mListener != null) {
                                                // Pro gating is applied again after the status
                                                // change, as long as the host listener is still set.
                                                mListener.handleProPrefs(screen);
                                            }

                                        }

                                        @Override
                                        public void onFailure(Throwable exc) {
                                            Timber.d(exc, exc.getMessage());
                                        }
                                    }, ContextCompat.getMainExecutor(getActivity()));
                                }

                            }
                        }
                        return true;
                    }
                });
            }

            Preference buttonRegistrationKey =  findPreference("buttonRegistrationKey");
            if (buttonRegistrationKey!=null) {
                buttonRegistrationKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The registration-key path shows the same terms dialog, without the
                        // more-info button.
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(R.string.terms)
                                .customView(R.layout.dialog_terms, true)
                                .positiveText(android.R.string.ok)
                                .negativeText(android.R.string.cancel)
                                .cancelable(false)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        //show key dialog if user wants to proceed
                                        RegistrationKeyDialog registrationKeyDialog = new RegistrationKeyDialog();
                                        registrationKeyDialog.show(fm, "registrationKeyDialog");
                                        // The field is set after show, but the dialog is opened
                                        // with the stored registration key.
                                        registrationKeyDialog.mRegistrationKey = preferencesHelper.getRegistrationKey();
                                    }
                                }).build();

                        TextView terms = dialog.getCustomView().findViewById(R.id.termsText);
                        if (terms!=null) {
                            terms.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                        dialog.show();
                        return true;

                    }
                });
            }

            Preference buttonConnectionDiagnostics =  findPreference("buttonConnectionDiagnostics");
            if (buttonConnectionDiagnostics!=null) {

                buttonConnectionDiagnostics.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        try {

                            //output deviceID
                            String deviceUID = preferencesHelper.getDeviceUID();
                            // "undefined" is treated as no registration ID, so no ID toast is
                            // shown in that case.
                            if (!(deviceUID.contentEquals("undefined"))) {
                                Toast.makeText(getActivity(), "Device Registration Identifier: " + deviceUID, Toast.LENGTH_LONG).show();
                            }

                            //notification connection id for firebase
                            if (Misc.checkPlayServices(getActivity())) {

                                try {

                                    // The FCM token is read only when Play Services checks out; a
                                    // token found is shown and also sent again through
                                    // KRCommunication.
                                    String token = FirebaseInstanceId.getInstance().getToken();
                                    if (token != null) {
                                        Toast.makeText(getActivity(), "FCM Token: " + token, Toast.LENGTH_LONG).show();
                                        KRCommunication.sendFCMToken(token);
                                    } else {
                                        Toast.makeText(getActivity(), "Unable to retrieve FCM Token", Toast.LENGTH_LONG).show();
                                    }

                                } catch (Exception ex) {
                                    Timber.d(ex, ex.getMessage());
                                }

                            }

                            // The push result comes from a flag kept by the helper, and the stored
                            // failure message is added when there is one.
                            if (!(preferencesHelper.sentFCMTokenToServer())) {

                                if (KioskBrowser.pushFailMessage != null) {
                                    Toast.makeText(getActivity(), "Failure: Push token not sent to server " + KioskBrowser.pushFailMessage, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), "Failure: Push token not yet sent to server", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), "Success: Device is registered for push notifications, if you are experiencing problems please ensure outbound ports 5228, 5229 and 5230 are open on your firewall", Toast.LENGTH_LONG).show();
                            }

                            // A failed heartbeat also broadcasts a type-1 push action so a new
                            // heartbeat can refresh the fail count and message, but the toast
                            // below shows the values held right now.
                            if (KioskBrowser.heartbeatFail) {
                                //try a heartbeat to obtain updated fail count/message
                                Intent heartbeatIntent = new Intent("PUSH_ACTION_INTENT");
                                heartbeatIntent.putExtra("type", 1);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(heartbeatIntent);
                                String message = "Unknown connection issue";
                                if (KioskBrowser.heartbeatFailMessage != null) {
                                    message = KioskBrowser.heartbeatFailMessage;
                                }
                                // The failure message defaults to "Unknown connection issue" when
                                // no heartbeat error text has been stored.
                                Toast.makeText(getActivity(), "Failure: Device is not able to connect to the heartbeat server, fail count: " + KioskBrowser.heartbeatFailCount.toString() + ", error: " + message, Toast.LENGTH_LONG).show();
                            } else if (!KioskBrowser.heartbeatConnectionAttempted) {
                                Toast.makeText(getActivity(), "Warning: Device has not yet attempted it's first connection to the heartbeat server or is currently connecting", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Success: Device can communicate with heartbeat server", Toast.LENGTH_LONG).show();
                            }

                            // If Play Services is missing or out of date, its own error dialog is
                            // shown, using request code 1.
                            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                            int status = googleAPI.isGooglePlayServicesAvailable(getActivity());
                            if(status != ConnectionResult.SUCCESS) {
                                Dialog dialog = googleAPI.getErrorDialog(getActivity(), status, 1);
                                dialog.show();
                            }

                        } catch (Exception ex) {
                            // Any failure stops the remaining checks; it is logged and the tap
                            // still counts as handled.
                            Timber.d(ex, ex.getMessage());
                        }

                        return true;
                    }
                });
            }



        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RootPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the root settings from XML; no other handling happens here.
            addPreferencesFromResource(R.xml.pref_root);
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PowerPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_power_l);
            // 22 time preferences are bound so their summaries show the stored values: base,
            // Monday to Saturday for wake, sleep and reboot, plus the app restart time.
            bindPreferenceSummaryToValue(findPreference("device_wake_time"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_monday"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_tuesday"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_wednesday"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_thursday"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_friday"));
            bindPreferenceSummaryToValue(findPreference("device_wake_time_saturday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_monday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_tuesday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_wednesday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_thursday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_friday"));
            bindPreferenceSummaryToValue(findPreference("device_sleep_time_saturday"));
            bindPreferenceSummaryToValue(findPreference("app_restart_time"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_monday"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_tuesday"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_wednesday"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_thursday"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_friday"));
            bindPreferenceSummaryToValue(findPreference("device_reboot_time_saturday"));
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Loads the Samsung settings and handles the security module, documentation and device reboot
     * buttons.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SamsungPreferenceFragment extends CustomPreferenceFragment {

        protected PreferencesActivityL mActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_samsung);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Holds the host activity cast to this class; the cast fails if the fragment is hosted
            // anywhere else.
            mActivity = (PreferencesActivityL) getActivity();

            final Preference buttonKnoxModule =  findPreference("buttonKnoxModule");
            if (buttonKnoxModule !=null) {
                buttonKnoxModule.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        // When the security module is installed it is launched, otherwise its
                        // store page is opened.
                        String packageName = SecurityModule.getInstalledSecurityModulePackageName(getActivity());
                        if (packageName != null) {
                            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                            // The launch intent is used without a null check, so a package found
                            // by the helper has to provide a launcher activity.
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(launchIntent);
                        } else {

                            try {
                                String playURL = "https://play.google.com/store/apps/details?id=com.velsarel.kioskbrowsersec";
                                // No activity able to open the store link leads to the error
                                // toast.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playURL)));
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                            }

                        }
                        return true;
                    }
                });
            }

            Preference buttonKnoxDescription =  findPreference("buttonKnoxDescription");
            if (buttonKnoxDescription!=null) {
                buttonKnoxDescription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        try {
                            String docsUrl = getString(R.string.knox_documentation_url);
                            // The documentation link comes from a string resource and opens in any
                            // app that handles ACTION_VIEW.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(docsUrl)));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }

            Preference buttonTestKnox =  findPreference("buttonTestKnox");
            if (buttonTestKnox!=null) {
                buttonTestKnox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // The reboot runs straight from the tap, with no confirmation step
                        // before it.
                        DeviceOwner.rebootDevice(getActivity());
                        return true;
                    }
                });
            }

        }

        @Override
        public void onResume() {
            super.onResume();
        }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdvancedPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the advanced settings from XML; no other handling happens here.
            addPreferencesFromResource(R.xml.pref_advanced);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

    }

    /**
     * Loads the app drawer settings and fills the visible-apps choices with every installed
     * application.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppDrawerPreferenceFragment extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_app_drawer_l);

            // The cast requires the visible_apps key in pref_app_drawer_l to be a
            // MaterialMultiSelectListPreference.
            MaterialMultiSelectListPreference visibleAppsPreference = (MaterialMultiSelectListPreference) findPreference("visible_apps");
            ArrayList<ApplicationInfo> apps = getInstalledApps(getActivity());

            List<String> entries = new ArrayList<>();
            List<String> entryValues = new ArrayList<>();

            PackageManager packageManager = getActivity().getPackageManager();

            for (ApplicationInfo app : apps) {
                String appLabel = app.loadLabel(packageManager).toString();
                // Each entry's label pairs the app name with its package name, for example "Camera
                // (com.example.camera)", while the stored value is the package name alone.
                entries.add(appLabel + " ("+app.packageName+")");
                entryValues.add(app.packageName);
            }

            // Both arrays are built in the same loop, so index i of entries and of values always
            // refers to the same app.
            visibleAppsPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
            visibleAppsPreference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));

        }

        /**
         * Returns every installed application, sorted by display label; the list is copied into a
         * new ArrayList before sorting.
         */
        private ArrayList<ApplicationInfo> getInstalledApps(Context context) {

            PackageManager packageManager = context.getPackageManager();
            ArrayList<ApplicationInfo> applicationsArray = new ArrayList<>();

            List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for(int i=0;i<applications.size();i++)
            {
                ApplicationInfo applicationInfo = applications.get(i);
                applicationsArray.add(applicationInfo);
            }

            // DisplayNameComparator compares the apps' loaded labels, so the order follows what
            // the user sees, not package names.
            Collections.sort(applicationsArray, new ApplicationInfo.DisplayNameComparator(packageManager));
            return applicationsArray;

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

    }

    /**
     * Loads the admin settings and wires the system settings, exit launcher, XML import/export and
     * clear-defaults buttons; it also updates the import summary when the XML path changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AdminPreferenceFragment extends CustomPreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_admin_l);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference buttonSystemSettings =  findPreference("buttonSystemSettings");
            if (buttonSystemSettings !=null) {
                buttonSystemSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        try {
                            // A failure to open settings is only logged and the tap still counts
                            // as handled.
                            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            getActivity().startActivity(settingsIntent);
                        } catch (Exception ex) {
                            Timber.d(ex, ex.getMessage());
                        }

                        return true;
                    }
                });

            }
            
            Preference buttonExitLauncher = findPreference("buttonExitLauncher");
            if (buttonExitLauncher!=null) {
                buttonExitLauncher.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        //run code to readd us as the preferred launcher if necessary
                        AppState.makePreferred(getActivity());

                        return true;
                    }
                });
            }

            Preference buttonImportXML =  findPreference("buttonImportXML");
            if (buttonImportXML !=null) {
                // Summaries show where import and export read and write, using the default storage
                // directory and the export file name.
                String defaultstorage = StorageHelper.getDefaultStorageDirectory(getActivity());
                buttonImportXML.setSummary("Import from: "+defaultstorage+"/"+xml_file);
                buttonImportXML.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        readPreferencesFromXML(getActivity());
                        return true;
                    }
                });

            }

            Preference buttonExportXML =  findPreference("buttonExportXML");
            if (buttonExportXML !=null) {
                String defaultstorage = StorageHelper.getDefaultStorageDirectory(getActivity());
                buttonExportXML.setSummary("Export to: "+defaultstorage+"/"+xml_file);
                buttonExportXML.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        writePreferencesToXML(getActivity());
                        return true;
                    }
                });
            }

            Preference buttonClearDefaults =  findPreference("buttonClearDefaults");
            if (buttonClearDefaults!=null) {
                buttonClearDefaults.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try{
                            // Clears this app's preferred-activity choices, such as its selection
                            // as default launcher, and confirms with a toast; failures are
                            // ignored.
                            getActivity().getPackageManager().clearPackagePreferredActivities(getActivity().getPackageName());
                            Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_SHORT).show();
                        }catch(Exception ignored){
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // When xml_path is set, the import summary switches to that path; removing it leaves
            // the last summary in place.
            if (key.equals("xml_path")) {
                PreferenceScreen screen = getPreferenceScreen();
                String xml_path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("xml_path",null);
                if (xml_path!=null) {
                    Preference buttonImportXML = screen.findPreference("buttonImportXML");
                    // Path and file name are joined without a separator, the same way the custom
                    // import joins them.
                    buttonImportXML.setSummary("Import from: " + xml_path + xml_file);
                }
            }
        }

    }

    /**
     * Shows the licence, permissions, installation ID, changelog, local storage URL and external
     * links, and runs licence deactivation.
     */
    public static class AboutPreferenceFragment extends CustomPreferenceFragment {

        /**
         * Deactivation callbacks; success clears the activation flag, key and email in
         * "Activation", then updates the licence button, the banner and the go-pro item.
         */
        final LicenceDeactivationListener ldal = new LicenceDeactivationListener() {
            @Override
            public void onDeactivationSuccess() {

                SharedPreferences.Editor prefsEditor;
                prefsEditor = activationPrefs.edit();
                prefsEditor.putBoolean("activated", false);
                prefsEditor.putString("licenseKey", "");
                prefsEditor.putString("email", "");
                prefsEditor.apply();


                PreferenceScreen screen = getPreferenceScreen();
                // An empty Android ID is passed because the summary is cleared in the deactivated
                // branch anyway.
                handleActivationStatus(getActivity(), screen, "");
                // The fragment may already be detached when the task finishes, so the banner is
                // updated only when an activity is available.
                if (getActivity() !=null) {
                    handleProBanner(getActivity());
                }
                handleGoProUpgradeButton();

                Toast.makeText(getActivity(), getString(R.string.licence_deactivated), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeactivationFailure(String msg) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            final PreferenceScreen screen = getPreferenceScreen();
            final FragmentManager fm = ((AppCompatPreferenceActivity) getActivity()).getSupportFragmentManager();

            // The Android ID identifies this device in the licence summary and is sent with
            // deactivation requests.
            final String androidID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            handleActivationStatus(getActivity(), screen, androidID);

            //restore dialogListener on preference screen if dialog is open (ok/cancel)
            if (savedInstanceState != null) {
                // After recreation, a restored licence dialog gets the new screen so its finish
                // callback refreshes the right one.
                LicenceDialog licenceDialog = (LicenceDialog) fm.findFragmentByTag("licenceDialog");
                if (licenceDialog != null) {
                    licenceDialog.mScreen = screen; //assign the active preference screen
                }

                PermissionsDialog existingPermissionsDialog = (PermissionsDialog) fm.findFragmentByTag("permissionsDialog");
                if (existingPermissionsDialog != null) {
                    // A restored permissions dialog gets the same setting as a new one created
                    // below.
                    existingPermissionsDialog.ignoreNagPreference = true;

                }
            }

            Preference buttonInstallationID =  findPreference("buttonInstallationID");
            if (buttonInstallationID !=null) {
                buttonInstallationID.setSummary(preferencesHelper.getDeviceUID());
            }

            // One dialog instance is created per onActivityCreated and reused for each tap on the
            // permissions button; its close listener does nothing.
            final PermissionsDialog permissionsDialog = new PermissionsDialog();
            permissionsDialog.ignoreNagPreference = true;
            permissionsDialog.preventAutoDismiss = true;
            permissionsDialog.mListener = new PermissionsDialogListener() {
                @Override
                public void onPermissionsDialogClose() {

                }
            };

            Preference buttonPermissions =  findPreference("buttonPermissions");
            if (buttonPermissions !=null) {
                buttonPermissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The dialog is shown under the "permissionsDialog" tag so recreation can
                        // find it again.
                        permissionsDialog.show(fm, "permissionsDialog");

                        return true;
                    }
                });
            }

            //define button click that will invoke licence activation/deactivation
            Preference buttonEnterLicenceKey =  findPreference("buttonEnterLicenceKey");
            if (buttonEnterLicenceKey!=null) {
                buttonEnterLicenceKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        // Activation state is read from "Activation" at tap time, so a change made
                        // by the licence dialog takes effect without reloading the fragment.
                        boolean activated = activationPrefs.getBoolean("activated", false);
                        String licenceKey = activationPrefs.getString("licenseKey", null);
                        String deactivateUrl = getString(R.string.azure_webapi_licence_deactivate);

                        if (activated) {

                            // Deactivation runs only when a stored key exists; if the activated
                            // flag is set but no key is stored, the tap does nothing.
                            if (licenceKey!=null) {
                                LicenceDeactivation ld = new LicenceDeactivation(ldal);
                                ld.execute(licenceKey, androidID, deactivateUrl);
                            }

                        } else {

                            // When not activated the licence dialog opens; its result comes back
                            // through onLicenseDialogFinish with the screen assigned below.
                            LicenceDialog licenceDialog = new LicenceDialog();
                            licenceDialog.show(fm, "licenceDialog");
                            licenceDialog.mScreen = screen; //assign the active preference screen
                        }
                        return true;
                    }
                });
            }

            Preference buttonChangelog =  findPreference("buttonChangelog");
            if (buttonChangelog !=null) {
                buttonChangelog.setSummary("2.5.6 (Build 184) Package com.velsarel.kioskbrowser");
                buttonChangelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        try {
                            // A widget colour of 0 means the theme singleton has none set, so the
                            // app's green accent is used.
                            int accentColor = ThemeSingleton.get().widgetColor;
                            if (accentColor == 0) {
                                accentColor = ContextCompat.getColor(getActivity(), R.color.material_green_accent);
                            }
                            ChangelogDialog.create(accentColor).show(getFragmentManager(), "changelog");
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                });
            }

            Preference buttonLocalUrl =  findPreference("buttonLocalUrl");
            if (buttonLocalUrl !=null) {

                String defaultstorage = StorageHelper.getDefaultStorageDirectory(getActivity());
                // The summary and the copied text are the same file URL of the default storage
                // folder, ending in "/".
                final String url = "file://" + defaultstorage + "/";
                buttonLocalUrl.setSummary(url + " - " + getString(R.string.tap_to_copy));

                buttonLocalUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        try {
                            ClipboardManager clipboard = null;
                            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            // "url" is only the clip's label; the clipboard holds the plain URL
                            // text.
                            ClipData clip = ClipData.newPlainText("url", url);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getActivity(), R.string.copied_clipboard, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Timber.d(ex.getMessage());
                        }

                        return true;
                    }
                });
            }

            Preference buttonDocumentation =  findPreference("buttonDocumentation");
            if (buttonDocumentation!=null) {
                buttonDocumentation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        try {

                            // Documentation opens in a Custom Tab when a supporting browser
                            // exists, otherwise in a plain ACTION_VIEW intent, as in gotoWebsite.
                            String packageName = CustomTabsHelper.getPackageNameToUse(getActivity());
                            if (packageName==null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.documentation_url)));
                                startActivity(browserIntent);
                            } else {
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                int color = ContextCompat.getColor(getActivity(), R.color.material_green_primary);
                                builder.setToolbarColor(color);
                                builder.setShowTitle(true);
                                Bitmap closeButton = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp);
                                builder.setCloseButtonIcon(closeButton);
                                CustomTabsIntent customTabsIntent = builder.build();
                                customTabsIntent.launchUrl(getActivity(), Uri.parse(getString(R.string.documentation_url)));
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }

            Preference buttonLibraries =  findPreference("buttonLibraries");
            if (buttonLibraries!=null) {
                buttonLibraries.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        try {

                            String packageName = CustomTabsHelper.getPackageNameToUse(getActivity());
                            if (packageName==null) {
                                // The libraries link opens the barcode library's project page,
                                // with the same Custom Tab fallback.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/zxing/zxing"));
                                startActivity(browserIntent);
                            } else {
                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                int color = ContextCompat.getColor(getActivity(), R.color.material_green_primary);
                                builder.setToolbarColor(color);
                                builder.setShowTitle(true);
                                Bitmap closeButton = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp);
                                builder.setCloseButtonIcon(closeButton);
                                CustomTabsIntent customTabsIntent = builder.build();
                                customTabsIntent.launchUrl(getActivity(), Uri.parse("https://github.com/zxing/zxing"));
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }

            Preference buttonRate =  findPreference("buttonRate");
            if (buttonRate!=null) {
                buttonRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        try {
                            // The rate button opens this app's store listing; if no app can open
                            // it, the error toast is shown.
                            String playURL = "https://play.google.com/store/apps/details?id=com.velsarel.kioskbrowser";
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playURL)));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }

        }

    }


    @Override
    public void onLoginDialogCancel() {
        //nothing just cancel
    }

    /**
     * The login dialog hands over the screen it was given, so a successful login and registration
     * refresh that screen.
     */
    @Override
    public void onLoginDialogSubmit(PreferenceScreen screen, String username, String password) {
        serverLogin(this, this, screen, username, password);
    }

    /**
     * Receives the outcome of LockActivity through local broadcasts; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver authenticationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Lock.Authentication")) {
                UserProfile profile = intent.getParcelableExtra("profile");
                Token token = intent.getParcelableExtra("token");
                // Login data is stored only when both profile and token are present; otherwise
                // each missing part gets its own toast.
                if (profile != null && token != null) {
                    SharedPreferences.Editor prefsEditor;
                    prefsEditor = kbremotePrefs.edit();
                    // A new device UID is generated on each successful sign-in, before the user
                    // ID, refresh token and email are saved to "RemoteV2".
                    preferencesHelper.generateDeviceUID();
                    prefsEditor.putString("user_id", profile.getId());
                    prefsEditor.putString("refresh_token", token.getRefreshToken());
                    String email = profile.getEmail();
                    prefsEditor.putString("email", email);
                    prefsEditor.apply();

                    // After a successful sign-in, settings close and KioskActivity comes to the
                    // top, so the remote flow goes on from there.
                    Intent defaultActivityIntent = new Intent(PreferencesActivityL.this, KioskActivity.class);
                    defaultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(defaultActivityIntent);
                    finish();

                } else {
                    if (profile==null) {
                        Toast.makeText(context, "Profile is null", Toast.LENGTH_SHORT).show();
                    }
                    if (token==null) {
                        Toast.makeText(context, "Token is null", Toast.LENGTH_SHORT).show();
                    }
                }

            } else if (intent.getAction().equals("Lock.Cancel")) {
                // A cancelled sign-in only shows a toast; the timeout stays disabled and settings
                // stay open.
                Toast.makeText(context, getString(R.string.login_cancelled), Toast.LENGTH_SHORT).show();
            }
        }
    };

}
