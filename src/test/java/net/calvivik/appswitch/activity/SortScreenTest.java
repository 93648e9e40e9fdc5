/*
 * Checks AppSortActivity: choosing a sort stores it in the default preferences, the application's
 * static sortMode and statsDays follow, and the queued sort service reorders the apps. Usage
 * access is set through the shadow AppOpsManager, the same app-ops mode that
 * PermissionUtils.hasUsagePermission reads, so a test can deny access and grant it later. The
 * third test follows the flow where a usage-based choice is held back behind the onboarding panel
 * until the settings screen returns with access granted.
 */
package net.calvivik.appswitch.activity;

import static net.calvivik.appswitch.support.LauncherTestSupport.idleWithBackgroundThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.QueueRunner;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sort screen (AppSortActivity). */
@RunWith(RobolectricTestRunner.class)
public class SortScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Sets the usage-stats app-ops mode for this uid and package; MODE_ALLOWED makes
     * hasUsagePermission true, MODE_IGNORED makes it false.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void eachRadioStoresTheSortAndTheListResorts() throws Exception {
        Realm realm = RealmManager.getDefaultRealm(app);
        RealmManager.beginTransaction(realm);
        String[] names = {"Zeta", "alpha", "Mike"};
        // Each app is pinned at its index, so under the manual sort it starts as Zeta, alpha,
        // Mike.
        for (int i = 0; i < names.length; i++) {
            AppInstalled row = AppRepository.findOrCreateApp(realm, "pkg." + i, "pkg." + i + ".Main", true, null);
            row.setName(names[i]);
            row.setT9Name(names[i].toLowerCase());
            row.setPinPosition(i);
        }
        RealmManager.commitTransaction(realm);
        RealmManager.closeRealm(realm);
        prefs.edit().putString("app_sort", "manual").commit();
        // The application keeps its own copy of the sort, so it is reloaded after the preference
        // is written.
        AppSwapApplication.getInstance().reloadPreferences();
        AppSortActivity screen = Robolectric.buildActivity(AppSortActivity.class).setup().get();

        ((RadioButton) screen.findViewById(R.id.sort_alphabetic)).performClick();
        idleWithBackgroundThreads();

        assertEquals("alpha", prefs.getString("app_sort", null));
        assertEquals(app.getString(R.string.sort_alphabetic), prefs.getString("app_sort_button", null));
        assertEquals("alpha", AppSwapApplication.sortMode);
        // the sort service the refresh queues orders the list by the new mode
        assertEquals("alpha Mike Zeta", QueueRunner.sortedNames());
    }

    @Test
    public void usageWindowStoresTheDays() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is allowed first, so choosing the usage sort shows the window bar instead of the
        // onboarding panel.
        AppSortActivity screen = Robolectric.buildActivity(AppSortActivity.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.sort_used)).performClick();
        SeekBar window = screen.findViewById(R.id.sort_used_window);
        assertEquals(View.VISIBLE, window.getVisibility());

        // a drag by the user to the fourth stop
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(window, "mOnSeekBarChangeListener");
        // The stop index is 0-based, so 3 is the fourth stop; here it stands for 90 days.
        window.setProgress(3);
        // The listener is called again with fromUser true, as a real drag reports, because a
        // progress set from code reports false.
        listener.onProgressChanged(window, 3, true);

        assertEquals("usage", prefs.getString("app_sort", null));
        assertEquals(90, prefs.getInt("app_sort_days", 0));
        assertEquals(90, AppSwapApplication.statsDays);
        assertEquals(app.getString(R.string.three_month), ((TextView) screen.findViewById(R.id.sort_used_window_label)).getText().toString());
    }

    @Test
    public void withoutUsageAccessTheOnboardingAsksAndAppliesTheChoiceWhenGranted() {
        // With access denied, the recent sort cannot be applied at once.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        prefs.edit().putString("app_sort", "alpha").commit();
        AppSwapApplication.getInstance().reloadPreferences();
        ActivityController<AppSortActivity> controller = Robolectric.buildActivity(AppSortActivity.class).setup();
        AppSortActivity screen = controller.get();

        ((RadioButton) screen.findViewById(R.id.sort_recent)).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.on_boarding).getVisibility());
        // The stored sort is still the old one while the onboarding panel asks for access.
        assertEquals("alpha", prefs.getString("app_sort", null));

        screen.findViewById(R.id.on_boarding_cta).performClick();
        // The onboarding button opens the usage access settings for a result.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.getAction());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result arrives, so the screen's check on return passes and
        // the held-back recent sort is applied.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);

        assertEquals("recent", prefs.getString("app_sort", null));
        assertTrue(((RadioButton) screen.findViewById(R.id.sort_recent)).isChecked());
        assertEquals(View.GONE, screen.findViewById(R.id.on_boarding).getVisibility());
        assertEquals(app.getString(R.string.usage_granted), ShadowToast.getTextOfLatestToast());
        // Returning from settings keeps the screen open.
        assertFalse(screen.isFinishing());
    }
}
