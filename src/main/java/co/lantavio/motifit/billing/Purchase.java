/*
 * Parses the store's purchase JSON once in the constructor, keeping the product id and order id.
 * It holds the raw JSON and signature as given, and toString prints the raw JSON.
 */
package co.lantavio.motifit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its purchase data JSON and signature.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing key gives an empty string rather than null, and malformed JSON throws
        // JSONException from the line above.
        this.sku = o.optString("productId");
        this.orderId = o.optString("orderId");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
