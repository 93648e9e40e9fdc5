/*
 * Drives AppSwapActivity under Robolectric over three apps, Mail, Maps and Notes, that setUp
 * installs. The tests check what each start extra does, and how search text, the T9 pad, arrange
 * mode, tag mode, colour filters and drawer rows change the grid. Each screen is started through
 * start, which idles background threads after setup so the grid is read only after pending work
 * has run. Realm rows are edited through RealmManager and QueueRunner before a screen starts, so
 * that screen loads them.
 */
package net.calvivik.appswitch.activity;

import static net.calvivik.appswitch.support.LauncherTestSupport.idleWithBackgroundThreads;
import static net.calvivik.appswitch.support.LauncherTestSupport.shown;
import static net.calvivik.appswitch.support.LauncherTestSupport.shownNames;
import static net.calvivik.appswitch.support.QueueRunner.tagsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older full launcher screen (AppSwapActivity). */
@RunWith(RobolectricTestRunner.class)
public class AppSwapActivityTest {

    /**
     * Robolectric application context, used to build intents, read strings and reach the default
     * and "App" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps work queued by an earlier test from running in this one; runAll
        // and the idle then run the queued services, so the app rows exist before any screen
        // starts.
        QueueRunner.reset();
        LauncherTestSupport.installApps(new String[]{"com.example.mail", "Mail"}, new String[]{"com.example.maps", "Maps"},
                new String[]{"com.example.notes", "Notes"});
        QueueRunner.runAll();
        idleWithBackgroundThreads();
    }

    /**
     * setup drives the activity through create, start and resume; the idle afterwards lets the
     * grid fill before the caller reads it.
     */
    private AppSwapActivity start(Intent intent) {
        AppSwapActivity screen = Robolectric.buildActivity(AppSwapActivity.class, intent).setup().get();
        idleWithBackgroundThreads();
        return screen;
    }

