package com.velnozo.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/** Product details and owned purchases, by sku, as an inventory query found them. */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    /**
     * Keyed by sku, so a second purchase of the same sku replaces the first; an unknown sku looks
     * up as null.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
