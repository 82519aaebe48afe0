/*
 * Callbacks through which GoogleBillingManager reports a purchase, a cancel, an error code or a
 * product load failure.
 */
package com.selmetec.billing;

public interface BillingListener
{
	public void onPurchased(PurchaseInfo purchaseInfo);
	public void onUserCancelled();
	public void onError(int code);
	public void onLoadFailed();
}
