/*
 * Robolectric tests for the Android TV entry points: the device is given the leanback feature,
 * then the TV launcher and the guided welcome flow are each driven and checked for the preference
 * they record and the KioskActivity start they issue. setUp gives each test a fresh process before
 * declaring the feature. click walks the welcome flow one GuidedStepFragment at a time, asserting
 * which step shows before pressing its first action.
 */
package com.velsarel.kioskbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TVActivitiesTest {

    /**
     * Replaced in each setUp by the application that freshProcess returns.
     */
    private Application app;

    @Before
    public void setUp() {
        app = (Application) TestSupport.freshProcess();
        // Declares leanback on the new application's package manager, so both tests run as on a
        // TV.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    @Test
    public void tvLauncherRecordsTheTvAndOpensTheKiosk() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        // The manifest must route the leanback launcher intent to TVLauncherActivity; get(0) needs
        // at least one match, or the test fails with an exception.
        assertEquals(TVLauncherActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);

        Activity launcher = Robolectric.buildActivity(TVLauncherActivity.class, launch).setup().get();
        assertTrue(PreferencesHelper.getInstance().isAndroidTV());
        // The launcher finishes itself after starting the kiosk.
        assertTrue(launcher.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeStepsLeadToTheKioskAndRecordTheFirstLaunch() {
        Activity welcome = Robolectric.buildActivity(TVWelcomeActivity.class).setup().get();
        assertTrue(PreferencesHelper.getInstance().isFirstLaunch());

        // first step, then the permission step (nothing is granted yet), then the final step
        click(welcome, TVWelcomeActivity.FirstStepFragment.class);
        click(welcome, TVWelcomeActivity.SecondStepFragment.class);
        click(welcome, TVWelcomeActivity.FinalStepFragment.class);

        assertFalse(PreferencesHelper.getInstance().isFirstLaunch());
        assertTrue(welcome.isFinishing());
        assertEquals(KioskActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses Continue (or Start) on the step that shows. */
    private static void click(Activity welcome, Class<? extends GuidedStepFragment> step) {
        ShadowLooper.idleMainLooper();
        // Idling first lets the fragment transaction from the previous click commit, so the
        // current step is the new one.
        GuidedStepFragment shown = GuidedStepFragment.getCurrentGuidedStepFragment(welcome.getFragmentManager());
        assertEquals(step, shown.getClass());
        // The first action is the one that advances: Continue on the earlier steps, Start on the
        // last.
        GuidedAction next = shown.getActions().get(0);
        shown.onGuidedActionClicked(next);
    }
}
