/*
 * Application subclass that prepares process-wide state once per process start. It installs a
 * crash handler that relaunches the app unless a crash loop is detected. It then initialises
 * Crashlytics, the ObjectBox store, the licence and preference helpers, and logging, and stores
 * the Retrofit clients in public static fields that the rest of the app reads. On Android versions
 * before O it binds once to ForegroundService with a pause extra. It then registers a receiver
 * that reports install and uninstall results, and schedules a delayed relaunch of the UI when it
 * is not running. Static flags track activity launching, whether the UI is running and whether
 * provisioning has started.
 */
package com.velsarel.kioskbrowser;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.work.WorkManager;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velsarel.kioskbrowser.azure.retrofit.KBRClient;
import com.velsarel.kioskbrowser.azure.retrofit.KRClient;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.model.DeviceStatusMessage;
import com.velsarel.kioskbrowser.model.MyObjectBox;
import com.velsarel.kioskbrowser.service.ForegroundBinder;
import com.velsarel.kioskbrowser.service.ForegroundService;
import com.velsarel.kioskbrowser.service.KRPollingJobIntentService;
import com.velsarel.kioskbrowser.util.AddressSpace;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.CrashLibrary;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.Misc;

import io.objectbox.BoxStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * KioskBrowser application class.
 */

public class KioskBrowser extends Application {
    /**
     * Set at the start of onCreate, so getInstance returns null for any code that runs before that
     * point.
     */
    private static KioskBrowser mInstance;
    static String APP_LAUNCH_REQUEST = "com.velsarel.kioskbrowser.APP_LAUNCH_REQUEST";
    /**
     * True between a setActivityLaunching call and the next setActivityLaunched call; a new
     * process starts with it false.
     */
    private static boolean activityLaunching;

    // Api Client(s) for KBR.
    public static KBRClient kbrApiClient;
    /**
     * Uses the same interface as kbrApiClient but is built against the azure_webapi_http base URL
     * resource, so callers can pick either endpoint.
     */
    public static KBRClient kbrApiClientHttp;
    // Api Client(s) for KR.
    public static KRClient krClient;
    // Used for recovery state in case of multiple crashes.
    private PreferencesHelper preferencesHelper;

    /**
     * Single daemon thread shared by WorkManager pruning and AddressSpace scheduling, so this work
     * stays off the main thread and never keeps the process alive.
     */
    private ScheduledExecutorService backgroundExecutor;

    /**
     * Shared status flags held as static fields; they exist only as long as the process, so each
     * restart begins from these defaults.
     */
    public static Boolean deviceRegistrationAttempted = false;
    public static Boolean deviceRegistrationFail = false;
    public static Boolean deviceAuthenticationAttempted = false;
    public static Boolean deviceAuthenticationFail = false;
    public static String pushFailMessage = "";
    public static Boolean heartbeatFail = false;
    public static Integer heartbeatFailCount = 0;
    public static String heartbeatFailMessage = "";
    public static Boolean heartbeatConnectionAttempted = false;
    public static Boolean heartbeatHttpsFailure = false;
    public static boolean forceScreenOff = false;
    // Reports package install / uninstall results to KR
    private SystemEventReceiver systemEventReceiver;

    /**
     * Cleared by the crash handler before a crash-loop restart, and checked by the delayed
     * recovery in onCreate to decide whether to relaunch the UI.
     */
    private static boolean UIActivityRunning = false;

    private static boolean provisioningActivityLaunched;

