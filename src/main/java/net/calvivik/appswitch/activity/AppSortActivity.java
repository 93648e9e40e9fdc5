/*
 * Lets the user choose how the app list is ordered and, for usage ordering, how many days of usage
 * count. Each radio choice writes a mode key and a button label to default shared preferences,
 * then asks the application and RealmActionReceiver to refresh. The two modes that need
 * usage-access permission are not saved while that permission is missing. Instead the choice is
 * held in pendingSortMode and a prompt opens usage settings with request code 101.
 * onActivityResult then either completes the choice or restores the saved selection through
 * syncSortSelection.
 */
package net.calvivik.appswitch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.answers.CustomEvent;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.UiUtils;

public class AppSortActivity extends AppCompatActivity {

    /**
     * Labels shown beside the seek bar; entry i must match usageDayValues[i], because both arrays
     * are read with the same seek bar progress.
     */
    private static final int usageDayLabels[] = new int[] {
            R.string.one_week,
            R.string.two_week,
            R.string.one_month,
            R.string.three_month,
            R.string.six_month,
            R.string.one_year
    };

    /**
     * Day counts stored as "app_sort_days". The seek bar max is length minus one, so progress 0 to
     * 5 maps to 7 through 365 days; for example, progress 3 gives 90.
     */
    private static final int usageDayValues[] = new int[] {
            7,
            15,
            30,
            90,
            180,
            365
    };

    private RadioGroup sortGroup;
    private RadioButton recentRadio, usedRadio, alphabeticRadio, launchedRadio, manualRadio;
    private AppCompatSeekBar usageWindowSeekBar;
    private TextView usageWindowLabel;
    private View onBoardingView;
    private View onBoardingCta;
    private Toolbar toolbar;
    /**
     * The mode the user picked but could not get because usage permission was missing. It is only
     * ever "recent", "usage" or null, and it is cleared on the next check change or permission
     * result.
     */
    private String pendingSortMode = null;

    /**
     * Copied from the application's static fields when the activity instance is created, not each
     * time it resumes.
     */
    private String currentSortMode = AppSwapApplication.sortMode;
    private int usageDays = AppSwapApplication.statsDays;

