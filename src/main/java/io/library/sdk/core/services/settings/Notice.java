/*
 * Immutable message record with five text fields and two boolean switches, set once through the
 * constructor and read through public final fields.
 */
package io.library.sdk.core.services.settings;

public final class Notice {
    public final String actionUrl;
    public final String buttonText;
    public final boolean dismissable;
    public final String footer;
    public final boolean important;
    public final String message;
    public final String title;

    /**
     * Argument order is title, message, actionUrl, dismissable, buttonText, important, footer;
     * Strings are stored as given, null included.
     */
    public Notice(String title, String message, String actionUrl, boolean dismissable, String buttonText, boolean important, String footer) {
        this.title = title;
        this.message = message;
        this.actionUrl = actionUrl;
        this.dismissable = dismissable;
        this.buttonText = buttonText;
        this.important = important;
        this.footer = footer;
    }
}
