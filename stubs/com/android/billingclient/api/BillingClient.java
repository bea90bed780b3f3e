// Stand-in for Play Billing, written for this app: a billing service that answers unpaid. It knows
// the SKUs it is asked about, starts a purchase flow that the user never pays (USER_CANCELED), and
// has no purchases except those a test placed in placedPurchases. Callbacks go to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    /** The "inapp" purchases the billing service holds; only a test adds to it. */
    public static final List<Purchase> placedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if ("inapp".equals(skuType)) {
            purchases.addAll(placedPurchases);
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(OK, ""), details));
    }

    /** The flow starts (OK); then the purchase comes back unpaid (USER_CANCELED, null list). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String message = "Purchase of " + params.skuDetails.getSku() + " was not paid";
        post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, message), null));
        return new BillingResult(OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        post(() -> {
            placedPurchases.removeIf(purchase -> token.equals(purchase.getPurchaseToken()));
            responseListener.onConsumeResponse(new BillingResult(OK, ""), token);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
