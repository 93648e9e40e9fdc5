/*
 * Applies the quick access switch: it refreshes the screen's controls, stores the switch state,
 * then has the application reread its preferences.
 */
package net.calvivik.appswitch.activity;

import android.view.View;

import net.calvivik.appswitch.app.AppSwapApplication;

/**
 * The quick access switch of QuickAccessActivity: stores "quick_access" and reloads the settings.
 */
final class QuickAccessSwitchListener implements View.OnClickListener {
    private final QuickAccessActivity activity;

    QuickAccessSwitchListener(QuickAccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.refreshControls();
        // The commit finishes before reloadPreferences reads "quick_access" into
        // quickAccessEnabled, so the reload sees the new state.
        activity.prefs.edit().putBoolean("quick_access", activity.quickAccessSwitch.isChecked()).commit();
        AppSwapApplication.getInstance().reloadPreferences();
    }
}
