/*
 * Robolectric tests of the edit-app dialog, opened by long-pressing a grid cell and choosing
 * edit_app in the popup menu. Both tests install fake apps, run QueueRunner's queue before
 * touching the Realm, start BootActivity through LauncherTestSupport, and take the dialog as the
 * latest AlertDialog. The EditAppDialog view is reached as the parent of its icon list. The first
 * test changes the name, tag chips and icon, then checks the Realm record and the grid after the
 * positive button. The second checks that a LayerDrawable app icon given empty bounds still draws
 * as the first icon choice.
 */
package net.calvivik.appswitch.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.realm.Realm;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.adapter.support.TestApps;
import net.calvivik.appswitch.dialog.EditAppDialog;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.AppIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The edit-app dialog (app menu, edit): it opens on the app's name; name, icon from the pack, tags and category are saved and shown. */
@RunWith(RobolectricTestRunner.class)
public class EditAppDialogTest {

    /**
     * Idles first so the grid's children reflect the current data, then scans them by label. A
     * missing label ends the test with an AssertionError that names it.
     */
    private static AppIconView cell(AppGridView grid, String label) {
        LauncherTestSupport.idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            AppIconView cell = (AppIconView) grid.getChildAt(i);
            if (label.equals(cell.nameView.getText().toString())) return cell;
        }
        throw new AssertionError(label + " not shown");
    }

    /**
     * Looks up alpha's record by package and class name on each call, so checks made after the
     * save read the stored values.
     */
    private static AppInstalled alpha(Realm realm) {
        return AppRepository.findOrCreateApp(realm, "com.example.alpha", "com.example.alpha.Main", false, null);
    }

    @Test
    public void nameIconTagsAndCategoryAreSaved() throws Exception {
        QueueRunner.reset();
        LauncherTestSupport.install("com.example.alpha", "Alpha");
        TestApps.installIconPack();
        // The queued work from both installs is run before the Realm is opened and edited.
        QueueRunner.runAll();
        Realm realm = RealmManager.getDefaultRealm(RuntimeEnvironment.getApplication());
        RealmManager.beginTransaction(realm);
        // The category and the tag are set in one transaction before launch, so the dialog opens
        // with the chips "tools", "work" and "+".
        AppCategory tools = realm.createObject(AppCategory.class);
        tools.setCategory("tools");
        alpha(realm).setCategory(tools);
        alpha(realm).setTags("work");
        RealmManager.commitTransaction(realm);

        BootActivity activity = (BootActivity) LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        AppGridView grid = activity.getMiniModeView().getGrid();
        // performLongClick returns true only when a listener handled the press, so this assertion
        // also checks that the cell opened its menu.
        assertTrue(cell(grid, "Alpha").performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.edit_app).isVisible());
        // The popup is never actually shown under Robolectric, so the edit item is invoked through
        // the listener the shadow captured.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_app));
        LauncherTestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.edit_app_name)).getText().toString());
        EditAppDialog edit = (EditAppDialog) dialog.findViewById(R.id.icon_list).getParent();

        edit.nameInput.setText("Post");
        // chips: "tools" (the category), "work", "+": drop the category, add "home"
        ViewGroup chips = edit.findViewById(R.id.tag_list);
        // Chip 0 is the category. Removing it is what leaves the saved category null.
        chips.getChildAt(0).findViewById(R.id.remove).performClick();
        // The last chip, "+", is pressed through its R.id.remove view before the new tag is typed
        // and confirmed with IME_ACTION_DONE.
        chips.getChildAt(chips.getChildCount() - 1).findViewById(R.id.remove).performClick();
        EditText newTag = edit.findViewById(R.id.edit_app_new_tag);
        newTag.setText("home");
        newTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Worked count: "tools" removed and "home" added leaves "work", "home" and "+", which is 3
        // chips.
        assertEquals(3, chips.getChildCount());
        // icons: the app's own, then the pack's (its label and its icon for this app); pick the pack's
        RecyclerView.Adapter icons = edit.iconList.getAdapter();
        assertEquals(2, icons.getItemCount());
        // The list is not laid out here, so a holder is created and bound by hand; position 1 is
        // the pack's entry.
        RecyclerView.ViewHolder choice = icons.onCreateViewHolder(edit.iconList, 0);
        icons.onBindViewHolder(choice, 1);
        assertEquals("Test Icons", ((AppIconView) choice.itemView).nameView.getText().toString());
        // Clicking the bound entry records the pack's package name as the selected icon source.
        choice.itemView.performClick();
        assertEquals(TestApps.ICON_PACK, edit.selectedIconPack);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.idle();
        assertEquals("Post", alpha(realm).getAlternateName());
        // Tags are saved in chip order, each followed by ";".
        assertEquals("work;home;", alpha(realm).getTags());
        assertNull(alpha(realm).getCategory());
        // The chosen icon is stored as the icon pack's package name.
        assertEquals(TestApps.ICON_PACK, alpha(realm).getCustomIcon());
        RealmManager.closeRealm(realm);
        // shown under the new name
        cell(grid, "Post");
    }

    /**
     * Native graphics mode makes bitmaps hold real pixels, so the colour checked at the end is
     * actually drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLayeredIconIsOfferedAsTheAppsOwn() throws Exception {
        QueueRunner.reset();
        LauncherTestSupport.install("com.example.alpha", "Alpha");
        LayerDrawable layered = new LayerDrawable(new Drawable[] {new ColorDrawable(Color.RED)});
        // The red LayerDrawable is served as alpha's unbadged application icon before the install
        // queue runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon("com.example.alpha", layered);
        QueueRunner.runAll();
        BootActivity activity = (BootActivity) LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        LauncherTestSupport.idleSerialThread();
        // a device loads the icon afresh, unsized; Robolectric hands out the one the grid has sized
        layered.setBounds(0, 0, 0, 0);
        assertTrue(cell(activity.getMiniModeView().getGrid(), "Alpha").performLongClick());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.edit_app));
        LauncherTestSupport.idle();
        EditAppDialog edit = (EditAppDialog) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.icon_list).getParent();
        // the first choice is the app's own icon
        RecyclerView.Adapter icons = edit.iconList.getAdapter();
        RecyclerView.ViewHolder choice = icons.onCreateViewHolder(edit.iconList, 0);
        // Position 0 is the app's own icon. Its centre pixel is red only if the layered icon was
        // drawn into a bitmap of real size despite its 0×0 bounds.
        icons.onBindViewHolder(choice, 0);
        Bitmap shown = ((BitmapDrawable) ((AppIconView) choice.itemView).iconView.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
