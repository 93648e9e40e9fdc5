/*
 * Checks the order in which Back closes the panel's parts: first the search text, then the T9 pad,
 * then the side drawer, then the panel itself, and that Home closes the panel too. The @Before
 * method installs three apps, runs the queued load, sets the keyboard and panel preferences,
 * starts SwipeUpService and opens the panel; @After destroys the service.
 */
package net.calvivik.appswitch.assist;

import static net.calvivik.appswitch.support.LauncherTestSupport.back;
import static net.calvivik.appswitch.support.LauncherTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The drawer panel's own rules: the order of Back (and Home). */
@RunWith(RobolectricTestRunner.class)
public class MiniModeViewTest {

    /**
     * Set in openPanel and used by the key and shown helpers.
     */
    private ServiceController<SwipeUpService> controller;
    private MiniModeView panel;

    /** Mail, Maps and Notes installed and loaded; the panel opened (full, T9 pad shown) in the overlay. */
    @Before
    public void openPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QueueRunner.reset();
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"},
                new String[]{"com.example.notes", "Notes"});
        QueueRunner.runAll();

        // These preferences are written and reloaded before the service is created, so the panel
        // is built with them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("keyboard_open", "t9").putBoolean("mini", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(SwipeUpService.class).create().startCommand(0, 1);
        idle();
        panel = controller.get().getMiniModeView();
        assertTrue(SwipeUpService.openMiniView(app, new Intent()));
        idle();
        // All three apps must be in the grid before the test starts filtering.
        assertEquals(3, panel.appGrid.getAdapter().getItemCount());
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private void key(int id) {
        panel.findViewById(id).performClick();
        idle();
    }

    private int shown() {
        return panel.appGrid.getAdapter().getItemCount();
    }

    // one test: a second one in the same JVM finds the first one's apps stored and no load runs
    @Test
    public void backClearsSearchThenHidesPadThenClosesDrawerThenPanel() {
        key(R.id.dialpad); // hides the pad
        key(R.id.dialpad); // and shows it again, by hand
        // "ma" matches Mail and Maps but not Notes, so two items remain.
        panel.searchBox.setText("ma");
        idle();
        assertEquals(2, shown());
        panel.drawerLayout.openDrawer(GravityCompat.START, false);
        idle();

        // The first Back clears the search and brings all three apps back, while the pad and the
        // drawer stay.
        back(panel);
        assertEquals("", panel.searchBox.getText().toString());
        assertEquals(3, shown());
        assertTrue(panel.findViewById(R.id.mini_t9_wrapper).getLayoutParams().height > 0);
        // The second Back collapses the pad wrapper to zero height and leaves the drawer open.
        back(panel);
        idle();
        assertEquals(0, panel.findViewById(R.id.mini_t9_wrapper).getLayoutParams().height);
        assertTrue(panel.drawerLayout.isDrawerOpen(GravityCompat.START));
        back(panel);
        // the drawer slides shut as frames are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            panel.draw(canvas);
        }
        assertFalse(panel.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Closing the drawer must not close the panel; only the fourth Back does.
        assertTrue(panel.isEnabled());
        back(panel);
        assertFalse(panel.isEnabled());

        // Home closes it too
        SwipeUpService.openMiniView(RuntimeEnvironment.getApplication(), new Intent());
        idle();
        assertTrue(panel.isEnabled());
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        idle();
        assertFalse(panel.isEnabled());
    }
}
