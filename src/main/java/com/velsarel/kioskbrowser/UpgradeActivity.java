/*
 * Shows the upgrade screen and drives the Play in-app purchase of the pro SKU, closing itself once
 * a purchase is known. onCreate wires three entry points: the commercial button opens the website,
 * the personal button starts the billing purchase flow, and the licence text opens LicenceDialog.
 * Billing setup runs asynchronously; on success it registers a purchases-updated receiver and
 * queries inventory, and both the inventory and purchase listeners record the result in
 * LicenceHelper before possibly finishing. Purchase results arrive through onActivityResult, which
 * must forward them to the helper. onDestroy unregisters the receiver and disposes the helper,
 * nulling it so late callbacks return early.
 */
package com.velsarel.kioskbrowser;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velsarel.kioskbrowser.helper.CustomTabsHelper;
import com.velsarel.kioskbrowser.helper.LicenceHelper;
import com.velsarel.kioskbrowser.util.LicenceDialog;
import com.velsarel.kioskbrowser.util.Theme;
import com.velsarel.kioskbrowser.util.billing.IabBroadcastReceiver;
import com.velsarel.kioskbrowser.util.billing.IabHelper;
import com.velsarel.kioskbrowser.util.billing.IabResult;
import com.velsarel.kioskbrowser.util.billing.Inventory;
import com.velsarel.kioskbrowser.util.billing.Purchase;

import timber.log.Timber;

