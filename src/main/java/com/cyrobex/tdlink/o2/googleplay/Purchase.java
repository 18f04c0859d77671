/*
 * Parses one purchase's JSON into fields, keeps the raw text, and records which item type it was
 * bought as.
 */
package com.cyrobex.tdlink.o2.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as reported by the billing service: the fields of its purchase data JSON.
 */
public class Purchase {
    String mItemType;  // IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        // Kept verbatim so toString can show the exact text that was parsed.
        mOriginalJson = jsonPurchaseInfo;
        // Invalid JSON throws JSONException to the caller. Missing fields do not throw, because
        // the opt getters fall back to "" for text and 0 for numbers.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getToken() { return mToken; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
