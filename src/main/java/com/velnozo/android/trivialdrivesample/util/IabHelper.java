/*
 * Talks to the Play billing service over a bound connection. startSetup binds and checks version-3
 * in-app support. launchPurchaseFlow then opens the purchase screen, whose activity result must be
 * passed to handleActivityResult. queryInventoryAsync and consumeAsync make their service calls on
 * a new thread and post listener calls to the main thread. Only one asynchronous operation runs at
 * a time: flagStartAsync and flagEndAsync guard the shared mAsyncInProgress flag, and a purchase
 * flow holds it until its result arrives. Purchase data is accepted only when its SHA1withRSA
 * signature verifies against the constructor's key, and dispose unbinds and stops pending listener
 * calls.
 */
package com.velnozo.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play in-app billing (version 3); every purchase's signature is checked against the app's public key. */
public class IabHelper {
    static final String TAG = "IabHelper";

    // Play's response codes are 0 (OK) and up; the helper's own are negative
    static final int IABHELPER_REMOTE_EXCEPTION = -1001, IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003, IABHELPER_USER_CANCELLED = -1005;
    /**
     * The item type passed to every service call here; only in-app items are checked, bought,
     * queried and consumed.
     */
    static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    // Thrown when an asynchronous operation is asked for while another one runs
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    /**
     * The application context is used for binding and package lookups, so the helper holds no
     * reference to the caller's activity.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog, mAsyncInProgress;
    /**
     * Volatile because worker threads and main-thread posts read these flags; mDisposed is set
     * once and never cleared.
     */
    volatile boolean mSetupDone, mDisposed;
    String mAsyncOperation = "";
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Both are set only when a buy intent launches; a non-null mPurchaseListener marks a purchase
     * flow that is waiting for its activity result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so everything passed to post runs on the UI thread whichever
     * thread posts it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Setup counts as done only for response 0. A RemoteException gives -1001, so
                // mSetupDone stays false and the listener gets a failure.
                mSetupDone = response == 0;
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
            }
        };
        // Naming the store package makes the service intent explicit, which bindService requires
        // on current Android versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            // When binding fails, the listener is called at once on the caller's thread with
            // response 3, and mSetupDone stays false.
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    // Unbinds from the billing service; refused while an asynchronous operation runs
    public void dispose() throws IabAsyncInProgressException {
        // The lock makes the busy check and setting mDisposed atomic against flagStartAsync; once
        // mDisposed is set, post drops results still queued.
        synchronized (this) {
            if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't dispose during " + mAsyncOperation);
            mDisposed = true;
        }
        mSetupDone = false;
        // Unbinding happens only when startSetup actually bound; mServiceConn is null after a
        // failed bind or a second dispose.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The flag stays held from here until handleActivityResult, or until the failure path
        // below releases it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The request code comes back in the activity's onActivityResult, which must hand
                // it to handleActivityResult; the method returns with the async flag still set.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase flow not started: " + e);
        }
        // The flag is released before the listener runs, so the listener may start another
        // operation right away.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    // Takes the purchase screen's result; false when it is not for the running purchase flow
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A local copy is taken because the field is cleared before the listener is called.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A result for another request code, or one with no flow waiting, is left to the caller
        // and changes no state.
        if (requestCode != mRequestCode || listener == null) return false;
        mPurchaseListener = null;
        flagEndAsync();

        // Missing data gives -1002. Extras without RESPONSE_CODE count as 0, because
        // getResponseCode treats an absent key as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        IabResult result;
        Purchase purchase = null;
        // Three outcomes: RESULT_OK with code 0 is verified, RESULT_OK with another code passes
        // that code on, and any other result code counts as a user cancel (-1005).
        if (resultCode == Activity.RESULT_OK && response == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A missing data or signature extra makes verifyPurchase return false rather than
                // throw, so the result is -1003.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(0, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
            } catch (JSONException e) {
                // Thrown by the Purchase constructor when the signed data verifies but is not
                // valid JSON.
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Checked before the flag is taken, so an early call leaves the helper free for other
        // operations.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        flagStartAsync("refresh inventory");
        // The copy is made on the caller's thread, so later changes to the caller's list do not
        // reach the worker; null means no details query.
        ArrayList<String> skus = querySkuDetails && moreItemSkus != null ? new ArrayList<String>(moreItemSkus) : null;
        new Thread(() -> {
            Inventory inv = new Inventory();
            int response;
            try {
                response = queryPurchases(inv);
                // Details are queried only after the owned purchases came back with 0; the first
                // nonzero code wins.
                if (response == 0 && skus != null) response = querySkuDetails(inv, skus);
            } catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            } catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
            // Partial results are discarded: the listener gets an inventory only when every step
            // returned 0.
            Inventory found = response == 0 ? inv : null;
            // The flag is cleared on the worker before the post, so a new operation can start
            // before this listener runs.
            flagEndAsync();
            post(() -> listener.onQueryInventoryFinished(result, found));
        }).start();
    }

    /**
     * Each purchase is consumed in turn on one thread; results.get(i) is the outcome for
     * purchases.get(i), and a failure does not stop later ones.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase p : purchases) {
                int response;
                try {
                    response = mService.consumePurchase(3, mContext.getPackageName(), p.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                results.add(new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + p.getSku()));
            }
            flagEndAsync();
            post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    // Owned purchases; those whose signature does not verify are left out
    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned in-app purchases.
        Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
        int response = getResponseCode(owned);
        if (response != 0) return response;
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel: signatures.get(i) is the signature over data.get(i).
        for (int i = 0; i < data.size(); i++) {
            if (verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i)))
                inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            else
                Log.w(TAG, "Signature verification failed, not owned: " + data.get(i));
        }
        // Returns 0 even when some purchases failed verification; those are only logged and left
        // out of the inventory.
        return 0;
    }

    int querySkuDetails(Inventory inv, ArrayList<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // Without DETAILS_LIST, the service's own code is returned; if that code is 0 or absent,
        // the bundle counts as bad (-1002).
        if (list == null) return getResponseCode(details) != 0 ? getResponseCode(details) : IABHELPER_BAD_RESPONSE;
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return 0;
    }

    // The service answers RESPONSE_CODE as an Integer or a Long; none means OK
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // An Integer 7 and a Long 7 both give 7; a missing bundle, a missing key or a non-number
        // all give 0.
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    /**
     * Synchronized, so two threads cannot both see the flag clear; the exception names the
     * operation that is running.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) throw new IabAsyncInProgressException("Can't start " + operation + " during " + mAsyncOperation);
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        if (mDebugLog) Log.d(TAG, "Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    // Listener results go to the main thread, and not at all once disposed
    void post(Runnable r) {
        // The disposed check runs when the message is handled, not when it is posted, so a dispose
        // in between still stops the callback.
        mHandler.post(() -> {
            if (!mDisposed) r.run();
        });
    }

    // True only when signature is a valid SHA1withRSA signature of signedData under the public key
    private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call; both Base64 strings use the standard
            // alphabet with optional line breaks.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // a key or signature that cannot be read does not verify
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
