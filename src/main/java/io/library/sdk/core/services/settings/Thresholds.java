/*
 * Immutable size and quality limits plus an enabled switch, fixed at construction.
 */
package io.library.sdk.core.services.settings;

public final class Thresholds {
    public final boolean enabled;
    public final int maxHeight;
    public final int maxWidth;
    public final int minHeight;
    public final int minWidth;
    public final int quality;

    /**
     * Five consecutive int parameters take width bounds before height bounds, then quality; all
     * values are stored exactly as given.
     */
    public Thresholds(int minWidth, int maxWidth, int minHeight, int maxHeight, int quality, boolean enabled) {
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.quality = quality;
        this.enabled = enabled;
    }
}
