// Stands in for binding the Play Store's in-app billing service: the service lives in this process.
// The one it hands out answers as the store does for a user who has paid nothing: billing is
// supported, there are no purchases, and a purchase ends as unavailable. It describes the app's
// products from its catalogue: each asked SKU of the asked type, with its title and price.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import co.lantavio.motifitshared.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class InAppBillingServiceConnection {
    /** The service that connect hands out; null when no store is installed. */
    public static IInAppBillingService service = new UnpaidService();

    /** The app's products as the store lists them: SKU to type, title and price. */
    private static final Map<String, String[]> CATALOGUE = new HashMap<>();

    static {
        CATALOGUE.put(Utils.MOTIFIT_ANDROID_PRO_LIFETIME_SKU, new String[]{"inapp", "MotiFit Pro Lifetime", "$9.99"});
        CATALOGUE.put(Utils.MOTIFIT_ANDROID_MONTHLY_SKU, new String[]{"subs", "MotiFit Monthly", "$2.99"});
        CATALOGUE.put(Utils.MOTIFIT_ANDROID_MONTHLY_2_SKU, new String[]{"subs", "MotiFit Monthly", "$2.99"});
        CATALOGUE.put(Utils.MOTIFIT_ANDROID_YEARLY_SKU, new String[]{"subs", "MotiFit Yearly", "$19.99"});
    }

    private InAppBillingServiceConnection() {
    }

    public static IInAppBillingService connect(Context context) {
        return service;
    }

    public static class UnpaidService implements IInAppBillingService {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = CATALOGUE.get(sku);
                if (product != null && product[0].equals(type)) {
                    details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"title\":\"" + product[1]
                            + "\",\"price\":\"" + product[2] + "\"}");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 4); // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    }
}
