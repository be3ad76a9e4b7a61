/*
 * Stand-in for Google Play in-app billing, which this build cannot reach: the items the user
 * owns. IabHelper fills it; it is empty unless a test has marked an item as paid.
 */
package com.velsarel.kioskbrowser.util.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * The purchase of the item, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
