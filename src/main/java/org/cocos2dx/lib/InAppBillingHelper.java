/*
 * Routes in-app purchase requests from the game to either Google Play billing or the Amazon IAP
 * helper, and relays store events back into native code. One private instance holds the chosen
 * marketplace and both store helpers, and the static entry points near the end forward to its
 * instance methods. initInAppBillingHelper must run before startSetup, because it picks the
 * marketplace and stores the activity that the Amazon setup reads. The static callbacks wrap each
 * native call in a Runnable posted through Cocos2dxHelper.runOnGLThread, so native code is reached
 * from the GL thread rather than from the caller's thread.
 */
package org.cocos2dx.lib;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.velnozo.amazon.AmazonIAPHelper;
import com.velnozo.amazon.AmazonIAPManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * This class is a helper class whose job is to decide whether to use Amazon or Google's in app billing
 */
public class InAppBillingHelper {
    /**
     * Holds product ids registered while the Amazon marketplace is active; the Google path passes
     * ids to its helper instead. Being a HashSet, adding the same id twice keeps one entry.
     */
    public static Set<String> SKUS = new HashSet<>();

    protected static final String TAG = InAppBillingHelper.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the constructor is private, so every static entry
     * point shares this one instance and its marketplace choice.
     */
    private static InAppBillingHelper sharedInAppBillingHelper = new InAppBillingHelper();

    private AmazonIAPHelper mAmazonIAPHelper = new AmazonIAPHelper();
    private GooglePlayHelper mGooglePlayHelper = new GooglePlayHelper();
    /**
     * Starts as Google, so calls made before initialization take the Google branches.
     */
    private Marketplace mMarketplace = Marketplace.Google;

    /**
     * Weak so this helper does not keep the activity alive; get() returns null once the activity
     * has been collected, and showMessage and the Amazon setup both call it.
     */
    private static WeakReference<Cocos2dxActivity> mMainActivity;
    /**
     * Public mirror of the marketplace decision for Java callers; it is set alongside the native
     * notification during initialization.
     */
    public static boolean isAmazonStore = false;

    /**
     * Implemented in native code; in this class each is invoked only from inside a Runnable handed
     * to runOnGLThread.
     */
    private native static void nativeProductPurchased(final String productId);
    private native static void nativePurchaseFailed(final String productId);
    private native static void nativeIsAmazonAppStore(final int isAmazon);
    private native static void nativeEnableStoreButtons();
    private native static void nativeDisableStoreButtons();
    private native static void nativeCheckPurchasedIds(final String[] purchased_product_ids);
    private native static void nativeConsumptionFinished();
    private native static void nativeGotPriceForIdentifier(final String price, final String identifier);

