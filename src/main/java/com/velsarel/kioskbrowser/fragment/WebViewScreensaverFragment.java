/*
 * Shows a full-screen web-page slideshow as a screensaver. It is built each time the fragment is
 * shown and torn down when the fragment is hidden or the page is touched. onHiddenChanged(false)
 * creates a VideoEnabledWebView inside the webviewSSLayout container. After one second it starts a
 * Handler-driven Runnable that takes the next URL from a comma-separated preference list, fills in
 * device placeholders and loads it. The shared Handler, Runnable and URL queue carry the rotation:
 * each page finish restarts the slide delay, and the queue refills from preferences when it runs
 * out. The hosting activity must implement OnFragmentInteractionListener, which is told when the
 * fragment is ready and when a touch ends the screensaver.
 */
package com.velsarel.kioskbrowser.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.NetworkHelper;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.util.Misc;
import com.velsarel.kioskbrowser.util.VideoEnabledWebView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WebViewScreensaverFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */

public class WebViewScreensaverFragment extends Fragment {
    /**
     * Set in onAttach by casting the host context, so it is non-null from attach onward; it is
     * used both in onActivityCreated and by the touch listener.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * True while a screensaver web view has been built for the visible fragment; it is cleared on
     * hide and on touch-to-exit.
     */
    private Boolean mIsActive = false;

    public Boolean isActive() { return mIsActive; }

    /**
     * Queue of URLs still to show in the current cycle; entries are removed from the head as they
     * are loaded, and the list is rebuilt from preferences when empty.
     */
    private List<String> active_screensaver_urls;

    /**
     * Schedules every slide change on the thread that created the fragment, so the Runnable and
     * onPageFinished share one queue of pending posts.
     */
    private final Handler _screensaverWebsiteHandler = new Handler();
    /**
     * Each run loads one slide and then schedules itself again, which keeps the slideshow moving
     * even if a page never reports that it finished loading.
     */
    private final Runnable _screensaverWebsiteRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // getView() is null once the view is gone; the resulting exception is caught below
                // and the method returns without rescheduling, which ends the rotation.
                VideoEnabledWebView ssWebView = getView().findViewById(R.id.screensaverWebViewId);

