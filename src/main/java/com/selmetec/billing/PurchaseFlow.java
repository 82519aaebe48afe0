/*
 * One-method contract for starting a purchase, implemented by GoogleBillingManager.
 */
package com.selmetec.billing;

public interface PurchaseFlow
{
    public void launchPurchase(String productId, BillingListener listener,boolean consumable);
}