    public static void productPurchased(final String productId) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativeProductPurchased(productId);
            }
        });
    }

    public static void purchaseFailed(final String message) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativePurchaseFailed(message);
            }
        });
    }

    public static void gotPriceForIdentifier(final String price, final String identifier) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "gotPriceForIdentifier");
                InAppBillingHelper.nativeGotPriceForIdentifier(price, identifier);
            }
        });
    }

    public static void enableStoreButtons() {
        Log.d(TAG, "enableStoreButtons");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativeEnableStoreButtons();
            }
        });
    }

    public static void disableStoreButtons() {
        Log.d(TAG, "disableStoreButtons");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativeDisableStoreButtons();
            }
        });
    }

    public static void consumptionFinished() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativeConsumptionFinished();
            }
        });
    }

    public static void checkPurchasedIds(final String[] productIds) {
        // productIds.length is read here on the caller's thread, so a null array throws before
        // anything is posted.
        Log.e(TAG, "productIds size(): " + productIds.length);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                InAppBillingHelper.nativeCheckPurchasedIds(productIds);
            }
        });
    }

    /**
     * The Boolean is unboxed inside run(), so a null value would fail later on the GL thread, not
     * here.
     */
    public static void isAmazonAppStore(final Boolean boolValue) {
        Log.e(TAG, "isAmazonAppStore " + boolValue);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Native side takes an int flag: true becomes 1 and false becomes 0.
                final int isAmazon = boolValue ? 1 : 0;
                InAppBillingHelper.nativeIsAmazonAppStore(isAmazon);
            }
        });
    }

    private InAppBillingHelper() {
    }

    public void updateUi() {
    }

    /**
     * alert only logs at debug level, so an error message ends up in the log twice and nothing is
     * shown on screen.
     */
    void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        Log.d(TAG, "alert: " + message);
    }

    void saveData() {
    }

    /**
     * Only Amazon and Google select a branch in the methods below; any other value falls through
     * every if/else and switch as a no-op.
     */
    private enum Marketplace {
        Amazon,
        Google,
        None,
    }

    void instanceTearDownInAppBillingHelper() {
        // Each instance method branches on mMarketplace the same way; here the Amazon branch only
        // logs.
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.tearDownGooglePlayHelper();
        } else if (mMarketplace == Marketplace.Amazon) {
            Log.e(TAG, "**** instanceTearDownInAppBillingHelper");
        }
    }

    void instanceAddProductId(String productId) {
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.addProductId(productId);
        } else if (mMarketplace == Marketplace.Amazon) {
            Log.e(TAG, "**** ADDING SKU****");
            SKUS.add(productId);
        }
    }

    void instanceRestoreAllPurchases() {
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.restoreAllPurchases();
        } else if (mMarketplace == Marketplace.Amazon) {
            Log.e(TAG, "**** restoreAllPurchases");
        }
    }

    void instanceConsumePurchases() {
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.consumePurchases();
        } else if (mMarketplace == Marketplace.Amazon) {
            Log.e(TAG, "**** consumePurchases");
        }
    }

    void instanceConsumePurchase(String productId) {
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.consumePurchase(productId);
        } else if (mMarketplace == Marketplace.Amazon) {
            mAmazonIAPHelper.purchaseItemWithProductID(productId);
        }
    }

    void instanceInitInAppBillingHelper(Cocos2dxActivity activity) {
        // Stored before store detection so that instanceStartSetup and showMessage can reach the
        // activity later.
        mMainActivity = new WeakReference<>(activity);
        Cocos2dxActivity.queryPackageName();
        // Amazon is chosen when the device is a Kindle Fire or the com.amazon.venezia package is
        // installed. Otherwise Google is used only if com.android.vending is installed; when it is
        // not, nothing here changes, mMarketplace keeps its prior value (Google by default) and
        // the Google helper is never initialized.
        if (!Cocos2dxHelper.isKindleFire() && !Cocos2dxHelper.isPackageInstalled("com.amazon.venezia")) {
            if (Cocos2dxHelper.isPackageInstalled("com.android.vending")) {
                // Play Store is installed
                Log.d(TAG, "App will use Google Play");
                isAmazonAppStore(false);
                isAmazonStore = false;
                mMarketplace = Marketplace.Google;
                mGooglePlayHelper.initGooglePlayHelper(activity);
            }
        } else {
            Log.d(TAG, "App will use Amazon marketplace");
            mMarketplace = Marketplace.Amazon;
            isAmazonStore = true;
            isAmazonAppStore(true);
        }
    }

    /**
     * Expects instanceInitInAppBillingHelper to have run, since the Amazon branch builds its
     * manager from mMainActivity.
     */
    void instanceStartSetup(String publicKey) {
        if (mMarketplace == Marketplace.Google) {
            isAmazonAppStore(false);
            mGooglePlayHelper.startSetup(publicKey);
        } else if (mMarketplace == Marketplace.Amazon) {
            // Setup IAP Manager
            AmazonIAPManager amazonIAPManager = new AmazonIAPManager(mMainActivity.get());
            mAmazonIAPHelper.initAmazonIAPHelper(amazonIAPManager);

            // The Amazon purchasing service sends its responses to the registered listener, so the
            // helper is registered here before its resume handling is run.
            PurchasingService.registerListener(Cocos2dxActivity.getContext(), mAmazonIAPHelper);

            // Runs the helper's resume handling once right after setup instead of waiting for the
            // activity's next onResume.
            mAmazonIAPHelper.handleOnResume();
            isAmazonAppStore(true);
        }
	}

    /**
     * Uses the activity captured at initialization as the Toast context.
     */
    public static void showMessage(final String message) {
		Toast.makeText(mMainActivity.get(), message, Toast.LENGTH_LONG).show();
	}

    public void instanceBuyProduct(final String productId) {
        Log.d(TAG, "instanceBuyProduct: productId = " + productId + ", mMarketplace = " + mMarketplace.toString());
        if (mMarketplace == Marketplace.Google) {
            mGooglePlayHelper.buyProduct(productId);
        } else if (mMarketplace == Marketplace.Amazon) {
            mAmazonIAPHelper.purchaseItemWithProductID(productId);
        }
    }

    /**
     * Returns true only when the Google helper reports that it handled the result; on Amazon the
     * result is never claimed.
     */
    boolean instanceHandleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mMarketplace == Marketplace.Google) {
            return mGooglePlayHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    void instanceHandleOnResume() {
        // Both helpers are assigned at construction, so the null checks only matter if those
        // fields are cleared elsewhere.
        switch (mMarketplace) {
            case Google:
                if (mGooglePlayHelper != null) {
                    mGooglePlayHelper.handleOnResume();
                }
                break;
            case Amazon:
                if (mAmazonIAPHelper != null) {
                    mAmazonIAPHelper.handleOnResume();
                }
                break;
        }
    }

    public void queryInventoryOnStartup() {
        Log.d(TAG, "queryInventoryOnStartup");
        switch (mMarketplace) {
            case Google:
                if (mGooglePlayHelper != null) {
                    mGooglePlayHelper.queryInventoryOnSetup();
                }
                break;
            case Amazon:
                // no-op
                break;
        }
    }

    void instanceHandleOnStop() {
        switch (mMarketplace) {
            case Google:
                if (mGooglePlayHelper != null) {
                    mGooglePlayHelper.handleOnStop();
                }
                break;
            case Amazon:
                if (mAmazonIAPHelper != null) {
                    mAmazonIAPHelper.handleOnStop();
                }
                break;
        }
    }

    /**
     * Each static method from here on forwards unchanged to the matching instance method of the
     * shared helper.
     */
    public static void initInAppBillingHelper(Cocos2dxActivity activity) {
        sharedInAppBillingHelper.instanceInitInAppBillingHelper(activity);
    }

    public static void startSetup(String publicKey) {
        sharedInAppBillingHelper.instanceStartSetup(publicKey);
    }

    public static void restoreAllPurchases() {
        sharedInAppBillingHelper.instanceRestoreAllPurchases();
    }

    public static void tearDownInAppBillingHelper() {
        sharedInAppBillingHelper.instanceTearDownInAppBillingHelper();
    }

    public static void buyProduct(final String productId) {
        sharedInAppBillingHelper.instanceBuyProduct(productId);
    }

    /**
     * Lets the activity pass its onActivityResult data through; a false return means the caller
     * still owns the result.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return sharedInAppBillingHelper.instanceHandleActivityResult(requestCode, resultCode, data);
    }

    public static void handleOnResume() {
        sharedInAppBillingHelper.instanceHandleOnResume();
    }

    public static void handleQueryInventoryOnStartup() {
        sharedInAppBillingHelper.queryInventoryOnStartup();
    }

    public static void handleOnStop() {
        sharedInAppBillingHelper.instanceHandleOnStop();
    }

    public static void consumePurchases() {
        sharedInAppBillingHelper.instanceConsumePurchases();
    }

    public static void consumePurchase(final String productId) {
        sharedInAppBillingHelper.instanceConsumePurchase(productId);
    }

    public static void addProductId(final String productId) {
        Log.d(TAG, "addProductId called with: " + productId);
        sharedInAppBillingHelper.instanceAddProductId(productId);
    }
    
    /**
     * Exposes the shared instance for instance members that have no static wrapper, such as
     * updateUi.
     */
    public static InAppBillingHelper getSharedInAppBillingHelper() {
        return sharedInAppBillingHelper;
    }
}
