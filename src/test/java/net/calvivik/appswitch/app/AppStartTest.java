/*
 * Robolectric tests of app start: AppSwapApplication.onCreate and the StartupTask it posts to the
 * main looper. Each test idles the main looper so that task runs, then checks the preferences it
 * wrote, the job pending in JobScheduler, the service entries ServiceQueueSupport records as "Name
 * action", and whether SwipeUpService started. StartupTask is also run directly, to check which
 * old values it migrates and which values already chosen it leaves alone.
 */
package net.calvivik.appswitch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.calvivik.appswitch.service.AppSwapJobService;
import net.calvivik.appswitch.service.ContactLoaderService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.ServiceQueueSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** App start: AppSwapApplication.onCreate and the StartupTask it posts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartMigratesPreferencesAndSchedulesTheServices() throws Exception {
        AppSwapApplication app = (AppSwapApplication) RuntimeEnvironment.getApplication();
        // Runs the StartupTask that onCreate posted, so the first start's effects exist before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences device = app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);

        // A first start writes defaults: show_hidden_in_search becomes "hidden_from_search" and
        // last_locale becomes the current locale's display name.
        assertEquals("hidden_from_search", prefs.getString("show_hidden_in_search", null));
        assertEquals(Locale.getDefault().getDisplayName(), device.getString("last_locale", null));
        // the periodic job and the queued background services
        boolean jobPending = false;
        // Any pending job whose service is AppSwapJobService counts as the periodic job.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobPending |= AppSwapJobService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(jobPending);
        List<String> queued = ServiceQueueSupport.scheduled();
        assertTrue(queued.toString(), queued.containsAll(Arrays.asList(
                "AppLoaderService null", "NormalizeService null", "GetCatalogService null", "AppSortService null", "PinyinService null")));
        // Without READ_CONTACTS, the contact reload is not queued.
        assertFalse(queued.toString(), queued.contains("ContactLoaderService ContactLoaderService.ACTION_RELOAD"));
        // swipe service is off by default
        assertEquals(null, LauncherTestSupport.nextStartedService(SwipeUpService.class));

        // an old "keyboard" choice is carried over; a second run keeps what the user chose since
        prefs.edit().putBoolean("keyboard", true).commit();
        new StartupTask(app).run();
        assertEquals("keyboard", prefs.getString("keyboard_open", null));
        assertFalse(prefs.contains("keyboard"));

        // These values stand for choices made since the first start; the second run must keep all
        // three.
        prefs.edit().putString("show_hidden_in_search", "present_in_search").putString("keyboard_open", "t9").commit();
        device.edit().putString("last_locale", "Deutsch (Deutschland)").commit();
        // a start with the contacts permission held loads the contacts and follows their changes
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The registration flag is static, so it is reset here; setting it back to true can then
        // only come from this run.
        ReflectionHelpers.setStaticField(ContactLoaderService.class, "contactObserverRegistered", false);
        new StartupTask(app).run();
        assertTrue(ServiceQueueSupport.scheduled().contains("ContactLoaderService ContactLoaderService.ACTION_RELOAD"));
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(ContactLoaderService.class, "contactObserverRegistered"));
        assertEquals("present_in_search", prefs.getString("show_hidden_in_search", null));
        assertEquals("t9", prefs.getString("keyboard_open", null));
        assertEquals("Deutsch (Deutschland)", device.getString("last_locale", null));
    }

    @Test
    public void swipeServiceStartsWhenQuickAccessIsOn() {
        AppSwapApplication app = (AppSwapApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quick_access", true).commit();
        // The preferences are reloaded after quick_access is written, so the next StartupTask run
        // sees it switched on.
        app.reloadPreferences();

        new StartupTask(app).run();

        // With quick access on, the startup run starts SwipeUpService.
        assertNotNull(LauncherTestSupport.nextStartedService(SwipeUpService.class));
    }
}
