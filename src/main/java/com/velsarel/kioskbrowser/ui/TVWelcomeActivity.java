/*
 * Runs the first-launch wizard on TV as a stack of Leanback guided steps hosted in this activity.
 * The intro step moves to a permission step when Permissions reports entries to request, and
 * otherwise goes straight to the final step. The final step stores the first-launch flag, opens
 * KioskActivity and closes this activity. Every later step is pushed with GuidedStepFragment.add,
 * so its Back action pops back to the previous step.
 */
package com.velsarel.kioskbrowser.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * WelcomeActivity for TV devices.
 */
public class TVWelcomeActivity extends Activity {

    // Fragment action IDs
    private static final int CONTINUE = 0;
    private static final int BACK = 1;
    private static final int SKIP = 2;
    private static final int OPTION_CHECK_SET_ID = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start adds the root step; after recreation the FragmentManager restores the
        // existing step stack, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new FirstStepFragment(), android.R.id.content);
        }
    }

    /**
     * The id set here is what each step's onGuidedActionClicked compares against; the description
     * is left empty, so only the title shows.
     */
    private static void addAction(List<GuidedAction> actions, long id, String title, Context context) {
        actions.add(new GuidedAction.Builder(context)
                .id(id)
                .title(title)
                .description("")
                .build());
    }

    /**
     * First Step fragment.
     */
    @TargetApi(21)
    public static class FirstStepFragment extends GuidedStepFragment {
        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
            String title = getString(R.string.app_name);
            String breadcrumb = getString(R.string.tv_warning);
            // The description wraps the app name between two string resources, giving "<part1>
            // <app name> <part2>".
            String description = getString(R.string.tv_user_interface1)
                    + " " + getString(R.string.app_name) + " " + getString(R.string.tv_user_interface2);
            // Activity.getDrawable(int) needs API 21, which the @TargetApi(21) on each step
            // fragment covers.
            Drawable icon = getActivity().getDrawable(R.drawable.ic_lock_white_144dp);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            addAction(actions, CONTINUE, getString(R.string.tv_continue), getActivity());
            addAction(actions, BACK, getString(R.string.tv_back), getActivity());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final FragmentManager fm = getFragmentManager();

            if (action.getId() == CONTINUE) {
                //do next step
                List<String> permissionsList = new ArrayList<>();
                // The helper fills permissionsList in place: a non-empty list means the permission
                // step is shown, and an empty one skips directly to the final step.
                Permissions.getPermissionsList(getActivity(), getActivity(), permissionsList, false);
                if (permissionsList.size() > 0) {
                    // GuidedStepFragment.add puts the new step on the back stack, which is what
                    // lets that step's Back action pop back to this one.
                    GuidedStepFragment.add(fm, new SecondStepFragment());
                } else {
                    GuidedStepFragment.add(fm, new FinalStepFragment());
                }
            } else if (action.getId() == BACK) {
                //finish
                getActivity().finishAfterTransition();
            }
        }
    }

    /**
     * Second Step fragment.
     */
    @TargetApi(21)
    public static class SecondStepFragment extends GuidedStepFragment {
        private boolean permissionsPrompted = false;
        /**
         * Request code attached to the permission request below.
         */
        private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.app_name);
            String breadcrumb = getString(R.string.tv_permissions);
            String description = getString(R.string.tv_permissions_desc);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_lock_white_144dp);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            addAction(actions, CONTINUE, getString(R.string.tv_continue), getActivity());
            addAction(actions, BACK, getString(R.string.tv_back), getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final FragmentManager fm = getFragmentManager();

            if (action.getId() == CONTINUE) {
                List<String> permissionsList = new ArrayList<>();
                // The list is rebuilt at click time, so only what Permissions reports at this
                // moment is requested.
                Permissions.getPermissionsList(getActivity(), getActivity(), permissionsList, false);
                // requestPermissions returns at once and the system dialog answers asynchronously;
                // the final step is pushed right after, without waiting for the user's choice.
                if (permissionsList.size() > 0)
                    ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]),
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                //do next step
                GuidedStepFragment.add(fm, new FinalStepFragment());
            } else if (action.getId() == SKIP) {
                //do next step
                GuidedStepFragment.add(fm, new FinalStepFragment());
            } else if (action.getId() == BACK) {
                // Returns to the intro step that pushed this one.
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Final Step fragment.
     */
    @TargetApi(21)
    public static class FinalStepFragment extends GuidedStepFragment {
        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.app_name);
            String breadcrumb = getString(R.string.tv_first_launch);
            String description = getString(R.string.tv_standalone1)
                    + " " + getString(R.string.app_name) + " " + getString(R.string.tv_standalone2);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_lock_white_144dp);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            addAction(actions, CONTINUE, getString(R.string.tv_start), getActivity());
            addAction(actions, BACK, getString(R.string.tv_back), getActivity());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            PreferencesHelper preferencesHelper = PreferencesHelper.init(getActivity());
            if (action.getId() == CONTINUE) {
                // The first-launch flag is written before the kiosk screen starts.
                preferencesHelper.setFirstLaunch();
                Intent intent = new Intent(getActivity(), KioskActivity.class);
                // With CLEAR_TOP, an existing KioskActivity in the task is brought forward and
                // activities above it are cleared, instead of a second instance being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finishing the wizard keeps Back in the kiosk screen from returning here.
                getActivity().finishAfterTransition();
            } else if (action.getId() == BACK) {
                // Pops back to whichever step pushed this one: the permission step or the intro
                // step.
                getFragmentManager().popBackStack();
            }
        }
    }
}