    @Override
    public void onCreate(Bundle bundle) {
        // The tracer is reported at the end of onCreate, so its sample covers the whole setup.
        SampledTracer tracer = SampledTracer.create("AppSortActivity");
        super.onCreate(bundle);
        setContentView(R.layout.activity_sort);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ThemeActivity.applyTheme(this, toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        usageWindowLabel = (TextView) findViewById(R.id.sort_used_window_label);
        usageWindowSeekBar = (AppCompatSeekBar) findViewById(R.id.sort_used_window);
        usageWindowSeekBar.setMax(usageDayValues.length - 1);

        // Moves the seek bar to the saved day window. If statsDays is not one of the listed
        // values, the bar keeps its default progress and the label is left unset.
        for(int i = 0; i < usageDayValues.length; i++) {
            if (AppSwapApplication.statsDays == usageDayValues[i]) {
                usageWindowSeekBar.setProgress(i);
                usageWindowLabel.setText(usageDayLabels[i]);
                break;
            }
        }

        onBoardingView = findViewById(R.id.on_boarding);
        onBoardingCta = findViewById(R.id.on_boarding_cta);

        recentRadio = (RadioButton) findViewById(R.id.sort_recent);
        usedRadio = (RadioButton) findViewById(R.id.sort_used);
        alphabeticRadio = (RadioButton) findViewById(R.id.sort_alphabetic);
        launchedRadio = (RadioButton) findViewById(R.id.sort_launched);
        manualRadio = (RadioButton) findViewById(R.id.sort_manual);
        sortGroup = (RadioGroup) findViewById(R.id.sort_group);

        // Each change first resets shared UI state: warning colours, the pending mode and the
        // day-window controls. Only the branch for the new choice turns back on what it needs.
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // The launched button's current colour serves as the neutral colour that undoes
                // the red warning set on a permission-gated choice.
                recentRadio.setTextColor(launchedRadio.getCurrentTextColor());
                usedRadio.setTextColor(launchedRadio.getCurrentTextColor());
                pendingSortMode = null;

                usageWindowLabel.setVisibility(View.GONE);
                usageWindowSeekBar.setVisibility(View.GONE);

                // Manual, alphabetic and last-launched modes need no permission, so they are
                // committed at once and the on-boarding prompt is hidden.
                if (checkedId == R.id.sort_manual) {
                    PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                            .edit()
                            .putString("app_sort", "manual")
                            .putString("app_sort_button", getResources().getString(R.string.sort_manual))
                            .commit();
                    onBoardingView.setVisibility(View.GONE);
                }
                if (checkedId == R.id.sort_alphabetic) {
                    PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                            .edit()
                            .putString("app_sort", "alpha")
                            .putString("app_sort_button", getResources().getString(R.string.sort_alphabetic))
                            .commit();
                    onBoardingView.setVisibility(View.GONE);
                } else if (checkedId == R.id.sort_launched) {
                    PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                            .edit()
                            .putString("app_sort", "mru")
                            .putString("app_sort_button", getResources().getString(R.string.sort_launched))
                            .commit();
                    onBoardingView.setVisibility(View.GONE);
                } else if (checkedId == R.id.sort_recent) {
                    // Without usage permission nothing is written. The prompt is shown, the choice
                    // is remembered, and the label turns red until the permission result arrives.
                    if (PermissionUtils.hasUsagePermission(AppSortActivity.this)) {
                        PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                                .edit()
                                .putString("app_sort", "recent")
                                .putString("app_sort_button", getResources().getString(R.string.sort_recent))
                                .commit();
                    } else {
                        onBoardingView.setVisibility(View.VISIBLE);
                        pendingSortMode = "recent";
                        recentRadio.setTextColor(getResources().getColor(R.color.red_primary_dark));
                    }
                } else if (checkedId == R.id.sort_used) {
                    if (PermissionUtils.hasUsagePermission(AppSortActivity.this)) {
                        PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                                .edit()
                                .putString("app_sort", "usage")
                                .putString("app_sort_button", getResources().getString(R.string.sort_used))
                                .commit();
                        // The day-window controls are shown only once usage mode has actually been
                        // saved.
                        usageWindowSeekBar.setVisibility(View.VISIBLE);
                        usageWindowLabel.setVisibility(View.VISIBLE);
                    } else {
                        onBoardingView.setVisibility(View.VISIBLE);
                        pendingSortMode = "usage";
                        usedRadio.setTextColor(getResources().getColor(R.color.red_primary_dark));
                    }

                }

                // The refresh runs after every check change, including those that saved nothing.
                AppSwapApplication.getInstance().refreshApps();
                RealmActionReceiver.markDataChanged();
                RealmActionReceiver.requestRefresh(AppSortActivity.this);
            }
        });

        usageWindowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags are saved; the setProgress call in onCreate reports fromUser as
                // false, so it writes nothing.
                if (fromUser) {

                    // commit writes synchronously, so the new day count is stored before the
                    // refresh is requested.
                    PreferenceManager.getDefaultSharedPreferences(AppSortActivity.this)
                            .edit()
                            .putInt("app_sort_days", usageDayValues[progress])
                            .commit();

                    usageWindowLabel.setText(usageDayLabels[progress]);
                    AppSwapApplication.getInstance().refreshApps();
                    RealmActionReceiver.markDataChanged();
                    RealmActionReceiver.requestRefresh(AppSortActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        onBoardingCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 101 ties this launch to onActivityResult. If the settings intent
                // cannot be started, the failure is logged and the user is told to grant the
                // permission manually.
                try {
                    AppSwapApplication.logEvent(new CustomEvent("permissions_mng")
                            .putCustomAttribute("usage", "ask"));
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivityForResult(intent, 101);
                } catch (Exception e) {
                    AppSwapApplication.logEvent(new CustomEvent("permissions_mng")
                            .putCustomAttribute("usage", "ask_error"));
                    ExceptionLogger.log(e);
                    UiUtils.showToastText(AppSortActivity.this, "Error, please go manually in your settings and give usage permission.");

                }
            }
        });



        tracer.report();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes go to the default handling.
        if (requestCode == 101) {

            if (PermissionUtils.hasUsagePermission(this)) {

                UiUtils.showToast(this, R.string.usage_granted);
                onBoardingView.setVisibility(View.GONE);
                // The radio is normally already checked from the user's pick, so setChecked does
                // not fire the group listener again; that is why the preference is written here
                // directly.
                if (TextUtils.equals("recent", pendingSortMode)) {
                    recentRadio.setChecked(true);
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString("app_sort", "recent")
                            .putString("app_sort_button", getResources().getString(R.string.sort_recent))
                            .commit();
                } else if (TextUtils.equals("usage", pendingSortMode)) {
                    usedRadio.setChecked(true);
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit()
                            .putString("app_sort", "usage")
                            .putString("app_sort_button", getResources().getString(R.string.sort_used))
                            .commit();
                    usageWindowSeekBar.setVisibility(View.VISIBLE);
                    usageWindowLabel.setVisibility(View.VISIBLE);
                }

                AppSwapApplication.getInstance().refreshApps();
                RealmActionReceiver.markDataChanged();
                RealmActionReceiver.requestRefresh(this);

                AppSwapApplication.logEvent(new CustomEvent("permissions_mng")
                        .putCustomAttribute("usage", "granted"));
            } else {
                // we need to fake a click event to update the UI to the right value
                syncSortSelection();
                AppSwapApplication.logEvent(new CustomEvent("permissions_mng")
                        .putCustomAttribute("usage", "denied"));

            }
            // Cleared on both outcomes, so neither pending branch can run on a later result, and
            // both warning colours go back to neutral.
            pendingSortMode = null;

            recentRadio.setTextColor(launchedRadio.getCurrentTextColor());
            usedRadio.setTextColor(launchedRadio.getCurrentTextColor());

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onResume() {

        // Re-selects the stored mode every time the screen returns, for example after the user
        // comes back from system settings.
        syncSortSelection();

        // The event carries the mode, plus the day window when the mode is "usage".
        if (TextUtils.equals(currentSortMode, AppSwapApplication.sortMode)) {
            CustomEvent event = new CustomEvent("sort")
                    .putCustomAttribute("mode", AppSwapApplication.sortMode);
            if (TextUtils.equals(AppSwapApplication.sortMode, "usage")) {
                event.putCustomAttribute("days", AppSwapApplication.statsDays);
            }
            AppSwapApplication.logEvent(event);
        }

        super.onResume();
    }

    /**
     * Maps AppSwapApplication.sortMode to a radio button. Checking a button that was not already
     * checked fires the group listener, which rewrites the preference and refreshes. A recent or
     * usage mode without permission falls back to last-launched, and an unknown or null mode
     * leaves the selection unchanged.
     */
    private void syncSortSelection() {
        if (TextUtils.equals(AppSwapApplication.sortMode, "manual")) {
            manualRadio.setChecked(true);
        } else if (TextUtils.equals(AppSwapApplication.sortMode, "alpha")) {
            alphabeticRadio.setChecked(true);
        } else if (TextUtils.equals(AppSwapApplication.sortMode, "mru")) {
            launchedRadio.setChecked(true);
        } else if (TextUtils.equals(AppSwapApplication.sortMode, "recent")) {
            if (PermissionUtils.hasUsagePermission(this)) {
                recentRadio.setChecked(true);
            } else {
                launchedRadio.setChecked(true);
            }
        } else if (TextUtils.equals(AppSwapApplication.sortMode, "usage")) {
            if (PermissionUtils.hasUsagePermission(this)) {
                usedRadio.setChecked(true);
            } else {
                launchedRadio.setChecked(true);
            }
        }
    }
}
