package co.lantavio.motifit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them, with its formatted price.
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
