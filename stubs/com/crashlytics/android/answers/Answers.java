package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served): queues the
 * events in memory and writes them through android.util.Log when flushed; nothing is uploaded.
 */
public class Answers extends Kit {
    private static final String TAG = "Answers";
    private final List<AnswersEvent> pending = new ArrayList<>();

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

    private synchronized void add(AnswersEvent event) {
        pending.add(event);
    }

    /** Writes out and drops the queued events. */
    public synchronized List<AnswersEvent> flush() {
        List<AnswersEvent> sent = new ArrayList<>(pending);
        pending.clear();
        for (AnswersEvent event : sent) {
            Log.i(TAG, String.valueOf(event));
        }
        return sent;
    }
}
