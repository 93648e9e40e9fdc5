/*
 * Checks that AppLoaderService mirrors the package manager into Realm. Each test installs packages
 * through LauncherTestSupport, schedules the loader with QueuedIntentService.schedule and executes
 * the queue with QueueRunner.runAll. It then reads rows by package from the realm of RealmTestBase
 * and the list built by AppList.AppListLoader. The job test also covers AppSwapJobService: it
 * reads changed packages from a stored sequence number, schedules the loader and puts itself back
 * in the job scheduler.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppPackage;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Loading, add/remove, and the job service: the app list follows the package manager. */
@RunWith(RobolectricTestRunner.class)
public class AppLoaderServiceTest extends RealmTestBase {

    /**
     * Builds the list the way the app does and casts each item to AppItem, so a non-AppItem entry
     * would throw; names come back in list order.
     */
    private List<String> listedNames() {
        List<String> names = new ArrayList<>();
        for (Object item : new AppList.AppListLoader().buildList()) {
            names.add(((AppItem) item).installed.getName());
        }
        return names;
    }

    @Test
    public void loadStoresEveryLauncherActivityWithLabelIconAndCategory() throws Exception {
        LauncherTestSupport.install("com.example.notes", "Notes");
        LauncherTestSupport.install("com.example.maps", "Maps");
        // The directory realm maps package ids to categories; only Notes is given one, so Maps
        // must come out with no category.
        Realm directory = RealmManager.getDirectoryRealm(QueueRunner.app());
        RealmManager.beginTransaction(directory);
        AppCategory category = directory.createObject(AppCategory.class);
        category.setCategory("productivity");
        AppPackage known = directory.createObject(AppPackage.class);
        known.setPackageId("com.example.notes");
        known.setCategory(category);
        RealmManager.commitTransaction(directory);
        RealmManager.closeRealm(directory);

        QueuedIntentService.schedule(AppLoaderService.class);
        List<String> ran = QueueRunner.runAll();

        // runAll returns the simple names of the services it ran, in order, and the loader is the
        // first.
        assertEquals("AppLoaderService", ran.get(0));
        AppInstalled notes = QueueRunner.rows(realm, "com.example.notes").get(0);
        assertEquals("Notes", notes.getName());
        assertEquals("com.example.notes.Main", notes.getActivityName());
        assertEquals(0, notes.getStatus());
        assertEquals("productivity", notes.getCategory().getCategory());
        // The icon is written as a file under the cache directory at the stored image path, and it
        // must be non-empty.
        assertTrue(new File(QueueRunner.app().getCacheDir(), notes.getImagePath()).length() > 0);
        assertEquals(null, QueueRunner.rows(realm, "com.example.maps").get(0).getCategory());
        assertTrue(listedNames().contains("Notes"));
        assertTrue(listedNames().contains("Maps"));
        // Each run shows its progress in the foreground, on the app's channel, with an icon.
        assertEquals("appswap", QueueRunner.lastForeground.getChannelId());
        assertNotNull(QueueRunner.lastForeground.getSmallIcon());
    }

    @Test
    public void aPackageWithoutLauncherActivityIsStoredAsNoActivity() throws Exception {
        // installPackage adds a package with no launcher activity, unlike install.
        LauncherTestSupport.installPackage("com.example.keyboard", "Keyboard");

        QueuedIntentService.schedule(AppLoaderService.class);
        QueueRunner.runAll();

        List<AppInstalled> rows = QueueRunner.rows(realm, "com.example.keyboard");
        assertEquals(1, rows.size());
        assertEquals("noactivity", rows.get(0).getActivityName());
        assertEquals("Keyboard", rows.get(0).getName());
        // Such a package is still listed, under its label.
        assertTrue(listedNames().contains("Keyboard"));
    }

    @Test
    public void jobServiceAddsInstalledAndDropsRemovedPackagesThenReschedules() throws Exception {
        LauncherTestSupport.install("com.example.old", "Old");
        LauncherTestSupport.install("com.example.keep", "Keep");
        QueuedIntentService.schedule(AppLoaderService.class);
        QueueRunner.runAll();
        assertEquals(1, QueueRunner.rows(realm, "com.example.old").size());

        LauncherTestSupport.install("com.example.fresh", "Fresh");
        // After the first load, Old is removed and both packages are reported as changed at
        // sequence 0, the number the job reads from.
        shadowOf(QueueRunner.app().getPackageManager()).removePackage("com.example.old");
        shadowOf(QueueRunner.app().getPackageManager()).addChangedPackage(0, "com.example.fresh");
        shadowOf(QueueRunner.app().getPackageManager()).addChangedPackage(0, "com.example.old");
        JobScheduler scheduler = QueueRunner.app().getSystemService(JobScheduler.class);
        // Clears pending jobs so the job found afterwards can only have been scheduled by this
        // run.
        scheduler.cancelAll();

        AppSwapJobService job = Robolectric.buildService(AppSwapJobService.class).create().get();
        // Called with null parameters; false means the job keeps no work running once onStartJob
        // returns.
        assertFalse(job.onStartJob(null));
        List<String> ran = QueueRunner.runAll();

        assertTrue(ran.contains("AppLoaderService"));
        assertEquals("Fresh", QueueRunner.rows(realm, "com.example.fresh").get(0).getName());
        assertEquals(0, QueueRunner.rows(realm, "com.example.old").size());
        assertEquals(1, QueueRunner.rows(realm, "com.example.keep").size());
        assertTrue(listedNames().contains("Fresh"));
        assertFalse(listedNames().contains("Old"));
        // The next run reads from the new sequence number, and the job is pending again.
        assertEquals(1, QueueRunner.app().getSharedPreferences("AppSwapJobService.prefs", Context.MODE_PRIVATE).getInt("SEQUENCE", 0));
        JobInfo next = scheduler.getPendingJob(0);
        assertEquals(AppSwapJobService.class.getName(), next.getService().getClassName());
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
