package com.velsarel.kioskbrowser.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.velsarel.kioskbrowser.BarcodeScannerActivity;
import com.velsarel.kioskbrowser.BuildConfig;
import com.velsarel.kioskbrowser.CameraActivity;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.azure.KRPushTypes;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.bus.RemoteEvent;
import com.velsarel.kioskbrowser.helper.JSPreferences;
import com.velsarel.kioskbrowser.helper.LicenceActivationListener;
import com.velsarel.kioskbrowser.helper.LicenceDeactivationListener;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.NetworkHelper;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.service.AutomaticConfigPollingIntentService;
import com.velsarel.kioskbrowser.service.BarcodeScanService;
import com.velsarel.kioskbrowser.service.DownloadJobIntentService;
import com.velsarel.kioskbrowser.util.AppState;
import com.velsarel.kioskbrowser.util.ContentDispositionFileNameParser;
import com.velsarel.kioskbrowser.util.DeviceOwner;
import com.velsarel.kioskbrowser.util.GetDownloadHeaderTask;
import com.velsarel.kioskbrowser.util.JSFile;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.VideoEnabledWebChromeClient;
import com.velsarel.kioskbrowser.util.VideoEnabledWebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WebViewFragment extends Fragment {

    public static final int BROWSER_INTENT = 7000;
    private static final String DEFAULT_PAGE = "file:///android_asset/start.htm";
    private static final String LOADING_PAGE = "file:///android_asset/loading.htm";
    private static final String LOADING_DELAY_PAGE = "file:///android_asset/loadingdelay.htm";
    private static final String STOCK_DENIED_PAGE = "file:///android_asset/accessdenied.htm";
    static final int OPEN_SETTINGS = 1; //open settings activity
    private static final int EXIT_KIOSK = 2; //exit the app
    private static final int OPEN_WIFI_SETTINGS = 4; //open wi-fi settings
    public static final String LOCAL_PDF_VIEWER = "file:///android_asset/pdf/web/viewer.html";
    public static final String LOCAL_PDF_PARAMETERS = "#zoom=page-width";
    private OnFragmentInteractionListener mListener;
    private GestureDetector gestureDetector;
    private String keyEventListener = null;
    private int tappedScreenCount = 0;
    private long tapScreenDelay = 0;
    private long LAST_LOAD_WEBVIEW = 0;
    private RelativeLayout mainLayout;
    private RelativeLayout baseLayout;
    private View fragmentContainer;
    private ValueCallback<Uri> mFilePathCallbackLegacy;
    private ValueCallback<Uri[]> mFilePathCallback;
    private VideoEnabledWebView myWebView;
    private VideoEnabledWebChromeClient webChromeClient;
    private MaterialProgressBar materialProgressBar;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean mIsPaused = false;

    // Watchdog
    private int LAST_WATCHDOG_MILLISECONDS_VALUE = 0;
    private final Handler _watchdogHandler = new Handler();
    private final Runnable _watchDogRunnable = new Runnable() {
        @Override
        public void run() {
            if ((isAdded()) && (getActivity() != null)) {
                if (myWebView != null) {
                    try {
                        myWebView.stopLoading();
                        loadWebView(false);
                    } catch (Exception ex) {
                        //
                    }
                    if (LAST_WATCHDOG_MILLISECONDS_VALUE > 0)
                        _watchdogHandler.postDelayed(this, LAST_WATCHDOG_MILLISECONDS_VALUE);
                }
            }
        }
    };

    // Preferences
    private PreferencesHelper preferencesHelper;
    private LicenceHelper licenceHelper; // licence model

    // Soundboard
    private float actVolume;
    private int soundID;
    private SoundPool soundPool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    // Create our WebView and either load preferred/local homepage.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create gesture detector (for on-screen tap listener)
        gestureDetector = new GestureDetector(getActivity(), new CustomGestureListener());

        // Get instance of preferences
        preferencesHelper = PreferencesHelper.getInstance();
        licenceHelper = LicenceHelper.getInstance();
        // Retrieve our relative layout from our main layout we shall attach our webview to it.
        baseLayout = getView().findViewById(R.id.baseLayout);
        mainLayout = getView().findViewById(R.id.relativeLayoutMain);
        // Snackbar reference
        fragmentContainer = requireActivity().findViewById(R.id.fragment_container);
        // Create SoundPool instance (for hyperlink sound effect)
        createSoundPool();
        // New log executor if the previous view shut it down
        if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        // Proceed with webview setup
        setupWebview();

        if (preferencesHelper.delayedLoadEnabled())
            loadWebView(preferencesHelper.delayedLoadEnabled());
        else
            loadWebView(false);
    }

    private void createSoundPool() {
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        actVolume =
                (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        soundPool = new SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .build();
    }

    private void playClick() {
        // Sound effects (only play if enabled in preferences)
        if (!preferencesHelper.playHyperlinkSound()) return;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                MediaPlayer mediaPlayer = MediaPlayer.create(requireActivity(), R.raw.sound_click);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
                mediaPlayer.setAudioAttributes(audioAttributes);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            } else {
                if (soundPool != null) {
                    soundID = soundPool.load(requireActivity(), R.raw.sound_click, 1);
                }
                soundPool.play(soundID, actVolume, actVolume, 1, 0, 1f);
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (this.materialProgressBar != null)
            this.materialProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this._watchdogHandler.removeCallbacks(this._watchDogRunnable);
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this._watchdogHandler.removeCallbacks(this._watchDogRunnable);
        try {
            // Close pop up window
            if (webChromeClient != null)
                webChromeClient.closePopupWebView();
        } catch (Exception ex) {
            //
        }
        try {
            if (myWebView != null) {
                myWebView.stopLoading();
                ViewGroup vg = (ViewGroup) (myWebView.getParent());
                if (vg != null)
                    vg.removeView(myWebView);
                myWebView.setWebChromeClient(null);
                myWebView.setWebViewClient(null);
                myWebView.removeJavascriptInterface("Android");
                myWebView.removeJavascriptInterface("KBBluetooth");
                myWebView.removeAllViews();
                myWebView.destroy();
                myWebView = null;
            }
        } catch (Exception e) {
            //
        }
        try {
            if (this.soundPool != null) {
                this.soundPool.release();
                this.soundPool = null;
            }
        } catch (Exception e) {
            //
        }
        webChromeClient = null;
        materialProgressBar = null;
        baseLayout = null;
        mainLayout = null;
        fragmentContainer = null;
        // shutdown executor
        executor.shutdown();
    }

    // Initialise web view
    @SuppressWarnings("ConstantConditions")
    private void setupWebview() {
        // Remove WebView?
        try {
            if (myWebView != null) {
                myWebView.stopLoading();
                ViewGroup vg = (ViewGroup) (myWebView.getParent());
                if (vg != null)
                    vg.removeView(myWebView);
                myWebView.removeAllViews();
                myWebView.destroy();
                myWebView = null;
            }
        } catch (Exception ignore) {
        }

        // Remove ProgressBar?
        try {
            if (this.materialProgressBar != null) {
                mainLayout.removeView(this.materialProgressBar);
                this.materialProgressBar = null;
            }
        } catch (Exception ignore) {
        }
        myWebView = new VideoEnabledWebView(requireActivity()) {
            // Required to intercept MotionEvents (screen taps)
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return super.dispatchTouchEvent(event);
            }

            // Monitor for form keyboard submit
            @Override
            public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
                // Override input variation when forms are cleared
                if (preferencesHelper.clearForms()) {
                    editorInfo.inputType &= ~InputType.TYPE_MASK_VARIATION;
                    editorInfo.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
                }
                InputConnection conn = super.onCreateInputConnection(editorInfo);
                if (conn != null) {
                    try {
                        return new MyConnection(conn);
                    } catch (Exception ignore) {
                        return conn;
                    }
                }
                return conn;
            }

            class MyConnection extends InputConnectionWrapper {
                public MyConnection(InputConnection target) {
                    super(target, false);
                }

                @Override
                public boolean performEditorAction(int editorAction) {
                    if (preferencesHelper.preventKeyboardSubmit()) {
                        try {
                            InputMethodManager inputManager = (InputMethodManager)
                                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(myWebView.getWindowToken(), 0);
                            return true;
                        } catch (Exception ignore) {
                            return super.performEditorAction(editorAction);
                        }
                    } else return super.performEditorAction(editorAction);
                }

                @Override
                public boolean sendKeyEvent(KeyEvent event) {
                    // delay idle time out
                    mListener.delayIdleWebView();
                    return super.sendKeyEvent(event);
                }

                @Override
                public boolean setComposingText(CharSequence text, int newCursorPosition) {
                    // delay idle time out
                    mListener.delayIdleWebView();
                    return super.setComposingText(text, newCursorPosition);
                }

                @Override
                public boolean commitText(CharSequence text, int newCursorPosition) {
                    // delay idle time out
                    mListener.delayIdleWebView();
                    return super.commitText(text, newCursorPosition);
                }

                @Override
                public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                    // delay idle time out
                    mListener.delayIdleWebView();
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }
            }
        };
        // Layout parameters
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        myWebView.setLayoutParams(lp);

        // Disable over-scroll effect
        myWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Detect x taps (to open setting activity)
        myWebView.setOnTouchListener((v, event) -> {
            mListener.delayIdleWebView();
            // Determine if any anonymous tap handling is required
            int maxTaps;
            boolean useMultiTapHandling =
                preferencesHelper.multiTapSettings() ||
                    preferencesHelper.hideMenuItems() ||
                    (preferencesHelper.alwaysHideActionBar() &&
                    !preferencesHelper.displayToolbarOnSwipeDown());
            // The status bar overlay feature requires permission for drawing over other apps (Android 6+)
            if (preferencesHelper.displayToolbarOnSwipeDown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Permissions.hasDrawOverlayPermissions(requireActivity()))
                        useMultiTapHandling = true;
                } catch (Exception ignore) {
                }
            }
            if (useMultiTapHandling) {
                // More than 4 taps? Allow 1500ms between taps, otherwise 550ms
                double tapResetDelay =
                    preferencesHelper.getMultiTapSettingsCount() > 4 ? 1500 : 550;
                // Determine type of touch event
                final int multiTapAction = event.getAction() & MotionEvent.ACTION_MASK;
                switch (multiTapAction) {
                    case MotionEvent.ACTION_DOWN:
                        // Since our last tap was longer than tapResetDelay?
                        if (SystemClock.elapsedRealtime() - tapScreenDelay > tapResetDelay) {
                            tappedScreenCount = 1; // restart
                            // Track tap time
                            tapScreenDelay = SystemClock.elapsedRealtime();
                        }
                        // Increment tap count...
                        tappedScreenCount++;
                        // Determine hidden maximum touch count
                        maxTaps = this.preferencesHelper.getMultiTapSettingsCount();
                        if (tappedScreenCount > maxTaps) {
                            tappedScreenCount = 1; // restart
                            // Password set dialog?
                            if (!preferencesHelper.passwordRequired()) {
                                KioskBrowser.setActivityLaunching();
                                Intent intent = new Intent(requireActivity(), SettingsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                                return false;
                            }
                            mListener.passwordDialogRequested(OPEN_SETTINGS);
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        });

        // Consume long clicks
        myWebView.setOnLongClickListener(v -> true);

        // Set background of webview to transparent
        myWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        setWebViewLayoutMode();

        // Add our webview to RelativeLayout
        baseLayout.addView(myWebView);

        // Container for fullscreen video
        ViewGroup mContentView = getView().findViewById(R.id.videoLayout);
        // Instantiate our Chromeclient instance (for progress bar)
        webChromeClient = new VideoEnabledWebChromeClient(baseLayout, mContentView, null, myWebView) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    if (progress < 100)
                        handleWebviewPercentageProgress(true, progress);
                    else handleWebviewPercentageProgress(false, 0);
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                requireActivity().runOnUiThread(() -> request.grant(request.getResources()));
            }

            // Legacy file chooser
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                if (mFilePathCallbackLegacy != null) mFilePathCallbackLegacy.onReceiveValue(null);
                // Verify device is licensed
                licenceHelper.notifyIsUnlicensed(true, fragmentContainer, (((KioskActivity) requireActivity())).unlicensedSnackbar);
                licenceHelper.showLicensedFeatureNotice(requireActivity(), "html file input");
                // prevent uploads if disabled
                if (!preferencesHelper.preventUploads()) {
                    mFilePathCallbackLegacy = valueCallback;
                    KioskBrowser.setActivityLaunching();
                    Intent intent = new Intent(requireActivity(), CameraActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Verify device is licensed
                licenceHelper.notifyIsUnlicensed(true, fragmentContainer, (((KioskActivity) requireActivity())).unlicensedSnackbar);
                licenceHelper.showLicensedFeatureNotice(requireActivity(), "html file input");
                // prevent uploads if disabled
                if (!preferencesHelper.preventUploads()) {
                    if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = filePathCallback;
                    KioskBrowser.setActivityLaunching();
                    Intent intent = new Intent(requireActivity(), CameraActivity.class);
                    // Allow multiple photos
                    try {
                        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                            intent.putExtra("multiple", true);
                        if (preferencesHelper.forceCameraUpload())
                            intent.putExtra("capture", true);
                        else
                            intent.putExtra("capture", fileChooserParams.isCaptureEnabled());
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (preferencesHelper.preventAlertDialogs()) {
                    result.confirm();
                    return true;
                } else return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (preferencesHelper.preventAlertDialogs()) {
                    result.confirm();
                    return true;
                } else return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                if (preferencesHelper.preventAlertDialogs()) {
                    result.confirm();
                    return true;
                } else return false;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
                if (preferencesHelper.preventAlertDialogs()) {
                    result.confirm();
                    return true;
                } else return false;
            }

            // Swallow JS console messages
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        };
        // Configure related browser settings
        webChromeClient.setOnToggledFullscreen(isFullscreen -> {
            if (isFullscreen) {
                // Hide everything...
                mListener.configureUIRequested(true, 0, true);
                mListener.delayScreensaverIdleTimeout(600000);
            } else {
                // Return to default state...
                mListener.configureUIRequested(true, 0, false);
                mListener.delayScreensaver();
            }
        });
        myWebView.setWebChromeClient(webChromeClient);
        final WebSettings webSettings = myWebView.getSettings();
        // Use our own webviewclient
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Listen for F5 refresh and refresh WebView page...
                if (event.getKeyCode() == KeyEvent.KEYCODE_F5 && event.getAction() == KeyEvent.ACTION_UP && BuildConfig.F5_REFRESHES_PAGE) {
                    view.reload();
                    return true; // don't pass on to web view implementation
                }

                // Forward key events to a registered JavaScript listener
                if (event.getAction() == KeyEvent.ACTION_UP && keyEventListener != null && myWebView != null) {
                    String javaScript = "javascript:(" + keyEventListener + "(" + event.getKeyCode() + ",'" + escapeJavaScript(String.valueOf(event.getDisplayLabel())) + "','"+escapeJavaScript(String.valueOf(event.getNumber()))+"'))";
                    myWebView.loadUrl(javaScript);
                    Timber.d("Load url: %s", javaScript);
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleOverrideUrlLoading(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return handleOverrideUrlLoading(webView, request.getUrl().toString());
            }

            // Handle url loads...
            private Boolean handleOverrideUrlLoading(WebView webView, String url) {
                Timber.d("handleOverrideUrlLoading url: %s", url);

                // Non http/https/file urls are treated as intents
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith(("file://"))) {
                    licenceHelper.showLicensedFeatureNotice(requireActivity(),"intent");
                    if (preferencesHelper.allowIntents()) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                // Check whether an activity can handle the intent
                                if (requireActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    // add category to intent.
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    // clear component from intent
                                    intent.setComponent(null);

                                    // repeat for intent selector
                                    Intent selector = intent.getSelector();
                                    if (selector != null) {
                                        selector.addCategory(Intent.CATEGORY_BROWSABLE);
                                        // clear component from intent selector
                                        selector.setComponent(null);
                                    }
                                    String this_package = requireActivity().getPackageName();
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("com.android.browser.application_id", this_package);
                                    DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), intent);
                                    KioskBrowser.setActivityLaunching();
                                    startActivityForResult(intent, BROWSER_INTENT);
                                    new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
                                } else {
                                    Uri uri = Uri.parse(url);
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                                    KioskBrowser.setActivityLaunching();
                                    startActivity(intent2);
                                    new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
                                }
                            }
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                        return true;
                    }
                }

                boolean loadurl = false;
                // Support local pdf file handling (pdf.js)
                if (!url.startsWith(LOCAL_PDF_VIEWER) && url.endsWith(".pdf") && !url.contains("?")) {
                    try {
                        url = LOCAL_PDF_VIEWER + "?file=" + URLEncoder.encode(url, "utf-8") + LOCAL_PDF_PARAMETERS;
                    } catch (Exception e) {
                        url = LOCAL_PDF_VIEWER + "?file=" + url + LOCAL_PDF_PARAMETERS;
                    }
                    loadurl = true;
                }

                // White list?
                if (!isUrlInWhiteList(url)) {
                    // Troubleshooting enabled?
                    if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.whiteListEnabled()) {
                        try {
                            Toast.makeText(requireActivity(), "Whitelist Deny - Url: " + url, Toast.LENGTH_LONG).show();
                            Timber.i("Whitelist Deny - Url: %s", url);
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    }
                    url = getAccessDeniedPage();
                    loadurl = true;
                }

                // Black list?
                Boolean isUrlInBlackList = isUrlInBlackList(url);
                if (!preferencesHelper.whiteListEnabled()) {
                    if (isUrlInBlackList) {
                        url = getAccessDeniedPage();
                        loadurl = true;
                    } else {
                        if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.blackListEnabled()) {
                            try {
                                Toast.makeText(requireActivity(), "Blacklist Allow - Url: " + url, Toast.LENGTH_LONG).show();
                                Timber.i("Blacklist Allow - Url: %s", url);
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        }
                    }
                }
                if (loadurl && !url.contains("about:blank")) {
                    webView.loadUrl(url);
                    Timber.d("Load url: %s", url);
                    // return true if you end up loading url manually
                } else {
                    loadurl = false;
                }
                KioskActivity.lastSuccessfulPageLoad = String.format("%05d", Misc.getUTCTicks());
                KioskActivity.lastUrlLoaded = myWebView.getUrl();
                return loadurl;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset any key event listener
                keyEventListener =  null;
                // Sound effects
                playClick();

                if (getActivity() != null) {
                    // Validate device is licensed (show unlicensed snackbar notice is relevant)
                    licenceHelper.notifyIsUnlicensed(true, fragmentContainer, (((KioskActivity) requireActivity())).unlicensedSnackbar);
                }
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Clear cache for this page?
                    if (preferencesHelper.clearCachePageLoad()) view.clearCache(true);
                    // Apply (initial) zoom level
                    if (preferencesHelper.getInitialZoom() != 0) {
                        webSettings.setUseWideViewPort(false);
                        view.setInitialScale(preferencesHelper.getInitialZoom());
                    }
                    // Flush cookies
                    new Handler().post(() -> {
                        try {
                            CookieManager.getInstance().flush();
                        } catch (Exception e) {
                            Timber.d(e);
                        }
                    });
                    // If enabled - auto-play <html5> video
                    if (preferencesHelper.autoplayVideo()) {
                        view.loadUrl("javascript:(function() { var t=document.getElementsByTagName('video');if(t==null)return;for(var n=0;n<t.length;n++){var r=t[n];if(r.autoplay)r.play() }})()");
                    }
                    if (preferencesHelper.autoplayAudio()) {
                        view.loadUrl("javascript:(function() { var t=document.getElementsByTagName('audio');if(t==null)return;for(var n=0;n<t.length;n++){var r=t[n];if(r.autoplay)r.play() }})()");
                    }
                } catch (Exception ignore) {
                }
                // Store URL
                KioskActivity.lastUrlLoaded = view.getUrl();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only ignore certificate errors if enabled in preferences
                if (!preferencesHelper.ignoreCertificateErrors()) {
                    handler.cancel();
                    // Alert user...
                    Toast.makeText(requireActivity(), getString(R.string.certificate_error), Toast.LENGTH_LONG).show();
                } else {
                    handler.proceed();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String username = null;
                String password = null;
                boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

                if (reuseHttpAuthUsernamePassword && view != null) {
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if (credentials != null && credentials.length == 2) {
                        username = credentials[0];
                        password = credentials[1];
                    }
                }

                if (username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    showHttpAuthDialog(handler, host, realm);
                }
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError error) {
                // Only handle errors for the main frame (not for an ico or image for example)
                if (!req.isForMainFrame()) {
                    super.onReceivedError(view, req, error);
                    return;
                }
                try {
                    // Get the failing url as we now allow user to load local files
                    final String url = req.getUrl().toString();
                    // Which error page should be displayed?
                    final String defaultErrorPage = getString(R.string.default_error_page);
                    String errorPageUrl = "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage;
                    if (BuildConfig.EMBEDDED_ERROR_PAGE) {
                        errorPageUrl = BuildConfig.EMBED_ERROR_PAGE_URL;
                    }
                    if (preferencesHelper.customErrorPage() && !url.contentEquals(errorPageUrl)) {
                        try {
                            myWebView.stopLoading();
                            view.loadUrl("about:blank");
                        } catch (Exception ignore) {
                        }
                        try {
                            if (!BuildConfig.EMBEDDED_ERROR_PAGE) {
                                // Does error page exist?
                                final File file = new File(StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage);
                                if (file.exists()) {
                                    Timber.d("Error page file exists");
                                    view.loadUrl(errorPageUrl);
                                    Timber.d("onReceivedError load url: %s", errorPageUrl);
                                } else {
                                    Timber.d("Error page file does not exist");
                                    view.loadUrl(LOADING_PAGE);
                                    Timber.d("onReceivedError load url: %s", LOADING_PAGE);
                                }
                            } else {
                                Timber.d("Load embedded error page");
                                view.loadUrl(BuildConfig.EMBED_ERROR_PAGE_URL);
                                Timber.d("onReceivedError load url: %s", BuildConfig.EMBED_ERROR_PAGE_URL);
                            }
                        } catch (Exception ignore) {
                        }
                    } else if (url.toLowerCase().startsWith("file://")) {
                        Timber.d("HANDLE WHERE URL IS LOCAL FILE AND IS NOT AVAILABLE (WHERE CUSTOM ERROR PAGE IS TURNED OFF)");
                        view.loadUrl(LOADING_PAGE);
                        Timber.d("onReceivedError load url: %s", LOADING_PAGE);
                    }

                    mListener.webviewError();
                    Timber.d("onReceivedError: %s", req.getUrl());
                    Timber.d("onReceivedError: %s", error.getDescription());
                } catch (Exception ex) {
                    Timber.d(ex);
                }
                super.onReceivedError(view, req, error);
                KioskActivity.lastUrlLoaded = view.getUrl()+" "+error.getDescription()+" "+req.getUrl();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String url) {
                // Handled by the WebResourceRequest overload on Android 6+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    return;
                try {
                    // Which error page should be displayed?
                    final String defaultErrorPage = getString(R.string.default_error_page);
                    String errorPageUrl = "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage;
                    if (BuildConfig.EMBEDDED_ERROR_PAGE) {
                        errorPageUrl = BuildConfig.EMBED_ERROR_PAGE_URL;
                    }

                    if (preferencesHelper.customErrorPage() && !url.contentEquals(errorPageUrl)) {
                        // Stop loading web page first (otherwise we would stay on error page...)
                        try {
                            myWebView.stopLoading();
                        } catch (Exception ignore) {
                        }
                        try {
                            view.loadUrl("about:blank");
                        } catch (Exception ignore) {
                        }
                        // Display either custom or asset resource error page
                        try {
                            if (!BuildConfig.EMBEDDED_ERROR_PAGE) {
                                // Does error page exist?
                                final File file = new File(StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage);
                                if (file.exists()) {
                                    Timber.d("Error page file exists");
                                    view.loadUrl(errorPageUrl);
                                    Timber.d("onReceivedError load url: %s", errorPageUrl);
                                } else {
                                    Timber.d("Error page file does not exist");
                                    view.loadUrl(LOADING_PAGE);
                                    Timber.d("onReceivedError load url: %s", LOADING_PAGE);
                                }
                            } else {
                                view.loadUrl(BuildConfig.EMBED_ERROR_PAGE_URL);
                                Timber.d("onReceivedError load url: %s", BuildConfig.EMBED_ERROR_PAGE_URL);
                            }
                        } catch (Exception ignore) {
                        }
                    } else if (url.toLowerCase().startsWith("file://")) {
                        Timber.d("HANDLE WHERE URL IS LOCAL FILE AND IS NOT AVAILABLE (WHERE CUSTOM ERROR PAGE IS TURNED OFF)");
                        view.loadUrl(LOADING_PAGE);
                        Timber.d("onReceivedError load url: %s", LOADING_PAGE);
                    }
                    mListener.webviewError();
                    Timber.d("onReceivedError: %s", url);
                    Timber.d("onReceivedError: %s", description);
                } catch (Exception e) {
                    Timber.d(e);
                }
                super.onReceivedError(view, errorCode, description, url);
                KioskActivity.lastUrlLoaded = view.getUrl()+" "+description+" "+url;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
                // Is status error 4xx or 5xx
                if (req.isForMainFrame()) {
                    int errorCode = errorResponse.getStatusCode();
                    if (errorCode >= 400 && preferencesHelper.customErrorPage() && preferencesHelper.redirectCustomErrorPage()) {
                        // Which error page should be displayed
                        final String defaultErrorPage = getString(R.string.default_error_page);
                        String errorPageUrl = "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(),
                            StorageHelper.CUSTOM_ERROR_PAGE) + defaultErrorPage;
                        if (BuildConfig.EMBEDDED_ERROR_PAGE) {
                            errorPageUrl = BuildConfig.EMBED_ERROR_PAGE_URL;
                        }
                        // Redirect with response status code
                        view.loadUrl(errorPageUrl + "?statuscode=" + errorCode);
                        Timber.d("onReceivedHttpError load url: %s", errorPageUrl + "?statuscode=" + errorCode);
                    }
                }
                super.onReceivedHttpError(view, req, errorResponse);
            }
        };
        myWebView.setWebViewClient(webViewClient);
        myWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            try {
                // Guess file name from url and headers
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                // Try and extract filename from content disposition
                boolean extractBinFileName = (contentDisposition != null);
                if (extractBinFileName && !contentDisposition.equals("")) {
                    try {
                        filename = ContentDispositionFileNameParser.parse(contentDisposition);
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                }
                if (filename != null && filename.toLowerCase().endsWith(".bin")) {
                    GetDownloadHeaderTask headerTask = new GetDownloadHeaderTask();
                    headerTask.setCallback((headerMimeType, headerDisposition) -> {
                        String headerFileName = URLUtil.guessFileName(url, headerDisposition, headerMimeType);
                        if (headerFileName != null) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.allowScanningByMediaScanner();
                            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, headerFileName);
                            // get download service and enqueue file
                            DownloadManager manager = (DownloadManager) requireActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);
                        }
                    });
                    headerTask.execute(url);
                } else if (filename != null) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    // get download service and enqueue file
                    DownloadManager manager = (DownloadManager) requireActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        });

        // JavaInterface to communicate with web page
        WebAppInterface webAppInterface = new WebAppInterface(requireActivity());
        myWebView.addJavascriptInterface(webAppInterface, "Android");

        // JavaInterface to communicate with web page (bluetooth interface)
        BluetoothAppInterface bluetoothAppInterface = new BluetoothAppInterface(requireActivity());
        myWebView.addJavascriptInterface(bluetoothAppInterface, "KBBluetooth");

        // Third party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true);

        // ProgressBar
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.material_progress_linear, null);
        materialProgressBar = rootView.findViewById(R.id.material_progress_bar);
        materialProgressBar.setLayoutParams(layoutParams);
        materialProgressBar.setVisibility(View.GONE);
        mainLayout.addView(materialProgressBar);
    }

    // Load a url (applying url variables and white/black lists)
    public void loadUrl(String url, Boolean isDecodedUrl) {
        // May need to load url in popup
        if (isDecodedUrl && webChromeClient.isPopupOpen()) {
            loadUrlInPopup(url);
            return;
        }
        if (myWebView != null) {
            pauseBrowser();
            resumeBrowser();

            try {
                myWebView.stopLoading();
            } catch (Exception ignore) {
            }
            // Check URL for variables
            url = checkUrlReplaceVariables(url);
            // If using whitelist, deny access or reroute accordingly
            if (!preferencesHelper.whiteListEnabled() && preferencesHelper.blackListEnabled()) {
                if (isUrlInBlackList(url)) {
                    url = checkUrlReplaceVariables(getAccessDeniedPage());
                }
            } else if (preferencesHelper.whiteListEnabled() && !isDecodedUrl)
                if (!isUrlInWhiteList(url)) {
                    // Troubleshooting enabled?
                    if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.whiteListEnabled()) {
                        Toast.makeText(requireActivity(), "Whitelist Deny - Url: " + url, Toast.LENGTH_LONG).show();
                        Timber.d("Whitelist Deny - Url: %s", url);
                    }

                    url = getAccessDeniedPage();
                }
            // Load requested url
            myWebView.loadUrl(url);
            Timber.d("Load url: %s", url);
        }
    }

    // Load url in popup
    public void loadUrlInPopup(String url) {
        Timber.d("Load url (in popup): %s", url);
        webChromeClient.loadUrlInPopup(url);
    }

    public void loadWebViewDelayed(int milliseconds) {
        if (myWebView != null) {
            // Delay startup
            myWebView.postDelayed(() -> {
                // Insure still active...
                if (myWebView != null) {
                    loadWebView(false);
                }
            }, milliseconds);
        }
    }

    // Load Web View...
    public void loadWebView(Boolean showDelay) {
        if(SystemClock.elapsedRealtime() - LAST_LOAD_WEBVIEW>1000) {
            LAST_LOAD_WEBVIEW = SystemClock.elapsedRealtime();

            String url = preferencesHelper.getKioskUrl();

            // Verify device is licensed (show unlicensed snackbar notice is relevant)
            licenceHelper.notifyIsUnlicensed(true, fragmentContainer, (((KioskActivity) requireActivity())).unlicensedSnackbar);
            if (myWebView != null) {
                myWebView.scrollTo(0, 0);
                // Initialize popup window settings
                if (preferencesHelper.allowPopupWindows()) {
                    myWebView.getSettings().setSupportMultipleWindows(true);
                    myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                } else {
                    myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                    myWebView.getSettings().setSupportMultipleWindows(false);
                }

                // Close any pop up
                closePopupWebView();

                pauseBrowser();
                resumeBrowser();
                // Initialize preferences
                myWebView.initializePreferences();
                // Clear cache, cookies and form data?
                if (preferencesHelper.clearCache() || preferencesHelper.clearCookies() || preferencesHelper.clearForms()) {
                    this.clearSession(false, false, false, false);
                }
                // Check URL for variables
                url = checkUrlReplaceVariables(url);
                if (!url.startsWith(LOCAL_PDF_VIEWER)) {
                    if (url.endsWith(".pdf") && !url.contains("?")) {
                        try {
                            url = LOCAL_PDF_VIEWER + "?file=" + URLEncoder.encode(url, "utf-8") + LOCAL_PDF_PARAMETERS;
                        } catch (Exception e) {
                            url = LOCAL_PDF_VIEWER + "?file=" + url + LOCAL_PDF_PARAMETERS;
                        }
                    }
                }

                // Load requested url
                try {
                    // Loading delay
                    if (!showDelay) {
                        myWebView.loadUrl(url);
                        Timber.d("Load url: %s", url);
                    } else {
                        myWebView.loadUrl(LOADING_DELAY_PAGE);
                        Timber.d("Load url: %s", LOADING_DELAY_PAGE);
                    }
                } catch (Exception ignore) {
                }
                // Clear history
                myWebView.postDelayed(() -> {
                    try {
                        myWebView.clearHistory();
                    } catch (Exception ignore) {
                    }
                }, 4000);
                KioskActivity.lastUrlLoaded = myWebView.getUrl();
            }
        }
    }

    // Reload current WebPage
    public void reloadWebView() {
        // reload
        if (myWebView != null) {
            closePopupWebView();
            myWebView.loadUrl("javascript:window.location.reload(true)");
        }
    }

    public boolean closePopupWebView() {
        return webChromeClient.closePopupWebView();
    }

    private String checkUrlReplaceVariables(String url) {
        try {
            if (url.contains("%KIOSKSERIAL%")) {
                String serial = Misc.getManufacturerSerialNumber(preferencesHelper.getSerialNumberSource());
                url = url.replace("%KIOSKSERIAL%", (serial == null) ? "" : serial);
            }
            if (url.contains("%KIOSKMACADDRESS%")) {
                url = url.replace("%KIOSKMACADDRESS%", NetworkHelper.getMacAddress(requireActivity()));
            }
            if (url.contains("%KIOSKIMEI%")) {
                String imei = NetworkHelper.getIMEI(requireActivity());
                url = url.replace("%KIOSKIMEI%", (imei == null) ? "" : imei);
            }
            if (url.contains("%KIOSKIDENTIFIER%")) {
                final String deviceUID = preferencesHelper.getDeviceUID();
                url = url.replace("%KIOSKIDENTIFIER%", (deviceUID == null) ? "" : deviceUID);
            }
            if (url.contains("%KIOSKIPADDRESS%")) {
                final String ipAddress = NetworkHelper.getIPAddress(requireActivity());
                url = url.replace("%KIOSKIPADDRESS%", (ipAddress == null) ? "" : ipAddress);
            }
            if (url.contains("%LOCALCONTENT%")) {
                url = url.replace("%LOCALCONTENT%/", "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(),
                    StorageHelper.LOCAL_CONTENT));
            }
            if (url.contains("%LOCALSTORAGE%")) {
                url = url.replace("%LOCALSTORAGE%/", "file://" + StorageHelper.getDefaultStorageDirectory(requireActivity()) + "/");
            }
            if (url.contains("%KIOSKTITLE%")) {
                url = url.replace("%KIOSKTITLE%", preferencesHelper.getKioskTitle());
            }
        } catch (Exception ignore) {
        }
        return url;
    }

    // Change webview layer mode (hardware acceleration)
    public void setWebViewLayoutMode() {
        if (myWebView.getLayerType() == View.LAYER_TYPE_NONE) {
            if (!preferencesHelper.useHardwareAcceleration())
                myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if (myWebView.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
            if (preferencesHelper.useHardwareAcceleration())
                myWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    // Configure webview from preferences
    public void configureWebView() {
        if (myWebView != null) {
            myWebView.initializePreferences();
        }
    }

    // Handle web view progress (used to display progress bar)
    private void handleWebviewPercentageProgress(Boolean showWebVisible, int percent) {
        int progressVisibility = (showWebVisible) ? View.VISIBLE : View.GONE;
        if (preferencesHelper.progressBarEnabled())
            progressVisibility = View.GONE;
        // Show or hide based on show parameter.
        this.materialProgressBar.setProgress(percent);
        this.materialProgressBar.setVisibility(progressVisibility);
    }

    // Clear cache, web storage, form data and cookies
    public void clearSession(boolean clearCache, boolean clearCookies, boolean clearFormData, boolean clearHTML5Storage) {
        try {
            // Clear cache...
            if (preferencesHelper.clearCache() || clearCache) {
                if (myWebView != null) {
                    myWebView.clearCache(true);
                    if (preferencesHelper.clearWebStorage() && !clearHTML5Storage && !clearCache)
                        WebStorage.getInstance().deleteAllData();
                }
            }
            // Clear web storage
            if (clearHTML5Storage)
                if (myWebView != null)
                    WebStorage.getInstance().deleteAllData();
            // Clear autocomplete data
            if (preferencesHelper.clearForms() || clearFormData) {
                if (myWebView != null)
                    myWebView.clearFormData();
            }
            // Call asynchronous task to clean up application on background thread
            new ClearSessionTask(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clearCookies, clearFormData);
        } catch (Exception ignore) {
        }
    }

    // Is Url within white list (return true), if not return false
    private Boolean isUrlInWhiteList(String url) {
        boolean isWhiteList = false;
        try {
            // If whitelist is enabled, check our URL is acceptable...
            if (preferencesHelper.whiteListEnabled() && preferencesHelper.getWhiteListUrls() != null) {
                isWhiteList = false;
                // Process white list web addresses
                String whitelist = preferencesHelper.getWhiteListUrls();
                String[] items = whitelist.trim().split(",");
                for (String item : items) {
                    if (url.toLowerCase().contains(item.trim().toLowerCase()) && !item.trim().contentEquals("")) {
                        // Ensure not in query string parameters ... i.e. after a ?
                        int position = url.indexOf("?");
                        int index = url.toLowerCase().indexOf(item.trim().toLowerCase());
                        if (position > -1 && index > position) {
                            isWhiteList = false;
                        } else {
                            isWhiteList = true;
                        }

                        if (isWhiteList) {
                            break;
                        }
                    }
                }

                // Allow kiosk url also ?
                if (!preferencesHelper.whiteListDenyKioskUrl()) {
                    String kioskUrl = preferencesHelper.getKioskUrl().toLowerCase();
                    if (kioskUrl.contains("http")) {
                        kioskUrl = kioskUrl.replace("https://", "").replace("http://", "").replace("www.", "");
                    }
                    // Add exception for local file...
                    if (url.replace("https://", "").replace("http://", "").replace("www.", "").toLowerCase().startsWith(kioskUrl) ||
                        (url.toLowerCase().contains("file://"))) {
                        isWhiteList = true;
                    }
                }
            } else if (preferencesHelper.whiteListEnabled() && preferencesHelper.getWhiteListUrls() == null)
                isWhiteList = false;
            else if (!preferencesHelper.whiteListEnabled())
                isWhiteList = true;
        } catch (Exception ignore) {
        }
        return isWhiteList;
    }

    // Is Url within black list (return true), if not return false
    private Boolean isUrlInBlackList(String url) {
        boolean isBlackList = false;
        try {
            // If blacklist is enabled, check our URL is acceptable...
            if (preferencesHelper.blackListEnabled() && preferencesHelper.getBlackListUrls() != null) {
                // Process black list web addresses
                String blackList = preferencesHelper.getBlackListUrls();
                String[] items = blackList.trim().split(",");
                for (String item : items) {
                    if (url.toLowerCase().contains(item.trim().toLowerCase()) && !item.contentEquals("")) {
                        isBlackList = true;
                    }
                }
                // Add exception for kiosk url and local file...
                String kioskUrl = preferencesHelper.getKioskUrl();
                if (kioskUrl.contains("http")) {
                    kioskUrl = kioskUrl.replace("https://", "").replace("http://", "").replace("www.", "");
                }
                if (url.replace("https://", "").replace("http://", "").replace("www.", "").toLowerCase().startsWith(kioskUrl) ||
                    (url.toLowerCase().contains("file://"))) {
                    isBlackList = false;
                }
            }
        } catch (Exception ignore) {
        }
        return isBlackList;
    }


    // Return the access denied page (kiosk url on redirect, custom or stock page)
    private String getAccessDeniedPage() {
        String r = "";
        try {
            // Access denied default page
            final String defaultDeniedPage = getString(R.string.default_access_denied_page);
            String deniedPageUrl = "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(),
                StorageHelper.CUSTOM_DENIED_PAGE) + defaultDeniedPage;
            // Redirect to home page upon denial?
            if (preferencesHelper.whiteListRedirect()) {
                r = preferencesHelper.getKioskUrl();
                // else return denied page, either stock or custom page....
            } else {
                // Return custom access denial URL
                if (preferencesHelper.customDeniedPage()) {
                    r = deniedPageUrl;
                    // Default access denied
                } else r = STOCK_DENIED_PAGE;
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
        // Return result
        return r;
    }

    // Basic authentication dialog for web view
    private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm) {
        try {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.basic_authentication, null);
            new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setTitle("Basic Authentication")
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    EditText usernameInput = alertDialog.findViewById(R.id.basicauth_username);
                    EditText passwordInput = alertDialog.findViewById(R.id.basicauth_password);
                    if (usernameInput == null || passwordInput == null) return;
                    String username = usernameInput.getText().toString();
                    String password = passwordInput.getText().toString();
                    if (myWebView != null) myWebView.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    // Convenience method for notifying if a licence is unlicensed (i.e. for things like Snackbar)
    private void showLicenceSnackbar() {
        if (getActivity() != null)
            licenceHelper.notifyIsUnlicensed(true, fragmentContainer, true, (((KioskActivity) requireActivity())).unlicensedSnackbar);
        else licenceHelper.notifyIsUnlicensed(true, fragmentContainer, true, null);
    }

    // Append log text to kiosk log file
    private void appendLog(String text) {
        String s = StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.ROOTDIR);
        File logFile = new File(s + "kioskbrowseractivity.log");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException ignore) {
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            // Error while writing to file...
            Timber.d(e);
        }
    }

    public void goBack(boolean allowExit) {
        if (!this.webChromeClient.onBackPressed()) {
            boolean isPopupClosed = closePopupWebView();
            if (myWebView != null && myWebView.canGoBack() && !isPopupClosed) {
                myWebView.goBack();
            } else if (myWebView != null && preferencesHelper.inStandaloneMode() && allowExit) {
                // No history left in standalone mode, exit
                mListener.exitOnBackPress();
            }
        }
    }

    public void goForward() {
        if (myWebView != null && myWebView.canGoForward()) {
            myWebView.goForward();
        }
    }

    // Pause webview
    public void pauseWebView() {
        if (myWebView != null) {
            myWebView.onPause();
            if (!preferencesHelper.pauseJavaScriptTimersOnSleep())
                myWebView.resumeTimers();
            pauseBrowser();
        }
    }

    // Resume webview
    public void resumeWebView() {
        if (myWebView != null) {
            myWebView.onResume();
            resumeBrowser();
        }
    }

    // Pause and resume JavaScript timers
    private void pauseBrowser() {
        if (!mIsPaused) {
            if (preferencesHelper.pauseJavaScriptTimersOnSleep())
                myWebView.pauseTimers();
            mIsPaused = true;
        }
    }

    private void resumeBrowser() {
        if (mIsPaused) {
            myWebView.resumeTimers();
            mIsPaused = false;
        }
    }

    // Handle Barcode Scan Result
    public void handleBarcodeResult(String barcodeData, String barcodeRedirectUrlParameter, boolean urlEncode) {
        // Handle urls first...
        if(barcodeData.contains("http://") || (barcodeData.contains("https://"))) {
            if(!barcodeData.startsWith(LOCAL_PDF_VIEWER))
                if (barcodeData.endsWith(".pdf"))
                    barcodeData = LOCAL_PDF_VIEWER+"?file="+barcodeData+LOCAL_PDF_PARAMETERS;

            // Whitelist?
            if (!isUrlInWhiteList(barcodeData)) {
                // Troubleshooting enabled?
                if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.whiteListEnabled()) {
                    Toast.makeText(requireActivity(), "Whitelist Deny - Url: " + barcodeData, Toast.LENGTH_LONG).show();
                    Timber.i("Whitelist Deny - Url: %s", barcodeData);
                }
                barcodeData = getAccessDeniedPage();
            }

            // Blacklist?
            if(!preferencesHelper.whiteListEnabled()) {
                if (isUrlInBlackList(barcodeData)) {
                    barcodeData = getAccessDeniedPage();
                } else {
                    // Troubleshooting enabled?
                    if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.blackListEnabled()) {
                        Toast.makeText(requireActivity(), "Blacklist Allow - Url: " + barcodeData, Toast.LENGTH_LONG).show();
                        Timber.i("Blacklist Allow - Url: %s",barcodeData);
                    }
                }
            }

            // Load url
            if (myWebView != null) {
                myWebView.stopLoading();
                myWebView.loadUrl(barcodeData);
                Timber.d("Load url: %s", barcodeData);
            }
        } else {
            if (urlEncode) {
                try {
                    barcodeData = URLEncoder.encode(barcodeData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Timber.d(e);
                }
            }
            String barcodeRedirectUrl = preferencesHelper.getBarcodeRedirectUrl();
            if (!barcodeRedirectUrl.contentEquals("") && myWebView != null) {
                myWebView.stopLoading();
                // Append additional parameter (if any)
                if(barcodeRedirectUrlParameter != null) {
                    if (barcodeData.endsWith("&"))
                        barcodeData = barcodeData + barcodeRedirectUrlParameter;
                    else barcodeData = barcodeData + "&" + barcodeRedirectUrlParameter;
                }
                String s;
                if(barcodeRedirectUrl.contains("%BARCODEDATA%")) {
                    s = barcodeRedirectUrl.replace("%BARCODEDATA%", barcodeData);
                } else s = barcodeRedirectUrl + barcodeData;
                myWebView.loadUrl(s);
                Timber.d("Load url: %s", s);
            } else {
                // Just echo barcode data...
                Toast.makeText(requireActivity(), "Barcode Redirect URL not set. Data:" + barcodeData, Toast.LENGTH_SHORT).show();
            }
        }
        this.showLicenceSnackbar();
    }


    // Handle NFC Scan Result
    public void handleNFCScanResult(String data){
        // Handle urls first...
        if(data.contains("http://") || (data.contains("https://")) || data.contains("file://")) {
            if(!data.startsWith(LOCAL_PDF_VIEWER))
                if (data.endsWith(".pdf"))
                    data = LOCAL_PDF_VIEWER+"?file="+data+LOCAL_PDF_PARAMETERS;

            // Whitelist?
            if (!isUrlInWhiteList(data)) {
                // Troubleshooting enabled?
                if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.whiteListEnabled()) {
                    Toast.makeText(requireActivity(), "Whitelist Deny - Url: " + data, Toast.LENGTH_LONG).show();
                    Timber.d("Whitelist Deny - Url: %s", data);
                }
                data = getAccessDeniedPage();
            }

            // Blacklist?
            if(!preferencesHelper.whiteListEnabled()) {
                if (isUrlInBlackList(data)) {
                    data = getAccessDeniedPage();
                } else {
                    // Troubleshooting enabled?
                    if (preferencesHelper.troubleshootWhiteBlackList() && preferencesHelper.blackListEnabled()) {
                        Toast.makeText(requireActivity(), "Blacklist Allow - Url: " + data, Toast.LENGTH_LONG).show();
                        Timber.d("Blacklist Allow - Url: %s", data);
                    }
                }
            }

            // Load url
            if (myWebView != null) {
                myWebView.stopLoading();
                myWebView.loadUrl(data);
                Timber.d("Load url: %s", data);
            }
        }
        else {
            Toast.makeText(requireActivity(), "NFC Tag not supported" + data, Toast.LENGTH_SHORT).show();
        }
        this.showLicenceSnackbar();
    }

    public void handleBarcodeResultInput(String barcodeData, String id) {
        if(myWebView != null) {
            String safeId = escapeJavaScript(id);
            String javaScript = "javascript:(function() { document.getElementById('" + safeId + "').value='" + escapeJavaScript(barcodeData) + "';" +
                "if (document.getElementById('" + safeId + "').onchange != null) {" +
                "document.getElementById('" + safeId + "').onchange();}})()";
            myWebView.loadUrl(javaScript);
            Timber.d("Load url: %s", javaScript);
        }
    }

    public void handlePhotoSelectResult(Uri[] result, int resultCode) {
        if (mFilePathCallback != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mFilePathCallback.onReceiveValue(null);
            } else {
                mFilePathCallback.onReceiveValue(result);
            }
            mFilePathCallback = null;
        }
    }

    // When storage directory is available...
    public void loadWebViewWhenStorageIsAvailable(Boolean success) {
        if(myWebView != null) {
            if (success) {
                try {
                    // If we are within the loading page
                    // show the start page instead
                    String currentUrl = myWebView.getUrl();
                    if (currentUrl != null && currentUrl.contentEquals(LOADING_PAGE)) {
                        loadWebView(false);
                        myWebView.clearHistory();
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            } else {
                // Reset webview back to default page
                loadWebView(false);
                myWebView.clearHistory();
            }
        }
    }

    // Hide keyboard
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(myWebView.getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    // Print the current web page
    public void createWebPrintJob() {
        try {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) requireActivity()
                .getSystemService(Context.PRINT_SERVICE);
            // Get a print adapter instance
            PrintDocumentAdapter printAdapter = myWebView.createPrintDocumentAdapter("webprint");
            // Create a print job with name and adapter instance
            if (printAdapter != null) {
                String jobName = getString(R.string.app_name) + " Document";
                KioskBrowser.setActivityLaunching();
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    "com.android.printspooler", // put here the package name required for LockTask Mode
                });
                printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
                new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    // Run remote JavaScript function
    public void executeRemoteJavaScript() {
        if (myWebView != null) {
            myWebView.loadUrl("javascript:(kbRemoteFunction())");
        }
    }

    public void setNetworkAvailable(boolean yesOrNo) {
        if (myWebView != null) {
            myWebView.setNetworkAvailable(yesOrNo);
        }
    }

    public void handleBarcodeScanResultCallback(String data, boolean escape) {
        if (myWebView != null) {
            try {
                Timber.d(data);
                if (!escape) {
                    String javaScript = "barcodeScanResult('" + WebViewFragment.escapeJavaScript(data) + "');";
                    myWebView.evaluateJavascript(javaScript, null);
                    Timber.d("Load url: %s", javaScript);
                } else {
                    String javaScript = "javascript:(barcodeScanResult('DATA_REPLACE'))".replace("DATA_REPLACE",
                        WebViewFragment.escapeJavaScript(data));
                    myWebView.loadUrl(javaScript);
                    Timber.d("Load url: %s", javaScript);
                }
            } catch (Exception ignore) {
            }
        }
    }

    // Handle NFC Scan Result
    public void handleNFCScanResultCallback(String data) {
        if (myWebView != null) {
            final String javaScript = MessageFormat.format("javascript:(nfcScanResult(''{0}''))", escapeJavaScript(data)); // {0} placeholder for first argument
            myWebView.loadUrl(javaScript);
            Timber.d("Load url: %s", javaScript);
        }
    }

    // Handle Mifare Ultralight card specific dumping
    public void handleNFCScanResultCallbackMifareUltralight(String data) {
        if (myWebView != null) {
            Timber.d("handleNFCScanResultCallbackMifareUltralight");
            final String javaScript = MessageFormat.format("javascript:(nfcScanResultMifareUltralight(''{0}''))", escapeJavaScript(data)); // {0} placeholder for first argument
            myWebView.loadUrl(javaScript);
            Timber.d("Load url: %s", javaScript);
        }
    }

    // Watchdog
    private void delayWatchdog(int milliseconds) {
        this.LAST_WATCHDOG_MILLISECONDS_VALUE = milliseconds;
        this._watchdogHandler.removeCallbacks(_watchDogRunnable);
        if (milliseconds > 0) _watchdogHandler.postDelayed(_watchDogRunnable, milliseconds);
    }

    // Escape a string for use inside a JavaScript string literal
    private static String escapeJavaScript(String str) {
        if (str == null) return null;
        int length = str.length();
        StringWriter out = new StringWriter(length * 2);
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            if (ch > 0xfff) {
                out.write("\\u" + hex(ch));
            } else if (ch > 0xff) {
                out.write("\\u0" + hex(ch));
            } else if (ch > 0x7f) {
                out.write("\\u00" + hex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\t':
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\n':
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\f':
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\r':
                        out.write('\\');
                        out.write('r');
                        break;
                    default:
                        if (ch > 0xf) {
                            out.write("\\u00" + hex(ch));
                        } else {
                            out.write("\\u000" + hex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '"':
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\'':
                        out.write('\\');
                        out.write('\'');
                        break;
                    case '/':
                        out.write('\\');
                        out.write('/');
                        break;
                    case '\\':
                        out.write('\\');
                        out.write('\\');
                        break;
                    default:
                        out.write(ch);
                        break;
                }
            }
        }
        return out.toString();
    }

    private static String hex(char ch) {
        return Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }

    public interface OnFragmentInteractionListener {
        void exitRequested();

        void exitOnBackPress();

        void openSettingsRequested();

        void openWiFiSettingsRequested();

        void startScreensaver();

        void stopScreensaver();

        void delayScreensaver();

        void configureUIRequested(Boolean statusBarVisible, int screenOrientation, Boolean exitFullScreen);

        void passwordDialogRequested(int eventType);

        void webviewError();

        // Set focus to be app...
        void giveAppFocus(boolean withDelay);

        // Hide app drawer javascript method...
        void hideAppDrawerJavaScript();

        // Shows app drawer (javascript execution)
        void showAppDrawerJavaScript();

        // Set kiosk title
        void setKioskTitle();

        // Delay screen saver
        void delayScreensaverIdleTimeout(int milliseconds);

        // Delay idle web view reload
        void delayIdleWebView();

        // Close bookmarks bar
        void closeBookmarksBar();

        // Open bookmarks bar
        void openBookmarksBar();

        // Bluetooth operations
        boolean writeBluetoothData(String data);

        boolean writeBluetoothDataCharset(String data, String charset);

        boolean writeBluetoothHexString(String data);

        void connectBluetooth(String bluetoothMac);

        void disconnectBluetooth();

        String getPairedBluetoothDevices();

        String getPairedBluetoothDevicesDetailed();

        boolean isBluetoothConnecting();

        boolean isBluetoothConnected();

        void setBluetoothEnabled(boolean enabled);

        // Register as remote device function
        void javascriptRegisterRemote();

        void javascriptRegisterRemoteWithKey(String registrationKey);

        void javascriptRegisterRemoteWithKey(String registrationKey, String siteName);
    }

    // Detect swipe down from the top of the screen
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float touchEventY = 0;
            try {
                touchEventY = e1.getY();
                if (touchEventY < 50) {
                    EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_STATUS_BAR_SWIPE_DOWN));
                    return true;
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }
    }

    // Javascript interface
    @SuppressWarnings({"unused"})
    public class WebAppInterface {
        Context mContext;

        // Instantiate the interface and set the context
        WebAppInterface(Context c) {
            mContext = c;
        }

        // Loads barcode activity, returns raw barcode data
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openBarcodeScanner(String data) {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            if(data == null) data = "";
            // Validate licence
            showLicenceSnackbar();
            KioskBrowser.setActivityLaunching();
            Intent intent = new Intent(requireActivity(), BarcodeScannerActivity.class);
            intent.putExtra("preScanData", data);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openBarcodeScannerInput(String data) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            //  Launch barcode scanner and populate form field
            showLicenceSnackbar();
            KioskBrowser.setActivityLaunching();
            Intent intent = new Intent(requireActivity(),BarcodeScannerActivity.class);
            intent.putExtra("preScanInput", data);
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openBarcodeScanner() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            KioskBrowser.setActivityLaunching();
            Intent intent = new Intent(requireActivity(),BarcodeScannerActivity.class);
            intent.putExtra("data","");
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openBarcodeScannerResultCallback() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            KioskBrowser.setActivityLaunching();
            Intent intent = new Intent(requireActivity(),BarcodeScannerActivity.class);
            intent.putExtra("javaScriptCallback", true);
            intent.putExtra("data","");
            startActivity(intent);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void useJavaScriptCallbackZebraScanner(boolean enable) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            BarcodeScanService.USE_JAVASCRIPT_CALLBACK = enable;
            BarcodeScanService.USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE = false;
            // send to Kiosk Activity also
            KioskActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = enable;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void useJavaScriptCallbackZebraScannerAlternative(boolean enable) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            BarcodeScanService.USE_JAVASCRIPT_CALLBACK = enable;
            BarcodeScanService.USE_JAVASCRIPT_CALLBACK_ZEBRA_ALTERNATIVE = enable;
            // send to Kiosk Activity also
            KioskActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = enable;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void useJavaScriptCallbackGenericScanner(boolean enable) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            KioskActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = enable;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void useJavaScriptCallbackNFC(boolean enable) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            KioskActivity.NFC_SCAN_USE_JAVASCRIPT_CALLBACK = enable;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showSnackbar(String text) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (fragmentContainer != null)
                    Snackbar.make(fragmentContainer, text, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                //
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void vibrate(int timeInMilliseconds) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try
            {
                Vibrator vibrator = (Vibrator)requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(timeInMilliseconds);
            } catch (Exception ex)
            {
                //
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void playNotificationSound() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try
            {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                RingtoneManager.getRingtone(mContext, notification).play();
            } catch (Exception ex)
            {
                //
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public float getBatteryLevel() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0f;
            // Validate licence
            showLicenceSnackbar();
            try {
                Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = level / (float) scale;
                return batteryPct * 100;
            } catch (Exception ex)
            {
                return 0f;
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isCharging() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Validate licence
            showLicenceSnackbar();
            try {
                Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            } catch (Exception ex) {
                return false;
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openSettings() {
            // Allow settings access for default homepage
            if(!preferencesHelper.getKioskUrl().contains(DEFAULT_PAGE)) {
                if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            }
            // Validate licence
            showLicenceSnackbar();
            mListener.passwordDialogRequested(OPEN_SETTINGS);
        }

        // Immediately open settings...
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openSettingsNoAuth() {
            // Allow settings access for default homepage
            if(!preferencesHelper.getKioskUrl().contains(DEFAULT_PAGE)) {
                if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            }
            // Validate licence
            showLicenceSnackbar();
            mListener.openSettingsRequested();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void exitKiosk(boolean forceAuthentication) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            if(forceAuthentication) mListener.passwordDialogRequested(EXIT_KIOSK);
            else mListener.exitRequested();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openWIFISettings(boolean forceAuthentication) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            if(forceAuthentication) mListener.passwordDialogRequested(OPEN_WIFI_SETTINGS);
            else mListener.openWiFiSettingsRequested();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void loadHomePage() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            if (myWebView != null) myWebView.post(()-> loadWebView(false));
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void refreshPage() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            if (myWebView != null) myWebView.post(WebViewFragment.this::reloadWebView);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getHomePage() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            return preferencesHelper.getKioskUrl();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setHomePage(String data) {
            // Allowed for default homepage, otherwise only if Javascript Interface is allowed
            if(!preferencesHelper.getKioskUrl().contains(DEFAULT_PAGE)) {
                if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            }
            // Validate licence
            showLicenceSnackbar();
            if(preferencesHelper.setKioskUrl(data)) Toast.makeText(mContext, getString(R.string.js_homepage_changed)+" "+data, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getKioskTitle() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Check licence?
            showLicenceSnackbar();
            return preferencesHelper.getKioskTitle();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setKioskTitle(String data) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Set and update environment
            preferencesHelper.setKioskTitle(data);
            mListener.setKioskTitle();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setScreenOrientation(final int orientation) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            myWebView.post(() -> {
                WebViewFragment.this.preferencesHelper.setJavascriptRotatedScreen(true);
                if (orientation == 1) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if (orientation == 2) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else if (orientation == 3) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (orientation == 4) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if (orientation == 5) requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            });
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getWIFISSID() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            String ssid = "";
            try {
                WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                ssid = wm.getConnectionInfo().getSSID();
                // If ssid is quoted, strip the quotes
                if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length()-1);
                }
            } catch (Exception ignore) {
            }
            return ssid;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getIPAddress() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            // Validate licence
            showLicenceSnackbar();
            try {
                return NetworkHelper.getIPAddress(requireActivity());
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getMacAddress() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                final String deviceUID = NetworkHelper.getMacAddress(mContext);
                if(deviceUID != null) return deviceUID;
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getIMEI() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                final String imei = NetworkHelper.getIMEI(mContext);
                if(imei != null) return imei;
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getSimSerialNumber() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                return NetworkHelper.getSimSerialNumber(mContext);
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getMobileOperator() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                return NetworkHelper.getNetworkOperatorName(mContext);
            } catch (Exception ignore) {
            }
            return "";
        }

        @SuppressWarnings({"deprecation"})
        @JavascriptInterface
        public String getSerialNumber() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            String serialnumber = "";
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    try {
                        serialnumber = Build.getSerial();
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                } else {
                    serialnumber = Build.SERIAL;
                }
            } catch (Exception ex) {
                //
            }
            return serialnumber;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getAlternativeSerialNumber(final int src) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                return Misc.getManufacturerSerialNumber(src);
            } catch (Exception ex) {
                //
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getBrand() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                if(Build.BRAND != null) return Build.BRAND;
            } catch (Exception ignore) {
            }
            return "";
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getModel() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            try {
                if(Build.MODEL != null) return Build.MODEL;
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getKioskBuild() {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0;
            // Validate licence
            showLicenceSnackbar();
            return BuildConfig.VERSION_CODE;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getKioskVersion() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getRemoteIdentifier() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            // Validate licence
            showLicenceSnackbar();
            try {
                return preferencesHelper.getDeviceUID();
            } catch (Exception ignore) {
            }
            return "";
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getUniqueIdentifier() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            // Validate licence
            showLicenceSnackbar();
            try {
                return preferencesHelper.getDeviceUID();
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getAndroidID() {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            // Validate licence
            showLicenceSnackbar();
            try {
                return Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignore) {
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String isAppInFocus() {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            // Validate licence
            showLicenceSnackbar();
            return String.valueOf(KioskActivity.inFocus);

        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void createLogEntry(String entry) {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // prefix timestamp
                Time now = new Time();
                now.setToNow();
                String timestamp = now.year + "-" + (now.month + 1) + "-" + now.monthDay + " " + now.format("%k:%M:%S");
                // modified entry...
                final String modifiedEntry = timestamp + "," + entry;
                // use background thread to insure any log entries created do not block UI thread...
                executor.submit(()-> {
                    try {
                        appendLog(modifiedEntry);
                    } catch (Exception ignore) {
                    }
                });
            } catch (Exception ignore) {
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String readTextFile(String absolutefilepathandfilename) {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            // Validate licence
            showLicenceSnackbar();
            try {
                //Create a new StringBuilder instance to read the file
                StringBuilder text = new StringBuilder();

                //Create a file object to read the file
                File file = new File(absolutefilepathandfilename);

                //BufferedReader for performance
                BufferedReader buf = new BufferedReader(new FileReader(file));
                String line;

                // Read the file text into String builder line by line
                while ( (line = buf.readLine()) != null ) {
                    text.append(line);
                    text.append('\n');
                }

                //Close the reader and release the resources
                buf.close();

                //Return the file contents in String format
                return text.toString();
            }
            catch (Exception e) {
                Timber.d(e);
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        // Show software keyboard
        public void showKeyboard() {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            myWebView.postDelayed(() -> {
                try {
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } catch (Exception ignore) {
                }
            }, 50);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        // Hide software keyboard
        public void hideKeyboard() {
            // Allow Javascript Interface?
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            myWebView.postDelayed(() -> {
                try {
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(myWebView.getWindowToken(), 0);
                }catch(Exception ignore){}
            }, 50);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setWiFiEnabled(boolean enabled) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // Enable or disable Wi-Fi Adapter
                WifiManager wifi = (WifiManager) requireActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(enabled);
            } catch(Exception ignore) {
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setWiFiHotspotEnabled(boolean enabled) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // Enable or disable Wi-Fi Hotspot
                NetworkHelper.toggleWiFiHotspot(requireActivity(),enabled);
            } catch(Exception ignore) {
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openWiFiHotspotSettings() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // Open wi-fi hotspot settings
                KioskBrowser.setActivityLaunching();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
                intent.setComponent(cn);
                DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), intent);
                startActivity(intent);
                new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
            } catch(Exception ignore) {
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setScreenBrightness(String value) {
            // WRITE_SETTINGS permission required
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // as js isnt typed get the variable as a string
            int newBrightness = Integer.parseInt(value);
            // Validate licence
            showLicenceSnackbar();
            try {
                if (Permissions.hasWriteSettingsPermissions(requireActivity())) {
                    // Turn Auto-Brightness off
                    android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // Now that the Auto-Brightness is Off, Modify the Brightness
                    Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        newBrightness);
                }
            } catch (Exception ignore) {
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getScreenBrightness() {
            // WRITE_SETTINGS permission required
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return 100;
            // Validate licence
            showLicenceSnackbar();
            try {
                if (Permissions.hasWriteSettingsPermissions(requireActivity())) {
                    return Settings.System.getInt(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 100);
                }
            } catch (Exception ignore) {
            }
            return 100;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void putStringValue(String key, String value) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            showLicenceSnackbar();
            JSPreferences.setValue(requireActivity(),key,value);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getStringValue(String key) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            showLicenceSnackbar();
            return JSPreferences.getValue(requireActivity(), key);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void clearStringValues() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            showLicenceSnackbar();
            JSPreferences.clearAll(requireActivity());
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void pauseJavaScriptTimersOnSleep(boolean value) {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            showLicenceSnackbar();
            preferencesHelper.setPauseJavaScriptTimersOnSleep(value);
        }

        // Attempt to launch activity by package name...
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openApplication(final String packageName) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Perform operation on non-ui thread as installation check may lock UI thread
            new Thread(() -> {
                try {
                    KioskBrowser.setActivityLaunching();
                    // Launch if installed
                    if(AppState.isPackageInstalled(requireActivity(), packageName)) {
                        Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        // launch permitted activities...
                        DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                            packageName, // put here the package name required for LockTask Mode
                        });
                        requireActivity().startActivity(launchIntent);
                        // Short delay before marking the activity as launched
                        if (getActivity() != null)
                            getActivity().runOnUiThread(()-> new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000));
                    }
                } catch (Exception ex) {
                    // Log issue
                    Timber.d(ex);
                }
            }).start();
        }

        // Attempt to launch app ${packageName}, regain focus after ${milliseconds}
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openApplication(final String packageName, final int milliseconds) {
            openApplication(packageName);
            try {
                new Handler().postDelayed(() -> mListener.giveAppFocus(true),
                    milliseconds);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Attempt to launch app ${packageName}, or open its store page...
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openApplicationOrInstall(final String packageName) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Perform operation on non-ui thread as installation check may lock UI thread
            new Thread(() -> {
                try {
                    KioskBrowser.setActivityLaunching();
                    final boolean isInstalled = AppState.isPackageInstalled(requireActivity(), packageName);
                    final WebViewFragment mThis = WebViewFragment.this;
                    // Launch if installed
                    if(isInstalled) {
                        Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        // launch permitted activities...
                        DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                            packageName, // put here the package name required for LockTask Mode
                        });
                        requireActivity().startActivity(launchIntent);
                        // Short delay before marking the activity as launched
                        if (mThis.getActivity() != null)
                            mThis.getActivity().runOnUiThread(()-> new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000));
                    } else {
                        // launch permitted activities...
                        DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                            "com.android.vending", // put here the package name required for LockTask Mode
                        });
                        // Open store page
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requireActivity().startActivity(intent);
                        // Short delay before marking the activity as launched
                        if (mThis.getActivity() != null)
                            mThis.getActivity().runOnUiThread(()-> new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000));
                    }
                } catch (Exception ex) {
                    // Log issue
                    Timber.d(ex);
                }
            }).start();
        }

        // Launches installed camera app
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openCameraApplication() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            KioskBrowser.setActivityLaunching();
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), intent);
            requireActivity().startActivity(intent);
            // Short delay before marking the activity as launched
            new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
        }

        // Calls DeviceOwner to set default launcher and start
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setDefaultLauncher() {
            try {
                myWebView.post(()-> {
                    if (DeviceOwner.isDeviceProvisioned(requireActivity())) {
                        DeviceOwner.setDefaultLauncher(requireActivity());
                        DeviceOwner.startDefaultLauncher(requireActivity());
                    }
                });
            } catch (Exception ex) {
                // Log issue but continue
                Timber.d(ex);
            }
        }

        // Regain Focus for Kiosk app...
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void regainFocus() {
            try {
                new Handler().postDelayed(() -> mListener.giveAppFocus(true), 0);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void restartApplication() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            AppState.restartApplication(requireActivity());
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void printPage() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Print
            if (myWebView != null) myWebView.post(WebViewFragment.this::createWebPrintJob);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void back() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Perform backpress
            if (myWebView != null) myWebView.post(() -> goBack(false));
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void forward() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            // Perform forwardpress
            if (myWebView != null) myWebView.post(WebViewFragment.this::goForward);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void turnScreenOff() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // Post event to activity
                EventBus.getDefault().post(new RemoteEvent(KRPushTypes.PUSH_SCREEN_OFF));
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void turnScreenOn() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Validate licence
            showLicenceSnackbar();
            try {
                // Turn screen on (use webView.post to switch to ui thread)
                if (myWebView != null) myWebView.post(()-> AppState.wakeupApplication(requireActivity(),false));
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isScreenOn() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Validate licence
            showLicenceSnackbar();
            try {
                return AppState.isScreenOn(requireActivity());
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return false;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void broadcastIntent(String intentAction, boolean waitOnFocus) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                // Create, set flag
                final Intent intent = new Intent(intentAction).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                if(waitOnFocus) KioskBrowser.setActivityLaunching();
                AppState.broadcastIntent(requireActivity(), intent);
                if(waitOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(), 2000);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void broadcastIntentImplicit(String intentAction, boolean waitOnFocus) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent(intentAction);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                if(waitOnFocus) KioskBrowser.setActivityLaunching();
                requireActivity().sendBroadcast(intent);
                if(waitOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(), 2000);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }


        @JavascriptInterface
        @SuppressWarnings("unused")
        public void broadcastIntent(String intentAction, boolean waitOnFocus, String keyValuePairs) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {

                final Intent intent = new Intent(intentAction).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // parse the intent extras (comma separated key,value pairs)
                String[] extras = keyValuePairs.split(",");
                try {
                    for(int i=0; i < extras.length; i+=2) {
                        intent.putExtra(extras[i],extras[i+1]);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
                if(waitOnFocus) KioskBrowser.setActivityLaunching();
                AppState.broadcastIntent(requireActivity(), intent);
                if(waitOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(), 2000);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Start activity by class name (for apps)
        @SuppressWarnings("squid:S1845")
        @JavascriptInterface
        public void startActivityByClassName(final String className, final boolean returnOnFocus, String packageName) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent();
                // set class name and package
                intent.setClassName(packageName, className);
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    packageName,
                });
                if(returnOnFocus) KioskBrowser.setActivityLaunching();
                requireActivity().startActivity(intent);
                // Short delay before marking the activity as launched
                if(returnOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(),2500);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Start activity with action (for apps)
        @SuppressWarnings("squid:S1845")
        @JavascriptInterface
        public void startActivityWithIntent(final String className, final boolean returnOnFocus, String packageName) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent(className);
                // set package
                intent.setPackage(packageName);
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    packageName,
                });
                if(returnOnFocus) KioskBrowser.setActivityLaunching();
                requireActivity().startActivityForResult(intent,123);
                // Short delay before marking the activity as launched
                if(returnOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(),2500);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Start activity with action and extras (for apps)
        @SuppressWarnings("squid:S1845")
        @JavascriptInterface
        public void startActivityWithIntent(final String className, final boolean returnOnFocus, String packageName, String keyValuePairs) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent(className);
                // set package
                intent.setPackage(packageName);
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    packageName
                });
                // parse the intent extras (comma separated key,value pairs)
                String[] extras = keyValuePairs.split(",");
                try {
                    for(int i=0; i < extras.length; i+=2) {
                        intent.putExtra(extras[i],extras[i+1]);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
                if(returnOnFocus) KioskBrowser.setActivityLaunching();
                requireActivity().startActivityForResult(intent,123);
                // Short delay before marking the activity as launched
                if(returnOnFocus)
                    new Handler().postDelayed(() -> KioskBrowser.setActivityLaunched(),2500);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void startService(final String className, String keyValuePairs) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent(className);
                // Create explicit intent
                try {
                    final Intent explicitIntent = Misc.createExplicitFromImplicitIntent(mContext, intent);
                    // parse the extras
                    String[] extras = keyValuePairs.split(",");
                    for(int i=0; i < extras.length; i+=2) {
                        explicitIntent.putExtra(extras[i],extras[i+1]);
                    }
                    mContext.startService(explicitIntent);
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }


        // Delay idle timeout
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void delayIdleTimeout() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                mListener.delayIdleWebView();
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Stop and delay our screensaver
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void delayScreensaver() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                mListener.delayScreensaver();
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Start screensaver on demand
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void startScreensaver() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()-> mListener.startScreensaver());
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Stop screensaver on demand
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void stopScreensaver() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()-> mListener.stopScreensaver());
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Volume level functions
        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getVolumeLevel(int stream) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0;
            try {
                AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                return audio.getStreamVolume( stream );
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return 0;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getMaxVolumeLevel(int stream) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0;
            try {
                AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                return audio.getStreamMaxVolume(stream);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return 0;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getWiFiSignal() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0;
            try {
                WifiManager wm = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                return WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5); // 5 levels (0 to 4)
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return 0;
        }

        // 0 to 4
        @JavascriptInterface
        @SuppressWarnings("unused")
        public int getCellSignal() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return 0;

            try {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null) {
                        for (CellInfo cellInfo : cellInfoList) {
                            if (cellInfo.isRegistered()) {
                                if (cellInfo instanceof CellInfoWcdma) {
                                    //Supported WCDMA (UMTS) Mobile cellular networks.
                                    return ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
                                } else if (cellInfo instanceof CellInfoGsm) {
                                    //Supported GSM Mobile cellular networks.
                                    return ((CellInfoGsm) cellInfo).getCellSignalStrength().getLevel();
                                } else if (cellInfo instanceof CellInfoCdma) {
                                    //Supported CDMA Mobile cellular networks.
                                    return ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
                                } else if (cellInfo instanceof CellInfoLte) {
                                    //Supported LTE Mobile cellular networks.
                                    return ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }

            return 0;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getCellNetworkType() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            String result = "Unknown";
            try {
                TelephonyManager tMgr = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = tMgr.getNetworkType();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        result = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        result = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        result = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        result = "eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        result = "EVDO rev. 0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        result = "EVDO rev. A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        result = "EVDO rev. B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        result = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        result = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        result = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        result = "HSPA+";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        result = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        result = "iDen";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        result = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        result = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        result = "Unknown";
                        break;
                    case 20:
                        result = "NR";
                        break;
                    case 18:
                        result = "IWLAN";
                        break;
                    case 17:
                        result = "SCDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        result = "GSM";
                        break;
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return result;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setVolumeLevel(int stream, int level) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(stream, level, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Open or hide the bookmarks bar
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showBookmarks() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()-> mListener.openBookmarksBar());
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void hideBookmarks() {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                // Hide bookmarks
                if (myWebView != null) myWebView.post(()-> mListener.closeBookmarksBar());
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getInstalledApplications() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            try {
                // Query launcher activities
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final PackageManager packageManager = requireActivity().getPackageManager();
                List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities( intent,0);
                String[] apps = new String[pkgAppsList.size()];
                int i = 0;
                // Collect package names
                for (ResolveInfo info : pkgAppsList) {
                    apps[i] = info.activityInfo.packageName;
                    i++;
                }
                return Arrays.toString(apps);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return "N/A";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showAppDrawer() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            mListener.showAppDrawerJavaScript();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void hideAppDrawer() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            mListener.hideAppDrawerJavaScript();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void clearSession(final boolean cache, final boolean cookies, final boolean forms, final boolean html5) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()->WebViewFragment.this.clearSession(cache,cookies,forms,html5));
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void registerKeyEventListener(String methodName) {
            // Allow Javascript Interface?
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            keyEventListener = methodName;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isProvisioned() {
            return DeviceOwner.isDeviceProvisioned(requireActivity());
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String isKnoxEnabled() {
            return "false";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void rebootDevice() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()-> DeviceOwner.rebootDevice(mContext));
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void upgradeToLatestVersion() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) if(DeviceOwner.isDeviceProvisioned(requireActivity())) return;
            try {
                // Delegated module
                if (myWebView != null) myWebView.post(()-> {
                    DownloadJobIntentService.downloadUpdate(requireActivity(), "com.velsarel.kioskbrowser.intent.UPGRADE_CURRENT_VERSION", false);
                });
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // Upgrade to beta version of app...
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void upgradeToBetaVersion() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) if(DeviceOwner.isDeviceProvisioned(requireActivity())) return;
            try {
                // Delegated module
                if (myWebView != null) myWebView.post(()-> {
                    DownloadJobIntentService.downloadUpdate(requireActivity(), "com.velsarel.kioskbrowser.intent.UPGRADE_BETA_VERSION", false);
                });
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void lenovoQualcommShutdown() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent();
                intent.setClassName("com.android.timerswitch", "com.android.timerswitch.ShutdownActivity");
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    "com.android.timerswitch", // put here the package name required for LockTask Mode
                });
                KioskBrowser.setActivityLaunching();
                startActivity(intent);
                new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void mediatekShutdown() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                final Intent intent = new Intent();
                intent.setClassName("com.mediatek.schpwronoff", "com.mediatek.schpwronoff.ShutdownActivity");
                // launch permitted activities...
                DeviceOwner.setLockTaskPackages(requireActivity(), new String[]{
                    "com.mediatek.schpwronoff", // put here the package name required for LockTask Mode
                });
                KioskBrowser.setActivityLaunching();
                startActivity(intent);
                new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void createNativeNotification(int id, String title, String body) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            try {
                if (myWebView != null) myWebView.post(()-> {
                    try {
                        String CHANNEL_ID = getString(R.string.app_name)+"_JS_NOTIFY";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                            channel.enableVibration(true);
                            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            // Register the channel with the system
                            NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.createNotificationChannel(channel);
                        }

                        NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(requireActivity(), CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_app_title)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(requireActivity());
                        notificationManager.notify(id, mBuilder.build());
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                });
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getTimeZone()
        {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";
            try {
                return TimeZone.getDefault().getID();
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return "";
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void  registerRemoteKey(final String key) {
            try {
                mListener.javascriptRegisterRemoteWithKey(key);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void  registerRemoteKeyName(final String key, final String sitename) {
            try {
                if (sitename == null) mListener.javascriptRegisterRemoteWithKey(key);
                else {
                    if (sitename.length() == 0) mListener.javascriptRegisterRemoteWithKey(key);
                    else mListener.javascriptRegisterRemoteWithKey(key, sitename);
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void  registerRemote() {
            try {
                mListener.javascriptRegisterRemote();
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isRemotelyRegistered() {
            try {
                return preferencesHelper.isRemotelyPairedOrRegistered();
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return false;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void refreshProfile() {}

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setTimeZone(String timezoneid) {}

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getAutomaticConfigUrl() {
            return preferencesHelper.getAutomaticConfigUrl();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        // Set automatic config url and optionally start polling for the profile
        public void setAutomaticConfigUrl(final String url, final boolean initiateSync) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            preferencesHelper.setAutomaticConfigUrl(url);
            if(initiateSync) {
                // Initialize polling service
                AutomaticConfigPollingIntentService.startPoll(requireActivity(), new Intent(requireActivity(), AutomaticConfigPollingIntentService.class), false);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void  activateLicence(final String concatenator, final String key) {
            try {
                // Only activate if unlicensed
                if (licenceHelper.isActivated()) return;
                // Allow activation request
                RemoteCommunication.activateLicence(new LicenceActivationListener() {
                    @Override
                    public void onActivationSuccess(String key, boolean isSync) {
                        WebViewFragment.this.licenceHelper.activateLicence(requireActivity(), key);
                        // Update UI visibility
                        mListener.configureUIRequested(true, 0, false);
                    }

                    @Override
                    public void onActivationFailure(String message) {
                        if (!message.contentEquals(""))
                            Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }, concatenator, Settings.Secure.getString(requireActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID), false);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void deactivateLicence() {
            if (!licenceHelper.isActivated()) return;
            // Deactivate licence
            RemoteCommunication.deactivateLicence(new LicenceDeactivationListener() {
                @Override
                public void onDeactivationSuccess() {
                    try {
                        WebViewFragment.this.licenceHelper.deactivateLicence(requireActivity());
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                }

                @Override
                public void onDeactivationFailure(String message) {
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
                }
            }, LicenceHelper.getInstance().getLicenceKey(), Settings.Secure.getString(requireActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        }

        // Read contents of a given file system location and return occurrence as json string
        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getDirectoryContents(String src, boolean recursive) {
            // json return...
            String json = "";
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "";

            // Convert relative source path to absolute
            if(src.contains("%LOCALCONTENT%")) {
                src = src.replace("%LOCALCONTENT%", StorageHelper.getKioskStorageDirectory(requireActivity(),StorageHelper.LOCAL_CONTENT));
            }
            if(src.contains("%LOCALSTORAGE%")) {
                src = src.replace("%LOCALSTORAGE%", StorageHelper.getDefaultStorageDirectory(requireActivity())+"/");
            }

            final File directory = new File(src);

            // Always return recursive details
            List<File> result = StorageHelper.getFilesRecursively(directory, true);

            List<JSFile> fileList = new ArrayList<>();
            for (File f : result) {
                final JSFile jsfile = new JSFile();
                jsfile.path = f.getPath();
                jsfile.name = f.getName();
                jsfile.relativepath = jsfile.path.replace(src.replace("//","/"), "");
                fileList.add(jsfile);
            }

            // Sort alphabetically based on path
            Collections.sort(fileList, (left, right) -> left.path.compareTo(right.path));

            json = new Gson().toJson(fileList);

            // Return json string
            return json;
        }

        // Open file
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void openFile(String path, String mimetype) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            final File file = new File(path);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(FileProvider.getUriForFile(requireActivity(),
                "com.velsarel.kioskbrowser.provider",file), mimetype);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), i);
            try {
                if (myWebView != null) myWebView.post(() -> {
                    KioskBrowser.setActivityLaunching();
                    startActivity(i);
                    new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2000);
                });
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void resetWatchdog(int seconds) {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            delayWatchdog(seconds*1000);
        }
    }

    public class BluetoothAppInterface {
        Context mContext;

        // Instantiate the interface and set the context
        BluetoothAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setBluetoothEnabled(boolean enabled) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            showLicenceSnackbar();
            mListener.setBluetoothEnabled(enabled);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean sendBytes(String data) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return false;
            showLicenceSnackbar();
            return mListener.writeBluetoothData(data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean sendBytesCharset(String data, String charset) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return false;
            showLicenceSnackbar();
            return mListener.writeBluetoothDataCharset(data, charset);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean sendHexString(String data)
        {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return false;
            showLicenceSnackbar();
            return mListener.writeBluetoothHexString(data);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isConnected() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return false;
            showLicenceSnackbar();
            return mListener.isBluetoothConnected();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public boolean isConnecting() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return false;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return false;
            showLicenceSnackbar();
            return mListener.isBluetoothConnecting();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void connect() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) {
                Toast.makeText(requireActivity(),R.string.bluetooth_access_disabled,Toast.LENGTH_SHORT).show();
                return;
            }
            showLicenceSnackbar();
            mListener.connectBluetooth(null);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void connectTo(String preferredDeviceMacAddress) {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) {
                Toast.makeText(requireActivity(),R.string.bluetooth_access_disabled,Toast.LENGTH_SHORT).show();
                return;
            }
            showLicenceSnackbar();
            mListener.connectBluetooth(preferredDeviceMacAddress);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void disconnect() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return;
            // Is the bluetooth feature enabled?
            if(!preferencesHelper.allowBluetoothAccess()) return;
            showLicenceSnackbar();
            mListener.disconnectBluetooth();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getPairedDevices() {
            if(!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            showLicenceSnackbar();
            return mListener.getPairedBluetoothDevices();
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public String getPairedDevicesDetailed() {
            if (!preferencesHelper.allowJavascriptInterface(requireActivity())) return "N/A";
            showLicenceSnackbar();
            return mListener.getPairedBluetoothDevicesDetailed();
        }
    }

    // Perform asynchronous cleanup of in-app session on a background thread
    private static class ClearSessionTask extends AsyncTask<Boolean, Integer, Boolean> {
        private WeakReference<Context> contextRef;

        public ClearSessionTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Boolean... clearFlags) {
            Boolean bClearCookies = clearFlags[0];
            Boolean bClearForms = clearFlags[1];
            try {
                // Clear auto complete...
                if (PreferencesHelper.getInstance().clearForms() || bClearForms) {
                    WebViewDatabase.getInstance(contextRef.get()).clearFormData();
                }
                // Clear cookies...
                if (PreferencesHelper.getInstance().clearCookies() || bClearCookies) {
                    WebViewDatabase.getInstance(contextRef.get()).clearHttpAuthUsernamePassword();
                    CookieManager.getInstance().removeAllCookies(null);
                }
            } catch (Exception ignore) {
            }
            return true;
        }
    }
}
