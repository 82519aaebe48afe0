// Stand-in for Google Play Billing (not served here): connects at once and answers "not purchased":
// no purchases, every purchase flow ends USER_CANCELED, consuming finds nothing owned. SKU queries
// answer a details entry for each SKU asked. Only a test may set paidForTests to make flows buy.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    /** Tests only: when true, purchase flows succeed and consuming works. */
    public static volatile boolean paidForTests;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Unlike Play Billing, where calls made before the connection is ready get
     * SERVICE_DISCONNECTED, every call here works whether or not this was called.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                list.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paidForTests) {
            BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED);
            main.post(() -> listener.onPurchasesUpdated(cancelled, null));
            return cancelled;
        }
        List<Purchase> bought;
        try {
            bought = Collections.singletonList(new Purchase(new JSONObject()
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", 0).toString(), ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = new BillingResult(paidForTests ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The Play Billing library's build() throws when no purchases listener was set or
         * enablePendingPurchases was not called; this stub skips both checks, and
         * enablePendingPurchases does nothing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
