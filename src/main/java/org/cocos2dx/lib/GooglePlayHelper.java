package org.cocos2dx.lib;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.velnozo.android.trivialdrivesample.util.IabHelper;
import com.velnozo.android.trivialdrivesample.util.IabHelper.IabAsyncInProgressException;
import com.velnozo.android.trivialdrivesample.util.IabResult;
import com.velnozo.android.trivialdrivesample.util.Inventory;
import com.velnozo.android.trivialdrivesample.util.Purchase;
import com.velnozo.android.trivialdrivesample.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Bridges Google Play in-app billing (through IabHelper) to InAppBillingHelper. */

public class GooglePlayHelper {

    // Debug tag, for logging
    protected static final String TAG = GooglePlayHelper.class.getSimpleName();

    // The helper object
    IabHelper mHelper;

    /**
     * A weak reference, so this helper does not keep the activity alive. Each get() can return
     * null once the activity has been collected.
     */
    private WeakReference<Cocos2dxActivity> mMainActivity;
    private List<String> mProductIds = new ArrayList<String>();
    // The ids that the running consume query is for: all product ids, or the one asked for
    private List<String> mIdsToConsume = mProductIds;
    /**
     * Nothing shown sets this to true. While it stays false, the setup query reports owned items
     * instead of consuming them.
     */
    private boolean mConsumingAll = false;
    private boolean mGoogleNeedsToRestart = false;
    private String mGooglePlaykey = "";
    private String mCachedProductId = "";

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * complain logs at error level and then passes the prefixed message to alert, which only logs
     * it at debug level.
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }

    void alert(String message) {
        Log.d(TAG, "Showing alert dialog: " + message);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        
        // The payload is not checked; every purchase is accepted.
        
        return true;
    }

    public void tearDownGooglePlayHelper() {
        Log.d(TAG, "Destroying helper.");

        if (mHelper != null) {
            // The flag is set before dispose. If dispose throws, mHelper stays non-null, and
            // handleOnResume then skips the restart because it needs both the flag and a null
            // helper.
            mGoogleNeedsToRestart = true;
            try {
                mHelper.dispose();
                mHelper = null;
                } catch (IabAsyncInProgressException e) {
                    complain("Error tearing down google play helper");
                }
        }
    }
    
    /**
     * Skipping duplicates keeps each id at most once in the lists passed to the inventory queries.
     */
    void addProductId(String productId) {
        if (!mProductIds.contains(productId))
            mProductIds.add(productId);
    }

    void restoreAllPurchases() {
        if (mHelper.isSetupDone()) {
            mMainActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(true, mProductIds, null, mRestoreAllPurchasesListener);
                    } catch (IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
    }

    void initGooglePlayHelper(Cocos2dxActivity activity) {
        mMainActivity = new WeakReference<Cocos2dxActivity>(activity);
    }

    /**
     * initGooglePlayHelper must run first, because every step below dereferences mMainActivity.
     */
    void startSetup(String key) {
        mGoogleNeedsToRestart = false;
        mGooglePlaykey = key;

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mMainActivity.get(), new StringBuffer(key).toString());

        // enable debug logging only for debuggable builds
        boolean enableDebug = (0 != (mMainActivity.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        mHelper.enableDebugLogging(enableDebug);

        setWaitScreen(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                queryInventoryOnSetup();
            }
        });
    }
    
    public void queryInventoryOnSetup() {
        Log.d(TAG, "Setup successful. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(true, mProductIds, null, mGotInventoryListener);
        } catch (IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }
    
    void consumePurchases() {
        if (!mHelper.isSetupDone()) {
            complain("Setup not completed. Have you added a valid account to this device?");
        } else {
            // Resets the target back to the shared product list, so ids added later through
            // addProductId are also checked. mQueryForConsumeListener reads mIdsToConsume when the
            // query returns, not when it is launched.
            mIdsToConsume = mProductIds;
            mMainActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(true, mProductIds, null, mQueryForConsumeListener);
                    } catch (IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
    }
    
    void consumePurchase(String productId) {
        if (!mHelper.isSetupDone()) {
            complain("Setup not completed. Have you added a valid account to this device?");
        } else {
            // A fresh final list so the Runnable can capture it. It also keeps the shared
            // mProductIds unchanged.
            final List<String> toConsume = new ArrayList<String>();
            toConsume.add(productId);
            // The listener reads its ids from mIdsToConsume while the query uses toConsume. Both
            // must hold the same single id, or the items looked up differ from the items consumed.
            mIdsToConsume = toConsume;
            mMainActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(true, toConsume, null, mQueryForConsumeListener);
                    } catch (IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
    }
    
    // Starts the purchase flow for the given product
    public void buyProduct(String productId) {
        if (mHelper == null || (mHelper != null && !mHelper.isSetupDone())) {
            mMainActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    mMainActivity.get().showDialog("Error purchasing item", "Make sure you are connected to the internet and try again.");
                }
            });
            return;
        }

        Log.d(TAG, "instanceBuyProduct called.");
        setWaitScreen(true);
        // The payload is empty. verifyDeveloperPayload does not read it, so purchases are accepted
        // regardless.
        String payload = "";

        Log.d(TAG, "Launching purchase flow for: " + productId);
        try {
            // The id is cached before launching, because an already-owned result carries no
            // purchase to take the id from.
            mCachedProductId = productId;
            mHelper.launchPurchaseFlow(mMainActivity.get(), productId, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
            // The flow never started, so no purchase callback will re-enable the store buttons;
            // re-enable them here.
            setWaitScreen(false);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            Log.d(TAG, "mProductIds = " + mProductIds.toString());
            
            if (inventory == null) {
                // Is it a failure?
                complain("Failed to query inventory");
            } else {
                // Get the pricing for the In App Item
                for (String productId : mProductIds) {
                    // Prices are reported only for ids registered before this query ran. Ids added
                    // later get no price until another inventory query.
                    SkuDetails skuDetails = inventory.getSkuDetails(productId);
                    if (skuDetails != null) {
                        String price = skuDetails.getPrice();
                        Log.d(TAG, "Got price (" + price + ") for productId: " + productId);
                        InAppBillingHelper.gotPriceForIdentifier(price, productId);
                    } else {
                        Log.d(TAG, "Failed to find sku for id " + productId);
                    }
                }

                // turn off the wait screen even if the setup failed.
                setWaitScreen(false);
                
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    complain("Failed to query inventory: " + result);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");
                
                /*
                 * Check for items we own. Notice that for each purchase, we check
                 * the developer payload to see if it's correct! See
                 * verifyDeveloperPayload().
                 */
                List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
                for (String productId : mProductIds) {
                    Purchase purchase = inventory.getPurchase(productId);
                    // verifyDeveloperPayload always returns true, so an item counts as owned
                    // whenever the inventory holds a purchase for it.
                    boolean ownedItem = (purchase != null && verifyDeveloperPayload(purchase));
                    Log.d(TAG, "productId: " + productId);

                    if (ownedItem) {
                        // This is for testing
                        if (!mConsumingAll) {
                            InAppBillingHelper.productPurchased(productId);
                            continue;
                        }
                        
                        purchasesToConsume.add(purchase);
                    }
                }
                
                // All owned items are consumed in one batch, and mConsumeMultiFinishedListener is
                // called once for the whole batch.
                if (mConsumingAll) {
                    Log.d(TAG, "Consuming purchases for testing...");
                    try {
                        mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
                    } catch (IabAsyncInProgressException e) {
                        complain("Error consuming all");
                    }
                }
                
                updateUi();
                setWaitScreen(false);
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    // Called when the restore-purchases inventory query finishes; only logs the result
    IabHelper.QueryInventoryFinishedListener mRestoreAllPurchasesListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                /* Do nothing */
            } else {
                Log.d(TAG, "Query successful.");
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mQueryForConsumeListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (inventory == null) {
                // Is it a failure?
                complain("Failed to query inventory");
            } else {
                // turn off the wait screen even if the setup failed.
                setWaitScreen(false);
                
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    complain("Failed to query inventory: " + result);
                    return;
                }

                Log.d(TAG, "Query inventory was successful.");
                
                /*
                 * Check for items we own. Notice that for each purchase, we check
                 * the developer payload to see if it's correct! See
                 * verifyDeveloperPayload().
                 */
                List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
                // The ids come from mIdsToConsume: either every product id or the single id passed
                // to consumePurchase.
                for (String productId : mIdsToConsume) {
                    Purchase purchase = inventory.getPurchase(productId);
                    boolean ownedItem = (purchase != null && verifyDeveloperPayload(purchase));
                    Log.d(TAG, "productId: " + productId);

                    if (ownedItem) {
                        // Owned items are queued here and consumed together in one call below.
                        purchasesToConsume.add(purchase);
                    }
                }
                
                Log.d(TAG, "Consuming purchases for testing...");
                try {
                    mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);
                } catch (IabAsyncInProgressException e) {
                    complain("Error consuming purchases");
                }
                
                updateUi();
                setWaitScreen(false);
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            boolean alreadyOwned = false;
            // 7: item already owned
            if (result.getResponse() == 7) {
                alreadyOwned = true;
            }

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            String productId = "";

            if (alreadyOwned) {
                // The result carries no purchase in this case, so take
                // the productId cached when the purchase flow was launched.
                productId = mCachedProductId;
                
                // Reset this so we know for next time
                mCachedProductId = "";
            } else {
                // Is it a failure?
                if (result.isFailure()) {
                    complain("Error purchasing: " + result);
                    
                    // turn off the wait screen even if the purchase failed.
                    setWaitScreen(false);
                    
                    // The purchase failed. Reset our cached Product ID
                    mCachedProductId = "";
                    InAppBillingHelper.purchaseFailed(productId);
                    
                    return;
                }
                
                if (!verifyDeveloperPayload(purchase)) {
                    complain("Error purchasing. Authenticity verification failed.");
                    
                    // turn off the wait screen even if the purchase failed.
                    setWaitScreen(false);
                    
                    // The purchase failed. Reset our cached productId
                    mCachedProductId = "";
                    InAppBillingHelper.purchaseFailed(productId);
                    
                    return;
                }

                // This was successful so we get the product Id from the purchase
                productId = purchase.getSku();
            }

            // turn off waitScreen
            setWaitScreen(false);
            Log.d(TAG, "Purchase successful.");

            InAppBillingHelper.productPurchased(productId);
            
            // Reset our cached product Id for next time
            mCachedProductId = "";
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                saveData();
            }
            else {
                complain("Error while consuming: " + result);
            }
            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            Log.d(TAG, "Consumption of purchases finished. Results:");
            for (Purchase purchase : purchases) {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase);
            }
            
            for (IabResult result : results) {
                Log.d(TAG, "Result is: " + result);
            }
            
            setWaitScreen(false);
            // This is called once per batch, whatever the individual results in the list are.
            InAppBillingHelper.consumptionFinished();
        }
    };
    
    /** Restarts billing setup if the helper was torn down. */
    void handleOnResume() {
        // Setup is restarted only after a teardown that cleared the helper. startSetup clears the
        // flag again, so each teardown causes at most one restart.
        if (mGoogleNeedsToRestart && mHelper == null) {
            Log.i(TAG, "Restarting Google Play Store On Resume");
            
            try {
                // Any failure in startSetup is ignored. For example, if the weak activity
                // reference was cleared, getApplicationInfo on null throws and no restart happens.
                startSetup(mGooglePlaykey);
            }
            catch (Exception e) {/* do nothing */}
        }
    }
    
    public void handleOnStop() {
    }
    
    public void updateUi() {
    }

    // Disables the store buttons while billing is busy, enables them again afterwards
    void setWaitScreen(boolean set) {
        // true disables the store buttons while a billing operation runs; false enables them
        // again.
        if (set)
            InAppBillingHelper.disableStoreButtons();
        else
            InAppBillingHelper.enableStoreButtons();
    }

    // Called after a successful consumption; nothing is persisted here.
    void saveData() {
    }

    /** Handles catching the purchase results */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }
}
