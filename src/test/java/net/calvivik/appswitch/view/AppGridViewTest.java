package net.calvivik.appswitch.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6, edit modes of the grid: drag sort (mode 1) and bulk delete (mode 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppGridViewTest {

    private Activity activity;
    private MiniModeView mini;

    private void start(String sortMode) throws Exception {
        LauncherTestSupport.install("com.example.bank", "Bank");
        LauncherTestSupport.install("com.example.camera", "Camera");
        LauncherTestSupport.install("com.example.mail", "Mail");
        LauncherTestSupport.loadApps();
        AppSwapApplication.sortMode = sortMode;
        activity = LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        mini = ContextUtils.getMiniModeView(activity);
    }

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

    private static AppInstalled row(Realm realm, String pkg) {
        return realm.where(AppInstalled.class).equalTo("packageId", pkg).findFirst();
    }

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
        RealmManager.beginTransaction(realm);
        row(realm, "com.example.bank").setPinPosition(1);
        row(realm, "com.example.mail").setPinPosition(3);
        RealmManager.commitTransaction(realm);

        mini.getGrid().setEditMode(1);
        tap("com.example.bank", "com.example.mail");

        assertEquals(3, row(realm, "com.example.bank").getPinPosition());
        assertEquals(1, row(realm, "com.example.mail").getPinPosition());
        RealmManager.closeRealm(realm);
    }

    @Test
    public void otherOrdersPinTheDraggedAppAndQueueASort() throws Exception {
        start("alpha");
        // An empty queue, so the sort the drag asks for starts at once.
        ReflectionHelpers.setStaticField(QueuedIntentService.class, "runningEntry", null);
        ((Collection<?>) ReflectionHelpers.getStaticField(QueuedIntentService.class, "pendingQueue")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        mini.getGrid().setEditMode(1);
        int target = mini.getGrid().getLayoutManager().getPosition(icon("com.example.mail"));
        tap("com.example.bank", "com.example.mail");

        Realm realm = RealmManager.getDefaultRealm(activity);
        assertTrue(row(realm, "com.example.bank").isPinned());
        assertEquals(target, row(realm, "com.example.bank").getForcePosition());
        assertFalse(row(realm, "com.example.mail").isPinned());
        RealmManager.closeRealm(realm);
        Intent sort = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AppSortService.class.getName().equals(started.getComponent().getClassName())) sort = started;
        }
        assertNotNull("AppSortService queued", sort);
    }

    @Test
    public void bulkDeleteAsksOneUninstallPerSelectedApp() throws Exception {
        start("alpha");
        mini.getGrid().setEditMode(3);
        tap("com.example.bank", "com.example.mail", "com.example.camera", "com.example.camera");
        mini.drawerIcon.performClick();
        LauncherTestSupport.idle();

        List<String> uninstalls = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_DELETE.equals(started.getAction())) uninstalls.add(started.getDataString());
        }
        assertEquals(2, uninstalls.size());
        assertTrue(uninstalls.contains("package:com.example.bank"));
        assertTrue(uninstalls.contains("package:com.example.mail"));
    }
}