public class UpgradeActivity extends AppCompatActivity implements LicenceDialog.LicenseDialogListener, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Shared singleton fetched in onCreate; the billing callbacks write the Play purchase flag
     * into it and read it back to decide whether to close.
     */
    LicenceHelper licenceHelper;

    /**
     * Null until onCreate constructs it and again after onDestroy; each billing callback checks
     * for null first, so a callback arriving after disposal does nothing.
     */
    IabHelper iabHelper;
    /**
     * Created and registered only inside a successful setup callback, so it stays null when setup
     * fails and onDestroy then skips unregistering.
     */
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Request code handed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase result in onActivityResult.
     */
    static final int RC_REQUEST = 10001;
    /**
     * Product id used to launch the purchase, to look the purchase up in the returned inventory
     * and to match the SKU of a finished purchase.
     */
    static final String SKU_PRO = "pro_upgrade";
    /**
     * The four parts are concatenated in declared order in onCreate to form the public key
     * IabHelper verifies purchase signatures with.
     */
    static final String key_part1 = "YOUR_LICENSE_KEY_PART_1";
    static final String key_part2 = "YOUR_LICENSE_KEY_PART_2";
    static final String key_part3 = "YOUR_LICENSE_KEY_PART_3";
    static final String key_part4 = "YOUR_LICENSE_KEY_PART_4";

    /**
     * Runs after each inventory query, both the one started by setup and each one started by
     * receivedBroadcast.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            Timber.d("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Timber.d("Query inventory was successful.");

            // does the user have the premium upgrade?
            Purchase ads = inventory.getPurchase(SKU_PRO);
            // No purchase for the SKU leaves the stored flag untouched and keeps the screen open.
            if (ads != null) {
                Timber.d("Purchase state: " + ads.getPurchaseState());
                // Only purchase state 0 records the upgrade as owned; any other state clears the
                // flag, so a different state seen on a later query turns it off again.
                if (ads.getPurchaseState() == 0) {
                    licenceHelper.setPlayPurchase(UpgradeActivity.this, true);
                } else {
                    licenceHelper.setPlayPurchase(UpgradeActivity.this, false);
                }

                // Do we have the premium upgrade?
                if (licenceHelper.isPlayPurchase()) {
                    // Closes the upgrade screen only when the flag just written is true.
                    finish();
                }
            }

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
        Timber.d("Purchase finished: " + result + ", purchase: " + purchase);

        // if we were disposed of in the meantime, quit.
        if (iabHelper == null) return;

        if (result.isFailure()) {
            // A failure with response -1005 returns without any dialog; every other failure is
            // reported through complain.
            if (result.getResponse() != -1005)
                complain("Error purchasing: " + result);
            return;
        }

        Timber.d("Purchase successful.");

        // A successful purchase of any other SKU changes nothing and leaves the screen open.
        if (purchase.getSku().equals(SKU_PRO)) {
            // bought the full version
            licenceHelper.setPlayPurchase(UpgradeActivity.this, true);
            alert(getString(R.string.remove_ads_congrats));

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.setTheme(this, UpgradeActivity.this, false);
        setContentView(R.layout.activity_upgrade);

        final FragmentManager fm = getSupportFragmentManager();
        licenceHelper = LicenceHelper.getInstance();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar; when present it becomes the action bar with an up arrow,
        // whose clicks onOptionsItemSelected turns into finish, and any failure here is swallowed,
        // leaving the screen without that arrow.
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            } catch (Throwable ignored) {
                // Ignored
            }
        }

        // Buy Commercial Button
        Button buyCommercialButton = findViewById(R.id.buyCommercialButton);
        if (buyCommercialButton != null) {
            buyCommercialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String packageName = CustomTabsHelper.getPackageNameToUse(UpgradeActivity.this);
                        // With no package able to show a custom tab, fall back to a plain view
                        // intent for the website; otherwise open it in a custom tab with a green
                        // toolbar, the page title and a back-arrow close icon.
                        if (packageName == null) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website)));
                            startActivity(i);
                        } else {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(ContextCompat.getColor(UpgradeActivity.this, R.color.material_green_primary));
                            builder.setShowTitle(true);

                            builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_24dp));

                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.launchUrl(UpgradeActivity.this, Uri.parse(getString(R.string.website)));
                        }
                    } catch (Exception e) {
                        // Any failure to open the page, for example no app able to handle the
                        // intent, is reported as a toast rather than crashing.
                        Toast.makeText(UpgradeActivity.this, getString(R.string.web_intent_error),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // Buy Personal Button
        Button buyPersonalButton = findViewById(R.id.buyPersonalButton);
        if (buyPersonalButton != null) {
            buyPersonalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Starts the Play purchase; its outcome returns via onActivityResult to
                        // mPurchaseFinishedListener. The empty string is the developer payload,
                        // and any exception, such as when helper construction failed and the field
                        // is still null, is swallowed so the button does nothing.
                        iabHelper.launchPurchaseFlow(UpgradeActivity.this, SKU_PRO, RC_REQUEST,
                                mPurchaseFinishedListener, "");
                    } catch (Exception ignored) {
                        // Ignored
                    }
                }
            });
        }

        // Licence section
        TextView textViewLicence = findViewById(R.id.textViewLicence);
        if (textViewLicence != null) {
            textViewLicence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // This activity implements LicenceDialog.LicenseDialogListener, and its
                        // finish callback closes the upgrade screen.
                        LicenceDialog licenceDialog = new LicenceDialog();
                        licenceDialog.show(fm, "licenceDialog");
                    } catch (Exception e) {
                        Timber.d(e, e.getMessage());
                    }
                }
            });
        }

        // Play version (Paid)
        try {
            // Create the helper, passing it our context and the public key to verify signatures with
            iabHelper = new IabHelper(this, key_part1 + key_part2 + key_part3 + key_part4);

            // enable debug logging (for a production application, you should set this to false).
            iabHelper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            iabHelper.startSetup(result -> {
            // Setup failure is shown to the user and logged, and then no receiver is registered
            // and no inventory is queried.
            if (!result.isSuccess()) {
                complain("Problem setting up in-app billing: " + result);
                Timber.d("Problem setting up In-app Billing: " + result);
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) return;

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            mBroadcastReceiver = new IabBroadcastReceiver(UpgradeActivity.this);
            // The receiver is given this activity as its listener; receivedBroadcast re-queries
            // inventory.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            registerReceiver(mBroadcastReceiver, broadcastFilter);
            Timber.d("Setup successful. Querying inventory.");
            // The result goes to mGotInventoryListener, which closes the activity if the pro SKU
            // is already owned.
            iabHelper.queryInventoryAsync(mGotInventoryListener);
        });
        } catch (Exception ignored) {
            // Ignore
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper == null) return;
        // The helper returns true when it handled the result; anything else goes to the default
        // handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Timber.d("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Timber.d("Received broadcast notification. Querying inventory.");
        // Reuses the same inventory listener, so a changed purchase updates the stored flag and
        // can close this screen.
        iabHelper.queryInventoryAsync(mGotInventoryListener);
    }

    @Override
    public void onLicenseDialogActivity() {

    }

    @Override
    public void onLicenseDialogFinish(Object preferenceScreen, String selectedPreference) {
        // Closing the licence dialog also closes the upgrade screen; both arguments are ignored.
        finish();
    }

    /**
     * Logs at error level and shows the same text, prefixed with Error:, in a dialog.
     */
    void complain(String message) {
        Timber.e("**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        Timber.d(message);
        bld.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id is the toolbar's up arrow enabled in onCreate; it closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (mBroadcastReceiver != null) {
            // Unregistering a receiver that was never registered throws, hence the null check,
            // which passes only when setup succeeded.
            unregisterReceiver(mBroadcastReceiver);
        }

        // Very important:
        try {
            // Disposing and nulling the helper makes any billing callback still in flight return
            // at its null check.
            if (iabHelper != null) iabHelper.dispose();
            iabHelper = null;
        } catch (Exception ignored) {
            // Ignore
        }
    }
}
