/*
 * Stand-in for Google Play in-app billing, which this build cannot reach. It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends at once with a
 * billing-unavailable failure, so nothing is ever bought and the licence gate stays closed.
 *
 * paidSkus is the only way to an owned item. It is package-private and nothing in the app sets
 * it; only test code in this package may add an item to it, and then the inventory holds that
 * item as purchased and a purchase flow for it succeeds. Every answer comes back on the caller's
 * thread before the call returns.
 */
package com.velsarel.kioskbrowser.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Items that count as paid. Set by tests only; empty in the app.
     */
    static final Set<String> paidSkus = new HashSet<>();

    private boolean debugLogging;
    private boolean setUp;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setUp = true;
        log("setup finished");
        listener.onIabSetupFinished(new IabResult(IabResult.RESPONSE_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkSetUp();
        Inventory inventory = new Inventory();
        for (String sku : paidSkus) {
            inventory.addPurchase(new Purchase(sku, Purchase.STATE_PURCHASED));
        }
        listener.onQueryInventoryFinished(new IabResult(IabResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetUp();
        log("purchase flow for " + sku);
        if (paidSkus.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_OK, "Success"),
                    new Purchase(sku, Purchase.STATE_PURCHASED));
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.RESPONSE_BILLING_UNAVAILABLE,
                    "In-app billing is not available: not purchased"), null);
        }
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to billing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setUp = false;
    }

    private void checkSetUp() {
        if (!setUp) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
    }

    private void log(String message) {
        if (debugLogging) {
            Timber.d("IabHelper: %s", message);
        }
    }
}
