/*
 * Stand-in for the Play billing client's Purchase: a purchase as the store records it, its
 * purchase data (JSON with orderId, packageName, productId, purchaseTime, purchaseState,
 * developerPayload, purchaseToken) and the signature of that data.
 */
package com.ixdavex.mobilingua.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject data = new JSONObject(originalJson);
        sku = data.getString("productId");
        token = data.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
