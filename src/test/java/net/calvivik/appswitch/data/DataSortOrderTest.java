package net.calvivik.appswitch.data;

import static org.junit.Assert.assertEquals;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sorting: AppSortService orders the stored apps (AppComparator), the grid list shows that order. */
@RunWith(RobolectricTestRunner.class)
public class DataSortOrderTest extends RealmTestBase {

    @Before
    public void setUp() {
        RealmManager.beginTransaction(realm);
    }

    private AppInstalled add(String name) {
        AppInstalled app = AppRepository.findOrCreateApp(realm, "pkg." + name, "pkg." + name + ".Main", true, null);
        app.setName(name);
        app.setT9Name(name.toLowerCase());
        return app;
    }

    /** Commits the apps, runs the sort service as the queue starts it, and reads the grid list. */
    private String sortedNames(String sortMode) throws Exception {
        if (realm.isInTransaction()) {
            RealmManager.commitTransaction(realm);
        }
        AppSwapApplication.sortMode = sortMode;
        return QueueRunner.sortedNames();
    }

    @Test
    public void alphaSortsByNameWithHiddenLast() throws Exception {
        add("Zeta");
        add("Bravo").setHidden(true);
        add("alpha");
        add("Mike");
        assertEquals("alpha Mike Zeta Bravo", sortedNames("alpha"));
    }

    @Test
    public void mruRecentAndUsageRankByTheirStatisticWithLaunchersLast() throws Exception {
        AppInstalled a = add("A");
        AppInstalled b = add("B");
        AppInstalled c = add("C");
        AppInstalled launcher = add("L");
        a.setAppLaunch(1); b.setAppLaunch(3); c.setAppLaunch(2);
        a.setLastTimeUsed(300); b.setLastTimeUsed(100); c.setLastTimeUsed(200);
        a.setTotalTimeInForeground(20); b.setTotalTimeInForeground(10); c.setTotalTimeInForeground(30);
        launcher.setLauncher(true);
        launcher.setLastTimeUsed(999);
        launcher.setTotalTimeInForeground(999);
        // with nothing stored, the sort Settings names for a fresh install: by launches
        RealmManager.commitTransaction(realm);
        AppSwapApplication.getInstance().reloadPreferences();
        assertEquals("B C A L", QueueRunner.sortedNames());
        assertEquals("A C B L", sortedNames("recent"));
        assertEquals("C A B L", sortedNames("usage"));
    }

    @Test
    public void pinnedAppKeepsItsForcedPosition() throws Exception {
        add("Alpha");
        add("Bravo");
        AppInstalled zulu = add("Zulu");
        zulu.setPinned(true);
        zulu.setForcePosition(1);
        AppInstalled yankee = add("Yankee");
        yankee.setPinned(true);
        yankee.setForcePosition(10);
        assertEquals("Alpha Zulu Bravo Yankee", sortedNames("alpha"));
        // A position past the end is stored as the last index.
        assertEquals(3, yankee.getForcePosition());
    }

    @Test
    public void manualOrderFollowsPinPositions() throws Exception {
        add("Alpha").setPinPosition(2);
        add("Bravo").setPinPosition(0);
        add("Charlie").setPinPosition(1);
        assertEquals("Bravo Charlie Alpha", sortedNames("manual"));
        // The sort service gives the same order to the index that search and the services use.
        StringBuilder byIndex = new StringBuilder();
        for (AppInstalled app : AppRepository.findSortedApps(realm)) {
            byIndex.append(app.getName()).append(' ');
        }
        assertEquals("Bravo Charlie Alpha", byIndex.toString().trim());
    }
}
