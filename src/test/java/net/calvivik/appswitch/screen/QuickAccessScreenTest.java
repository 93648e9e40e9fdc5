/*
 * Opens QuickAccessActivity with edge launch off and checks its controls: the switch, the height
 * and width sliders and the haptic menu item. Each writes a default preference, and where the
 * application keeps a static copy, that copy changes at once too. Preferences are reloaded before
 * the screen opens, so the application starts from quick_access false.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.widget.SeekBar;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.QuickAccessActivity;
import net.calvivik.appswitch.app.AppSwapApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The older edge screen QuickAccessActivity: switch, sliders and menu store their preferences. */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessScreenTest {

    @Test
    public void switchSlidersAndMenuStoreTheirPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Starts from off, so the asserts below show that opening the screen turns it on.
        prefs.edit().putBoolean("quick_access", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        QuickAccessActivity screen = Robolectric.buildActivity(QuickAccessActivity.class).setup().get();
        // opening it switches edge launch on, at the bottom
        assertTrue(prefs.getBoolean("quick_access", false));
        assertEquals(Gravity.BOTTOM, prefs.getInt("quick_access_gravity", 0));

        // The switch turns it off again, both in the stored preference and in the application's
        // quickAccessEnabled.
        screen.findViewById(R.id.switch_quick_access).performClick();
        assertFalse(prefs.getBoolean("quick_access", true));
        assertFalse(AppSwapApplication.quickAccessEnabled);

        ((SeekBar) screen.findViewById(R.id.slider_height)).setProgress(70);
        ((SeekBar) screen.findViewById(R.id.slider_width)).setProgress(30);
        // Setting progress from code fires the slider listeners, which store the raw values 70 and
        // 30.
        assertEquals(70, prefs.getInt("quickaccess.height", 0));
        assertEquals(30, prefs.getInt("quickaccess.width", 0));

        // RoboMenu lets the options menu be created and prepared without an action bar.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // The current value is read first, so the test checks a flip whatever the starting state
        // is.
        boolean haptic = AppSwapApplication.hapticEnabled;
        screen.onMenuItemSelected(0, menu.findItem(R.id.haptic));
        assertEquals(!haptic, prefs.getBoolean("quick_access_haptic", haptic));
        assertEquals(!haptic, AppSwapApplication.hapticEnabled);
    }
}
