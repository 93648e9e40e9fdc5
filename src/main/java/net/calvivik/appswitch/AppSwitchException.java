/*
 * Checked exception carrying no message or cause; its type alone is the signal.
 */
package net.calvivik.appswitch;

public final class AppSwitchException extends Exception {

    public AppSwitchException() {
    }
}
