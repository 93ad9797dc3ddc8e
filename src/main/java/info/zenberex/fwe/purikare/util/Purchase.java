/*
 * Parses the purchase JSON once at construction and keeps the raw text and signature for later
 * verification or sending.
 */
package info.zenberex.fwe.purikare.util;

import org.json.JSONException;
import org.json.JSONObject;

// 購入情報（INAPP_PURCHASE_DATA の JSON と署名）
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.originalJson = json;
        this.signature = signature;
        // optString gives an empty string for a missing key, so only malformed JSON throws; a
        // purchase without productId gets an empty sku.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.token = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
