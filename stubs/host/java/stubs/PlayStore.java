// Stand-in for the Google Play Store's billing service (IInAppBillingService, version 3): a catalogue
// that the start or a test fills; the purchase screen answers unpaid; only a test adds owned purchases.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
    static final String PKG = "com.android.vending";
    final Context mContext;
    final Map<String, String> mCatalogue = new LinkedHashMap<>();
    final Map<String, String[]> mOwned = new LinkedHashMap<>(); // sku -> {purchase JSON, signature, token}

    PlayStore(Context context) {
        mContext = context;
    }

    /** Installs the Play Store package and binds this service for the billing BIND intent. */
    public static PlayStore install(Context app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        PlayStore store = new PlayStore(app);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PKG),
                new ComponentName(PKG, "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    public synchronized void addProduct(String sku, String price) {
        mCatalogue.put(sku, price);
    }

    public synchronized void addOwnedPurchase(String sku, String purchaseJson, String signature) throws JSONException {
        mOwned.put(sku, new String[] {purchaseJson, signature, new JSONObject(purchaseJson).optString("purchaseToken")});
    }

    /** The purchase screen's answer when the user backs out unpaid (delivered with RESULT_CANCELED). */
    public static Intent unpaidAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version, package and type; the real service rejects versions and
        // types it does not support.
        return 0;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            // Details carry only productId, type and price; the real service also returns title,
            // description and more.
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (mCatalogue.containsKey(sku))
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", mCatalogue.get(sku)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // An SKU absent from the catalogue still gets a buy intent, where the real service answers
        // item unavailable.
        if (mOwned.containsKey(sku)) return response(7);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PKG).putExtra("sku", sku);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // Type and continuation token are ignored: all owned purchases come in one page, with no
        // continuation token.
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : mOwned.entrySet())
            if (e.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(e.getKey());
                return 0;
            }
        return 8; // item not owned
    }

    static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }
}
