/*
 * Immutable bundle combining settings, thresholds, notice, feature flags, record and state with a
 * timestamp and two integer counters, built once by the constructor.
 */
package io.library.sdk.core.services.settings;

public final class Snapshot {
    public final FeatureFlags flags;
    public final Notice notice;
    public final Record record;
    public final GeneralSettings settings;
    public final State state;
    public final Thresholds thresholds;
    public final long timestamp;
    public final int versionCode;
    public final int revision;

    /**
     * Parameter order differs from field order; versionCode and revision are adjacent ints, so
     * swapping them compiles silently. Nested objects are stored by reference, null included.
     */
    public Snapshot(long timestamp, GeneralSettings settings, Thresholds thresholds, Notice notice, FeatureFlags flags, Record record, State state, int versionCode, int revision) {
        this.timestamp = timestamp;
        this.settings = settings;
        this.thresholds = thresholds;
        this.notice = notice;
        this.flags = flags;
        this.versionCode = versionCode;
        this.revision = revision;
        this.record = record;
        this.state = state;
    }
}
