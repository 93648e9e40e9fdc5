/*
 * Robolectric test of the left drawer menu in MiniModeView. Five apps are installed, then filed in
 * one Realm transaction under categories and tags, some of them hidden. BootActivity is started,
 * the test polls until the menu adapter has its rows, and it reads each row's label and count.
 * Tapping a category row should narrow the grid; tapping row 0 should open the settings screen.
 */
package net.calvivik.appswitch.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.activity.SettingsActivity;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Left drawer: categories and tags with their counts, hidden ones left out; a tap filters the grid. */
@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    /**
     * Sets the category and the tags, then calls updateStringRepresentation on a fresh AppItem
     * wrapping the record. It must run inside the caller's open transaction.
     */
    private static void file(Realm realm, String name, AppCategory category, String tags) {
        AppInstalled app = AppRepository.findOrCreateApp(realm, "com.example." + name, "com.example." + name + ".Main", false, null);
        app.setCategory(category);
        app.setTags(tags);
        new AppItem(app).updateStringRepresentation();
    }

    /**
     * Each category is created unpinned, with a pin position of -1, and may carry a subcategory
     * and a hidden flag.
     */
    private static AppCategory category(Realm realm, String name, String sub, boolean hidden) {
        AppCategory category = realm.createObject(AppCategory.class);
        category.setCategory(name);
        category.setSubCategory(sub);
        category.setHidden(hidden);
        category.setPinPosition(-1);
        return category;
    }

    @Test
    public void listsCategoriesAndTagsWithCountsAndTapFilters() throws Exception {
        QueueRunner.reset();
        for (String name : new String[]{"alpha", "bravo", "charlie", "delta", "echo"}) {
            LauncherTestSupport.install("com.example." + name, name.substring(0, 1).toUpperCase() + name.substring(1));
        }
        QueueRunner.runAll();
        Realm realm = RealmManager.getDefaultRealm(RuntimeEnvironment.getApplication());
        RealmManager.beginTransaction(realm);
        // Expected counts: "game" is 2 because bravo's "puzzle" and charlie's "arcade" share one
        // row; "tools" is 2 from alpha's category and echo's tag "Tools"; "work" is 1. The hidden
        // "secret" category and the hidden "private" tag get no rows.
        file(realm, "alpha", category(realm, "tools", null, false), "work");
        file(realm, "bravo", category(realm, "game", "puzzle", false), null);
        file(realm, "charlie", category(realm, "game", "arcade", false), "private");
        file(realm, "delta", category(realm, "secret", null, true), null);
        file(realm, "echo", null, "Tools");
        AppTag hiddenTag = realm.createObject(AppTag.class);
        hiddenTag.setTag("private");
        hiddenTag.setHidden(true);
        RealmManager.commitTransaction(realm);
        RealmManager.closeRealm(realm);

        BootActivity activity = (BootActivity) LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        MiniModeView panel = activity.getMiniModeView();
        RecyclerView menu = panel.findViewById(R.id.drawer_menu);
        // Polls at most 250 times, 20 ms apart (about 5 seconds), until the adapter has 9 items: 5
        // actions, 1 separator and 3 rows.
        for (int i = 0; i < 250 && menu.getAdapter().getItemCount() < 9; i++) {
            Thread.sleep(20);
            LauncherTestSupport.idle();
        }
        LauncherTestSupport.drawerMenu(panel);
        // 5 action rows, a separator, then the rows: the game categories make one, the tag "Tools" counts for tools
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Each row becomes its label plus its count, trimmed, so the separator yields "" and
            // an action row yields just its label.
            rows.add((((TextView) row.findViewById(R.id.menu_item)).getText() + " " + ((TextView) row.findViewById(R.id.menu_item_count)).getText()).trim());
        }
        assertEquals(Arrays.asList("Settings", "Tag apps", "Sort apps", "Show hidden apps", "Uninstall apps", "",
                "game 2", "tools 2", "work 1"), rows);

        AppGridView grid = panel.getGrid();
        // Row 7 is "tools 2". Afterwards the grid holds 2 apps, with Alpha first.
        LauncherTestSupport.tapRow(menu, 7);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Alpha", grid.getAdapter().getFirstApp().name);
        // Row 0, "Settings", starts SettingsActivity.
        LauncherTestSupport.tapRow(menu, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
