/*
 * Forwards a click on a preference to the settings activity's openNotificationSettings, passing
 * the checkbox given at construction, and returns that result as the click-handled flag.
 */
package net.calvivik.appswitch.activity;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

final class SettingsCheckBoxListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity settingsActivity;
    private final CheckBoxPreference checkBox;

    SettingsCheckBoxListener(SettingsActivity settingsActivity, CheckBoxPreference checkBox) {
        this.settingsActivity = settingsActivity;
        this.checkBox = checkBox;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return this.settingsActivity.openNotificationSettings(checkBox);
    }
}
