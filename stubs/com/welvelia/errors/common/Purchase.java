// Stand-in for Google Play in-app billing (IAB v3 helper Purchase): Play billing is not available here.
package com.welvelia.errors.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the purchase JSON (productId, purchaseState,
 * developerPayload) and the store's signature of it. Only tests make
 * one, for IabHelper.setOwnedPurchaseForTest.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.optString("productId");
        this.purchaseState = o.optInt("purchaseState");
        // Unlike the real Purchase, this does not read orderId, packageName, purchaseTime or the
        // purchase token from the JSON.
        this.developerPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
