package com.cyrobex.tdlink.o2.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as listed by the billing service (its DETAILS_LIST JSON entries).
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getType() { return mItemType; }
    public String getPrice() { return mPrice; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
