/*
 * Opens BootActivity through LauncherTestSupport with a fixed list of five apps and checks the
 * launcher panel: full and mini mode, tapping and searching apps, the back key, the clipboard link
 * strip and the free ribbon's purchase dialog. RecordingLauncherApps is installed as a shadow, so
 * app launches are read from its lastStarted field. Web search and link intents are read from the
 * activity's started-activity queue. openLauncher commits the mini preference, reloads the
 * preferences and keeps the opened activity in the activity field for tests that inspect the
 * window, started intents or finishing state.
 */
package net.calvivik.appswitch.screen;

import static net.calvivik.appswitch.support.LauncherTestSupport.back;
import static net.calvivik.appswitch.support.LauncherTestSupport.shown;
import static net.calvivik.appswitch.support.LauncherTestSupport.shownNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.RecordingLauncherApps;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen: BootActivity started by the launcher intent, behind the purchase check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingLauncherApps.class)
public class LauncherScreenTest {

    /**
     * Package and label pairs listed out of label order, while the full grid shows them as Camera
     * Mail Maps Music Notes.
     */
    private static final String[][] APPS = {
            {"com.example.mail", "Mail"}, {"com.example.camera", "Camera"}, {"com.example.maps", "Maps"},
            {"com.example.music", "Music"}, {"com.example.notes", "Notes"},
    };

    /**
     * Set by openLauncher; tests use it for started intents, window layout, strings and
     * isFinishing.
     */
    private BootActivity activity;

    /**
     * The mini preference must be committed and reloaded into the application before the launcher
     * opens, so the panel starts in the requested mode.
     */
    private MiniModeView openLauncher(boolean mini) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mini", mini).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        activity = LauncherTestSupport.openLauncher(APPS);
        return activity.getMiniModeView();
    }

    @Test
    public void opensFullOrMiniShowingTheStoredApps() throws Exception {
        MiniModeView panel = openLauncher(false);
        // In full mode the panel is visible with all five stored apps.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(panel.miniMode);
        assertEquals("Camera Mail Maps Music Notes", shownNames(panel.getGrid()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void miniModeOpensWithTheT9PadAndTwoFullRows() throws Exception {
        // The qualifier fixes a 360x640 dp screen at xhdpi, which is twice as many pixels,
        // 720x1280, matching the sizes measured below.
        MiniModeView panel = openLauncher(true);
        assertTrue(panel.miniMode);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.t9).getVisibility());
        assertTrue(shownNames(panel.getGrid()).startsWith("Camera Mail"));
        // the screen laid out: the card's height leaves the grid room for two whole rows
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at the qualifier's pixel size, so the grid's children get
        // real positions for the bounds check.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        AppGridView grid = panel.getGrid();
        // All five apps are children of the grid. Each must lie wholly inside the grid's height,
        // so no row is cut off.
        assertEquals(5, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue(grid.getChildAt(i).getTop() >= 0 && grid.getChildAt(i).getBottom() <= grid.getHeight());
        }
    }

    @Test
    public void tappingAnAppStartsIt() throws Exception {
        MiniModeView panel = openLauncher(false);
        // Tapping a shown item launches that package's MainActivity, as the shadow records.
        shown(panel.getGrid(), "Maps").performClick();
        assertEquals("com.example.maps/.MainActivity", RecordingLauncherApps.lastStarted.flattenToShortString());
    }

    @Test
    public void textSearchFiltersAndGoLaunchesTheFirstResult() throws Exception {
        MiniModeView panel = openLauncher(false);
        EditText search = panel.findViewById(R.id.search_box);
        // Typing filters the grid as the text changes; "no" matches only Notes.
        search.setText("no");
        assertEquals("Notes", shownNames(panel.getGrid()));
        // GO launches the first result shown.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("com.example.notes/.MainActivity", RecordingLauncherApps.lastStarted.flattenToShortString());

        search.setText("weather");
        // SEARCH on "weather", which matches none of the five apps, starts a web search intent
        // carrying the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("weather", web.getStringExtra(SearchManager.QUERY));

        // Emptying the box restores the full list.
        search.setText("");
        assertEquals("Camera Mail Maps Music Notes", shownNames(panel.getGrid()));

        // the query typed over with spaces clears the filter too
        search.setText("no");
        // Replacing the two typed letters leaves only spaces, which must count as an empty query
        // and show every app again.
        search.getText().replace(0, 2, "  ");
        assertEquals("Camera Mail Maps Music Notes", shownNames(panel.getGrid()));
    }

    @Test
    public void aSpecialAppFoundByItsNameIsShownOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("mini", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        // Only two apps are stored here. The lowercase query "maps" matches the Maps label, and
        // the grid must hold exactly one Maps entry.
        MiniModeView panel = LauncherTestSupport.openLauncher(new String[]{"com.google.android.apps.maps", "Maps"}, new String[]{"com.example.mail", "Mail"}).getMiniModeView();
        ((EditText) panel.findViewById(R.id.search_box)).setText("maps");
        assertEquals("Maps", shownNames(panel.getGrid()));
    }

    @Test
    public void backClearsTheSearchThenClosesThePanel() throws Exception {
        MiniModeView panel = openLauncher(false);
        EditText search = panel.findViewById(R.id.search_box);
        search.setText("no");
        // The first back empties a non-empty search and keeps the activity open; only a back with
        // an empty search finishes it.
        back(panel);
        assertEquals("", search.getText().toString());
        assertFalse(activity.isFinishing());
        back(panel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkOnTheClipboardShowsAndOpens() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the launcher opens, so the panel finds the link when it starts.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/page"));
        MiniModeView panel = openLauncher(false);
        View openLink = panel.findViewById(R.id.open_link);
        assertEquals(View.VISIBLE, openLink.getVisibility());
        // Open link brings up the notification area with the clipboard strip; idle runs the posted
        // change.
        openLink.performClick();
        LauncherTestSupport.idle();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.notification).getVisibility());

        TextView strip = panel.findViewById(R.id.clipboard);
        assertEquals("https://example.com/page", strip.getText().toString());
        // Clearing hides both the open-link button and the notification.
        panel.findViewById(R.id.clipboard_clear).performClick();
        LauncherTestSupport.idle();
        assertEquals(View.GONE, openLink.getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.notification).getVisibility());

        // tapping the link opens it
        ClickableSpan[] link = ((Spanned) strip.getText()).getSpans(0, strip.length(), ClickableSpan.class);
        // The strip keeps its spanned text after the clear, so its first ClickableSpan can be
        // clicked directly. It starts ACTION_VIEW on the URL.
        link[0].onClick(strip);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/page", opened.getDataString());
    }

    @Test
    public void unpaidTheFreeRibbonOpensThePurchaseDialog() throws Exception {
        MiniModeView panel = openLauncher(false);
        View ribbon = panel.findViewById(R.id.free_banner_click);
        // The ribbon is visible because no purchase is recorded.
        assertEquals(View.VISIBLE, ribbon.getVisibility());
        ribbon.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The positive and negative buttons carry the two prices, and the neutral button the
        // not_now string.
        assertEquals("$5", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("$2", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.not_now), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
}
