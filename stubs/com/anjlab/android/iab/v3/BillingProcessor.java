/*
 * Stand-in for com.anjlab.android.iab.v3.BillingProcessor (anjlab android-inapp-billing-v3), which talks to
 * Google Play's billing service. There is no Play store here: this stand-in reports billing as available,
 * owns nothing (unpaid), and calls onBillingInitialized on the main thread after its constructor returns.
 * purchase() starts the store flow as far as this side goes (it records the request the way the library
 * does, under "<package>_preferences.purchase.last.v2_6") but never adds a purchase by itself.
 * Only the members the app calls are here.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.UUID;

public class BillingProcessor {

    /** The callbacks of the billing flow. */
    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private Context context;
    private IBillingHandler eventHandler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.context = context;
        this.eventHandler = handler;
        // The service connection of the library calls back later, never from inside the constructor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (eventHandler != null) {
                    eventHandler.onBillingInitialized();
                }
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean isInitialized() {
        return context != null;
    }

    /** Drops the connection: no callback is made after this. */
    public void release() {
        eventHandler = null;
        context = null;
    }

    /** No store activity is ever started here, so no result belongs to this processor. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Nothing is owned. */
    public boolean isPurchased(String productId) {
        return false;
    }

    /** Nothing is owned, so there is nothing to consume. */
    public boolean consumePurchase(String productId) {
        return false;
    }

    /** The owned list is empty; loading it succeeds. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return isInitialized();
    }

    /**
     * Starts the purchase of a managed product: records the request as the library does before it hands
     * over to the store. The store's answer would come back through handleActivityResult.
     */
    public boolean purchase(Activity activity, String productId) {
        if (!isInitialized() || activity == null || productId == null) {
            return false;
        }
        String purchasePayload = "inapp:" + productId + ":" + UUID.randomUUID();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getPackageName() + "_preferences.purchase.last.v2_6", purchasePayload)
                .commit();
        return true;
    }
}
