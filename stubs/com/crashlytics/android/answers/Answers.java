package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served): writes each
 * event through android.util.Log as it is logged; nothing is uploaded.
 */
public class Answers extends Kit {
    private static final String TAG = "Answers";

    /** The started kit, or null before Fabric.with(..., new Answers()). */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        add(event);
    }

    public void logPurchase(PurchaseEvent event) {
        add(event);
    }

    private void add(AnswersEvent event) {
        Log.i(TAG, String.valueOf(event));
    }

    /** Nothing to send: each event was written out when logged. */
    public void flush() {
    }
}
