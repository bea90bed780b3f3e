// Stand-in for Play Billing, written for this app: a purchase read from its JSON
// ("productId", "purchaseToken", "purchaseState" 0/1/2, "acknowledged").
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * The signature argument is ignored and not kept, unlike Play Billing's Purchase, which stores
     * it and returns it from getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        sku = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
        purchaseState = json.optInt("purchaseState");
        acknowledged = json.optBoolean("acknowledged", false);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
