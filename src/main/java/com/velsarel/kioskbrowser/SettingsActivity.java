/*
 * Hosts the kiosk app's settings screens and sends the user back to KioskActivity after a period
 * with no interaction. The activity holds a root preference fragment, and each nested static
 * fragment loads one XML screen and wires its buttons. Fragments reach the activity through
 * mListener to change the theme, stop the timeout or refresh licence state. The static helpers
 * handleActivationStatus, handleRemoteStatus and handleLicenceBanner redraw titles, summaries and
 * visibility from the PreferencesHelper and LicenceHelper singletons whenever licence or remote
 * state changes. The idle timer runs on a main-looper Handler: onResume and every user interaction
 * re-arm it for one minute, and onPause and onDestroy cancel it.
 */
package com.velsarel.kioskbrowser;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.devpaul.bluetoothutillib.SimpleBluetooth;
import com.devpaul.bluetoothutillib.utils.SimpleBluetoothListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velsarel.kioskbrowser.azure.KRCommunication;
import com.velsarel.kioskbrowser.azure.PreferenceType;
import com.velsarel.kioskbrowser.azure.RegistrationKeyDialog;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusBody;
import com.velsarel.kioskbrowser.azure.retrofit.DeviceStatusResult;
import com.velsarel.kioskbrowser.azure.retrofit.KRDeregisterDeviceBody;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.fragment.CustomPreferenceFragmentCompat;
import com.velsarel.kioskbrowser.fragment.PasswordPreferenceDialogFragmentCompat;
import com.velsarel.kioskbrowser.fragment.TimePreferenceDialogFragmentCompat;
import com.velsarel.kioskbrowser.helper.ConfigSharedPreferences;
import com.velsarel.kioskbrowser.helper.CustomTabsHelper;
import com.velsarel.kioskbrowser.helper.LicenceDeactivationListener;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.model.LogEntry;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;
import com.velsarel.kioskbrowser.service.ForegroundService;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;
import com.velsarel.kioskbrowser.service.ObjectBoxJobIntentService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.HomeAppsUtil;
import com.velsarel.kioskbrowser.util.IdleTimerHost;
import com.velsarel.kioskbrowser.util.LicenceDialog;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.PasswordPreference;
import com.velsarel.kioskbrowser.util.PermissionsDialog;
import com.velsarel.kioskbrowser.util.Theme;
import com.velsarel.kioskbrowser.util.TimePreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.pushy.sdk.Pushy;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Serves as the fragments' listener, the registration-key dialog's listener, the licence dialog's
 * listener and the idle-timer host, so every dialog result and every fragment request ends up in
 * one of these callbacks.
 */
public class SettingsActivity extends KBAppCompatActivity implements CustomPreferenceFragmentCompat.OnPreferenceFragmentInteractionListener, RegistrationKeyDialog.RegistrationKeyDialogListener, LicenceDialog.LicenseDialogListener, IdleTimerHost {

    /**
     * Looked up in onCreate and only installed as the action bar when the layout actually contains
     * it.
     */
    Toolbar mToolbar;
    private SharedPreferences prefs;
    /**
     * Once true, idleRunnable still fires but no longer leaves the screen. The disable-timeout
     * menu item, a tap on the licence banner and setDisableTimeout can set it. Only
     * setDisableTimeout(false) can clear it again for this instance.
     */
    private boolean disableTimeout = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // From API 28 the window may draw into short-edge cutouts, so padding is applied by hand
        // from the insets. Below API 28 no listener is installed and the layout keeps its XML
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            final View rootLayout = findViewById(R.id.drawer_layout);
            final View appBarLayout = findViewById(R.id.app_bar_layout);
            final View settingsContainer = findViewById(R.id.settings);

