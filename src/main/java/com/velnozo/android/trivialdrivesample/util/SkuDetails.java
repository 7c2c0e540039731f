package com.velnozo.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details (id and formatted price), read from the store's details JSON. */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        // The store's formatted price text; a missing field reads as empty.
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
