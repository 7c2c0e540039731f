/*
 * Holds one purchase parsed from the store's signed JSON. The product id, developer payload and
 * purchase token are read with optString, so a missing field gives an empty string instead of an
 * error, while malformed JSON throws JSONException to the caller. The original JSON and the
 * signature are kept as given.
 */
package com.velnozo.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase JSON that the store signed. */
public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
