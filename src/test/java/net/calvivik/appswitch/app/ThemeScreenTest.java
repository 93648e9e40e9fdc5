/*
 * Drives ThemeActivity through Robolectric: it finds the row labelled Red in the theme list,
 * clicks it, and expects the activity to finish, the name to land in the default preferences under
 * "theme", and getCurrentTheme to report it. A fresh AppSortActivity must then paint its toolbar
 * with that theme's primary colour and its status bar with the primary dark colour, so the choice
 * carries over to the next screen.
 */
package net.calvivik.appswitch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.AppSortActivity;
import net.calvivik.appswitch.activity.ThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Theme screen: the picked theme is stored and the next screen paints with it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {

    @Test
    public void pickedThemeIsStoredAndTheNextScreenShowsItsColours() {
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ViewGroup list = themes.findViewById(R.id.theme_list);
        TextView red = null;
        // Every child of theme_list is cast to TextView, so the list must hold only text rows; if
        // no row reads Red, red stays null and the click throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            if ("Red".contentEquals(row.getText())) red = row;
        }

        red.performClick();

        assertTrue(themes.isFinishing());
        assertEquals("Red", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("theme", null));
        ThemeActivity.Theme theme = ThemeActivity.getCurrentTheme();
        assertEquals("Red", theme.name);

        AppSortActivity next = Robolectric.buildActivity(AppSortActivity.class).setup().get();
        Toolbar toolbar = next.findViewById(R.id.toolbar);
        // The toolbar background is cast to ColorDrawable, so the theme has to be applied as a
        // plain colour.
        assertEquals(theme.primaryColor, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(theme.primaryDarkColor, next.getWindow().getStatusBarColor());
    }
}
