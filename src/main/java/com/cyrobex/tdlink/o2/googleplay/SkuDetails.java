/*
 * Keeps one product's details JSON as text and reads only its product id from it.
 */
package com.cyrobex.tdlink.o2.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as listed by the billing service (its DETAILS_LIST JSON entries).
 */
public class SkuDetails {
    private final String mSku;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A missing productId gives "", so such entries all share one key in Inventory.
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() { return mSku; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
