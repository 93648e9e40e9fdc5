/*
 * Drives the mini-mode app grid of a launcher opened with three apps through its edit modes by
 * tapping icons. It then checks what the taps left in Realm, in the started services and
 * activities, and on the icons. start sets the sort mode and opens the launcher, icon finds a
 * laid-out icon by package, and tap clicks icons in order and lets posted work finish after each.
 * In mode 1 the first tap picks the app and the second picks where it goes; in mode 3 taps select
 * apps and the drawer icon acts on the selection.
 */
package net.calvivik.appswitch.view;

import static net.calvivik.appswitch.support.QueueRunner.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.ServiceQueueSupport;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Edit modes of the grid: drag sort (mode 1) and bulk delete (mode 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppGridViewTest {

    private Activity activity;
    private MiniModeView mini;

    private void start(String sortMode) throws Exception {
        // A static field, set before openLauncher so the launcher opens under the given sort mode.
        AppSwapApplication.sortMode = sortMode;
        activity = LauncherTestSupport.openLauncher(new String[]{"com.example.bank", "Bank"}, new String[]{"com.example.camera", "Camera"},
                new String[]{"com.example.mail", "Mail"});
        mini = ContextUtils.getMiniModeView(activity);
    }

    /**
     * Looks only at the grid's current child views, not the adapter, so an app must be laid out to
     * be found; a missing one fails the test with an AssertionError.
     */
    private AppIconView icon(String pkg) {
        AppGridView grid = mini.getGrid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            AppIconView view = (AppIconView) grid.getChildAt(i);
            if (view.getApp() != null && pkg.equals(view.getApp().packageId)) {
                return view;
            }
        }
        throw new AssertionError(pkg + " not shown");
    }

    /**
     * Idles after each click so what the click posts has run before the next tap; the order of
     * packages is the order of the taps.
     */
    private void tap(String... pkgs) {
        for (String pkg : pkgs) {
            icon(pkg).performClick();
            LauncherTestSupport.idle();
        }
    }

    @Test
    public void manualOrderDragSwapsPinPositions() throws Exception {
        start("manual");
        Realm realm = RealmManager.getDefaultRealm(activity);
        // Bank gets pin position 1 and Mail gets 3 in one transaction; tapping Bank then Mail
        // should swap them to 3 and 1.
        RealmManager.beginTransaction(realm);
        rows(realm, "com.example.bank").get(0).setPinPosition(1);
        rows(realm, "com.example.mail").get(0).setPinPosition(3);
        RealmManager.commitTransaction(realm);

        mini.getGrid().setEditMode(1);
        tap("com.example.bank", "com.example.mail");

        assertEquals(3, rows(realm, "com.example.bank").get(0).getPinPosition());
        assertEquals(1, rows(realm, "com.example.mail").get(0).getPinPosition());
        RealmManager.closeRealm(realm);
    }

    @Test
    public void otherOrdersPinTheDraggedAppAndQueueASort() throws Exception {
        start("alpha");
        // An empty queue, so the sort the drag asks for starts at once.
        ServiceQueueSupport.clear();
        // Forgets the services started while opening, so nextStartedService below can only find
        // one that the taps started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        mini.getGrid().setEditMode(1);
        // Read before the taps, since they may move the icons; Bank is expected to be pinned with
        // this as its force position, while Mail stays unpinned.
        int target = mini.getGrid().getLayoutManager().getPosition(icon("com.example.mail"));
        tap("com.example.bank", "com.example.mail");

        Realm realm = RealmManager.getDefaultRealm(activity);
        assertTrue(rows(realm, "com.example.bank").get(0).isPinned());
        assertEquals(target, rows(realm, "com.example.bank").get(0).getForcePosition());
        assertFalse(rows(realm, "com.example.mail").get(0).isPinned());
        RealmManager.closeRealm(realm);
        assertNotNull("AppSortService queued", LauncherTestSupport.nextStartedService(AppSortService.class));
    }

    @Test
    public void hiddenNamesStayHiddenWhenTheIconsZoom() throws Exception {
        // Committed and reloaded before start, so the launcher opens with names hidden; the check
        // then covers all three icons, including Camera, which is never tapped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_name", false).commit();
        AppSwapApplication.getInstance().reloadPreferences();
        start("alpha");
        mini.getGrid().setEditMode(1);
        tap("com.example.bank", "com.example.mail");
        for (String pkg : new String[]{"com.example.bank", "com.example.camera", "com.example.mail"}) {
            assertEquals(pkg, View.GONE, icon(pkg).nameView.getVisibility());
        }
    }

    @Test
    public void bulkDeleteAsksOneUninstallPerSelectedApp() throws Exception {
        start("alpha");
        mini.getGrid().setEditMode(3);
        // Camera is tapped twice and is expected to drop out, so only Bank and Mail should be
        // uninstalled.
        tap("com.example.bank", "com.example.mail", "com.example.camera", "com.example.camera");
        mini.drawerIcon.performClick();
        LauncherTestSupport.idle();

        List<String> uninstalls = new ArrayList<>();
        Intent started;
        // Drains every started activity and keeps only delete intents, whose data is the package
        // URI, e.g. package:com.example.bank.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_DELETE.equals(started.getAction())) uninstalls.add(started.getDataString());
        }
        assertEquals(2, uninstalls.size());
        assertTrue(uninstalls.contains("package:com.example.bank"));
        assertTrue(uninstalls.contains("package:com.example.mail"));
    }
}
