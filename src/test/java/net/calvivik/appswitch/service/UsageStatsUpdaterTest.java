/*
 * Tests AppSortService in "usage" mode. The number of days in AppSwapApplication.statsDays chooses
 * which usage buckets count. addStats puts a one-hour usage bucket into Robolectric's
 * UsageStatsManager shadow, ending a given number of days before now. The test adds the same stats
 * as daily and weekly buckets, so either interval the service reads has data. sortedNames
 * schedules the sort with no action, so usage is read. QueueRunner.sortedNames sends NO_USAGE
 * instead. Example: at 7 days, Monthly's 500 ms from 30 days ago falls outside, so it counts 0 and
 * Daily (50) comes first. At 60 days both count, and 500 > 50 puts Monthly first.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.os.Process;

import java.util.concurrent.TimeUnit;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** Sorting by usage: AppSortService reads the usage of the last app_sort_days days. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsUpdaterTest extends RealmTestBase {

    /**
     * The bucket spans the hour before end. Its last-used time is end, and foreground is its
     * foreground time in milliseconds.
     */
    private void addStats(int interval, String pkg, long daysAgo, long foreground) {
        long end = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
        UsageStatsManager manager = QueueRunner.app().getSystemService(UsageStatsManager.class);
        shadowOf(manager).addUsageStats(interval, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg)
                .setFirstTimeStamp(end - TimeUnit.HOURS.toMillis(1))
                .setLastTimeStamp(end)
                .setLastTimeUsed(end)
                .setTotalTimeInForeground(foreground)
                .build());
    }

    /**
     * Runs the sort through the queue, then joins the names in findSortedApps order with single
     * spaces.
     */
    private String sortedNames() throws Exception {
        QueuedIntentService.schedule(AppSortService.class);
        QueueRunner.runAll();
        StringBuilder names = new StringBuilder();
        for (AppInstalled app : AppRepository.findSortedApps(realm)) {
            names.append(app.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void usageSortCountsOnlyTheChosenWindow() throws Exception {
        // Sets the usage-stats app op to allowed for this app's uid and package.
        shadowOf(QueueRunner.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), QueueRunner.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        RealmManager.beginTransaction(realm);
        // Rows are created directly, with no package installed, so only these two apps are sorted.
        AppRepository.findOrCreateApp(realm, "com.example.daily", "com.example.daily.Main", true, null).setName("Daily");
        AppRepository.findOrCreateApp(realm, "com.example.monthly", "com.example.monthly.Main", true, null).setName("Monthly");
        RealmManager.commitTransaction(realm);
        addStats(UsageStatsManager.INTERVAL_DAILY, "com.example.daily", 2, 50);
        addStats(UsageStatsManager.INTERVAL_DAILY, "com.example.monthly", 30, 500);
        addStats(UsageStatsManager.INTERVAL_WEEKLY, "com.example.daily", 2, 50);
        addStats(UsageStatsManager.INTERVAL_WEEKLY, "com.example.monthly", 30, 500);
        // These are statics, so the values set here stay for the later calls in this test.
        AppSwapApplication.sortMode = "usage";

        // 7 days: daily buckets, the use of 30 days ago is out of the window.
        AppSwapApplication.statsDays = 7;
        assertEquals("Daily Monthly", sortedNames());
        // Monthly's stored foreground time is 0, not 500, because its bucket lies outside the 7
        // days.
        assertEquals(0, QueueRunner.rows(realm, "com.example.monthly").get(0).getTotalTimeInForeground());

        // 60 days: weekly buckets, both count.
        AppSwapApplication.statsDays = 60;
        assertEquals("Monthly Daily", sortedNames());
        // With the 60-day window, each app's stored time equals its single bucket's foreground
        // time.
        assertEquals(500, QueueRunner.rows(realm, "com.example.monthly").get(0).getTotalTimeInForeground());
        assertEquals(50, QueueRunner.rows(realm, "com.example.daily").get(0).getTotalTimeInForeground());
    }
}
