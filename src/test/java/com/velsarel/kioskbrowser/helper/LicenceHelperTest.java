/*
 * Checks how LicenceHelper decides whether all features are open. They are closed by default and
 * opened by a server activation, a Play purchase or a trial that has not run out, and each of
 * these closes by its own call or by time. While features are closed, showLicensedFeatureNotice
 * shows a toast naming the feature and returns true; while they are open it returns false and
 * shows nothing. Trials are set up by writing the activation preferences directly, with a start
 * time shifted into the past.
 */
package com.velsarel.kioskbrowser.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceHelperTest {

    private Context context;
    private LicenceHelper licence;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new application with empty preferences, so each test
        // starts unlicensed.
        licence = LicenceHelper.init(context);
    }

    @Test
    public void closedByDefaultAndFeatureNoticeShows() {
        assertFalse(licence.isAllowedAllFeatures());
        assertTrue(licence.notifyIsUnlicensed(true, null, null));

        assertTrue(licence.showLicensedFeatureNotice(context, "intent"));
        assertEquals("This is a licensed feature (intent)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverActivationOpensAndDeactivationClosesAgain() {
        // What LicenceDialog and RemoteCommunication do once the server answered "ok".
        licence.activateLicence(context, "AB12-CD34");
        assertTrue(licence.isAllowedAllFeatures());
        // The toast count is taken before the call and compared after it, which shows the notice
        // showed nothing while licensed.
        int toasts = ShadowToast.shownToastCount();
        assertFalse(licence.showLicensedFeatureNotice(context, "intent"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        licence.deactivateLicence(context);
        assertFalse(licence.isAllowedAllFeatures());
        // Deactivation also drops the stored key, not only the open state.
        assertEquals(null, licence.getLicenceKey());
        assertTrue(licence.showLicensedFeatureNotice(context, "intent"));
    }

    @Test
    public void playPurchaseOpensAndOutlivesLicenceDeactivation() {
        licence.setPlayPurchase(context, true);
        assertTrue(licence.isAllowedAllFeatures());
        // The Play purchase is kept apart from the licence key, so deactivating the key leaves
        // features open.
        licence.deactivateLicence(context);
        assertTrue(licence.isAllowedAllFeatures());

        licence.setPlayPurchase(context, false);
        assertFalse(licence.isAllowedAllFeatures());
    }

    @Test
    public void trialOpensUntilItExpires() {
        startTrialAgo(Duration.ZERO);
        assertTrue(licence.isRunningInTrialMode());
        assertTrue(licence.isAllowedAllFeatures());
        // With no time elapsed the summary reports the full trial of 30 days.
        assertEquals("30 days of the trial left", licence.getTrialDaysRemainingSummary());

        // Elapsed 29 days and 1 hour leaves 23 hours, which is reported as 1 day, so a part day
        // counts as a whole one.
        startTrialAgo(Duration.ofDays(LicenceHelper.TRIAL_DAYS - 1).plusHours(1));
        assertEquals("1 day of the trial left", licence.getTrialDaysRemainingSummary());

        // Exactly TRIAL_DAYS elapsed already ends the trial: the boundary is not inclusive.
        startTrialAgo(Duration.ofDays(LicenceHelper.TRIAL_DAYS));
        assertFalse(licence.isRunningInTrialMode());
        assertFalse(licence.isAllowedAllFeatures());
    }

    @Test
    public void trialStartInTheFutureDoesNotOpen() {
        // A start time one day ahead of the clock does not count as a running trial.
        startTrialAgo(Duration.ofDays(-1));
        assertFalse(licence.isAllowedAllFeatures());
    }

    /** Writes the record PreferencesHelper.setRunInTrialMode writes, as if it ran that long ago. */
    private void startTrialAgo(Duration ago) {
        // commit, not apply, so the record is on disk before the next read of the helper.
        context.getSharedPreferences(LicenceHelper.ACTIVATION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("trialMode", true)
                .putLong("trialStarted", System.currentTimeMillis() - ago.toMillis())
                .commit();
    }
}
