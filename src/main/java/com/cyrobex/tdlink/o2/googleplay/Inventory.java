/*
 * Collects owned purchases and product details in two maps keyed by product id. Code in this
 * package fills it through the package-private constructor and adders, and callers read it through
 * the public lookups.
 */
package com.cyrobex.tdlink.o2.googleplay;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details found by IabHelper.queryInventoryAsync. Only purchases whose
 * signature was verified are added.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() { }

    /** Returns the listing details for an item, or null if not found. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Returns the owned purchase of the given product, or null if there is none. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }

    /**
     * A second entry with the same product id replaces the first, in both maps.
     */
    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
