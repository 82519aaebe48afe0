/*
 * Plain purchase record whose package-private fields are filled directly by classes in this
 * package. GoogleBillingManager sets only sku, developerPayload and purchaseToken, so the other
 * fields keep their defaults of null or 0.
 */
package com.selmetec.billing;

public class PurchaseInfo {

    String itemType;
    String orderId;
    String packageName;
    String sku;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String purchaseToken;

    public String getSku() {
        return sku;
    }

    /**
     * The output includes the purchase token.
     */
    @Override
    public String toString() {
        return "Purchase{" +
                "itemType='" + itemType + '\'' +
                ", orderId='" + orderId + '\'' +
                ", pkgName='" + packageName + '\'' +
                ", sku='" + sku + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                '}';
    }
}
