package net.calvivik.appswitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.os.Looper;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.view.AppGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11, the older full launcher screen (AppSwapActivity). */
@RunWith(RobolectricTestRunner.class)
public class AppSwapActivityTest {

    /** Runs what the main looper and the background threads have been given. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"},
                new String[]{"com.example.notes", "Notes"});
        // the first load, as the queue runs AppLoaderService
        Intent load = new Intent(app, AppLoaderService.class);
        AppLoaderService loader = Robolectric.buildService(AppLoaderService.class, load).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(loader, load);
        idle();
    }

    private AppSwapActivity start(Intent intent) {
        AppSwapActivity screen = Robolectric.buildActivity(AppSwapActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    @Test
    public void startedWithItsExtrasItShowsTheApps() {
        assertTrue(AppSwapApplication.getInstance().dataReady);
        Intent base = new Intent(app, AppSwapActivity.class);

        AppSwapActivity expanded = start(new Intent(base).putExtra("expand", true));
        assertTrue(expanded.appGrid.getAdapter().getItemCount() >= 3);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.header).getVisibility());

        AppSwapActivity filtered = start(new Intent(base).putExtra("filter", "Maps").putExtra("mode", true));
        assertEquals(1, filtered.appGrid.getAdapter().getItemCount());
        assertEquals("Maps", filtered.appGrid.getAdapter().getFirstApp().installed.getName());

        AppSwapActivity arranging = start(new Intent(base).putExtra("arrange", true));
        assertTrue(arranging.appGrid.isEditing());

        start(new Intent(base).putExtra("tag", true));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        AppSwapActivity picking = start(new Intent(base).putExtra("swipeDestinationKey", "end.1"));
        assertTrue(picking.swipeMode);
        assertTrue(picking.appGrid.getAdapter().getItemCount() >= 3);

        AppSwapActivity launcher = start(new Intent(base).putExtra("MODE", "LAUNCHER"));
        assertTrue(launcher.launcherMode);
        assertTrue(launcher.appGrid.getAdapter().getItemCount() > 0);
    }

    @Test
    public void theHiddenAppsToggleStaysPremiumOnly() {
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class).putExtra("hidden", true));

        assertEquals(app.getString(R.string.context_premium_required), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("show_hidden", false));
        assertTrue(screen.toggleHiddenApps());
    }
}
