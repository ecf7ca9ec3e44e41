package co.lantavio.motifit.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The products' details and the user's owned purchases, by SKU, as a query found them.
 */
public class BillingInventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    BillingInventory() {
    }

    /** Returns the details of the given product, or null when the store listed none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Returns the purchase of the given product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
