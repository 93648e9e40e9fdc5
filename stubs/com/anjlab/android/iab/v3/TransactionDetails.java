/*
 * Stand-in for com.anjlab.android.iab.v3.TransactionDetails (anjlab android-inapp-billing-v3): the details of
 * one purchase as the store reports them. Only the fields the app reads.
 */
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    public final String productId;
    public final String orderId;
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(String productId, String orderId, PurchaseInfo purchaseInfo) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseInfo = purchaseInfo;
    }
}
