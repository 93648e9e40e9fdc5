/*
 * Checks DrawerActivity against Realm rows made by the test: two categories, each with one app,
 * and both apps tagged "work", which gives three drawer rows, the two categories and then the tag.
 * A drag is simulated by calling the ItemTouchHelper callback's onMove directly, a tap on the tag
 * row unchecks it, and the toolbar's back arrow finishes the screen. Pausing the activity then
 * stores both changes, which the test reads back from the same Realm it opened at the start.
 */
package net.calvivik.appswitch.activity;

import static net.calvivik.appswitch.support.LauncherTestSupport.idleWithBackgroundThreads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import io.realm.Realm;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drawer screen (DrawerActivity): drag reorders, a tap hides or shows, the back arrow leaves, leaving stores both. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The list must be laid out first, since before layout there is no view holder for a position
     * and this throws.
     */
    private String label(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_item)).getText().toString();
    }

    @Test
    public void dragReordersTapHidesAndLeavingStoresBoth() {
        Realm realm = RealmManager.getDefaultRealm(app);
        RealmManager.beginTransaction(realm);
        String[] categories = {"social", "tools"};
        for (int i = 0; i < categories.length; i++) {
            AppCategory category = realm.createObject(AppCategory.class);
            category.setCategory(categories[i]);
            // -1 for both categories, so any pin position read after leaving was written by the
            // screen.
            category.setPinPosition(-1);
            AppInstalled row = AppRepository.findOrCreateApp(realm, "pkg." + i, "pkg." + i + ".Main", true, null);
            row.setCategory(category);
            // Both apps get the same tag, so the drawer shows one tag row, not two.
            row.setTags("work");
        }
        RealmManager.commitTransaction(realm);

        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.drawer_menu);
        // The adapter is set after background work, so the loop idles up to 20 times until it
        // appears; if it never does, the count check below fails.
        for (int i = 0; i < 20 && list.getAdapter() == null; i++) {
            idleWithBackgroundThreads();
        }
        // Raw ints here are measure specs whose mode bits are zero, which is UNSPECIFIED with
        // those sizes.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Category labels are read from the screen rather than written out, because the row shows
        // the translated category name.
        String first = label(list, 0);
        String second = label(list, 1);
        assertEquals("work", label(list, 2));

        // drag the first row onto the second
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // The callback is not exposed by ItemTouchHelper, so it is read by reflection; the helper
        // is taken to be the list's first decoration.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        // Layout again so the view holders match the new positions before their labels are read.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        assertEquals(second, label(list, 0));
        assertEquals(first, label(list, 1));

        // tap the tag row: hidden
        ViewGroup tagRow = (ViewGroup) list.findViewHolderForAdapterPosition(2).itemView;
        tagRow.getChildAt(0).performClick();
        // An unchecked box marks the tag as hidden.
        assertFalse(((CheckBox) tagRow.findViewById(R.id.menu_item_check)).isChecked());

        // the toolbar's back arrow leaves the screen
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // The navigation arrow is the toolbar's ImageButton child, so each such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(controller.get().isFinishing());

        // Pausing is what stores the order and the hidden flag; the idle lets that work finish
        // before Realm is queried.
        controller.pause();
        idleWithBackgroundThreads();

        AppCategory top = realm.where(AppCategory.class).equalTo("pinPosition", 0).findFirst();
        // The category now pinned at 0 is the one that was second; its stored name goes through
        // MenuAdapter.translate to compare with the label shown.
        assertEquals(second, MenuAdapter.translate(top.getCategory()));
        AppTag work = realm.where(AppTag.class).equalTo("tag", "work").findFirst();
        // The tag keeps the third place, index 2, after the drag, and is stored hidden.
        assertEquals(2, work.getPinPosition());
        assertTrue(work.isHidden());
        RealmManager.closeRealm(realm);
    }
}
