/*
 * Thin front over PurchaseFlow that always uses GoogleBillingManager. Constructing it starts the
 * billing connection, and launchPurchase forwards its arguments unchanged.
 */
package com.selmetec.billing;

import android.app.Activity;

public class BillingManager
{
    private final PurchaseFlow purchaseFlow;

    /**
     * packageName is passed as GoogleBillingManager's productId parameter.
     */
    public BillingManager(Activity context, String packageName, String merchantId)
    {
        this.purchaseFlow = new GoogleBillingManager(context, packageName, merchantId);
    }

    public void launchPurchase(String productId, BillingListener listener,boolean consumable)
    {
        purchaseFlow.launchPurchase(productId, listener,consumable);
    }
}
