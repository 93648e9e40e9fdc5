/*
 * Recomputes the display index of every app as a queued background job. Unless the intent's action
 * is "NO_USAGE", usage stats are refreshed first, then all apps are loaded, ordered and numbered
 * 0..n-1 inside one Realm transaction. Outside manual sort mode, pinned apps with a forced
 * position are lifted out and reinserted at those positions after the rest are ordered by
 * AppComparator. In manual mode, every app is simply ordered by that comparator.
 */
package net.calvivik.appswitch.service;

import android.content.Intent;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppComparator;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.util.ExceptionLogger;

public class AppSortService extends QueuedIntentService {

    public AppSortService() {
        super("AppSortService");
    }

    @Override
    protected final String getTag() {
        return "AppSortService";
    }

    @Override
    protected final String getName() {
        return "App sorting";
    }

    @Override
    protected final boolean shouldHandle(Intent intent) {
        return false;
    }

    @Override
    protected final void doWork(Intent intent) {
        Realm realm = RealmManager.getDefaultRealm(this);
        try {
            if (!TextUtils.equals("NO_USAGE", intent.getAction())) {
                UsageStatsUpdater.refreshUsageStats(this, realm);
            }
            AppRepository repo = AppRepository.InstanceHolder.instance;
            List<AppInstalled> all = repo.findSortedApps(realm);
            // With no apps, no transaction is opened.
            if (all.size() > 0) {
                RealmManager.beginTransaction(realm);
                try {
                    try {
                        if (!TextUtils.equals(AppSwapApplication.sortMode, "manual")) {
                            ArrayList<AppInstalled> rest = new ArrayList<AppInstalled>(all);
                            ArrayList<AppInstalled> forced = new ArrayList<AppInstalled>();
                            for (AppInstalled item : all) {
                                // A force position of -1 means none. An unpinned app keeps its
                                // place in the comparator order even if it has a force position.
                                if (item.getForcePosition() != -1 && item.isPinned()) {
                                    forced.add(item);
                                    rest.remove(item);
                                }
                            }
                            Collections.sort(rest, new AppComparator());
                            // Inserting in ascending position keeps earlier inserts from shifting
                            // later targets. With rest [A,B,C,D], X at 1 and Y at 3 give
                            // [A,X,B,C,D], then [A,X,B,Y,C,D].
                            Collections.sort(forced, new Comparator() {
                                @Override
                                public final int compare(Object o1, Object o2) {
                                    AppInstalled lhs = (AppInstalled)o1;
                                    AppInstalled rhs = (AppInstalled)o2;
                                    return lhs.getForcePosition() - rhs.getForcePosition();
                                }
                            });
                            for (AppInstalled item : forced) {
                                try {
                                    rest.add(item.getForcePosition(), item);
                                } catch (IndexOutOfBoundsException e) {
                                    rest.add(item);
                                    item.setForcePosition(rest.size() - 1);
                                    ExceptionLogger.log(e);
                                }
                            }
                            int currentPos = 0;
                            for (AppInstalled item : rest) {
                                item.setIndex(currentPos);
                                currentPos++;
                            }
                        } else {
                            ArrayList<AppInstalled> appList = new ArrayList<AppInstalled>(all);
                            Collections.sort(appList, new AppComparator());
                            int currentPos = 0;
                            for (AppInstalled item : appList) {
                                item.setIndex(currentPos);
                                currentPos++;
                            }
                        }
                    } catch (Exception e) {
                        // Errors while ordering are only logged, so the commit still runs and
                        // keeps any indices already set.
                        ExceptionLogger.log(e);
                    }
                    RealmManager.commitTransaction(realm);
                } catch (RuntimeException e) {
                    RealmManager.cancelTransaction(realm);
                    throw e;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
        } finally {
            RealmManager.closeRealm(realm);
        }
    }
}
