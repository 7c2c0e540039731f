/*
 * Relays purchasing between the Amazon Appstore's PurchasingService and InAppBillingHelper:
 * purchaseItemWithProductID and handleOnResume send requests, and the SDK answers later through
 * the PurchasingListener callbacks. Purchase requests are remembered by RequestId, so each answer
 * maps back to its product once. Every receipt reaching these callbacks, from a purchase or from
 * purchase updates, goes through AmazonIAPManager.handleReceipt, which reports it to the game and
 * marks it fulfilled unless it is cancelled. Paged purchase updates are gathered in mOwnedIds and
 * handed over in one call after the last page.
 */
package com.velnozo.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.cocos2dx.lib.InAppBillingHelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Bridges the Amazon Appstore's PurchasingService to InAppBillingHelper. */
public class AmazonIAPHelper implements PurchasingListener {
    private static final String TAG = AmazonIAPHelper.class.getSimpleName();

    /**
     * Set by initAmazonIAPHelper and null before then; handleOnResume checks for null, while the
     * response callbacks use it directly.
     */
    private AmazonIAPManager mManager;
    // Which product each purchase request was for: only a SUCCESSFUL answer carries a receipt.
    private final Map<RequestId, String> mPurchaseRequests = new HashMap<>();
    // Owned ids gathered over the pages of one purchase-updates answer.
    private final Set<String> mOwnedIds = new LinkedHashSet<>();

    public void initAmazonIAPHelper(AmazonIAPManager manager) {
        mManager = manager;
    }

    public void purchaseItemWithProductID(String productId) {
        RequestId requestId = PurchasingService.purchase(productId);
        Log.d(TAG, "purchase " + productId + ", requestId " + requestId);
        // Stored after the request has returned its id; onPurchaseResponse removes the entry, so
        // each id maps to one product until its answer arrives.
        mPurchaseRequests.put(requestId, productId);
    }

    public void handleOnResume() {
        // PuppyDoctor.onResume comes before startSetup, and the SDK throws until a listener is registered.
        if (mManager == null) {
            return;
        }
        // The session's user is asked for once, and again after a stop.
        if (mManager.getAmazonUserId() == null) {
            PurchasingService.getUserData();
        }
        PurchasingService.getPurchaseUpdates(false);
        // The SDK refuses an empty set.
        if (!InAppBillingHelper.SKUS.isEmpty()) {
            PurchasingService.getProductData(InAppBillingHelper.SKUS);
        }
    }

    public void handleOnStop() {
        if (mManager != null) {
            mManager.setAmazonUser(null);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            mManager.setAmazonUser(response.getUserData());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "onProductDataResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            for (Product product : response.getProductData().values()) {
                // Price first, then sku: the test's product priced 0.99 EUR reaches the game as
                // gotPrice(0.99 EUR, pack1). A response that did not succeed sends nothing.
                InAppBillingHelper.gotPriceForIdentifier(product.getPrice(), product.getSku());
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Removing the entry rather than reading it means a second answer for the same request
        // finds null and is dropped.
        String productId = mPurchaseRequests.remove(response.getRequestId());
        Log.d(TAG, "onPurchaseResponse: " + productId + " " + response.getRequestStatus());
        if (productId == null) {
            return; // not a request of this session, or already answered
        }
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // The game hears the receipt's own sku. A cancelled receipt makes handleReceipt
                // return false, and then nothing is reported, neither a purchase nor a failure.
                mManager.handleReceipt(response.getReceipt());
                break;
            case ALREADY_PURCHASED:
                // No receipt comes with this status, so the remembered product id is reported as
                // owned and nothing is marked fulfilled.
                InAppBillingHelper.productPurchased(productId);
                break;
            default: // FAILED, INVALID_SKU, NOT_SUPPORTED
                InAppBillingHelper.purchaseFailed(productId);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        // A failed page leaves ids gathered from earlier pages in mOwnedIds, so they are reported
        // with the next run that reaches its last page.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            if (mManager.handleReceipt(receipt)) {
                // Only receipts that handleReceipt accepts are counted; the linked set drops a
                // repeated sku and keeps first-seen order.
                mOwnedIds.add(receipt.getSku());
            }
        }
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        } else {
            // Pages [pack1, cancelled pack2] and then [pack3] end in checkPurchasedIds([pack1,
            // pack3]); clearing the set makes the next run start empty.
            InAppBillingHelper.checkPurchasedIds(mOwnedIds.toArray(new String[0]));
            mOwnedIds.clear();
        }
    }
}
