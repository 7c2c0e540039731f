package com.velnozo.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.cocos2dx.lib.InAppBillingHelper;

/** The Amazon purchase state of the current session. */
public class AmazonIAPManager {
    private static final String TAG = AmazonIAPManager.class.getSimpleName();

    private final Activity mActivity;
    /**
     * Null until a user-data answer succeeds and again after setAmazonUser(null); AmazonIAPHelper
     * asks for the user whenever it is null.
     */
    private String mAmazonUserId;
    private String mAmazonMarketplace;

    public AmazonIAPManager(Activity activity) {
        mActivity = activity;
    }

    /** Null lets the session's user go. */
    void setAmazonUser(UserData userData) {
        mAmazonUserId = userData == null ? null : userData.getUserId();
        mAmazonMarketplace = userData == null ? null : userData.getMarketplace();
        Log.d(TAG, "Amazon user " + mAmazonUserId + " in " + mAmazonMarketplace);
    }

    String getAmazonUserId() {
        return mAmazonUserId;
    }

    /** A receipt that is not cancelled is owned: the game gets it and Amazon is told it is fulfilled. */
    boolean handleReceipt(Receipt receipt) {
        if (receipt.isCanceled()) {
            Log.d(TAG, "Cancelled receipt for " + receipt.getSku());
            return false;
        }
        InAppBillingHelper.productPurchased(receipt.getSku());
        // Fulfilment is reported only after the game has the item; a cancelled receipt gets
        // neither.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        return true;
    }
}
