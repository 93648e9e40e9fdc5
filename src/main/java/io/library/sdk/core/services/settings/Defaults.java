/*
 * Holds one shared marker whose value is null, so readers must null-check it.
 */
package io.library.sdk.core.services.settings;

public final class Defaults {
    public static final String emptyValue = null;
}