    /**
     * Built once in onCreate and returned by getBoxStore; it is null until then.
     */
    private BoxStore boxStore;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load during the rest of initialisation.
        MultiDex.install(this);
    }

    public static synchronized KioskBrowser getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        Log.d("KioskBrowser", "onCreate");

        // Replaces the default handler for every thread; the previous default handler is neither
        // saved nor called, so this lambda alone decides what happens after a crash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {

            Timber.d(e, "uncaughtException");

            // On ChromeOS the handler only logs and ends the process, with no restart of any kind.
            if (Misc.isRunningChromeOS()) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            // If the app has crashed 12 times or more, or before its settings could be read,
            // don't automatically recover.
            if (preferencesHelper == null || preferencesHelper.setCrashCount() >= 12) {
                // When setCrashCount returns 12 or more, the UI-running and focus flags are
                // cleared so later checks do not assume a live UI, and restartApplicationRecovery
                // is called instead of the normal restart paths.
                Timber.d( "App crashed but not recovering (loop)");
                KioskBrowser.setUIActivityRunning(false);
                KioskActivity.inFocus = false;
                AppState.restartApplicationRecovery(getApplicationContext());
                return;
            }

            Timber.d( "App crashed but recovering (loop not detected)");
            // Below the limit the provisioning state picks the path: if setCrashCount returns 5 on
            // a provisioned device, triggerRebirth runs; on an unprovisioned device,
            // restartApplication runs.
            if (DeviceOwner.isDeviceProvisioned(getApplicationContext())) {
                AppState.triggerRebirth(getApplicationContext());
            } else {
                AppState.restartApplication(getApplicationContext());
            }

        });

        // Firebase must be initialised before the Crashlytics calls here and the setUserId call
        // further down.
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        boxStore = MyObjectBox.builder().androidContext(KioskBrowser.this).build();

        LicenceHelper.init(this);

        // PreferencesHelper.init must come before plantLoggingTrees, which reads loggingEnabled
        // through PreferencesHelper.getInstance.
        preferencesHelper = PreferencesHelper.init(this);
        plantLoggingTrees();
        registerActivityLifecycleCallbacks(new com.velsarel.kioskbrowser.util.ActivityLifecycleCallbacks());

        // Assign a Unique Identifier (UUID) while it is still "undefined".
        if (preferencesHelper.getDeviceUID().contentEquals("undefined")) {
            // Runs only while the stored ID is the literal "undefined", so once an ID is generated
            // it is not replaced on later starts; the same ID becomes the Crashlytics user ID
            // below.
            preferencesHelper.generateDeviceUID();
        }

        AddressSpace.report();

        backgroundExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "kb-background");
            thread.setDaemon(true);
            return thread;
        });

        // Any Throwable from pruning is swallowed on the background thread, so a WorkManager
        // failure cannot stop startup.
        backgroundExecutor.execute(() -> {
            try {
                WorkManager.getInstance(getApplicationContext()).pruneWork();
            } catch(Throwable t) {
                // nop
            }
        });

        FirebaseCrashlytics.getInstance().setUserId(preferencesHelper.getDeviceUID());

        // Attempt to install the latest security provider on a background thread
        try {
            // The install runs asynchronously, and a failure is only logged; the surrounding try
            // also catches exceptions thrown while starting the install.
            ProviderInstaller.installIfNeededAsync(this,
                    new ProviderInstaller.ProviderInstallListener() {
                        @Override
                        public void onProviderInstalled() {
                            Timber.d("New security provider installed.");
                        }

                        @Override
                        public void onProviderInstallFailed(int i, Intent intent) {
                            Timber.d("New security provider install failed.");
                        }
                    });
        } catch (Exception e) {
            Timber.d(e);
        }

        // Setup API clients
        createKBRApiClient();
        createKRApiClient();

        // The service is bound with BIND_AUTO_CREATE, which creates it if needed. The binder's
        // getService is called once, and the connection then unbinds itself, so the binding does
        // not stay open.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Bind to the foreground service once with an admin pause request
            try {

                Intent intent = new Intent(this, ForegroundService.class);
                intent.putExtra("ADMIN_PAUSE_REQUEST", true);

                Context context = getApplicationContext();

                ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        try {
                            // When the binder is of another type, getService is skipped, but the
                            // unbind below still runs.
                            if (service instanceof ForegroundBinder) {
                                ForegroundBinder binder = (ForegroundBinder) service;
                                binder.getService();
                            }

                            context.unbindService(this);
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                };

                // Binds through the application context, the same context that unbindService uses
                // in the callback.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

            } catch (Exception e) {
                Timber.d(e);
            }

        }

        AppState.setupScheduledLauncherCheck(this);

        systemEventReceiver = new SystemEventReceiver();

        // The same receiver instance is registered once per action, and RECEIVER_NOT_EXPORTED
        // keeps other apps from delivering these actions to it.
        ContextCompat.registerReceiver(this, systemEventReceiver,
                new IntentFilter("com.velsarel.kioskbrowser.INSTALL_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, systemEventReceiver,
                new IntentFilter("com.velsarel.kioskbrowser.UNINSTALL_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Relaunch is only considered outside standalone mode and off ChromeOS, and only when the
        // UI has launched before and automatic UI recovery is enabled.
        if (! preferencesHelper.inStandaloneMode() && !Misc.isRunningChromeOS() && preferencesHelper.hasUIEverLaunched() && preferencesHelper.automaticUIRecovery()) {
            // new Handler() binds to the calling thread's looper, here the main thread. The
            // running flag is read only after 5000 ms, so a UI that started during the wait is not
            // launched a second time.
            new Handler().postDelayed(() -> {
                if (isUIActivityRunning()) return;
                Timber.d("Process start recovery: UI not running, relaunching");
                AppState.launchUIActivity(getApplicationContext());
            }, 5000);
        }

        AddressSpace.report();

        // Schedules AddressSpace work on the same single kb-background thread that runs the
        // pruning task.
        AddressSpace.schedule(backgroundExecutor);
    }

    public BoxStore getBoxStore() {
        return boxStore;
    }

    /**
     * Setup the KBR api client.
     */
    private void createKBRApiClient() {
        // Both KBR clients share the KBRClient interface and 20-second connect and read timeouts,
        // but each has its own OkHttp client and base URL resource.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getString(R.string.azure_webapi))
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(20, TimeUnit.SECONDS); // connect timeout
        okHttpBuilder.readTimeout(20, TimeUnit.SECONDS); // socket timeout
        OkHttpClient okClient = okHttpBuilder.build();

        Retrofit retrofit = builder
                .client(okClient)
                .build();

        Retrofit.Builder builderHttp = new Retrofit.Builder()
                .baseUrl(getString(R.string.azure_webapi_http))
                .addConverterFactory(GsonConverterFactory.create());
        OkHttpClient okClientHttp = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        Retrofit retrofitHttp = builderHttp
                .client(okClientHttp)
                .build();

        // The static fields are assigned only after both Retrofit instances are built, so an
        // exception while building either one leaves both fields unchanged.
        kbrApiClient = retrofit.create(KBRClient.class);
        kbrApiClientHttp = retrofitHttp.create(KBRClient.class);
    }

    /**
     * Setup the KR api client.
     */
    private void createKRApiClient() {
        // Uses the same 20-second timeouts as the KBR clients, with the azure_kr_management_webapi
        // base URL.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getString(R.string.azure_kr_management_webapi))
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(20, TimeUnit.SECONDS); // connect timeout
        okHttpBuilder.readTimeout(20, TimeUnit.SECONDS); // socket timeout
        OkHttpClient okClient = okHttpBuilder.build();

        Retrofit retrofit = builder
                .client(okClient)
                .build();

        krClient = retrofit.create(KRClient.class);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the global crash handler; Android calls onTerminate only in emulated process
        // environments, never on production devices.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public void plantLoggingTrees() {
        // Uprooting first lets this method be called again when the logging preference changes;
        // without it, each call would plant another tree and every log line would be duplicated.
        Timber.uprootAll();
        if (PreferencesHelper.getInstance().loggingEnabled()) {
            // With logging disabled no tree is planted, so every Timber call in the app is
            // dropped.
            Timber.plant(new CrashReportingTree());
        }
    }

    private static final class CrashReportingTree extends Timber.DebugTree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The throwable is not forwarded; only the priority, tag and message reach
            // CrashLibrary.
            CrashLibrary.log(priority, tag, message);
        }

        @Override
        public boolean isLoggable(String tag, int priority) {
            // Accepts every priority, so debug-level Timber.d calls also reach CrashLibrary.
            return true;
        }
    }

    /**
     * Global flag telling whether an activity is currently being launched.
     * It is set by setActivityLaunching() and reset by setActivityLaunched().
     */
    public static boolean isActivityLaunching() {
        return activityLaunching;
    }

    public static void setActivityLaunched() {
        KioskBrowser.activityLaunching = false;
    }

    public static void setActivityLaunching() {
        KioskBrowser.activityLaunching = true;
    }

    public static boolean isUIActivityRunning() {
        return UIActivityRunning;
    }

    public static void setUIActivityRunning(boolean UIRunning) {
        KioskBrowser.UIActivityRunning = UIRunning;
    }

    public static void setProvisioningActivityLaunched(boolean provisioningActivityLaunched) {
        KioskBrowser.provisioningActivityLaunched = provisioningActivityLaunched;
    }

    public static boolean hasProvisioningActivityLaunched() {
        return provisioningActivityLaunched;
    }

    public static class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is sent unless the device is remotely registered to KR, and actions other
            // than the two registered ones are ignored.
            if (PreferencesHelper.getInstance().isRemotelyRegisteredToKR()) {
                if (intent.getAction().equals("com.velsarel.kioskbrowser.INSTALL_COMPLETE")) {
                    // Install reads the platform PackageInstaller extra key, while uninstall reads
                    // an app-specific key. A missing extra gives null, which string concatenation
                    // turns into the text "null" in the message.
                    String packageName = intent.getStringExtra("android.content.pm.extra.PACKAGE_NAME");
                    KRPollingJobIntentService.sendDeviceStatusMessage(KioskBrowser.getInstance().getApplicationContext(), new DeviceStatusMessage("installed", "Successfully Installed " + packageName, "applicationinstallstatus", packageName));
                } else if (intent.getAction().equals("com.velsarel.kioskbrowser.UNINSTALL_COMPLETE")) {
                    String packageName = intent.getStringExtra("com.velsarel.kioskbrowser.extra.PACKAGE_NAME");
                    KRPollingJobIntentService.sendDeviceStatusMessage(KioskBrowser.getInstance().getApplicationContext(), new DeviceStatusMessage("uninstalled", "Successfully Uninstalled " + packageName, "applicationinstallstatus", packageName));
                }
            }
        }
    }
}
