/*
 * Opens the upgrade screen with billing reporting nothing owned, then presses the personal
 * purchase button. The screen must stay open, show a dialog, and leave the licence with no
 * purchase and no full features.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velsarel.kioskbrowser.helper.LicenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void unpaidUpgradeOffersThePurchaseWhichEndsUnpaid() {
        // Called in the test itself, since there is no setup method, so static helpers such as
        // LicenceHelper start empty.
        TestSupport.freshProcess();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // billing answered: nothing owned, so the screen stays open with the purchase on offer
        assertFalse(upgrade.isFinishing());
        View buy = upgrade.findViewById(R.id.buyPersonalButton);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        // Lets work posted by the click run before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(upgrade.isFinishing());
        // An unfinished purchase must not change the licence state.
        assertFalse(LicenceHelper.getInstance().isPlayPurchase());
        assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());
    }
}
