package io.fabric.sdk.android;

/**
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served): a component that
 * Fabric.with(...) starts.
 */
public abstract class Kit {
    /** Called once by Fabric.with when the kit is started. */
    protected void onStart(android.content.Context context) {
    }
}