                // A null list means handleWebsiteScreensaver never ran (no URL preference), so
                // nothing is loaded, but the method still reschedules itself.
                if (ssWebView != null && active_screensaver_urls != null) {
                    String next_url = "about:blank";

                    // The head of the list is consumed, so with "a,b,c" the runs load a, b, c,
                    // then refill and start again at a.
                    if (!active_screensaver_urls.isEmpty()) {
                        next_url = active_screensaver_urls.get(0);
                        active_screensaver_urls.remove(0);
                    } else {
                        //The list is empty, let's get URLs and replenish the memory cache
                        if (preferencesHelper.getScreensaverUrls() != null) {
                            // The split does no trimming, so "a.com, b.com" yields " b.com" with a
                            // leading space as the second URL.
                            active_screensaver_urls = new LinkedList<String>(Arrays.asList(preferencesHelper.getScreensaverUrls().split(",")));
                            next_url = active_screensaver_urls.get(0);
                            active_screensaver_urls.remove(0);
                        }
                    }

                    // A failing placeholder substitution still loads the URL as replaced so far
                    try {
                        // Each token is replaced only when it is present, so device lookups such
                        // as serial, MAC or IMEI run only for URLs that ask for them; a null
                        // lookup result becomes an empty string.
                        if (next_url.contains("%KIOSKSERIAL%")) {
                            String serialNumber = Misc.getManufacturerSerialNumber(preferencesHelper.getSerialNumberSource());

                            if(serialNumber == null) {
                                serialNumber = "";
                            }

                            next_url = next_url.replace("%KIOSKSERIAL%", serialNumber);
                        }

                        if (next_url.contains("%KIOSKMACADDRESS%")) {
                            String DeviceMacAddress = NetworkHelper.getMacAddress(requireActivity());

                            if (DeviceMacAddress == null) {
                                DeviceMacAddress = "";
                            }

                            next_url = next_url.replace("%KIOSKMACADDRESS%", DeviceMacAddress);
                        }

                        if (next_url.contains("%KIOSKIMEI%")) {
                            String deviceIMEI = NetworkHelper.getIMEI(requireActivity());

                            if (deviceIMEI == null) {
                                deviceIMEI = "";
                            }

                            next_url = next_url.replace("%KIOSKIMEI%", deviceIMEI);
                        }

                        if (next_url.contains("%KIOSKIDENTIFIER%")) {
                            String deviceUID = preferencesHelper.getDeviceUID();

                            if (deviceUID == null) {
                                deviceUID = "";
                            }

                            next_url = next_url.replace("%KIOSKIDENTIFIER%", deviceUID);
                        }

                        if (next_url.contains("%KIOSKIPADDRESS%")) {
                            String ipAddress = NetworkHelper.getIPAddress(requireActivity());

                            if (ipAddress == null) {
                                ipAddress = "";
                            }

                            next_url = next_url.replace("%KIOSKIPADDRESS%", ipAddress);
                        }

                        if (next_url.contains("%LOCALCONTENT%")) {
                            String localContentPath = "file://" + StorageHelper.getKioskStorageDirectory(requireActivity(), StorageHelper.LOCAL_CONTENT);
                            next_url = next_url.replace("%LOCALCONTENT%/", localContentPath);
                        }

                        if (next_url.contains("%LOCALSTORAGE%")) {
                            String localStoragePath = "file://" + StorageHelper.getDefaultStorageDirectory(requireActivity()) + "/";
                            next_url = next_url.replace("%LOCALSTORAGE%/", localStoragePath);
                        }

                        if (next_url.contains("%KIOSKTITLE%")) {
                            next_url = next_url.replace("%KIOSKTITLE%", preferencesHelper.getKioskTitle());
                        }
                    } catch (Exception ignored) {
                    }

                    // Loads whatever URL was reached, which is "about:blank" when the list was
                    // empty and no URL preference exists.
                    ssWebView.loadUrl(next_url);
                }

            } catch (Exception e) {
                Timber.d(e);
                // Returning here skips the reschedule below, so any failure while loading a slide
                // stops the slideshow.
                return;
            }

            try {
                // The delay preference is in seconds; a value of 10 posts the next run after 10000
                // ms.
                _screensaverWebsiteHandler.postDelayed(_screensaverWebsiteRunnable, preferencesHelper.getScreensaverSlideDelay() * 1000);
            } catch (Exception e) {
                Timber.d(e);
            }
        }
    };

    private PreferencesHelper preferencesHelper;

    /**
     * Builds the screensaver only when a URL preference exists; it relies on preferencesHelper
     * having been set in onActivityCreated before the fragment is first shown.
     */
    private void handleWebsiteScreensaver() {
        if (preferencesHelper.getScreensaverUrls() != null) {
            // Starts a fresh queue from the full list each time the screensaver is shown.
            active_screensaver_urls = new LinkedList<String>(Arrays.asList(preferencesHelper.getScreensaverUrls().split(",")));

            RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            wvParams.setMargins(0, 0, 0, 0);

            // The container is looked up from the inflated layout, and the new web view is added
            // to it below.
            final RelativeLayout ssWebViewLayout = getView().findViewById(R.id.webviewSSLayout);

            Timber.d("website screensaver starting, creating webview");

            VideoEnabledWebView screensaverWebView = new VideoEnabledWebView(requireActivity());
            screensaverWebView.setId(R.id.screensaverWebViewId);
            screensaverWebView.setLayoutParams(wvParams);

            WebChromeClient mWebChromeClient = new WebChromeClient();
            screensaverWebView.setWebChromeClient(mWebChromeClient);

            // Link clicks and redirects are loaded inside the same web view instead of being
            // handed to another app; both overloads exist so that old and new WebView versions
            // behave the same.
            WebViewClient mWebViewClient = new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Any run already queued is removed first, so the slide delay is measured from
                    // the moment the page finished. With a single URL nothing is reposted and that
                    // page stays up.
                    try {
                        _screensaverWebsiteHandler.removeCallbacks(_screensaverWebsiteRunnable);
                        if (preferencesHelper.getScreensaverUrlCount() > 1)
                            _screensaverWebsiteHandler.postDelayed(_screensaverWebsiteRunnable, preferencesHelper.getScreensaverSlideDelay() * 1000);
                    } catch (Exception ignored) {
                    }
                }
            };

            screensaverWebView.setWebViewClient(mWebViewClient);

            // Any touch ends the screensaver: the web view is removed and destroyed, and the host
            // is told the exit came from the user. Returning true keeps the touch from reaching
            // the page.
            screensaverWebView.setOnTouchListener((v, event) -> {
                try {
                    ssWebViewLayout.removeView(screensaverWebView);
                    screensaverWebView.destroy();

                    mListener.exitWebViewScreensaverRequested(true);

                    mIsActive = false;
                 } catch (Exception e) {
                    Timber.d(e);
                }
                return true;
            });

            // The id set on this view is how the Runnable and onHiddenChanged find it again later.
            configureWebView(screensaverWebView);

            screensaverWebView.initializePreferences();

            ssWebViewLayout.addView(screensaverWebView);

            // The first slide is loaded one second after the web view is attached, not
            // immediately.
            _screensaverWebsiteHandler.postDelayed(_screensaverWebsiteRunnable, 1000);
        }
    }

    private void configureWebView(VideoEnabledWebView screensaverWebView) {
        try {
            if (screensaverWebView != null) {
                screensaverWebView.initializePreferences();
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    public WebViewScreensaverFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview_screensaver, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before onHiddenChanged(false) runs, since both handleWebsiteScreensaver and
        // the Runnable read preferences through it.
        preferencesHelper = PreferencesHelper.getInstance();

        // Tells the host that the fragment is ready, after preferences are available.
        mListener.webViewScreensaverFragmentCreated();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Fails attachment early with a clear message if the host does not implement the
            // listener.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Timber.d("website screensaver hidden=%s", hidden);

        // On hide, pending slide changes are cancelled before the web view is destroyed, so a
        // queued run cannot load into a view that is being torn down.
        if (hidden) {
            try {
                _screensaverWebsiteHandler.removeCallbacks(_screensaverWebsiteRunnable);

                mIsActive = false;

                RelativeLayout ssWebViewLayout = getView().findViewById(R.id.webviewSSLayout);
                VideoEnabledWebView ssWebView = ssWebViewLayout.findViewById(R.id.screensaverWebViewId);

                if (ssWebView != null)
                    ssWebView.destroy();

                ssWebViewLayout.removeView(ssWebView);
            } catch (Exception e) {
                Timber.d(e);
            }
        } else {
            // Each show builds a brand-new web view and restarts the URL queue from the first
            // entry.
            handleWebsiteScreensaver();
            mIsActive = preferencesHelper.getScreensaverUrls() != null;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void webViewScreensaverFragmentCreated();
        void exitWebViewScreensaverRequested(boolean byUser) ;
    }
}
