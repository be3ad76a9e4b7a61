/*
 * Shows a grid of the apps configured for the drawer and launches the one the user taps, then asks
 * the host activity to close the drawer. The host must implement OnFragmentInteractionListener,
 * which onAttach checks; every exit and password request goes through it. onActivityCreated wires
 * the views and listeners and then calls onHiddenChanged(false). That call, and each later show,
 * reloads the app list through handleAppDrawer. A touch listener on the grid counts quick taps
 * and, when settings are hidden, opens SettingsActivity directly or asks the host for password
 * dialog 1.
 */
package com.velsarel.kioskbrowser.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.util.AppDrawerClickListener;
import com.velsarel.kioskbrowser.util.AppsAdapter;
import com.velsarel.kioskbrowser.util.DeviceOwner;

import timber.log.Timber;

public class AppDrawerFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private AppsAdapter mAdapter;
    /**
     * True only while the drawer is shown; onHiddenChanged sets and clears it.
     */
    private Boolean mIsActive = false;
    private RecyclerView appDrawerRecyclerView;
    private AppDrawerClickListener appDrawerClickListener;

    /**
     * Multi-tap state kept across touch events: the tap count and the elapsedRealtime of the first
     * tap in the current burst.
     */
    private int tappedScreenCount = 0;
    private long tapScreenDelay = 0L;

    public Boolean isActive() {
        return mIsActive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appDrawerRecyclerView = getView().findViewById(R.id.appDrawerRecyclerView);
        appDrawerRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Column count comes from the app_drawer_grid_width integer resource.
        appDrawerRecyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), getResources().getInteger(R.integer.app_drawer_grid_width)));

        // Runs with the package name of the tapped item. setLockTaskPackages is called with null
        // before the launch. The drawer is closed with false even when the package has no launch
        // intent and nothing starts.
        appDrawerClickListener = packageName -> {
            DeviceOwner.setLockTaskPackages(requireActivity(), null);

            Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                KioskBrowser.setActivityLaunching();
                startActivity(launchIntent);
                // The launching flag set just above is turned back by setActivityLaunched 2500 ms
                // after startActivity.
                new Handler().postDelayed(KioskBrowser::setActivityLaunched, 2500);
            }
            mListener.exitAppDrawerRequested(false);
        };

        ImageView imageViewExitAppDrawer = getView().findViewById(R.id.imageViewExitAppDrawer);
        imageViewExitAppDrawer.setOnClickListener(v -> mListener.exitAppDrawerRequested(false));

        appDrawerRecyclerView.setOnTouchListener((v, event) -> {
            // Reading through the negations, settings are hidden when multiTapSettings is on, or
            // hideMenuItems is on, or the action bar is always hidden and the swipe-down toolbar
            // is off.
            boolean hiddenSettings = !(!PreferencesHelper.getInstance().multiTapSettings() &&
                    !PreferencesHelper.getInstance().hideMenuItems() &&
                    (!PreferencesHelper.getInstance().alwaysHideActionBar() ||
                            PreferencesHelper.getInstance().displayToolbarOnSwipeDown()));

            // Allow multi-tap settings when the swipe-down toolbar can't be drawn as an overlay
            if (PreferencesHelper.getInstance().displayToolbarOnSwipeDown() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Permissions.hasDrawOverlayPermissions(requireActivity())) {
                        hiddenSettings = true;
                    }
                } catch (Exception e) {
                    // Ignore failures of the permission check
                }
            }

            if (hiddenSettings) {
                // Adjust amount of time that is allowed between taps based on number of taps required.
                int multiTapDelayMs = PreferencesHelper.getInstance().getMultiTapSettingsCount() <= 4 ? 550 : 1500;

                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) { // handle multi-touch
                    // If it's the first tap or the user took too long to hit the next tap then reset
                    if (SystemClock.elapsedRealtime() - tapScreenDelay > multiTapDelayMs) {
                        tappedScreenCount = 1;
                        tapScreenDelay = SystemClock.elapsedRealtime();
                    }

                    // Keep track of how many times we've "tapped" the screen
                    tappedScreenCount++;
                    // The first tap resets the count to 1 and the increment makes it 2, so k taps
                    // give k+1. With a required count of 3, the third tap gives 4 > 3 and
                    // triggers.
                    if (tappedScreenCount > PreferencesHelper.getInstance().getMultiTapSettingsCount()) {
                        tappedScreenCount = 1; // restart, so further taps count from the first again
                        if (!PreferencesHelper.getInstance().passwordRequired()) {
                            KioskBrowser.setActivityLaunching();
                            Intent activityLaunch = new Intent(requireActivity(), SettingsActivity.class);
                            activityLaunch.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(activityLaunch);
                        } else {
                            mListener.passwordDialogRequested(WebViewFragment.OPEN_SETTINGS);
                        }
                    }
                }
            }
            // Returning false leaves the touch unconsumed, so the grid still scrolls and its items
            // still receive clicks.
            return false;
        });

        // Marks the drawer active and loads the apps on first display.
        onHiddenChanged(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the listener; if it does not implement the interface, the
            // ClassCastException is rethrown with a clearer message.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            mIsActive = false;
        } else {
            mIsActive = true;
            handleAppDrawer();
        }

        Timber.d("mIsActive =%s", mIsActive.toString());
    }

    private void handleAppDrawer() {
        try {
            // get the apps defined for the drawer
            String[] appsForDrawer = PreferencesHelper.getInstance().getAppsForDrawer();
            // With no apps configured, the host is told to close the drawer and passed true.
            if (appsForDrawer == null || appsForDrawer.length == 0) {
                mListener.exitAppDrawerRequested(true);
            } else {
                // The adapter is created once and attached to the grid. Later shows pass the new
                // list to reloadApps and refresh all items.
                if (mAdapter == null) {
                    mAdapter = new AppsAdapter(requireActivity(), appsForDrawer, appDrawerClickListener);
                    appDrawerRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.reloadApps(appsForDrawer);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            // Some error reading list of apps
            mListener.exitAppDrawerRequested(false);
        }
    }

    public interface OnFragmentInteractionListener {
        void exitAppDrawerRequested(boolean requestedByItem);
        void passwordDialogRequested(int dialogId);
    }
}
