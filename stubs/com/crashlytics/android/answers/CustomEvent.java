package com.crashlytics.android.answers;

/**
 * Stand-in for com.crashlytics.android.answers.CustomEvent (Fabric Answers, not served): a named
 * event with custom attributes.
 */
public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent " + eventName + " " + customAttributes;
    }
}
