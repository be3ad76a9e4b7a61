/*
 * Test hook for the billing stand-in: marks the pro item as paid in IabHelper.paidSkus and opens
 * the upgrade screen, which records the purchase the way the app does after billing reports it.
 * Tests that need the full feature set go through here; clear() closes the hook again.
 */
package com.velsarel.kioskbrowser.util.billing;

import com.velsarel.kioskbrowser.UpgradeActivity;

import org.robolectric.Robolectric;

public class PaidUpgrade {

    public static void buy() {
        IabHelper.paidSkus.add("pro_upgrade");
        Robolectric.buildActivity(UpgradeActivity.class).setup();
    }

    public static void clear() {
        IabHelper.paidSkus.clear();
    }
}
