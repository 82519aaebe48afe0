package com.dorvinex.common.billing;

/**
 * The server's answer to a purchase verification.
 */
public interface BillingResponseListener {
    void onVerifyResult(VerifyPurchaseAsync.VerifyResult result);
}
