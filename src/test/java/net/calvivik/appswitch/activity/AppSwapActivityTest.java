package net.calvivik.appswitch.activity;

import static net.calvivik.appswitch.support.LauncherTestSupport.idleWithBackgroundThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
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

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"},
                new String[]{"com.example.notes", "Notes"});
        LauncherTestSupport.loadApps();
        idleWithBackgroundThreads();
    }

    private AppSwapActivity start(Intent intent) {
        AppSwapActivity screen = Robolectric.buildActivity(AppSwapActivity.class, intent).setup().get();
        idleWithBackgroundThreads();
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
