/*
 * Refreshes the stored foreground time and last-used time of every active installed app from the
 * system usage statistics. refreshUsageStats builds a window that ends now and starts
 * AppSwapApplication.statsDays days earlier, and picks a bucket interval from its length.
 * queryUsageStatsMap then merges the system's buckets into one entry per package. The results are
 * written to the apps inside a single Realm transaction, which is committed on success and
 * cancelled after logging on any exception.
 */
package net.calvivik.appswitch.service;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;

/**
 * Updates the usage stats of the installed apps.
 */
public final class UsageStatsUpdater {

    private static final String USAGE_STATS_SERVICE;
	static {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			USAGE_STATS_SERVICE = "usagestats";
		} else {
			USAGE_STATS_SERVICE = "usagestats";
		}
	}

    /**
     * Queries and sets the usage stats of the given packages from the last n days. All old stats
     * will be replaced by the loaded ones.
     */
    public static void refreshUsageStats(final Context context, final Realm mRealm) {
        // Without usage access nothing is queried or written, so the stored values stay as they
        // were.
        if (PermissionUtils.hasUsagePermission(context)) {
            final AppRepository repository = AppRepository.InstanceHolder.instance;
            // The active apps are copied into a new list before the loop, and each one is then
            // updated in place.
            final List<AppInstalled> installedActiveApps = new ArrayList<>(repository.findActiveApps(mRealm));
            // Get usage stats of the given packages in the given last n days
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1 * AppSwapApplication.statsDays);
            final Calendar endCalendar = Calendar.getInstance();
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);

            int interval;
            // Longer windows use coarser buckets: 7 days gives INTERVAL_DAILY, 30 gives
            // INTERVAL_WEEKLY and 120 gives INTERVAL_MONTHLY.
            if (AppSwapApplication.statsDays <= 7) {
                interval = UsageStatsManager.INTERVAL_DAILY;
            } else if (AppSwapApplication.statsDays <= 90) {
                interval = UsageStatsManager.INTERVAL_WEEKLY;
            } else {
                interval = UsageStatsManager.INTERVAL_MONTHLY;
            }

            final Map<String, UsageStats> usageStats = queryUsageStatsMap(usageStatsManager, interval, calendar.getTimeInMillis(), endCalendar.getTimeInMillis());

            RealmManager.beginTransaction(mRealm);
            try {
                for (AppInstalled installedApp : installedActiveApps) {
                    UsageStats stats = usageStats.get(installedApp.getPackageId());
                    // An app with no entry in the window gets zero for both values rather than
                    // keeping its old numbers.
                    if (stats != null) {
                        installedApp.setTotalTimeInForeground(stats.getTotalTimeInForeground());
                        installedApp.setLastTimeUsed(stats.getLastTimeUsed());
                    } else {
                        installedApp.setTotalTimeInForeground(0);
                        installedApp.setLastTimeUsed(0);
                    }
                    installedApp.getTotalTimeInForeground();
                }
                RealmManager.commitTransaction(mRealm);
            } catch (Exception e) {
                // The exception is logged and the transaction cancelled, so none of this refresh's
                // changes are kept.
                ExceptionLogger.log(e);
                RealmManager.cancelTransaction(mRealm);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Map<String, UsageStats> queryUsageStatsMap(UsageStatsManager usageStatsManager, int interval, long beginTime,
                                                              long endTime) {
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(interval, beginTime, endTime);

        // An empty result yields an empty map, and the caller then sets every app to zero.
        if (usageStatsList.isEmpty()) return Collections.emptyMap();
        Map<String, UsageStats> aggregatedStats = new ArrayMap<>();

        final int statCount = usageStatsList.size();
        for (int i = 0; i < statCount; i++) {
            UsageStats pkgStats = usageStatsList.get(i);

            // load the existing entry from aggregatedStats matching the package name
            UsageStats existingStats = aggregatedStats.get(pkgStats.getPackageName());
            // The system can return several buckets for one package within the range. The first
            // becomes the map entry and later ones are summed into it with UsageStats.add, so two
            // daily buckets of 10 and 5 minutes give 15 minutes.
            if (existingStats == null) {
                // no matching existing entry found - add usage stats entry as is
                aggregatedStats.put(pkgStats.getPackageName(), pkgStats);
            } else {
                // found match - add up usage stats
                existingStats.add(pkgStats);
            }
        }
        return aggregatedStats;
    }

}
