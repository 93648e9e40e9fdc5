/*
 * Runs Realm maintenance as local broadcasts, so callers on any thread only send an intent and the
 * work happens in onReceive. Static helpers build intents for six actions, and onReceive
 * dispatches on the action to reload icons, clear cached queries, queue a sort, recount tags,
 * store menu order, or delete an app's entries. Two static fields are shared: cachedTags holds the
 * tag list returned by getTags, and sortPending, set by markDataChanged, turns the next
 * requestRefresh into a backup plus sort instead of a plain reset. Each Realm action opens its own
 * transaction and cancels it on any exception.
 */
package net.calvivik.appswitch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.AppSwapBackupService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;

public class RealmActionReceiver extends BroadcastReceiver {
    /**
     * Action strings are the class's simple name plus a suffix, for example
     * "RealmActionReceiver.sort".
     */
    private static final String resetAction = RealmActionReceiver.class.getSimpleName() + ".reset";
    private static final String sortAction = RealmActionReceiver.class.getSimpleName() + ".sort";
    private static final String sortMenuAction = RealmActionReceiver.class.getSimpleName() + ".sort_menu";
    private static final String TAGS = RealmActionReceiver.class.getSimpleName() + ".tags";
    private static final String deleteAction = RealmActionReceiver.class.getSimpleName() + ".delete";
    private static final String resetIconsAction = RealmActionReceiver.class.getSimpleName() + ".reset_icons";

    /**
     * Null means not loaded yet. getTags fills it on first use, and the tags action replaces it.
     */
    private static List<AppTag> cachedTags = null;
    /**
     * Read and cleared only inside requestRefresh's main-thread branch.
     */
    private static boolean sortPending = false;

