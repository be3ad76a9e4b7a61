/*
 * Stand-in for Google Play in-app billing, which this build cannot reach: one owned item. The
 * stand-in only creates one for an item a test has marked as paid (IabHelper.paidSkus); state 0
 * means purchased.
 */
package com.velsarel.kioskbrowser.util.billing;

public class Purchase {
    public static final int STATE_PURCHASED = 0;

    private final String sku;
    private final int purchaseState;

    Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " (state " + purchaseState + ")";
    }
}
