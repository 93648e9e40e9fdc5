/*
 * Immutable set of four on/off switches, assigned once in the constructor.
 */
package io.library.sdk.core.services.settings;

public final class FeatureFlags {
    public final boolean adsEnabled;
    public final boolean analyticsEnabled;
    public final boolean crashReporting;
    public final boolean notifications;

    /**
     * All four parameters are boolean, so arguments passed in the wrong order compile without
     * error; keep the declared order.
     */
    public FeatureFlags(boolean adsEnabled, boolean analyticsEnabled, boolean crashReporting, boolean notifications) {
        this.adsEnabled = adsEnabled;
        this.analyticsEnabled = analyticsEnabled;
        this.crashReporting = crashReporting;
        this.notifications = notifications;
    }
}