    /**
     * Registers one receiver per action. Calling this twice registers duplicates, and every
     * broadcast is then handled twice.
     */
    public static void registerActions(AppSwapApplication app) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(),
                new IntentFilter(deleteAction));
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(),
                new IntentFilter(sortAction));
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(),
                new IntentFilter(resetAction));
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(),
                new IntentFilter(sortMenuAction));
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(),
                new IntentFilter(TAGS));
        LocalBroadcastManager.getInstance(app).registerReceiver(new RealmActionReceiver(), new IntentFilter(resetIconsAction));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SampledTracer tracer = SampledTracer.create("RealmReceiver");

        if (resetIconsAction.equals(intent.getAction())) {
            QueuedIntentService.schedule(AppLoaderService.class, "AppLoaderService.ACTION_RELOAD", null, false);
        } else if (resetAction.equals(intent.getAction())) {
            // Clears each item's T9 and search query fields. A null list is skipped.
            AppList.AppListLoader loader = new AppList.AppListLoader();
            AppList list = loader.buildList();
            if (list != null) {
                for (AppItem item : (Iterable<AppItem>) list) {
                    item.t9Query = null;
                    item.searchQuery = null;
                }
            }
        } else if (sortAction.equals(intent.getAction())) {
            QueuedIntentService.schedule(AppSortService.class);
        } else if (TAGS.equals(intent.getAction())) {
            Realm realm = RealmManager.getDefaultRealm(context);
            try {
                RealmManager.beginTransaction(realm);
                // The recount runs inside the transaction. Its result becomes the new tag cache,
                // and menus are refreshed before the commit.
                cachedTags = AppRepository.InstanceHolder.instance.refreshCounts(realm);
                tracer.beginStep(TAGS);
                MenuAdapter.refreshAll();
                RealmManager.commitTransaction(realm);
            } catch (Exception e) {
                RealmManager.cancelTransaction(realm);
                ExceptionLogger.log(e);
            } finally {
                RealmManager.closeRealm(realm);
            }
        } else if (sortMenuAction.equals(intent.getAction())) {
            // A missing "list" extra gives null, and iterating it throws inside the try, so the
            // transaction is cancelled and the error is logged.
            ArrayList<MenuAdapter.Item> menuItems = intent.getParcelableArrayListExtra("list");
            Realm realm = RealmManager.getDefaultRealm(context);
            try {
                RealmManager.beginTransaction(realm);
                // i follows the position in the sent list and advances for every item, even one
                // that matches nothing. For [category A, deleted tag X, tag Y], A gets pin 0 and Y
                // gets pin 2.
                int i = 0;
                for (MenuAdapter.Item item : menuItems) {
                    if (item.category != null) {
                        String category = item.category;
                        // Every AppCategory row with this category name gets the same pin position
                        // and hidden flag.
                        RealmResults<AppCategory> categories = realm.where(AppCategory.class).
                                equalTo("category", category).findAll();
                        for (AppCategory appCategory : new ArrayList<AppCategory>(categories)) {
                            appCategory.setPinPosition(i);
                            appCategory.setHidden(item.hidden);
                        }
                    } else if (item.tag != null) {
                        String tag = item.tag;
                        AppTag appTag = realm.where(AppTag.class).equalTo("tag", tag).findFirst();
                        // findFirst returns null for a tag deleted since the list was sent; it is
                        // passed over and the other positions are kept.
                        if (appTag != null) {
                            appTag.setPinPosition(i);
                            appTag.setHidden(item.hidden);
                        }
                    }
                    i++;
                }
                RealmManager.commitTransaction(realm);
            } catch (Exception e) {
                RealmManager.cancelTransaction(realm);
                ExceptionLogger.log(e);
            } finally {
                RealmManager.closeRealm(realm);
            }
        } else if (deleteAction.equals(intent.getAction())) {
            Realm realm = RealmManager.getDefaultRealm(context);
            try {
                RealmManager.beginTransaction(realm);
                String packageId = intent.getStringExtra("packageId");
                // Without an "activityName" extra, null is passed to both the shortcut removal and
                // the repository delete.
                String limitToActivity = null;
                if (intent.hasExtra("activityName")) {
                    limitToActivity = intent.getStringExtra("activityName");
                }
                AppItem.ShortcutManager.removeShortcuts(packageId, limitToActivity);
                AppRepository.InstanceHolder.instance.deleteApps(realm, packageId, limitToActivity);
                RealmManager.commitTransaction(realm);
            } catch (Exception e) {
                RealmManager.cancelTransaction(realm);
                ExceptionLogger.log(e);
            } finally {
                RealmManager.closeRealm(realm);
            }
        }
        tracer.report();
    }

    /**
     * Reposts itself to the main thread when called elsewhere, so sortPending is only read and
     * cleared on that thread.
     */
    public static void requestRefresh(final Context context) {
        // Broadcasts are only sent from the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Threads.postToMain(new Runnable() {
                public final void run() {
                    RealmActionReceiver.requestRefresh(context);
                }
            });
        } else {
            // A pending change queues a backup and a full sort, clearing the flag first so the
            // next refresh becomes a reset again.
            if (sortPending) {
                QueuedIntentService.schedule(AppSwapBackupService.class);
                sortPending = false;
                Intent intent = new Intent("RealmReceiver");
                intent.setAction(sortAction);
                LocalBroadcastManager.getInstance(AppSwapApplication.getInstance()).sendBroadcast(intent);
            } else {
                Intent intent = new Intent("RealmReceiver");
                intent.setAction(resetAction);
                LocalBroadcastManager.getInstance(AppSwapApplication.getInstance()).sendBroadcast(intent);
            }
        }
    }

    public static void requestTagsRefresh() {
        Intent intent = new Intent("RealmReceiver");
        intent.setAction(TAGS);
        LocalBroadcastManager.getInstance(AppSwapApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Returns the cached list if present, otherwise loads the tags ordered by pin and keeps them
     * until the tags action replaces them.
     */
    public static List<AppTag> getTags(Realm realm) {
        return cachedTags != null ? cachedTags : (cachedTags =
                AppRepository.InstanceHolder.instance.findTagsByPin(realm));
    }

    /**
     * Notifies the backup manager right away. The sort is deferred until the next requestRefresh.
     */
    public static void markDataChanged() {
        AppSwapApplication.getInstance().backupManager.dataChanged();
        sortPending = true;
    }

    /**
     * The list's order becomes the pin positions applied in onReceive.
     */
    public static void requestSort(ArrayList<MenuAdapter.Item> objects) {
        Intent intent = new Intent("RealmReceiver");
        intent.setAction(sortMenuAction);
        intent.putParcelableArrayListExtra("list", objects);
        LocalBroadcastManager.getInstance(AppSwapApplication.getInstance()).sendBroadcast(intent);
    }
}
