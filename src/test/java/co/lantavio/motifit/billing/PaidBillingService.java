package co.lantavio.motifit.billing;

import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceConnection;

import co.lantavio.motifitshared.common.Utils;

import java.util.ArrayList;

/**
 * A store for tests in which the user owns the given products: one-time products and
 * subscriptions, each listed under its own type as the app queries them. It describes the
 * products as the store stand-in does.
 */
public class PaidBillingService extends InAppBillingServiceConnection.UnpaidService {
    private final String[] ownedSkus;

    public PaidBillingService(String... ownedSkus) {
        this.ownedSkus = ownedSkus;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 7);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : ownedSkus) {
            if (Utils.getSubscriptionSkus().contains(sku) == "subs".equals(type)) {
                skus.add(sku);
                data.add("{\"orderId\":\"TEST.0001\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                        + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}");
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
