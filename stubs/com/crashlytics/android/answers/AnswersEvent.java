package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for com.crashlytics.android.answers.AnswersEvent (Fabric Answers, not served): an event
 * with its custom attributes, kept in memory.
 */
public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> customAttributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return (T) this;
    }
}
