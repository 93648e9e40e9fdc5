/*
 * Builds a log prefix holding the current thread's name in brackets.
 */
package net.calvivik.appswitch.util;

public final class ThreadTag {

    public static String threadTag() {
        return "[" + Thread.currentThread().getName() + "] ";
    }
}
