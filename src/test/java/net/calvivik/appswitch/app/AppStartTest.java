package net.calvivik.appswitch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.AppSwapJobService;
import net.calvivik.appswitch.service.GetCatalogService;
import net.calvivik.appswitch.service.NormalizeService;
import net.calvivik.appswitch.service.PinyinService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.service.SwipeUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Issue 3, app start: AppSwapApplication.onCreate and the StartupTask it posts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static Intent nextStarted(AppSwapApplication app, Class<?> type) {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** The services QueuedIntentService runs or holds in its queue. */
    private static List<Class<?>> queuedServices() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        Field running = QueuedIntentService.class.getDeclaredField("runningEntry");
        Field pending = QueuedIntentService.class.getDeclaredField("pendingQueue");
        running.setAccessible(true);
        pending.setAccessible(true);
        List<Object> entries = new ArrayList<>((Collection<?>) pending.get(null));
        entries.add(running.get(null));
        for (Object entry : entries) {
            if (entry == null) continue;
            Field serviceClass = entry.getClass().getDeclaredField("serviceClass");
            serviceClass.setAccessible(true);
            classes.add((Class<?>) serviceClass.get(entry));
        }
        return classes;
    }

    @Test
    public void firstStartMigratesPreferencesAndSchedulesTheServices() throws Exception {
        AppSwapApplication app = (AppSwapApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences device = app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);

        assertEquals("hidden_from_search", prefs.getString("show_hidden_in_search", null));
        assertEquals(Locale.getDefault().getDisplayName(), device.getString("last_locale", null));
        // the periodic job and the queued background services
        boolean jobPending = false;
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobPending |= AppSwapJobService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(jobPending);
        List<Class<?>> queued = queuedServices();
        assertTrue(queued.toString(), queued.containsAll(Arrays.asList(
                NormalizeService.class, GetCatalogService.class, AppSortService.class, PinyinService.class)));
        // swipe service is off by default
        assertEquals(null, nextStarted(app, SwipeUpService.class));

        // an old "keyboard" choice is carried over; a second run keeps what the user chose since
        prefs.edit().putBoolean("keyboard", true).commit();
        new StartupTask(app).run();
        assertEquals("keyboard", prefs.getString("keyboard_open", null));
        assertFalse(prefs.contains("keyboard"));

        prefs.edit().putString("show_hidden_in_search", "present_in_search").putString("keyboard_open", "t9").commit();
        device.edit().putString("last_locale", "Deutsch (Deutschland)").commit();
        new StartupTask(app).run();
        assertEquals("present_in_search", prefs.getString("show_hidden_in_search", null));
        assertEquals("t9", prefs.getString("keyboard_open", null));
        assertEquals("Deutsch (Deutschland)", device.getString("last_locale", null));
    }

    @Test
    public void swipeServiceStartsWhenQuickAccessIsOn() {
        AppSwapApplication app = (AppSwapApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quick_access", true).commit();
        app.reloadPreferences();

        new StartupTask(app).run();

        assertNotNull(nextStarted(app, SwipeUpService.class));
    }
}
