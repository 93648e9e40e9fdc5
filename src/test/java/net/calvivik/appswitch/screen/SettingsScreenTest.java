/*
 * Checks SettingsActivity in the unpaid state, one preference at a time. It covers entries that
 * open other screens, preferences that change the application's static fields and summaries, the
 * contacts permission request, reset icons, and the version, share and badge entries. setUp builds
 * the screen, idles the looper, clears the service queue and takes the first resume's LOAD intent
 * off the started-activity queue, so each test sees only what it starts. click calls an entry's
 * click listener directly and returns the preference.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import net.calvivik.appswitch.activity.AppSortActivity;
import net.calvivik.appswitch.activity.DrawerActivity;
import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import net.calvivik.appswitch.activity.SettingsActivity;
import net.calvivik.appswitch.activity.SwipeShortcutActivity;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.ServiceQueueSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** Settings screen (SettingsActivity with its preference files), unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private SettingsActivity settings;
    /**
     * Started activities and services of the whole application are read here, whichever context
     * started them.
     */
    private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after idling, so work scheduled while the screen opened is not counted.
        ServiceQueueSupport.clear();
        // the first resume checks the purchase state
        assertEquals("PreferenceActivity.LOAD", shadowApp.getNextStartedActivity().getAction());
    }

    private Preference click(String key) {
        Preference preference = settings.findPreference(key);
        // Throws a NullPointerException when the key is not on the screen or has no click
        // listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    private String nextStartedClass() {
        return shadowApp.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreens() {
        click("theme");
        assertEquals(ThemeActivity.class.getName(), nextStartedClass());
        click("app_sort_button");
        assertEquals(AppSortActivity.class.getName(), nextStartedClass());
        click("swipe_shortcut");
        assertEquals(SwipeShortcutActivity.class.getName(), nextStartedClass());
        click("quick_access");
        assertEquals(EdgeLaunchActivity.class.getName(), nextStartedClass());
        click("drawer");
        assertEquals(DrawerActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void preferencesChangeWhatTheAppReadsAndTheirSummary() {
        ListPreference keyboard = (ListPreference) settings.findPreference("keyboard_open");
        // The change listener must accept t9; setValue then stores the value, as the preference
        // would after accepting it.
        assertTrue(keyboard.getOnPreferenceChangeListener().onPreferenceChange(keyboard, "t9"));
        keyboard.setValue("t9");
        // After the click, both the summary label and the application's inputMode reflect t9.
        click("keyboard_open");
        assertEquals("T9 pad", keyboard.getSummary().toString());
        assertEquals("t9", AppSwapApplication.inputMode);

        ((CheckBoxPreference) settings.findPreference("no_animation")).setChecked(true);
        // Each checkbox is set first and then clicked, so the handler sees the new value;
        // no_animation checked turns animateGrid off.
        click("no_animation");
        assertFalse(AppSwapApplication.animateGrid);

        ((CheckBoxPreference) settings.findPreference("show_name")).setChecked(false);
        // show_name unchecked turns showAppNames off.
        click("show_name");
        assertFalse(AppSwapApplication.showAppNames);

        // the notification is shown by the swipe service, which restarts to read it
        ((CheckBoxPreference) settings.findPreference("persistant_notification")).setChecked(true);
        click("persistant_notification");
        assertTrue(AppSwapApplication.notificationEnabled);
        // The restart shows up as a SwipeUpService start on the application's started-service
        // queue.
        assertNotNull(LauncherTestSupport.nextStartedService(SwipeUpService.class));

        // the theme summary is the current theme's name; the sort summary the stored choice
        assertEquals(ThemeActivity.getCurrentTheme().getDisplayName(), settings.findPreference("theme").getSummary().toString());
        assertEquals("Last launched", settings.findPreference("app_sort_button").getSummary().toString());
    }

    @Test
    public void contactsAskForTheContactAndPhonePermissions() throws Exception {
        // without the contacts permission only the request entry is shown
        assertNull(settings.findPreference("contact_action"));
        // Settings uses request code 11 where onboarding uses 12, for the same two permissions.
        click("request_read_contact");
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        // Only contacts is granted; phone is denied in the result passed below.
        shadowApp.grantPermissions(Manifest.permission.READ_CONTACTS);
        settings.onRequestPermissionsResult(11, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // With phone denied, the contact action becomes text; onboarding, with both granted, sets
        // call.
        assertEquals("text", prefs.getString("contact_action", null));
        // Checked with contains, so other scheduled work does not fail the test.
        assertTrue(ServiceQueueSupport.scheduled().contains("ContactLoaderService ContactLoaderService.ACTION_RELOAD"));
    }

    /** The same screen in a build under another package name. */
    public static class OtherPackageSettings extends SettingsActivity {
        @Override
        public String getPackageName() {
            // Only the package name differs from SettingsActivity, which is enough to change which
            // entries the screen keeps.
            return "net.calvivik.appswitch.other";
        }
    }

    @Test
    public void underAnotherPackageNameTheContactEntriesStayAwayOnTheNextResume() {
        ActivityController<OtherPackageSettings> other = Robolectric.buildActivity(OtherPackageSettings.class).setup();
        // Pausing and resuming runs the resume path a second time; afterwards neither contact
        // entry exists under this package name.
        other.pause().resume();
        assertNull(other.get().findPreference("contact_action"));
        assertNull(other.get().findPreference("request_read_contact"));
    }

    @Test
    public void resetIconsReloadsTheIcons() throws Exception {
        // dataReady is set first, so its drop to false shows that the reset started a reload.
        AppSwapApplication.getInstance().dataReady = true;
        Preference resetIcons = click("reset_icons");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSwapApplication.getInstance().dataReady);
        // The reset entry is disabled after confirming.
        assertFalse(resetIcons.isEnabled());
        // The reload is scheduled in this order: the app loader with its reload action, then
        // PinyinService and NormalizeService with no action.
        assertEquals("[AppLoaderService AppLoaderService.ACTION_RELOAD, PinyinService null, NormalizeService null]",
                ServiceQueueSupport.scheduled().toString());
    }

    @Test
    public void versionShareAndBadgesStartTheirIntents() {
        // Confirming the version dialog starts a chooser wrapping an ACTION_SEND intent for
        // feedback.
        click("version");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent feedback = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click("share_appswap");
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text holds a details?id= link with this app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=net.calvivik.appswitch"));

        CheckBoxPreference badges = (CheckBoxPreference) settings.findPreference("request_badge_access");
        // Starts unchecked; clicking it opens the notification-listener settings screen.
        assertFalse(badges.isChecked());
        click("request_badge_access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowApp.getNextStartedActivity().getAction());
    }
}
