/*
 * Stand-in for com.anjlab.android.iab.v3.PurchaseInfo (anjlab android-inapp-billing-v3): the purchase data as
 * the store sent it and the store's signature over it.
 */
package com.anjlab.android.iab.v3;

public class PurchaseInfo {

    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }
}