    @Test
    public void startedWithItsExtrasItShowsTheApps() {
        // Checked first because every extra below expects the app data to be loaded already.
        assertTrue(AppSwapApplication.getInstance().dataReady);
        Intent base = new Intent(app, AppSwapActivity.class);

        // At least three rather than exactly three, so the check does not depend on what else the
        // grid lists.
        AppSwapActivity expanded = start(new Intent(base).putExtra("expand", true));
        assertTrue(expanded.appGrid.getAdapter().getItemCount() >= 3);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.header).getVisibility());

        // With "filter" and "mode" set, only the one matching app is left.
        AppSwapActivity filtered = start(new Intent(base).putExtra("filter", "Maps").putExtra("mode", true));
        assertEquals(1, filtered.appGrid.getAdapter().getItemCount());
        assertEquals("Maps", filtered.appGrid.getAdapter().getFirstApp().installed.getName());

        AppSwapActivity arranging = start(new Intent(base).putExtra("arrange", true));
        assertTrue(arranging.appGrid.isEditing());

        start(new Intent(base).putExtra("tag", true));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        // A swipe destination key puts the screen in swipe mode, and it still lists the apps.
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

        // The toast and the unchanged show_hidden flag are what show the premium gate stopped the
        // toggle; the return value of toggleHiddenApps is pinned as it is.
        assertEquals(app.getString(R.string.context_premium_required), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("show_hidden", false));
        assertTrue(screen.toggleHiddenApps());
    }

    @Test
    public void searchTextAndTheT9PadFromTheFloatingButtonFilterTheApps() {
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class));
        // The three apps from setUp, in alphabetic order.
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));

        ((EditText) screen.findViewById(R.id.search_edit)).setText("no");
        // Only Notes contains "no".
        assertEquals("Notes", shownNames(screen.appGrid));
        screen.clearSearch(null);
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));

        // The idle is needed before the keypad reads as visible.
        screen.onFab(screen.findViewById(R.id.fab));
        idleWithBackgroundThreads();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.t9_keypad).getVisibility());
        ((View) screen.findViewById(R.id.t9_text_6).getParent()).performClick();
        ((View) screen.findViewById(R.id.t9_text_2).getParent()).performClick();
        ((View) screen.findViewById(R.id.t9_text_7).getParent()).performClick();
        // Each key is pressed through its label's parent view. Keys 6, 2 and 7 cover m, a and p,
        // so only "Map..." matches: Mail fails at its third letter, i, which is on key 4, and
        // Notes fails at its second letter, o, which is on key 6, not 2.
        assertEquals("Maps", shownNames(screen.appGrid));
        // Back first closes the keypad and clears its input rather than leaving the screen, as the
        // isFinishing check shows.
        screen.onBackPressed();
        idleWithBackgroundThreads();
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anEmptiedT9InputShowsAllAppsAgain() {
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class));
        screen.onFab(screen.findViewById(R.id.fab));
        idleWithBackgroundThreads();
        // Key 8 covers t, u and v, and no app name starts with one of them.
        View eight = (View) screen.findViewById(R.id.t9_text_8).getParent();
        View backspace = screen.findViewById(R.id.t9_backspace);
        eight.performClick();
        assertEquals("No name starts with t, u or v", "", shownNames(screen.appGrid));
        // Backspace empties the one-digit input, and an empty input shows every app again, not
        // none.
        backspace.performClick();
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));

        eight.performClick();
        // A long press on backspace clears the input too.
        backspace.performLongClick();
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));
    }

    @Test
    public void arrangeModeMovesTheFirstTappedAppToTheSecondsPlace() throws Exception {
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class).putExtra("arrange", true));
        // The first tap in arrange mode only waits for a second one.
        shown(screen.appGrid, "Maps").performClick();
        screen.onBackPressed();
        assertTrue("Back first drops the waiting tap", screen.appGrid.isEditing());

        // Notes goes to Mail's place, and Mail and Maps each move down one: Mail Maps Notes
        // becomes Notes Mail Maps. runAll runs the queued work that stores the new order.
        shown(screen.appGrid, "Notes").performClick();
        shown(screen.appGrid, "Mail").performClick();
        QueueRunner.runAll();
        idleWithBackgroundThreads();
        assertEquals("Notes Mail Maps", shownNames(screen.appGrid));
        // With no tap waiting, Back leaves editing but keeps the screen open.
        screen.onBackPressed();
        assertFalse(screen.appGrid.isEditing());
        assertFalse(screen.isFinishing());

        // Manual sort exchanges the two places.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_sort", "manual").commit();
        // reloadPreferences makes the application read the new app_sort value.
        AppSwapApplication.getInstance().reloadPreferences();
        screen = start(new Intent(app, AppSwapActivity.class).putExtra("arrange", true));
        // The order is read first, so the check holds whatever order the manual sort starts with:
        // A B C becomes C B A after tapping the first and third.
        String[] before = shownNames(screen.appGrid).split(" ");
        shown(screen.appGrid, before[0]).performClick();
        shown(screen.appGrid, before[2]).performClick();
        idleWithBackgroundThreads();
        assertEquals(before[2] + " " + before[1] + " " + before[0], shownNames(screen.appGrid));
    }

    @Test
    public void tagModeTagsTheTappedAppsWhenBackLeavesIt() {
        // The blue filter check below expects this stored tag to be the one blue shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("blue.tag", "work").commit();
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class).putExtra("tag", true));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Work");
        // The name typed in the dialog is "Work", yet the tag checked after Back is "work".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleWithBackgroundThreads();
        shown(screen.appGrid, "Mail").performClick();
        shown(screen.appGrid, "Notes").performClick();
        // A second tap on Notes undoes its first, so Notes ends with no tag.
        shown(screen.appGrid, "Notes").performClick();

        // Tags are checked only after Back, once tag mode has been left.
        screen.onBackPressed();
        idleWithBackgroundThreads();
        assertFalse(screen.isFinishing());
        assertFalse(screen.appGrid.isEditing());
        assertEquals("work", tagsOf("com.example.mail"));
        assertEquals(null, tagsOf("com.example.notes"));

        // The tag filters at once: the colour label naming it, and the drawer's new row.
        screen.findViewById(R.id.blue_filter).performClick();
        // Only Mail carries the tag the blue label names; the second tap clears that filter before
        // the drawer row is tried.
        assertEquals("Mail", shownNames(screen.appGrid));
        screen.findViewById(R.id.blue_filter).performClick();
        tapDrawerRow(screen, "work");
        assertEquals("Mail", shownNames(screen.appGrid));
    }

    /** Touches the screen at the middle of the view, as a finger does. */
    private static void tap(View view) {
        // The touch goes through the window's normal dispatch at the view's centre, so handlers
        // that react to touch events run, not only click listeners.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down, so it reads as a short tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colourFiltersShowTheirAppsAndASecondTapShowsAll() {
        Realm realm = RealmManager.getDefaultRealm(app);
        RealmManager.beginTransaction(realm);
        // Maps is coloured red in a committed transaction before the screen starts, so the screen
        // loads that colour.
        QueueRunner.rows(realm, "com.example.maps").get(0).setColor(Color.RED);
        RealmManager.commitTransaction(realm);
        RealmManager.closeRealm(realm);
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class));

        tap(screen.findViewById(R.id.red_filter));
        assertEquals("Maps", shownNames(screen.appGrid));
        // A second tap on the same filter clears it.
        tap(screen.findViewById(R.id.red_filter));
        assertEquals("Mail Maps Notes", shownNames(screen.appGrid));
    }

    /** Opens the drawer and touches its row labelled text. */
    private static void tapDrawerRow(AppSwapActivity screen, String text) {
        ((DrawerLayout) screen.findViewById(R.id.drawer)).openDrawer(GravityCompat.START);
        // The idle lets the drawer open and lay out its rows before they are searched.
        idleWithBackgroundThreads();
        RecyclerView menu = LauncherTestSupport.drawerMenu(screen.getWindow().getDecorView());
        // Only rows on screen are children of the RecyclerView, and the loop does not stop, so
        // every visible row with that label gets touched.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView label = menu.getChildAt(i).findViewById(R.id.menu_item);
            if (label != null && text.equals(label.getText().toString())) {
                View row = menu.getChildAt(i);
                // The touch lands 10 px inside the row's left edge at its vertical middle, given
                // in the menu's own coordinates.
                float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
                menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                menu.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idleWithBackgroundThreads();
    }

    @Test
    public void drawerRowsStartArrangeMode() {
        AppSwapActivity screen = start(new Intent(app, AppSwapActivity.class));
        // The edit-grid row of the drawer puts the grid in editing mode, as the arrange extra
        // does.
        tapDrawerRow(screen, app.getString(R.string.edit_grid));
        assertTrue(screen.appGrid.isEditing());
    }
}
