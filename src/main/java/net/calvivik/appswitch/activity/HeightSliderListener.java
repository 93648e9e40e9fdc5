/*
 * Keeps the edge-zone height in step with the slider. Each step redraws the preview and stores the
 * value. The end of a drag logs the event and has the application reread its preferences.
 */
package net.calvivik.appswitch.activity;

import android.widget.SeekBar;

import net.calvivik.appswitch.app.AppSwapApplication;

/**
 * The height slider of QuickAccessActivity: resizes the edge zones shown and stores
 * "quickaccess.height".
 */
final class HeightSliderListener implements SeekBar.OnSeekBarChangeListener {
    private final QuickAccessActivity activity;

    HeightSliderListener(QuickAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so every progress change resizes the preview, redraws it and
        // commits the value synchronously.
        activity.quickAccessView.setHeightProgress(progress);
        activity.quickAccessView.invalidate();
        activity.prefs.edit().putInt("quickaccess.height", progress).commit();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // This runs once per drag, not once per step. The height is already stored by then.
        AppSwapApplication.trackEvent("settings", "edge", "height", 1L);
        AppSwapApplication.getInstance().reloadPreferences();
    }
}
