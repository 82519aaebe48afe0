/*
 * Drives Google Play Billing purchases for an Activity and reports outcomes to a BillingListener.
 * The constructor starts the BillingClient connection. launchPurchase either starts the billing
 * flow from cached SKU details or first queries them, and onSkuDetailsResponse then repeats the
 * launch for the pending SKU. Completed purchases arrive in onPurchasesUpdated and are checked by
 * VerifyPurchaseAsync, after which onVerifyResult consumes or reports them. listener, isConsumable
 * and purchaseInfo are overwritten by each launch or update and read by these later callbacks.
 */
package com.selmetec.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorvinex.common.billing.BillingResponseListener;
import com.dorvinex.common.billing.VerifyPurchaseAsync;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingManager implements PurchaseFlow, SkuDetailsResponseListener, PurchasesUpdatedListener, BillingResponseListener {

    private final Activity activity;
    private BillingClient billingClient;
    private BillingListener listener;
    private List<SkuDetails> skuDetailsList;
    private String pendingSku;
    private boolean connected;
    private boolean isConsumable;
    private final String productId;
    private final String merchantId;

    private PurchaseInfo purchaseInfo;
    public GoogleBillingManager(Activity context, String productId, String merchantId) {

        this.activity = context;
        this.productId = productId;
        this.merchantId = merchantId;

        // Passing this makes onPurchasesUpdated receive the client's purchase updates.
        startBillingConnection(context,this);
    }

    @Override
    public void launchPurchase(final String productId, BillingListener listener, boolean consumable) {

        this.listener = listener;
        isConsumable = consumable;
        // Only the first launch runs a query: its SKU is kept in pendingSku, and the launch
        // repeats once details arrive. Later launches search the cached list, whose contents come
        // from that first query alone.
        if (skuDetailsList == null) {
            this.pendingSku = productId;
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            querySkuDetails(skuList);
        } else {
            SkuDetails skuDetails = findSkuDetails(productId, skuDetailsList);
            BillingFlowParams billingFlowParams =
                    BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
            billingClient.launchBillingFlow(activity, billingFlowParams);
        }

    }

    @Override
    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {

        // 0 is the library's OK code; on success the list is cached and the stored SKU is launched
        // again. Any other code, or a null list, goes to onLoadFailed.
        if (responseCode.getResponseCode() == 0 && skuDetailsList != null) {
            this.skuDetailsList = skuDetailsList;
            if (pendingSku != null) {
                launchPurchase(pendingSku, listener, isConsumable);
            }
        } else {
            listener.onLoadFailed();
        }
    }

    private void consumePurchase(final PurchaseInfo purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build();

        // onPurchased is reported only after the consume succeeds with code 0; a failed consume
        // reports nothing.
        ConsumeResponseListener consumeResponseListener =
                (result, outToken) -> {
                    if (result.getResponseCode() == 0 && listener != null) {
                        listener.onPurchased(purchase);
                    }
                };
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    private void startBillingConnection(Context context, PurchasesUpdatedListener listener) {

        this.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // connected is set only when setup returns code 0.
                if (billingResult.getResponseCode() ==  0) {
                    connected = true;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }

        });
    }

    /**
     * Returns the first entry whose SKU equals productSku, or null when none matches or the list
     * is null.
     */
    SkuDetails findSkuDetails(String productSku, List<SkuDetails> skuDetails) {
        SkuDetails skuDetails1 = null;
        if (skuDetails != null) {
            for (SkuDetails myDetail :
                    skuDetails) {
                if (productSku.equals(myDetail.getSku())) {
                    skuDetails1 = myDetail;
                    break;
                }
            }
        }
        return skuDetails1;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Updates that arrive before any listener is set are ignored entirely.
        if (listener != null) {

            if (billingResult.getResponseCode() == 0 && list != null) {

                for (Purchase purchase : list) {
                    if (purchase != null) {
                        // State 1 is PURCHASED; pending purchases and other states are skipped
                        // without a callback.
                        if (purchase.getPurchaseState() == 1) {
                            PurchaseInfo info = new PurchaseInfo();
                            // Only the first SKU of a purchase is kept.
                            info.sku = purchase.getSkus().get(0);
                            info.developerPayload = purchase.getDeveloperPayload();
                            info.purchaseToken = purchase.getPurchaseToken();
                            verifyPurchase(info.purchaseToken,info.sku,merchantId);
                            // Verification starts before this assignment and reports later.
                            // Because purchaseInfo holds one record, a list with several purchases
                            // leaves only the last one here for onVerifyResult.
                            purchaseInfo = info;
                        }
                    }
                }
            } else if (billingResult.getResponseCode() ==  1) {
                // 1 is the library's user-cancel code; other codes pass to onError unchanged.
                listener.onUserCancelled();
            } else {
                listener.onError(billingResult.getResponseCode());
            }
        }

    }

    private void verifyPurchase(String orderToken,String productId,String merchantId)
    {
        // The SKU and token go to VerifyPurchaseAsync with this object as its result listener.
        // execute receives the constructor's productId, which BillingManager fills with the
        // package name.
        VerifyPurchaseAsync verifyPurchaseAsync = new VerifyPurchaseAsync(this, new String(BillingKeys.verifyPurchaseChars), merchantId, productId,orderToken, activity, null);
        verifyPurchaseAsync.execute(this.productId);
    }
    @Override
    public void onVerifyResult(VerifyPurchaseAsync.VerifyResult result) {

        if(listener != null) {
            // Status 1 is reported as error -101, and any other status counts as verified.
            if (result.status == 1) {
                listener.onError(-101);
            } else {
                if (isConsumable) {
                    consumePurchase(purchaseInfo);
                } else {
                    listener.onPurchased(purchaseInfo);
                }
            }
        }
    }

    public void querySkuDetails(List<String> skuList) {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queries in-app products only, and the response arrives in onSkuDetailsResponse because
        // this object is passed as the listener.
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), this);
    }
}
