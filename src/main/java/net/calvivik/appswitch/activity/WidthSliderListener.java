/*
 * Keeps the edge-zone width in step with the slider. Each step redraws the preview and stores the
 * value. The end of a drag logs the event and has the application reread its preferences.
 */
package net.calvivik.appswitch.activity;

import android.widget.SeekBar;

import net.calvivik.appswitch.app.AppSwapApplication;

/**
 * The width slider of QuickAccessActivity: resizes the edge zones shown and stores
 * "quickaccess.width".
 */
final class WidthSliderListener implements SeekBar.OnSeekBarChangeListener {
    private final QuickAccessActivity activity;

    WidthSliderListener(QuickAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so every progress change resizes the preview, redraws it and
        // commits the value synchronously.
        activity.quickAccessView.setWidthProgress(progress);
        activity.quickAccessView.invalidate();
        activity.prefs.edit().putInt("quickaccess.width", progress).commit();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // This runs once per drag, not once per step. The width is already stored by then.
        AppSwapApplication.trackEvent("settings", "edge", "width", 1L);
        AppSwapApplication.getInstance().reloadPreferences();
    }
}
