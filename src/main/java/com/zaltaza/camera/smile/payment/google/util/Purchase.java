/*
 * Keeps a purchase's item type and raw JSON, and reads its SKU from the JSON's productId field
 * once, when built.
 */
package com.zaltaza.camera.smile.payment.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app billing purchase, read from its JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // optString gives an empty string when productId is absent, but malformed JSON throws
        // JSONException out of the constructor.
        mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