            // Insets arrive on the outer layout and are spread over two children: the app bar and
            // the settings container.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                // Sides clear the system bars plus the cutout; the bottom also clears the keyboard.
                int defLeft   = systemInsets.left   + cutout.left;
                int defRight  = systemInsets.right  + cutout.right;
                // Worked example: a status bar of 24 px and a cutout top of 80 px give a top
                // padding of 80, not 104. A navigation bar of 48 px with the keyboard open at 300
                // px gives a bottom padding of 300.
                int defTop    = Math.max(systemInsets.top,    cutout.top);
                int defBottom = Math.max(systemInsets.bottom, ime.bottom);
                // The app bar takes the top inset and keeps whatever bottom padding it already
                // had. The settings container gets no top padding because the app bar above it has
                // already cleared that area.
                appBarLayout.setPadding(defLeft, defTop, defRight, appBarLayout.getPaddingBottom());
                settingsContainer.setPadding(defLeft, 0, defRight, defBottom);
                // The insets are returned unchanged so that child views still receive them.
                return insets;
            });
        }

        mToolbar = findViewById(R.id.toolbar);

        // The theme is applied here and again in onResume and changeTheme, so a theme changed on
        // another screen shows when the user returns.
        Theme.setTheme(this, this);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // The click handler is attached first. handleLicenceBanner further down decides whether
        // the banner is visible at all.
        setupLicenceBanner();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // start your fragment transaction
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        // Once the back stack is empty the root screen is showing again, so the activity's own
        // title is restored.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                        setTitle(R.string.title_activity_settings);
                });

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An "exit" extra set to true resets the launcher at once. It also suppresses the
        // remote-management notice below, so no dialog appears while the device is leaving kiosk
        // mode.
        boolean exit = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            exit = bundle.getBoolean("exit", false);
            if (exit)
                DeviceOwner.resetLauncherWithTimerWithSafetyCheck(this);
        }

        // The screen stays awake for as long as settings are open. The idle timer, not the display
        // timeout, ends the session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        handleLicenceBanner(this);

        // The notice appears only when the device is remotely paired or registered, the helper
        // says the notice is still wanted, and the activity was not opened to exit.
        if (PreferencesHelper.getInstance().isRemotelyPairedOrRegistered() && PreferencesHelper.getInstance().shouldDisplayRemoteManagementPrefsNotice() && !exit)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_remote_settings)
                    .setMessage(R.string.content_remote_settings)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
    }


    /**
     * Tapping the banner cancels the pending idle return and sets disableTimeout, so the activity
     * will not jump back to the kiosk while the purchase dialog or the licence dialog is open. Any
     * exception while building the dialog is only logged.
     */
    private void setupLicenceBanner() {
        RelativeLayout banner = findViewById(R.id.licenceBanner);
        if (banner != null) {
            banner.setOnClickListener(v -> {
                try {
                    stopDelayedIdle();
                    disableTimeout = true;
                    new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.licence_purchase_required)
                        .setMessage(R.string.buy_licence_text)
                        .setPositiveButton(R.string.visit_website, (dialog1, which) -> gotoWebsite())
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.dialog_licence, (dialog, which) -> {
                        try {
                            LicenceDialog licenceDialogFragment = new LicenceDialog();
                            licenceDialogFragment.show(getSupportFragmentManager(), "licenceDialog");
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    })
                        .show();
                } catch (Exception e) {
                    Timber.d(e);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fragment_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow first pops one settings sub-screen off the back stack. The activity
            // finishes only when the root screen is showing.
            case android.R.id.home:
                // Go back within the settings fragments first, otherwise close the activity.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    return true;
                }
                finish();
                return true;
            // The pending timer is cancelled and the flag is set. onUserInteraction keeps
            // re-posting the timer, but idleRunnable checks the flag and stays put.
            case R.id.action_disable_timeout:
                stopDelayedIdle();
                disableTimeout = true;
                Toast.makeText(
                        this,
                        getString(R.string.settings_timeout_disabled),
                        Toast.LENGTH_SHORT)
                .show();
                return true;
            // Both exit entries only start the launcher reset or the picker. The settings activity
            // itself is not finished here.
            case R.id.action_settings_exit:
                DeviceOwner.resetLauncherWithTimerWithSafetyCheck(this);
                return true;
            case R.id.action_settings_exit_alternative:
                HomeAppsUtil.showLauncherPickerDialog(this);
                return true;
            case R.id.action_system_settings:
                // The intent is passed through DeviceOwner.handleLockTaskPermitForIntent before it
                // starts. Any failure is logged, and the item still counts as handled.
                try {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    DeviceOwner.handleLockTaskPermitForIntent(this, intent);
                    startActivity(intent);
                } catch (Exception e) {
                    Timber.d(e);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The timer is cancelled so the runnable cannot start KioskActivity or call finish on an
     * activity that is already gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDelayedIdle();
    }

    /**
     * The timer only runs while the activity is in the foreground. It is cancelled before the
     * superclass pause and armed again in onResume.
     */
    @Override
    protected void onPause() {
        stopDelayedIdle();
        super.onPause();
    }

    /**
     * Each return to the foreground restarts the legacy notification-blocking service and the
     * scheduled launcher check. It also re-enables the status bar when that bar can be disabled,
     * so the user can reach it while in settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        ForegroundService.startLegacyNotificationBlockingService(this, true);
        AppState.setupScheduledLauncherCheck(this);
        if(DeviceOwner.canStatusBarBeDisabled(this))
            DeviceOwner.setStatusBarDisabled(this, false);
        // Arms the first one-minute countdown. Theme and banner are then reapplied because licence
        // or theme may have changed while the activity was paused.
        delayedIdle(1);
        Theme.setTheme(this, this);
        handleLicenceBanner(this);
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Every touch or key event that reaches the activity restarts the one-minute countdown.
        delayedIdle(1);
    }

    /**
     * Called by DisplayPreferenceFragment when the theme or navigation-bar colour changes, and by
     * GeneralPreferenceFragment when pro_demo changes. Errors are logged, not thrown.
     */
    @Override
    public void changeTheme() {
        try {
            Theme.setTheme(this, this);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Called by RemotePreferenceFragment with true before registration starts, so the activity
     * stays open while the user reads the terms and types a key.
     */
    @Override
    public void setDisableTimeout(Boolean b) {
        disableTimeout = b;
    }

    /**
     * Recomputes banner visibility from the current licence state. The fragments call it after
     * licence or remote changes, and onLicenseDialogFinish calls it as well.
     */
    @Override
    public void handleLicensedPrefs(PreferenceScreen preferenceScreen) {
        try {
            handleLicenceBanner(this);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Root screen. It is filled with setPreferencesFromResource, which replaces any existing
     * hierarchy, unlike the addPreferencesFromResource calls in the sub-screens.
     */
    public static class SettingsFragment extends CustomPreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the Preference XML file
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // Builds with PREF_HIDE_REMOTE set hide the entry that leads to the remote-management
            // screen. The preference stays in the hierarchy but is not shown.
            if (BuildConfig.PREF_HIDE_REMOTE) {
                Preference remote = findPreference("prefRemoteFragment");
                if (remote != null)
                    remote.setVisible(false);
            }
        }
    }

    /**
     * About screen: licence activation, installation ID, provisioning state, storage and URL
     * details, and links out of the app.
     */
    public static class AboutPreferenceFragment extends CustomPreferenceFragmentCompat {

        /**
         * Result of a server-side licence deactivation. On success it drops the licence locally,
         * then redraws the licence button and the banner before telling the user.
         */
        final LicenceDeactivationListener deactivationListener = new LicenceDeactivationListener() {
            @Override
            public void onDeactivationSuccess() {
                LicenceHelper.getInstance().deactivateLicence(requireActivity());
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                // The Android ID is passed as empty here. handleActivationStatus only reads it in
                // the activated branch.
                handleActivationStatus(requireActivity(), preferenceScreen, "");
                handleLicenceBanner(requireActivity());
                Toast.makeText(requireActivity(), getString(R.string.licence_deactivated), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDeactivationFailure(String errorMessage) {
                // The server's error text is shown as it is, in a long toast.
                String message = errorMessage;
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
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

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            final FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            // Read once and used both in the licence-button summary and in the deactivation
            // request below.
            String androidId = Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            handleActivationStatus(requireActivity(), preferenceScreen, androidId);

            // Dialog fields such as mScreen are set by plain assignment, not through fragment
            // arguments. A dialog restored by the FragmentManager after recreation therefore needs
            // those fields set again here.
            if (savedInstanceState != null) {
                LicenceDialog licenceDialog = (LicenceDialog) fragmentManager.findFragmentByTag("licenceDialog");
                if (licenceDialog != null) {
                    licenceDialog.mScreen = preferenceScreen;
                }
                PermissionsDialog permissionsDialog = (PermissionsDialog) fragmentManager.findFragmentByTag("permissionsDialog");
                if (permissionsDialog != null) {
                    permissionsDialog.ignoreNagPreference = true;
                }
            }

            Preference support = findPreference("buttonSupport");

            if (support != null) {
                support.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_contact))));
                    } catch (Exception e) {
                        Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference installationID = findPreference("buttonInstallationID");

            if (installationID != null) {
                installationID.setSummary(PreferencesHelper.getInstance().getDeviceUID());
            }

            // One PermissionsDialog instance is built per onActivityCreated and shown on each tap,
            // with the nag preference ignored and auto-dismiss prevented.
            PermissionsDialog permissionsDialog = new PermissionsDialog();
            permissionsDialog.ignoreNagPreference = true;
            permissionsDialog.preventAutoDismiss = true;
            Preference dialog = findPreference("buttonPermissions");
            if (dialog != null) {
                dialog.setOnPreferenceClickListener(preference -> {
                    permissionsDialog.show(fragmentManager, "permissionsDialog");
                    return true;
                });
            }

            // The button does one of two things: an activated device is asked to confirm
            // deactivation, otherwise the licence-key dialog opens.
            Preference licenceKey = findPreference("buttonEnterLicenceKey");
            if (licenceKey != null) {
                licenceKey.setOnPreferenceClickListener(preference -> {
                    if (LicenceHelper.getInstance().isActivated()) {
                        new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.deactivate_licence)
                                .setMessage(R.string.deactivate_licence_message)
                                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                                            String key = LicenceHelper.getInstance().getLicenceKey();
                                            // Without a stored key no request is sent, and the
                                            // confirm dialog simply closes.
                                            if (key != null)
                                                RemoteCommunication.deactivateLicence(deactivationListener, key, androidId);
                                        }
                                )
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        LicenceDialog licenceDialogFragment = new LicenceDialog();
                        licenceDialogFragment.show(fragmentManager, "licenceDialog");
                        // we must store the current preference screen in the fragment so we can change it when a licence is entered successfully
                        licenceDialogFragment.mScreen = preferenceScreen;
                    }
                    return true;
                });
            }

            Preference changelog = findPreference("buttonChangelog");
            if (changelog != null) {
                // The summary is a fixed string, not read from the package manager at run time.
                changelog.setSummary("2.9.9 (Build 426) Package com.velsarel.kioskbrowser");
                changelog.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.changelog_url))));
                    } catch (Exception e) {
                        Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            // The summary reads fully provisioned when DeviceOwner reports the device as
            // provisioned, and local install otherwise.
            Preference provisioningStatus = findPreference("buttonProvisioningStatus");
            if (provisioningStatus != null) {
                String localProvisioningDescription = getString(R.string.local_install);
                if (DeviceOwner.isDeviceProvisioned(requireActivity())) {
                    provisioningStatus.setSummary(getString(R.string.fully_provisioned));
                } else {
                    provisioningStatus.setSummary(localProvisioningDescription);
                }
            }

            Preference localUrl = findPreference("buttonLocalUrl");
            if (localUrl != null) {
                final String storageDirectory = StorageHelper.getDefaultStorageDirectory(requireActivity());
                final String contentToCopy = "file://" + storageDirectory + "/";
                localUrl.setSummary(contentToCopy + " - " + getString(R.string.tap_to_copy));
                localUrl.setCopyingEnabled(true);
            }

            Preference lastUrlLoaded = findPreference("buttonLastUrlLoaded");
            if (lastUrlLoaded != null) {
                // Shows the static value from KioskActivity as it stood when this fragment was
                // created. It is not refreshed while the screen stays open.
                lastUrlLoaded.setSummary(KioskActivity.lastUrlLoaded);
                lastUrlLoaded.setCopyingEnabled(true);
            }

            Preference userAgent = findPreference("buttonUserAgent");
            if (userAgent != null) {
                userAgent.setSummary(PreferencesHelper.getInstance().getDefaultUserAgent());
            }

            Preference libraries = findPreference("buttonLibraries");
            if (libraries != null) {
                // Each external link opens with ACTION_VIEW. When no app can handle it, a toast
                // shows the web-intent error and the click still counts as handled.
                libraries.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/zxing/zxing")));
                    } catch (Exception e) {
                        Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference rate = findPreference("buttonRate");
            if (rate != null) {
                rate.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velsarel.kioskbrowser")));
                    } catch (Exception e) {
                        Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

            Preference privacyPolicy = findPreference("buttonPrivacyPolicy");
            if (privacyPolicy != null) {
                privacyPolicy.setOnPreferenceClickListener(preference -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/7904953")));
                    } catch (Exception e) {
                        Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
                    }
                    return true;
                });
            }

        }

    }

    /**
     * Admin screen: device-admin removal, configuration export, log upload, exit and restart
     * actions, and cache and home-page commands sent over EventBus.
     */
    public static class AdminPreferenceFragment extends CustomPreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_admin);
        }

        @Override
        public void onStart(){
            // Registered only between onStart and onStop, so upload results are handled here only
            // while the screen is started.
            super.onStart();
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop(){
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * MAIN delivery means the dialogs and toasts below are built on the UI thread, even when
         * the upload finishes on a background thread.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onInternalEvent(InternalEvent event) {

            // For a successful JSON upload, event.Message holds the identifier that is appended to
            // the configuration URL shown to the user.
            if (event.Type.equals(InternalEvent.TYPE_JSON_UPLOAD_SUCCESS)) {
                new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.title_json_uploaded)
                .setMessage("Your unique configuration Url is:\nconfig-host.example/c/" + event.Message + "\n\nThis file will be automatically deleted in 15 minutes. You must host this file on your own web server.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
            } else if (event.Type.equals(InternalEvent.TYPE_JSON_UPLOAD_FAIL)) {
                Toast.makeText(requireActivity(), R.string.json_failed_to_upload, Toast.LENGTH_LONG).show();
            } else if (event.Type == InternalEvent.TYPE_LOG_UPLOAD_SUCCESS) {
                new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_logs_uploaded)
                .setMessage(R.string.logs_uploaded)
                .setPositiveButton(android.R.string.ok, null)
                .show();
            } else if (event.Type == InternalEvent.TYPE_LOG_UPLOAD_FAIL) {
                Toast.makeText(getActivity(), R.string.logs_failed_to_upload, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference uninstall = findPreference("buttonUninstall");
            if (uninstall != null) {
                // The toast is shown first. The device-admin settings screen opens after a 1000 ms
                // delay through a Handler on the current thread's looper.
                uninstall.setOnPreferenceClickListener(preference -> {
                    try {
                        Toast.makeText(requireActivity(), R.string.deactivate_device_admin, Toast.LENGTH_LONG).show();
                        new Handler().postDelayed(() -> startActivity(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"))), 1000);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    return true;
                });
            }

            // The summary has three cases. With automatic config enabled it shows the stored URL,
            // or "Remote Management" when registered to KR. When only paired via
            // isRemotelyPairedAzure it shows the remote-management text. In every other case it
            // shows not configured.
            Preference buttonDownloadConfig = findPreference("buttonDownloadConfig");
            if (buttonDownloadConfig != null) {
                if (PreferencesHelper.getInstance().automaticConfigEnabled()) {
                    if (!PreferencesHelper.getInstance().isRemotelyRegisteredToKR())
                        buttonDownloadConfig.setSummary("Download from: " + PreferencesHelper.getInstance().getAutomaticConfigUrl());
                    else
                        buttonDownloadConfig.setSummary("Download from: " + "Remote Management");
                } else if (PreferencesHelper.getInstance().isRemotelyPairedAzure()) {
                    buttonDownloadConfig.setSummary(R.string.automatic_config_remote_management);
                } else {
                    buttonDownloadConfig.setSummary(R.string.automatic_config_not_configured);
                }
                // A tap starts a poll only when automatic config is enabled. In the other two
                // states the tap does nothing.
                buttonDownloadConfig.setOnPreferenceClickListener(preference -> {
                    if (PreferencesHelper.getInstance().automaticConfigEnabled())
                        AutomaticConfigPollingIntentService.startPoll(requireActivity(), new Intent(requireActivity(), AutomaticConfigPollingIntentService.class), false);
                    return true;
                });
            }

            Preference settings = findPreference("buttonSystemSettings");
            if (settings != null) {
                settings.setOnPreferenceClickListener(preference -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), intent);
                        requireActivity().startActivity(intent);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    return true;
                });
            }

            // Three ways out of kiosk mode: a launcher reset through DeviceOwner, the home-app
            // picker, or AppState.makePreferred.
            Preference exitLauncher = findPreference("buttonExitLauncher");
            if (exitLauncher != null) {
                exitLauncher.setOnPreferenceClickListener(preference -> {
                    DeviceOwner.resetLauncherWithTimerWithSafetyCheck(requireActivity());
                    return true;
                });
            }

            Preference exitLauncherAlternative = findPreference("buttonExitLauncherAlternative");
            if (exitLauncherAlternative != null) {
                exitLauncherAlternative.setOnPreferenceClickListener(preference -> {
                    HomeAppsUtil.showLauncherPickerDialog(requireActivity());
                    return true;
                });
            }

            Preference exitLauncherAlternative2 = findPreference("buttonExitLauncherAlternative2");
            if (exitLauncherAlternative2 != null) {
                exitLauncherAlternative2.setOnPreferenceClickListener(preference -> {
                    AppState.makePreferred(requireActivity());
                    return true;
                });
            }

            Preference createJSON = findPreference("buttonCreateJSON");
            if (createJSON != null) {
                createJSON.setOnPreferenceClickListener(preference -> {
                    // One listener serves both buttons. OK gives BUTTON_POSITIVE, so
                    // excludePasswords is false. The neutral button gives BUTTON_NEUTRAL, so it is
                    // true. The outcome arrives later as a TYPE_JSON_UPLOAD_* event in
                    // onInternalEvent.
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        boolean excludePasswords = which == DialogInterface.BUTTON_NEUTRAL;
                        ConfigSharedPreferences.uploadJsonFile(PreferenceManager.getDefaultSharedPreferences(requireActivity()), excludePasswords, requireActivity());
                    };
                    new AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.title_json_upload)
                        .setMessage(R.string.json_upload)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNeutralButton(R.string.json_exclude_passwords, listener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                    return true;
                });
            }

            Preference uploadLogs = findPreference("buttonUploadLogs");
            if (uploadLogs != null) {
                uploadLogs.setOnPreferenceClickListener(preference -> {
                    // Confirming writes a LogEntry with id 0, the current time and the text
                    // "Forced log upload" through ObjectBoxJobIntentService.log. The result comes
                    // back as a TYPE_LOG_UPLOAD_* event.
                    DialogInterface.OnClickListener listener = (dialog, which) -> ObjectBoxJobIntentService.log(requireActivity(), new LogEntry(0L, new Date(), "Forced log upload"), true);
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.title_logs_upload)
                        .setMessage(R.string.logs_upload)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                    return true;
                });
            }

            Preference clearDefaults = findPreference("buttonClearDefaults");
            if (clearDefaults != null) {
                clearDefaults.setOnPreferenceClickListener(preference -> {
                    try {
                        // Clears every preferred-activity default held by this package. Any
                        // failure is swallowed without a toast.
                        requireActivity().getPackageManager().clearPackagePreferredActivities(requireActivity().getPackageName());
                        Toast.makeText(requireActivity(), R.string.done, Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) { }
                    return true;
                });
            }

            Preference restartApplication = findPreference("buttonRestartApplication");
            if (restartApplication != null) {
                restartApplication.setOnPreferenceClickListener(preference -> {
                    // Hands the restart to AppState with a value of 1000. The settings screen does
                    // not finish itself first.
                    AppState.restartApplication(requireActivity(), 1000);
                    return true;
                });
            }

            Preference reloadHomePage = findPreference("buttonReloadHomePage");
            if (reloadHomePage != null) {
                reloadHomePage.setOnPreferenceClickListener(preference -> {
                    // Fire-and-forget: the toast confirms that the request was sent, not that the
                    // reload or the cache clear has finished.
                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_RELOAD_HOME_PAGE));
                    Toast.makeText(requireActivity(), R.string.reloading_home_page, Toast.LENGTH_SHORT).show();
                    return true;
                });
            }

            Preference clearCache = findPreference("buttonClearCache");
            if (clearCache != null) {
                clearCache.setOnPreferenceClickListener(preference -> {
                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_CLEAR_CACHE_WEBSTORAGE));
                    Toast.makeText(requireActivity(), R.string.clearing_cache, Toast.LENGTH_SHORT).show();
                    return true;
                });
            }

            Preference webViewImplementation = findPreference("buttonWebViewImplementation");
            if (webViewImplementation != null) {
                webViewImplementation.setOnPreferenceClickListener(preference -> {
                    try {
                        // The WebView implementation screen is only requested on API 24 and
                        // higher. On older devices the tap does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent("android.settings.WEBVIEW_SETTINGS");
                            requireActivity().startActivity(intent);
                        }
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    return true;
                });
            }

        }

        /**
         * A PasswordPreference gets its own dialog, which receives the preference key in its
         * arguments and uses this fragment as its target. The tag is the one the androidx base
         * class uses. Every other preference falls back to the default dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            androidx.fragment.app.DialogFragment dialogFragment = null;

            if (preference instanceof PasswordPreference) {
                final String key = preference.getKey();
                dialogFragment = new PasswordPreferenceDialogFragmentCompat();
                final Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialogFragment.setArguments(bundle);
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(requireActivity().getSupportFragmentManager(), "androidx.preference.PreferenceDialogFragmentCompat");
            } else 
                super.onDisplayPreferenceDialog(preference);
        }

    }

    public static class AdvancedPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced);
            // Both fields get numeric keyboards. Only the download frequency also allows a minus
            // sign. The values are still saved as strings by EditTextPreference.
            final EditTextPreference inputResizePagePadding = findPreference(PreferenceType.input_resize_page_padding.name());
            if (inputResizePagePadding != null) {
                inputResizePagePadding.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            }
            final EditTextPreference automaticConfigDownloadFrequency = findPreference(PreferenceType.automatic_config_download_frequency.name());
            if (automaticConfigDownloadFrequency != null) {
                automaticConfigDownloadFrequency.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Loads the provisioned-device screen with no extra wiring.
     */
    public static class ProvisionedPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_samsung_provisioned);
        }
    }

    public static class PowerPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_power);
        }

        /**
         * Same pattern as the admin screen, but for TimePreference: the key travels in the
         * arguments to TimePreferenceDialogFragmentCompat.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            androidx.fragment.app.DialogFragment dialogFragment = null;

            if (preference instanceof TimePreference) {
                final String key = preference.getKey();
                dialogFragment = new TimePreferenceDialogFragmentCompat();
                final Bundle bundle = new Bundle(1);
                bundle.putString("key", key);
                dialogFragment.setArguments(bundle);
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(requireActivity().getSupportFragmentManager(), "androidx.preference.PreferenceDialogFragmentCompat");
            } else 
                super.onDisplayPreferenceDialog(preference);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    public static class AppDrawerPreferenceFragment extends CustomPreferenceFragmentCompat {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds parallel lists from the installed apps so that entry i and value i describe
            // the same app. For example, an app labelled Notes in package com.example.notes is
            // shown as "Notes (com.example.notes)" and stored as com.example.notes.
            addPreferencesFromResource(R.xml.pref_app_drawer);
            final MultiSelectListPreference multiSelectListPreference = findPreference(PreferenceType.visible_apps.name());
            ArrayList<ApplicationInfo> applications = Misc.getInstalledApps(requireActivity());
            List<String> entries = new ArrayList<>();
            List<String> entriesValues = new ArrayList<>();
            final PackageManager pm = requireActivity().getPackageManager();

            for (ApplicationInfo applicationInfo : applications) {
                entries.add(applicationInfo.loadLabel(pm).toString() + " (" + applicationInfo.packageName + ")");
                entriesValues.add(applicationInfo.packageName);
            }

            multiSelectListPreference.setEntries(entries.toArray(new CharSequence[0]));
            multiSelectListPreference.setEntryValues(entriesValues.toArray(new CharSequence[0]));
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Remote-management screen: registration and logout, sign-up, diagnostics, profile refresh,
     * and a hidden tap sequence that toggles manual profile polling.
     */
    public static class RemotePreferenceFragment extends CustomPreferenceFragmentCompat {

        /**
         * Start of the current tap burst, from SystemClock.elapsedRealtime in milliseconds, and
         * the number of taps counted after that first tap.
         */
        private long tapRemoteDetailStart = 0L;
        private int tappedRemoteDetailCount = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_remote);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            final FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Sets titles and enabled states from the current pairing state before any listener
            // runs.
            handleRemoteStatus(requireActivity(), preferenceScreen);

            Preference signUp = findPreference("buttonSignUp");
            if (signUp != null) {
                signUp.setOnPreferenceClickListener(preference -> {
                    signUp();
                    return true;
                });
            }

            Preference registrationKey = findPreference("buttonRegistrationKey");
            if (registrationKey != null) {
                registrationKey.setOnPreferenceClickListener(preference -> {
                    // When not yet paired, the timeout is disabled for good and a KR poll starts.
                    // The terms dialog is shown, and accepting it opens the key dialog. The key
                    // dialog's result is handled by onRegistrationKeyDialogFinish in the activity.
                    if (!PreferencesHelper.getInstance().isRemotelyPairedOrRegistered()) {
                        mListener.setDisableTimeout(true);
                        KRPollingJobIntentService.startPoll(requireActivity(), new Intent(requireActivity(), KRPollingJobIntentService.class));

                        final View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_terms, null);
                        TextView text = dialogView.findViewById(R.id.termsText);
                        if (text != null)
                            text.setMovementMethod(LinkMovementMethod.getInstance());

                        new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.terms)
                                .setView(dialogView)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    RegistrationKeyDialog registrationKeyDialog = new RegistrationKeyDialog();
                                    registrationKeyDialog.show(fragmentManager, "registrationKeyDialog");
                                    // The stored registration key is handed to the dialog by
                                    // assignment after show has been called.
                                    registrationKeyDialog.mRegistrationKey = PreferencesHelper.getInstance().getRegistrationKey();
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .create()
                                .show();
                    } else {
                        new AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.pref_title_remote_logout)
                            .setMessage(R.string.remote_logout)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // The answer may come after this screen has been left.
                                Context appContext = requireActivity().getApplicationContext();

                                // The logout request carries the device UID and the status value
                                // 2. Which server is called depends on how the device is
                                // connected.
                                DeviceStatusBody deviceStatusBody = new DeviceStatusBody(PreferencesHelper.getInstance().getDeviceUID(), 2);

                                if (PreferencesHelper.getInstance().isRemotelyPairedAzure()) {

                                    Call<DeviceStatusResult> changeStatusCall = KioskBrowser.kbrApiClient.changeDeviceStatus(PreferencesHelper.getInstance().getCompanyKey(), PreferencesHelper.getInstance().getRegistrationKey(), deviceStatusBody);

                                    changeStatusCall.enqueue(new retrofit2.Callback<DeviceStatusResult>() {
                                        @Override
                                        public void onResponse(Call<DeviceStatusResult> call, Response<DeviceStatusResult> response) {
                                            if (response.body() != null) {
                                                Timber.d(response.body().toString());
                                                Timber.d("Unpair %s", String.valueOf(response.body().unpairDevice()));
                                                Timber.d("Updated %s", String.valueOf(response.body().hasUpdated()));
                                                Timber.d("Message %s", String.valueOf(response.body().message));

                                                // Only a server answer that asks for unpairing
                                                // clears local pairing. The screen is redrawn in
                                                // either case so it matches whatever state resulted.
                                                if (response.body().unpairDevice()) {
                                                    PreferencesHelper.getInstance().unpairDevice(true);
                                                }

                                                handleRemoteStatus(getActivity(), preferenceScreen);
                                                if (mListener != null) {
                                                    mListener.handleLicensedPrefs(preferenceScreen);
                                                }
                                            } else
                                                Timber.d(response.toString());
                                        }

                                        @Override
                                        public void onFailure(Call<DeviceStatusResult> call, Throwable t) {
                                            Timber.d(t);
                                        }
                                    });
                                } else if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()){

                                    Call<ResponseBody> deregisterCall = KioskBrowser.krClient.deregisterDevice(PreferencesHelper.getInstance().getSubscriptionKey(), new KRDeregisterDeviceBody(PreferencesHelper.getInstance().getDeviceUID()));

                                    deregisterCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            // A successful KR deregistration disconnects locally
                                            // and redraws the screen. A poll then starts at once.
                                            // A failed or unreachable call only shows a toast and
                                            // leaves the device registered.
                                            if (response.isSuccessful()) {
                                                PreferencesHelper.getInstance().disconnectFromKR();
                                                handleRemoteStatus(getActivity(), preferenceScreen);
                                                if (mListener != null) {
                                                    mListener.handleLicensedPrefs(preferenceScreen);
                                                }

                                                // immediately start a poll
                                                KRPollingJobIntentService.startPoll(appContext, new Intent(appContext, KRPollingJobIntentService.class));
                                            } else
                                                Toast.makeText(appContext, R.string.failed_to_log_device_out, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            Timber.d(t);
                                            Toast.makeText(appContext, R.string.failed_to_log_device_out, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    }
                    return true;
                });
            }

            Preference connectionDiagnostics = findPreference("buttonConnectionDiagnostics");
            if (connectionDiagnostics != null) {
                connectionDiagnostics.setOnPreferenceClickListener(preference -> {
                    try {
                        String diagnosticMessage;
                        String deviceIdentifier;
                        String playServices;
                        // Starts empty. When neither the push-service branch nor the FCM branch
                        // below applies, the push line of the report is blank.
                        String pushServices = "";
                        String connection;

                        if (Misc.playServicesInstalled(requireActivity())) {
                            playServices = "Success: Play Services Installed.";
                        } else {
                            playServices = "Warning: Play Services NOT Installed.";
                        }

                        // Also resends the FCM token to the server and shows the current token in
                        // a toast. This happens on its own schedule, apart from the report dialog.
                        if (Misc.playServicesInstalled(requireActivity())) {
                            try {
                                KRCommunication.sendFCMToken(null);
                                FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(token -> Toast.makeText(getActivity(), "FCM Token: " + token, Toast.LENGTH_LONG).show())
                                .addOnFailureListener(getActivity(), e -> {
                                    Toast.makeText(getActivity(), "Unable to retrieve FCM Token", Toast.LENGTH_LONG).show();
                                    Timber.d(e);
                                });
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        }

                        // The push-service result is written first, but the FCM check below
                        // overwrites it whenever Play Services are installed or the token has been
                        // sent. For example, with Play Services installed and the token not yet
                        // sent, the FCM failure line replaces the push-service line.
                        if (BuildConfig.FORCE_PUSHY || PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                            if (Pushy.isRegistered(requireActivity())) {
                                String deviceToken = Pushy.getDeviceCredentials(requireActivity()).token;
                                pushServices = "Success: Device is registered for push notifications (Pushy) token = " + deviceToken + ".";
                            } else {
                                pushServices = "Failure: Device is not registered for push notifications (Pushy).";
                            }
                        }

                        if (!PreferencesHelper.getInstance().sentFCMTokenToServer() && Misc.playServicesInstalled(requireActivity())) {
                            if (KioskBrowser.pushFailMessage != null) {
                                pushServices = "Failure: FCM Push token not sent to server " + KioskBrowser.pushFailMessage + ".";
                            } else {
                                pushServices = "Failure: FCM Push token not yet sent to server.";
                            }
                        } else if (PreferencesHelper.getInstance().sentFCMTokenToServer()){
                            pushServices = "Success: Device is registered for FCM push notifications.";
                        }

                        deviceIdentifier = "Device Registration Identifier: " + PreferencesHelper.getInstance().getDeviceUID() + ".";

                        // After a heartbeat failure a fresh KR poll is also started when the
                        // device is registered, so running the report tries to reconnect as well.
                        if (KioskBrowser.heartbeatFail) {
                            if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR())
                                KRPollingJobIntentService.startPoll(requireActivity(), new Intent(requireActivity(), KRPollingJobIntentService.class));

                            String failReason;

                            if (KioskBrowser.heartbeatFailMessage != null) {
                                failReason = KioskBrowser.heartbeatFailMessage;
                            } else {
                                failReason = "Failure: Unknown connection issue.";
                            }

                            connection = "Failure: Device is not able to connect to the heartbeat server, fail count: " + KioskBrowser.heartbeatFailCount.toString() + ", error: " + failReason + ".";
                        } else {
                            // With no failure recorded, the report separates "never tried yet or
                            // still connecting" from a confirmed working connection.
                            if (!KioskBrowser.heartbeatConnectionAttempted) {
                                connection = "Warning: Device has not yet attempted it's first connection to the heartbeat server or is currently connecting.";
                            } else {
                                connection = "Success: Device can communicate with heartbeat server.";
                            }
                        }

                        diagnosticMessage = playServices + "\n" + pushServices + "\n" + deviceIdentifier + "\n" + connection + "\n";

                        new AlertDialog.Builder(requireActivity())
                                .setTitle(R.string.diagnostic_results)
                                .setMessage(diagnosticMessage)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    if (Misc.playServicesInstalled(requireActivity())) {
                                        Misc.checkPlayServicesResolve(requireActivity(), true);
                                    }
                                })
                                .show();

                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    return true;
                });
            }

            Preference refreshProfile = findPreference("buttonRefreshProfile");
            if (refreshProfile != null) {
                // Devices registered to KR show the download-config title. Only they start a poll
                // on tap; for everyone else the tap does nothing.
                if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                    refreshProfile.setTitle(R.string.pref_title_download_config);
                }
                refreshProfile.setOnPreferenceClickListener(preference -> {
                    if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR())
                        AutomaticConfigPollingIntentService.startPoll(requireActivity(), new Intent(requireActivity(), AutomaticConfigPollingIntentService.class), false);
                    return true;
                });
            }

            Preference buttonRemoteDetail = findPreference("buttonRemoteDetail");
            if (buttonRemoteDetail != null) {
                buttonRemoteDetail.setOnPreferenceClickListener(preference -> {
                    // The burst window runs from the first tap, not the latest one. At t=0 the
                    // count resets to 0. Taps at 100, 200 … 700 ms raise it to 7, which toggles
                    // manual polling. A tap after 1500 ms starts a new burst.
                    if (SystemClock.elapsedRealtime() - tapRemoteDetailStart > 1500) {
                        tappedRemoteDetailCount = 0;
                        tapRemoteDetailStart = SystemClock.elapsedRealtime();
                    } else {
                        tappedRemoteDetailCount++;
                    }
                    if (tappedRemoteDetailCount >= 7) {
                        boolean currentManualRefreshProfileEnabled = PreferencesHelper.getInstance().isManualRefreshProfileEnabled();
                        PreferencesHelper.getInstance().setManualRefreshProfile(!currentManualRefreshProfileEnabled);
                        String enabled = "Enabled";

                        if (currentManualRefreshProfileEnabled)
                            enabled = " Disabled";

                        Toast.makeText(requireActivity(), enabled + " manual profile polling!", Toast.LENGTH_LONG).show();

                        // The count returns to 0 but the burst start does not, so further taps
                        // inside the same 1500 ms count up from zero again.
                        tappedRemoteDetailCount = 0;
                    }
                    return true;
                });
            }

        }

        /**
         * Uses a Custom Tab with a green toolbar, a page title and a back-arrow close icon when
         * CustomTabsHelper finds a provider package. Otherwise it falls back to a plain
         * ACTION_VIEW intent. Any failure shows a toast.
         */
        private void signUp() {
            try {
                if (CustomTabsHelper.getPackageNameToUse(requireActivity()) == null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.kbremote_more_info_url)));
                    startActivity(intent);
                } else {
                    final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(requireActivity(), R.color.material_green_primary));
                    builder.setShowTitle(true);
                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp));
                    final CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(requireActivity(), Uri.parse(getString(R.string.kbremote_more_info_url)));
                }
            } catch (Exception e) {
                Toast.makeText(requireActivity(), getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    public static class WhitelistPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_url);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    public static class ConnectivityPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_connectivity);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Bluetooth screen: it lists the bonded devices as tappable rows, and a tap makes a device the
     * default.
     */
    public static class BluetoothPreferenceFragment extends CustomPreferenceFragmentCompat {

        /**
         * Created in onCreate and released in onDestroy. Stays null if creation throws, in which
         * case the rescan listener's exception is swallowed.
         */
        private SimpleBluetooth simpleBluetooth;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_bluetooth);
            Preference defaultDevice = findPreference("default_bluetooth_device");
            String defaultBluetoothDevice = PreferencesHelper.getInstance().getDefaultBluetoothDevice();
            // When the stored value equals the default string resource, the summary shows that
            // resource; otherwise it shows the stored device.
            if (defaultBluetoothDevice.equals(getString(R.string.default_bluetooth_device))) {
                if (defaultDevice != null) {
                    defaultDevice.setSummary(R.string.default_bluetooth_device);
                }
            } else {
                if (defaultDevice != null) {
                    defaultDevice.setSummary(PreferencesHelper.getInstance().getDefaultBluetoothDevice());
                }
            }

            try {
                simpleBluetooth = new SimpleBluetooth(requireActivity(), requireActivity());

                simpleBluetooth.initializeSimpleBluetoothSilent();

                simpleBluetooth.setSimpleBluetoothListener(new SimpleBluetoothListener() {
                    @Override
                    public void onDiscoveryStarted() {}

                    // When discovery ends, the rows come from the bonded-device list, not from
                    // what the scan found. Rows from an earlier scan are removed first so repeated
                    // scans do not duplicate them.
                    @Override
                    public void onDiscoveryFinished() {
                        for (Preference preference : getPreferenceList(getPreferenceScreen(), new ArrayList<>())) {
                            if (preference.getKey().contains("paireddevice"))
                                getPreferenceScreen().removePreference(preference);
                        }
                        int counter = 0;
                        for (BluetoothDevice device : simpleBluetooth.getBluetoothUtility().getPairedDevices()) {
                            Timber.d(device.getAddress());
                            if (device.getName() != null)
                                Timber.d(device.getName());
                            Preference preference = new Preference(requireActivity());
                            preference.setTitle(device.getAddress());
                            if (device.getName() != null)
                                preference.setSummary(getString(R.string.bluetooth_set_as_default) + " (" + device.getName() + ")");
                            else
                                preference.setSummary(getString(R.string.bluetooth_set_as_default));
                            // Keys run paireddevice0, paireddevice1 and so on. Every row carries
                            // the "paireddevice" prefix so the next discovery can find and remove
                            // it.
                            preference.setKey("paireddevice" + counter);
                            preference.setOnPreferenceClickListener(bluetoothDeviceClick);
                            getPreferenceScreen().addPreference(preference);
                            counter++;
                        }
                        // A zero counter means no bonded devices, and a toast reports that.
                        if (counter == 0)
                            Toast.makeText(requireActivity(), getString(R.string.bluetooth_no_paired_devices_found), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {}

                    @Override
                    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {}

                    @Override
                    public void onBluetoothDataReceived(byte[] bytes, String s) {}

                });

                simpleBluetooth.scan();
                Toast.makeText(requireActivity(), getString(R.string.bluetooth_scan_started), Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                Timber.d(e);
            }

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The rescan listener is attached in onResume, after onCreate has already started the
            // first scan.
            Preference defaultDevice = findPreference("default_bluetooth_device");
            if (defaultDevice != null) {
                defaultDevice.setOnPreferenceClickListener(preference -> {
                    try {
                        simpleBluetooth.scan();
                        Toast.makeText(requireActivity(), getString(R.string.bluetooth_scan_started), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {

                    }
                    return true;
                });
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Each release step has its own try, so a failure closing connections still lets
            // endSimpleBluetooth run. The field is nulled afterwards.
            if (simpleBluetooth != null) {
                try {
                    simpleBluetooth.getBluetoothUtility().closeConnections();
                } catch (Exception e) {
                    Timber.d(e);
                }
                try {
                    simpleBluetooth.endSimpleBluetooth();
                } catch (Exception e) {
                    Timber.d(e);
                }
                simpleBluetooth = null;
            }
        }

        /**
         * Flattens the hierarchy depth-first and adds only leaf preferences; groups are descended
         * into, not added. A screen holding category [A, B] followed by C gives [A, B, C]. The
         * same list is filled and returned.
         */
        private ArrayList<Preference> getPreferenceList(Preference p, ArrayList<Preference> list) {
            if (p instanceof PreferenceCategory || p instanceof PreferenceScreen) {
                PreferenceGroup pCat = (PreferenceGroup) p;
                int size = pCat.getPreferenceCount();
                for (int i = 0; i < size; i++) {
                    getPreferenceList(pCat.getPreference(i), list);
                }
            } else {
                list.add(p);
            }
            return list;
        }

        /**
         * A row's title is the device address. That address becomes both the default-device
         * summary and the stored default. Returning false means the click is not reported as
         * handled.
         */
        Preference.OnPreferenceClickListener bluetoothDeviceClick = preference -> {
            Preference defaultDevice = findPreference("default_bluetooth_device");
            defaultDevice.setSummary(preference.getTitle());
            PreferencesHelper.getInstance().setDefaultBluetoothDevice(preference.getTitle().toString());
            return false;
        };

    }

    public static class HardwarePreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hardware);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    /**
     * Content screen. The custom page summaries have #DEFAULTSTORAGE# replaced with each page's
     * storage path.
     */
    public static class ContentPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_content);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference customErrorPage = findPreference(PreferenceType.custom_error_page.name());
            if (customErrorPage != null) {
                String customErrorPagePath = StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_ERROR_PAGE);
                customErrorPage.setSummary(getString(R.string.pref_summary_custom_error_page).replace("#DEFAULTSTORAGE#", customErrorPagePath));
            }

            Preference customDeniedPage = findPreference(PreferenceType.custom_denied_page.name());
            if (customDeniedPage != null) {
                String customDeniedPagePath = StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_DENIED_PAGE);
                customDeniedPage.setSummary(getString(R.string.pref_summary_custom_denied_page).replace("#DEFAULTSTORAGE#", customDeniedPagePath));
            }
        }

        /**
         * Turning overview mode on also ticks use-wide-viewport. A missing value reads as on.
         * Turning overview mode off leaves wide viewport as it is.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // force "Use Wide Viewport" when "Overview Mode" is enabled
            if (key.contentEquals(PreferenceType.overview_mode.name())) {
                if (sharedPreferences.getBoolean(PreferenceType.overview_mode.name(), true)) {
                    CheckBoxPreference useWideViewport = getPreferenceScreen().findPreference(PreferenceType.use_wide_viewport.name());
                    if (useWideViewport != null) {
                        useWideViewport.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Toolbar screen. The custom launcher icon summary has #DEFAULTSTORAGE# replaced with the
     * kiosk root directory.
     */
    public static class ToolbarPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_toolbar);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference customLauncherIcon = findPreference(PreferenceType.custom_launcher_icon.name());
            String kioskStorageDirectory = StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.ROOTDIR);
            String customLauncherIconSummary = getString(R.string.pref_summary_custom_launcher_icon).replace("#DEFAULTSTORAGE#", kioskStorageDirectory);

            if (customLauncherIcon != null) {
                customLauncherIcon.setSummary(customLauncherIconSummary);
            }

        }
    }

    public static class DisplayPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_display);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference customScreensaver = findPreference(PreferenceType.custom_screensaver.name());
            if (customScreensaver != null) {
                String kioskStorageDirectory = StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.SCREENSAVER);
                // Two placeholders are filled: the screensaver directory, and the default and
                // secondary video names joined by "/".
                String customScreensaverString = getString(R.string.pref_summary_custom_screensaver).replace("#SCREENSAVERPATH#", kioskStorageDirectory).replace("#SCREENSAVERVIDEOS#", getString(R.string.default_video_file) + "/" + getString(R.string.secondary_video_file));
                customScreensaver.setSummary(customScreensaverString);
            }

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to the theme or to the navigation-bar colour makes the activity apply the
            // theme again at once.
            if (key.equals(PreferenceType.theme.name()) || key.equals(PreferenceType.colour_navigation_bar.name())) {
                mListener.changeTheme();
            }
        }
    }

    /**
     * General screen: the kiosk URL entry, plus idle-timer and licence handling for changes made
     * here.
     */
    public static class GeneralPreferenceFragment extends CustomPreferenceFragmentCompat {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            final EditTextPreference kioskUrl = findPreference(PreferenceType.kiosk_url.name());
            if (kioskUrl != null) {
                kioskUrl.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
            }
            // Builds with HIDE_KIOSK_URL_SETTING keep the preference but hide it.
            if (BuildConfig.HIDE_KIOSK_URL_SETTING) {
                if (kioskUrl != null) {
                    kioskUrl.setVisible(false);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Preference kioskPref = findPreference(PreferenceType.kiosk_url.name());
            if (kioskPref != null) {

                // Opening the URL editor stretches the idle timer to 10 minutes. The next
                // delayedIdle(1), for example from a preference change or onUserInteraction,
                // shortens it again. Returning false lets the default edit dialog open.
                kioskPref.setOnPreferenceClickListener(preference -> {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof IdleTimerHost) {
                        ((IdleTimerHost) activity).delayedIdle(10);
                    }
                    return false;
                });

                kioskPref.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (BuildConfig.PREVENT_NON_COMPANY_URL && !newValue.toString().toUpperCase().startsWith(getString(R.string.website).toUpperCase())) {
                        Toast.makeText(requireActivity(), R.string.invalid_url, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                });
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any change on this screen restarts the one-minute countdown. A change to pro_demo
            // also redraws licence state and the theme.
            FragmentActivity activity = getActivity();
            if (activity instanceof IdleTimerHost) {
                ((IdleTimerHost) activity).delayedIdle(1);
            }
            if (key.equals("pro_demo") && mListener != null) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                mListener.handleLicensedPrefs(preferenceScreen);
                mListener.changeTheme();
            }
        }

    }

    @Override
    public void onRegistrationKeyDialogActivity() {
        delayedIdle(1);
    }

    /**
     * Stores the key, starts registration with it, then returns to KioskActivity with CLEAR_TOP
     * and closes settings.
     */
    @Override
    public void onRegistrationKeyDialogFinish(String registrationKey) {
        PreferencesHelper.getInstance().setRegistrationKey(registrationKey);
        KRCommunication.registerWithKey(registrationKey, false);
        Intent intent = new Intent(this, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onLicenseDialogFinish(Object object, String androidId) {
        // The object is expected to be the PreferenceScreen the dialog was given; any other type
        // throws ClassCastException here.
        PreferenceScreen preferenceScreen = (PreferenceScreen) object;
        handleActivationStatus(this, preferenceScreen, androidId);
        handleLicensedPrefs(preferenceScreen);
    }

    @Override
    public void onLicenseDialogActivity() {
        delayedIdle(1);
    }

    /**
     * Bound to the main looper, so idleRunnable always runs on the UI thread where it may start
     * activities.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());

    /**
     * Any pending run is removed first, so at most one timeout is queued. The delay is minutes ×
     * 60000 ms: 1 gives 60000 and 10 gives 600000. The product is an int, so it overflows above
     * 35791 minutes.
     */
    @Override
    public void delayedIdle(int minutes){
        idleHandler.removeCallbacks(idleRunnable);
        idleHandler.postDelayed(idleRunnable, (minutes * (1000*60)));
    }

    /**
     * Leaves for KioskActivity with CLEAR_TOP and finishes settings. With the timeout disabled it
     * does nothing and does not re-arm, so nothing is pending until the next interaction.
     */
    private final Runnable idleRunnable = () -> {
        stopDelayedIdle();
        if (!disableTimeout) {
            final Intent intent = new Intent(SettingsActivity.this, KioskActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void stopDelayedIdle(){
        idleHandler.removeCallbacks(idleRunnable);
    }

    /**
     * Static so fragment callbacks can pass requireActivity(). A licensed build hides the banner
     * and any other build shows it. A layout without the banner is ignored.
     */
    private static void handleLicenceBanner(Activity activity) {
        final RelativeLayout banner = activity.findViewById(R.id.licenceBanner);
        if (LicenceHelper.getInstance().isLicensedBuild()) {
            if (banner != null) {
                banner.setVisibility(View.GONE);
            }
        } else {
            if (banner != null) {
                banner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws the licence button. Activated devices show the Android ID and a deactivate hint.
     * Otherwise the button shows the licence-key title and either an empty summary or the trial
     * days left. Both branches leave the button enabled.
     */
    private static void handleActivationStatus(Context context, PreferenceScreen preferenceScreen, String androidId) {
        if (preferenceScreen != null) {
            Preference preference = preferenceScreen.findPreference("buttonEnterLicenceKey");
            if (preference != null) {

                if (LicenceHelper.getInstance().isActivated()) {
                    preference.setTitle(context.getString(R.string.device_licensed));
                    preference.setEnabled(true);
                    preference.setSummary("Android ID: " + androidId + " " + context.getString(R.string.tap_deactivate));
                } else {
                    preference.setTitle(context.getString(R.string.pref_title_licence_key));
                    preference.setEnabled(true);
                    preference.setSummary("");
                    // Trial days appear only in trial mode on devices that are neither paired nor
                    // registered remotely. Every other unlicensed case keeps the empty summary set
                    // just above.
                    if (LicenceHelper.getInstance().isRunningInTrialMode()
                            && !PreferencesHelper.getInstance().isRemotelyPairedOrRegistered())
                        preference.setSummary(LicenceHelper.getInstance().getTrialDaysRemainingSummary());
                }

                // Builds with HIDE_LICENSING remove the button from whichever group directly
                // contains it, not just from the top of the screen.
                if (BuildConfig.HIDE_LICENSING) {
                    PreferenceGroup parent = getParent(preference, preferenceScreen);
                    parent.removePreference(preference);
                }
            }
        }
    }

    private static PreferenceGroup getParent(Preference preference, PreferenceScreen preferenceScreen) {
        return getParent(preferenceScreen, preference);
    }

    /**
     * Depth-first search by reference that returns the group directly containing the preference,
     * or null. For a screen holding a category that holds the button, the top-level loop reaches
     * the category, recurses, matches the button, and returns the category.
     */
    private static PreferenceGroup getParent(PreferenceGroup root, Preference preference) {
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference topInnerPreference = root.getPreference(i);
            if(topInnerPreference == preference) {
                return root;
            }
            if (topInnerPreference instanceof PreferenceGroup) {
                PreferenceGroup appParent = getParent((PreferenceGroup) topInnerPreference, preference);
                if (appParent != null) {
                    return appParent;
                }
            }
        }
        return null;
    }


    /**
     * Every lookup is null-checked, so the same method works on screens that lack some of these
     * buttons. Paired or registered devices show the logout title, a disabled sign-up button and
     * enabled diagnostics and refresh. Disconnected devices get the opposite.
     */
    private static void handleRemoteStatus(Context context, PreferenceScreen preferenceScreen) {
        if (preferenceScreen != null) {
            Preference statusPreference = preferenceScreen.findPreference("buttonRemoteStatus");
            Preference buttonSignUp = preferenceScreen.findPreference("buttonSignUp");
            Preference registrationKey = preferenceScreen.findPreference("buttonRegistrationKey");
            Preference refreshProfilePreference = preferenceScreen.findPreference("buttonRefreshProfile");
            Preference connectionDiagnostics = preferenceScreen.findPreference("buttonConnectionDiagnostics");

            // Titles change only when the status row, the registration button and a context are
            // all present. The enabled states below are set independently.
            if (statusPreference != null && registrationKey != null && context != null) {
                if (PreferencesHelper.getInstance().isRemotelyPairedOrRegistered()) {
                    statusPreference.setTitle(context.getString(R.string.device_paired));
                    registrationKey.setTitle(context.getString(R.string.pref_title_remote_logout));
                    registrationKey.setSummary("");
                } else {
                    statusPreference.setTitle(context.getString(R.string.device_disconnected));
                    registrationKey.setTitle(context.getString(R.string.pref_title_remote_registration_key));
                    registrationKey.setSummary(context.getString(R.string.pref_summary_remote_registration_key));
                }
            }

            if (buttonSignUp != null) {
                if (PreferencesHelper.getInstance().isRemotelyPairedOrRegistered()) {
                    buttonSignUp.setEnabled(false);
                } else {
                    buttonSignUp.setEnabled(true);
                }
            }

            if (connectionDiagnostics != null) {
                if (PreferencesHelper.getInstance().isRemotelyPairedOrRegistered()) {
                    connectionDiagnostics.setEnabled(true);
                } else {
                    connectionDiagnostics.setEnabled(false);
                }
            }

            if (refreshProfilePreference != null) {
                if (PreferencesHelper.getInstance().isRemotelyPairedOrRegistered()) {
                    refreshProfilePreference.setEnabled(true);
                } else {
                    refreshProfilePreference.setEnabled(false);
                }
            }

        }
    }

    /**
     * Same launch logic as RemotePreferenceFragment.signUp, but started from the activity for the
     * website string. Any failure shows the web-intent error toast.
     */
    private void gotoWebsite() {
        try {
            if (CustomTabsHelper.getPackageNameToUse(this) == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website)));
                startActivity(intent);
            } else {
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(ContextCompat.getColor(this, R.color.material_green_primary));
                builder.setShowTitle(true);
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp));
                final CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(this, Uri.parse(getString(R.string.website)));
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.web_intent_error), Toast.LENGTH_LONG).show();
        }
    }

}
