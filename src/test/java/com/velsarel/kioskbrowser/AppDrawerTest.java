/*
 * Robolectric tests of the kiosk's app drawer. Each test buys Pro on a fresh process, writes the
 * drawer settings, builds KioskActivity and opens the drawer from its toolbar through openDrawer.
 * It then checks the grid the drawer fills: which allowed apps it shows, what tapping an icon
 * starts, and how quick taps on its free space lead to the password dialog or to settings.
 * openDrawer sets the kiosk field, so drawer() and the started-activity checks only work after it
 * has run.
 */
package com.velsarel.kioskbrowser;

import static com.velsarel.kioskbrowser.Kiosk.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {

    private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Main");

    private KioskActivity kiosk;

    @Before
    public void setUp() {
        // Resets the process state so settings from an earlier test do not carry over, then buys
        // Pro, so every test runs licensed.
        Kiosk.freshProcess();
        PaidBilling.buyPro();
    }

    @Test
    public void drawerShowsTheAllowedAppsAndLaunchesTheOneTapped() {
        // Registers a package with a launchable activity in Robolectric's package manager. The
        // PackageInfo gives the label Notes, and the MAIN/LAUNCHER filter on NOTES makes that
        // activity one a launcher would list.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo notes = new PackageInfo();
        notes.packageName = NOTES.getPackageName();
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = NOTES.getPackageName();
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        packages.installPackage(notes);
        packages.addActivityIfNotPresent(NOTES);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(NOTES, launcher);
        // an app that is not installed is left out
        RecyclerView grid = openDrawer(NOTES.getPackageName(), "com.example.absent");

        // Only Notes shows. The absent package is in the allowed set but is not installed, so the
        // grid has one child, titled with the label set above.
        assertEquals(1, grid.getChildCount());
        assertEquals("Notes", ((TextView) grid.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        // Tapping the icon must start exactly the NOTES component, and after a 1 ms idle the
        // drawer fragment is hidden again.
        grid.getChildAt(0).findViewById(R.id.item_icon).performClick();
        assertEquals(NOTES, shadowOf(kiosk).getNextStartedActivity().getComponent());
        idle(Duration.ofMillis(1));
        assertTrue(drawer().isHidden());
    }

    @Test
    public void drawerWithNoAppsClosesItself() {
        // With no allowed apps the drawer has nothing to show and hides as soon as it opens.
        openDrawer();
        assertTrue(drawer().isHidden());
    }

    @Test
    public void quickTapsOnTheDrawerAskForThePasswordOrOpenSettings() {
        RecyclerView grid = openDrawer("com.example.absent");
        // With the default settings a password is asked. Four quick taps show no dialog yet and a
        // fifth one does, so the count is five taps in a row.
        tap(grid, 4);
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag("passwordDialog"));
        tap(grid, 1);
        assertNotNull(kiosk.getSupportFragmentManager().findFragmentByTag("passwordDialog"));

        // a pause starts the count again; without a password settings open at once
        Kiosk.settings().putBoolean("require_password", false).apply();
        // The four taps before the pause and the four after it would make eight in a row. The
        // fourth tap after the pause starts nothing, which shows the earlier taps no longer count.
        idle(Duration.ofSeconds(2));
        tap(grid, 4);
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        tap(grid, 1);
        assertEquals(SettingsActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
    }

    /** The kiosk with the drawer set to the given apps, opened from the toolbar. */
    private RecyclerView openDrawer(String... apps) {
        // Turns the drawer on and stores the allowed package names as a string set. Duplicates
        // collapse in the HashSet, and no arguments give an empty set.
        Kiosk.settings().putBoolean("enable_app_drawer", true).putStringSet("visible_apps", new HashSet<>(Arrays.asList(apps))).apply();
        kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        // Robolectric starts the application before the test resets the settings helper, so its
        // process-start recovery may already have relaunched the kiosk; only the drawer's starts count.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Opens the drawer through the toolbar item. The short idle lets it be shown and filled
        // before its RecyclerView is looked up.
        shadowOf(kiosk).clickMenuItem(R.id.action_app_drawer);
        idle(Duration.ofMillis(1));
        return kiosk.findViewById(R.id.appDrawerRecyclerView);
    }

    private Fragment drawer() {
        // Null if no fragment with this tag was ever added.
        return kiosk.getSupportFragmentManager().findFragmentByTag("appDrawer");
    }

    /** Quick taps on the drawer's free space. */
    private void tap(RecyclerView grid, int count) {
        // Each tap is a DOWN and an UP at the same instant, 5 pixels in from the grid's left and
        // bottom edges. With at most one item in these tests, that spot is free space.
        for (int i = 0; i < count; i++) {
            long now = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, grid.getHeight() - 5, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, grid.getHeight() - 5, 0));
        }
        // One idle after the whole burst, so the taps arrive as a quick run and whatever they open
        // is there for the assertions.
        idle(Duration.ofMillis(1));
    }
}
