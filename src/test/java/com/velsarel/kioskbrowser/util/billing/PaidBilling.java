/*
 * Test hook of the billing stand-in: the one way to a paid state. buyPro marks the pro item paid,
 * opens UpgradeActivity, which finds it in the inventory and records the Play purchase as the app
 * does, and sets the stand-in back to unpaid.
 */
package com.velsarel.kioskbrowser.util.billing;

import com.velsarel.kioskbrowser.UpgradeActivity;

import org.robolectric.Robolectric;

public final class PaidBilling {

    private PaidBilling() {}

    public static UpgradeActivity buyPro() {
        IabHelper.paidSkus.add("pro_upgrade");  // UpgradeActivity.SKU_PRO
        try {
            return Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        } finally {
            IabHelper.paidSkus.clear();
        }
    }
}
