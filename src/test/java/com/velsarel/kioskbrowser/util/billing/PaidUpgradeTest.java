/*
 * Checks that buying the pro item through PaidBilling in a fresh process finishes UpgradeActivity
 * and turns on the Play purchase record that both LicenceHelper and ProModeHelper answer from.
 */
package com.velsarel.kioskbrowser.util.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.helper.ProModeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaidUpgradeTest {

    @Test
    public void paidProItemOpensTheGateAndClosesTheUpgradeScreen() {
        Context app = TestSupport.freshProcess();
        // Checked false first so the later true answers can only come from the purchase, not from
        // state left by another test.
        assertFalse(LicenceHelper.getInstance().isAllowedAllFeatures());
        assertFalse(ProModeHelper.getInstance(app).isProBuild());

        assertTrue(PaidBilling.buyPro().isFinishing());
        assertTrue(LicenceHelper.getInstance().isPlayPurchase());
        assertTrue(LicenceHelper.getInstance().isAllowedAllFeatures());
        // the old settings screen's pro check reads the same record
        assertTrue(ProModeHelper.getInstance(app).isProBuild());
    }
}
