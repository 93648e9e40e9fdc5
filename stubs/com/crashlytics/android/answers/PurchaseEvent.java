package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for com.crashlytics.android.answers.PurchaseEvent (Fabric Answers, not served): a
 * purchase with its item, price, currency and outcome, plus custom attributes.
 */
public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    private final Map<String, Object> purchase = new LinkedHashMap<>();

    public PurchaseEvent putItemName(String itemName) {
        purchase.put("itemName", itemName);
        return this;
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        purchase.put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        // A null currency throws NullPointerException in this stub; Fabric Answers skips a null
        // currency and keeps the event.
        purchase.put("currency", currency.getCurrencyCode());
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        purchase.put("success", Boolean.toString(success));
        return this;
    }

    @Override
    public String toString() {
        return "PurchaseEvent " + purchase + " " + customAttributes;
    }
}
