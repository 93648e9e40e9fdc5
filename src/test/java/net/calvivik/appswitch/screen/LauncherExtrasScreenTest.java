/*
 * Drives BootActivity's mini panel under Robolectric to check three things: the quick-settings
 * tile opens the panel, a downward pull on the app list leaves mini mode and shows the toolbar and
 * bottom bar, and the dialpad and t9_lang buttons toggle the T9 pad and its key labels. Tests that
 * need the panel call openMini, which commits the mini and no_bar preferences, reloads them into
 * the application and then opens the launcher with two apps. The default locale and Robolectric's
 * real-graphics switches are process-wide. The pull test turns the switches on and the T9 test
 * changes the locale, so restore puts both back after every test.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.QuickSettingsService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** Pull to expand, dialpad, t9_lang and the quick-settings tile, through BootActivity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExtrasScreenTest {

    /**
     * Captured when the test instance is built, before any test changes the default locale, so
     * restore has the value to put back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        // Runs after each test, so the Russian locale set by the T9 test does not carry into later
        // tests in the same process.
        Locale.setDefault(locale);
        // The animation and draw-traversal switches are turned back off only when real graphics
        // are active, as under the pull test's NATIVE graphics mode.
        if (ShadowView.useRealGraphics()) {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    private static MiniModeView openMini(boolean noBar) throws Exception {
        // Committed synchronously and then reloaded, so the application reads the new mini and
        // no_bar values before the launcher opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("mini", true).putBoolean("no_bar", noBar).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        // Each array is a package name and label pair; the value returned is the panel of the
        // BootActivity that opens.
        return LauncherTestSupport.openLauncher(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"}).getMiniModeView();
    }

    @Test
    public void theTileOpensTheDrawer() throws Exception {
        // Creates the tile service and calls its onClick as a tap would; the activity it starts is
        // then read from the application's started-activity queue.
        Robolectric.buildService(QuickSettingsService.class).create().get().onClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        // a service starts an activity only as a new task
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The captured intent is actually started, so the test checks the panel it opens and not
        // only its target class.
        BootActivity activity = (BootActivity) LauncherTestSupport.start(started).get();
        assertEquals(View.VISIBLE, activity.getMiniModeView().getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullOnTheListExpandsTheCardAndShowsTheBars() throws Exception {
        // Without real animations and draw traversals the spinner animation would never reach its
        // end, and the pull would not be handed on.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        // With no_bar true, mini mode starts with the toolbar hidden, which the next asserts
        // confirm as the starting state.
        MiniModeView panel = openMini(true);
        assertTrue(panel.miniMode);
        assertEquals(View.GONE, panel.findViewById(R.id.toolbar).getVisibility());

        View list = panel.findViewById(R.id.swipe_view);
        // Every event shares down time t. Each move's event time is t + y, so the drag to y=600
        // spans 600 ms, and the up comes at t + 700.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves 30 px apart, from y=30 to y=600, at the list's horizontal centre: a steady
        // downward drag from the down at y=10.
        for (int y = 30; y <= 600; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // the pull is handed on when the spinner's animation ends, as the window is drawn
        LauncherTestSupport.idle();
        LauncherTestSupport.idle();
        // Leaving mini mode brings back both bars, even though no_bar was set.
        assertFalse(panel.miniMode);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void dialpadHidesAndShowsThePadAndT9LangTogglesTheKeys() throws Exception {
        // The Russian locale is set before the panel opens; with it, t9_lang switches between the
        // alpha and cyrillic layouts.
        Locale.setDefault(new Locale("ru", "RU"));
        // Here no_bar is false, and the T9 pad starts visible.
        MiniModeView panel = openMini(false);
        View pad = panel.findViewById(R.id.mini_t9_wrapper);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The dialpad button toggles the pad. The first click hides it, the second shows it again,
        // and idle runs the posted change each time.
        panel.findViewById(R.id.dialpad).performClick();
        LauncherTestSupport.idle();
        assertEquals(View.GONE, pad.getVisibility());
        panel.findViewById(R.id.dialpad).performClick();
        LauncherTestSupport.idle();
        assertEquals(View.VISIBLE, pad.getVisibility());

        // The key for digit 2; its label is checked against each layout.
        TextView key2 = panel.findViewById(R.id.t9_text_2_aaa);
        assertEquals("ABC", key2.getText().toString());
        // Each t9_lang click stores the new layout in the default preferences and relabels the
        // keys with no idle needed. Cyrillic puts the Cyrillic letters on a first line and the
        // Latin ones on a second.
        panel.findViewById(R.id.t9_lang).performClick();
        assertEquals("cyrillic", PreferenceManager.getDefaultSharedPreferences(panel.getContext()).getString("t9_lang", null));
        assertEquals("АБВГ\nABC", key2.getText().toString());
        // A second click returns to alpha, so the button flips between the two values.
        panel.findViewById(R.id.t9_lang).performClick();
        assertEquals("alpha", PreferenceManager.getDefaultSharedPreferences(panel.getContext()).getString("t9_lang", null));
        assertEquals("ABC", key2.getText().toString());
    }
}
