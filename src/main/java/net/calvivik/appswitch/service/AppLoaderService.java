/*
 * Keeps the Realm store of installed apps in step with what PackageManager reports. doWork picks a
 * path from the intent. With no action and records already stored, it only marks the data ready. A
 * package removal that is not a replacement deletes records whose package no longer resolves.
 * Every other case scans all installed packages, or only the one named in the intent data, writing
 * each entry through createAppEntry in its own transaction and then pruning duplicate and stale
 * records. Progress goes to a weakly held static listener and a notification, and the completion
 * work is posted to the main thread.
 */
package net.calvivik.appswitch.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.crashlytics.android.answers.CustomEvent;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvivik.appswitch.AppSwitchException;
import net.calvivik.appswitch.ExcludedPackages;
import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.ApplicationTask;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.filter.IconPackLoader;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppPackage;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.view.AppIconView;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AppLoaderService extends QueuedIntentService {

    /**
     * Held weakly so the service does not keep the listener alive. It is null after clearListener,
     * and get() can also return null, so each use checks both.
     */
    private static WeakReference<ProgressListener> listenerRef;

    public interface ProgressListener {
        /**
         * Always invoked on the main thread. The first call of a full scan passes index 0 and a
         * null message; later calls pass the 1-based package index and the entry's label.
         */
        void onProgress(int total, int index, String message);
    }

    /**
     * Replaces any earlier listener, so only one listener receives progress at a time.
     */
    public static void setListener(ProgressListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public static void clearListener() {
        listenerRef = null;
    }

    public AppLoaderService() {
        super("AppLoaderService");
    }

    @Override
    protected final String getTag() {
        return "AppLoaderService";
    }

    @Override
    protected final String getName() {
        return "App loading";
    }

    @Override
    protected final boolean shouldHandle(Intent intent) {
        // True when there is no intent or its data string is empty, so an intent carrying a
        // "package:" URI returns false.
        return intent == null || TextUtils.isEmpty(intent.getDataString());
    }

    @Override
    protected final void doWork(Intent intent) {
        // These defaults describe a full scan: with a null action the action-null branch below
        // runs.
        boolean replacing = false;
        String action = null;
        String targetPackage = null;

        if (intent != null && intent.getAction() != null) {
            replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            action = intent.getAction();
            // A data string such as "package:com.example.app" becomes "com.example.app", and the
            // loop below then handles only that package.
            if (intent.getDataString() != null)
                targetPackage = intent.getDataString().replace("package:", "");
        }

        Realm realmDirectory = null;
        // Read once and passed to every createAppEntry call, which hands it to findOrCreateApp.
        Map<String, JSONObject> backups = AppSwapBackupService.readBackups(this);

        // Both realms are closed in the finally block, and that block also runs on the early
        // returns.
        Realm realm = RealmManager.getDefaultRealm(this);

        try {

            // Records already present take the short path below; an empty store falls through to a
            // full scan.
            if (action == null) {
                List<AppInstalled> currentApps = AppRepository.findActiveApps(realm);

                // Apps already detected, nothing to load: the stored list is ready as it is, so
                // what waits for it runs now.
                if (currentApps.size() > 0) {
                    Threads.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            AppSwapApplication.getInstance().dataReady = true;
                            new ApplicationTask(AppSwapApplication.getInstance()).run();
                        }
                    });
                    return;
                }
            } else if (TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action) && !replacing) {

                // Look for uninstalled apps; iterate over a copy since entries get deleted
                for (AppInstalled appIn : new ArrayList<>(AppRepository.findActiveApps(realm))) {
                    try {
                        // getPackageInfo throws NameNotFoundException once the package is gone.
                        // Each deletion gets its own transaction, so one failure does not undo the
                        // others.
                        getPackageManager().getPackageInfo(appIn.getPackageId(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        try {
                            RealmManager.beginTransaction(realm);
                            AppRepository.deleteApps(realm, appIn.getPackageId(), appIn.getActivityName());
                            RealmManager.commitTransaction(realm);
                        } catch (Exception e1) {
                            RealmManager.cancelTransaction(realm);
                            ExceptionLogger.log(e1);
                        }
                    } catch (IllegalStateException e) {
                        ExceptionLogger.log(e);
                    }
                }

                // Returns without posting the completion runnable, so dataReady and the refresh
                // requests are left unchanged.
                return;
            }

            // Opened only on the scan path; createAppEntry copies categories from it.
            realmDirectory = RealmManager.getDirectoryRealm(this);

            List<PackageInfo> apps = getPackageManager().getInstalledPackages(0);
            final int totalApps = apps.size();
            int count = 0;

            // Only a full scan clears dataReady and sends the initial progress call. A
            // single-package update leaves dataReady as it is, so the completion runnable skips
            // its first block.
            if (targetPackage == null) {
                AppSwapApplication.getInstance().dataReady = false;
                if (listenerRef != null) {
                    final ProgressListener listener = listenerRef.get();
                    if (listener != null) Threads.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(totalApps, 0, null);
                        }
                    });
                }
            }

            for (PackageInfo packageInfo : apps) {
                count += 1;
                // Copied into a final variable for the Runnable. Skipped packages are still
                // counted, so with 120 packages the index runs from 1 to 120.
                final int index = count;

                if (targetPackage == null) {
                    if (progressBuilder != null) {
                        progressBuilder.setProgress(totalApps, index, false);
                        notify("AppLoaderService", getNotificationId(), progressBuilder.build());
                    }
                } else if (!targetPackage.equals(packageInfo.packageName)) {
                    continue;
                }

                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageInfo.packageName);

                // An empty list means the package has no launcher activity, which sends it to the
                // icon-pack and no-activity branch.
                List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(mainIntent, 0);

                if (resolveInfoList.size() > 0) {
                    for (ResolveInfo resolveInfo : resolveInfoList) {

                        // Skip activities with no launch intent
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        // The launch intent is looked up per package, so this check gives the same
                        // result for every activity in the list.
                        if (launchIntent == null) continue;

                        try {
                            // createAppEntry writes inside this transaction, and any exception
                            // cancels only this entry. NameNotFoundException (package gone) and
                            // AppSwitchException (excluded package) are expected cases and are not
                            // logged.
                            RealmManager.beginTransaction(realm);
                            AppItem appItem = createAppEntry(realmDirectory, realm, packageInfo, resolveInfo.activityInfo.name, resolveInfo, backups);
                            if (listenerRef != null) {
                                final ProgressListener listener = listenerRef.get();
                                if (listener != null)
                                    Threads.postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProgress(totalApps, index, appItem.name);
                                        }
                                    });
                            }
                            updateProgressText("Processing " + appItem.name);
                            RealmManager.commitTransaction(realm);
                            // Called after the commit, so listeners see the stored record.
                            AppSwapApplication.getInstance().notifyAppChanged(appItem, true, null);
                        } catch (PackageManager.NameNotFoundException e) {
                            RealmManager.cancelTransaction(realm);
                        } catch (AppSwitchException e) {
                            RealmManager.cancelTransaction(realm);
                        } catch (Exception e) {
                            RealmManager.cancelTransaction(realm);
                            ExceptionLogger.log(e);
                        }
                    }
                } else {

                    // No launcher activity: try it as an icon pack, then as an app without activity
                    try {
                        // The constructor serves as a probe. If it completes, the package is
                        // stored under the activity name "iconpack". NameNotFoundException skips
                        // the package, IOException leads to a "noactivity" entry, and
                        // XmlPullParserException is only logged.
                        new IconPackLoader(AppSwapApplication.getInstance(), null, packageInfo.packageName, true);

                        try {
                            RealmManager.beginTransaction(realm);
                            createAppEntry(realmDirectory, realm, packageInfo, "iconpack", null, backups);
                            RealmManager.commitTransaction(realm);
                        } catch (PackageManager.NameNotFoundException e) {
                            RealmManager.cancelTransaction(realm);
                        } catch (AppSwitchException e) {
                            RealmManager.cancelTransaction(realm);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an icon pack
                    } catch (IOException e) {
                        try {
                            // Only packages without FLAG_SYSTEM get a "noactivity" entry; system
                            // packages without a launcher activity are not stored.
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                try {
                                    RealmManager.beginTransaction(realm);
                                    createAppEntry(realmDirectory, realm, packageInfo, "noactivity", null, backups);
                                    RealmManager.commitTransaction(realm);
                                } catch (PackageManager.NameNotFoundException e1) {
                                    RealmManager.cancelTransaction(realm);
                                } catch (AppSwitchException e1) {
                                    RealmManager.cancelTransaction(realm);
                                }
                            }
                        } catch (Exception e1) {
                            ExceptionLogger.log(e1);
                        }
                    } catch (XmlPullParserException e) {
                        ExceptionLogger.log(e);
                    }
                }

                // The first record for each package/activity key goes into moved, and later
                // records with the same key go into deletables. For example, three records for
                // com.x/.Main leave one in moved and two in deletables.
                Set<AppInstalled> deletables = new HashSet<>();
                Map<String, AppInstalled> moved = new HashMap<>();

                for (AppInstalled appInstalled : AppRepository.findAppsByPackage(realm, packageInfo.packageName)) {

                    if (!moved.containsKey(appInstalled.getPackageId() + "/" + appInstalled.getActivityName())) {
                        moved.put(appInstalled.getPackageId() + "/" + appInstalled.getActivityName(), appInstalled);
                        continue;
                    }

                    deletables.add(appInstalled);
                }

                // Keys still matched by a launcher activity are removed from moved, so what
                // remains there are records whose activity no longer resolves, and those are
                // deleted too. A package without launcher activity keeps its "iconpack" or
                // "noactivity" entry.
                if (resolveInfoList.isEmpty()) {
                    moved.remove(packageInfo.applicationInfo.packageName + "/iconpack");
                    moved.remove(packageInfo.applicationInfo.packageName + "/noactivity");
                }
                for (ResolveInfo resolveInfo : resolveInfoList) {

                    // Skip activities with no launch intent
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                    if (launchIntent == null)
                        continue;

                    // The key built here must match the package/activity format used to fill
                    // moved, or live activities would stay in moved and be deleted.
                    moved.remove(packageInfo.applicationInfo.packageName + "/" + resolveInfo.activityInfo.name);
                }

                if (deletables.size() > 0 || moved.size() > 0) {

                    try {
                        RealmManager.beginTransaction(realm);
                        // The tracked count covers only the duplicates, because the stale entries
                        // from moved are added just after.
                        AppSwapApplication.trackEvent(new CustomEvent("duplicate_app").putCustomAttribute("deleted", deletables.size()));
                        for (AppInstalled app : moved.values()) {
                            deletables.add(app);
                        }
                        for (AppInstalled installed : deletables) {
                            // System records are kept with status -2 rather than deleted;
                            // createAppEntry sets the same status for disabled apps.
                            if (installed.isSystem()) {
                                installed.setStatus(-2);
                            } else {
                                installed.deleteFromRealm();
                            }
                        }

                        RealmManager.commitTransaction(realm);
                    } catch (Exception e) {
                        RealmManager.cancelTransaction(realm);
                        ExceptionLogger.log(e);
                    }
                }
            }

            // Runs on the main thread; loaded flips to true only once, and a pending refresh is
            // scheduled 500 ms later, with what waits for the data.
            Threads.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (!AppSwapApplication.getInstance().dataReady) {
                        AppSwapApplication.getInstance().dataReady = true;
                        AppSwapApplication.getInstance().needsRefresh = false;
                        if (AppSwapApplication.getInstance().pendingRefresh != null) {
                            Threads.postToMainDelayed(new ApplicationTask(AppSwapApplication.getInstance()), 500);
                        } else {
                            // No refresh waits: what waits for the data runs at once.
                            new ApplicationTask(AppSwapApplication.getInstance()).run();
                        }
                    }
                    // Runs after every scan that reaches this point, including single-package
                    // updates where dataReady was already true.
                    RealmActionReceiver.markDataChanged();
                    RealmActionReceiver.requestRefresh(AppLoaderService.this);
                }
            });
        } finally {
            // Still null when the method returned before the scan, so it is closed only when it
            // was opened.
            if (realmDirectory != null)
                RealmManager.closeRealm(realmDirectory);
            RealmManager.closeRealm(realm);
        }
    }

    /**
     * Must run inside an open transaction on realmMain, because it creates or updates realm
     * objects. It returns the AppItem built from the stored record. It throws
     * NameNotFoundException if the package has gone and AppSwitchException if the package is
     * excluded.
     */
    private static AppItem createAppEntry(Realm realmDirectory, Realm realmMain, PackageInfo packageInfo, String overrideName, ResolveInfo resolveInfo, Map<String, JSONObject> backups) throws PackageManager.NameNotFoundException, AppSwitchException {

        // A fresh lookup, so a package removed since the caller's list was taken throws here and
        // the caller cancels the transaction.
        PackageInfo packageInfoAgain = AppSwapApplication.getInstance().getPackageManager().getPackageInfo(packageInfo.applicationInfo.packageName, 0);

        if (ExcludedPackages.excludedPackages.contains(packageInfo.applicationInfo.packageName)) {
            throw new AppSwitchException();
        }

        // Exclusions apply to a whole package and to a single "package/activity" key alike.
        if (ExcludedPackages.excludedPackages.contains(packageInfo.applicationInfo.packageName + "/" + overrideName)) {
            throw new AppSwitchException();
        }

        // "iconpack" and "noactivity" entries (no ResolveInfo) are for packages without a launch
        // intent, so only launcher activities need one.
        if (resolveInfo != null && AppSwapApplication.getInstance().getPackageManager().getLaunchIntentForPackage(packageInfo.applicationInfo.packageName) == null) {
            throw new AppSwitchException();
        }

        // Records are found by package and activity name, so a rescan updates the existing record
        // rather than adding a new one.
        AppInstalled appInstalled = AppRepository.findOrCreateApp(realmMain, packageInfo.applicationInfo.packageName, overrideName, true, backups);

        appInstalled.setVersionCode(packageInfoAgain.versionCode);
        appInstalled.setPackageId(packageInfoAgain.applicationInfo.packageName);
        appInstalled.setActivityName(overrideName);
        boolean system = (packageInfoAgain.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        appInstalled.setSystemUpdated((packageInfoAgain.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        // An updated system app counts as non-system, so during pruning it is deleted rather than
        // kept with status -2.
        appInstalled.setSystem(system && !appInstalled.isSystemUpdated());
        if (resolveInfo != null) {
            appInstalled.setName(resolveInfo.loadLabel(AppSwapApplication.getInstance().getPackageManager()).toString());
        } else {
            appInstalled.setName(packageInfo.applicationInfo.loadLabel(AppSwapApplication.getInstance().getPackageManager()).toString());
        }

        AppItem app = new AppItem(appInstalled);

        Context context = AppSwapApplication.getInstance();

        // These values are read before any icon work and are used by the icon-pack lookup, the
        // palette analysis and the cache file name.
        final int defaultBackgroundColor = app.color;
        final int dominantColor = app.installed.getDominantColor();
        final int badgeColor = app.installed.getBadgeColor();
        final String cacheKey = app.getCacheKey();
        final String cacheKeyLegacy = app.getActivityKey();
        final String packageId = app.packageId;
        final String activityName = app.activityName;
        final String packName = AppSwapApplication.getInstance().iconPack == null ? null : AppSwapApplication.getInstance().iconPack.packageName;
        // app.customIcon is used when nullIfTooShort keeps it; otherwise the current icon pack's
        // package is used, or null when no pack is set.
        final String alternateIconPack = AppItem.nullIfTooShort(app.customIcon) == null ? packName : AppItem.nullIfTooShort(app.customIcon);

        // Entries without an activity use the application icon. A drawable that is not a
        // BitmapDrawable is drawn onto an ARGB_8888 bitmap whose sides are the R.dimen.icon pixel
        // size truncated to an int.
        if (activityName.equals("iconpack") || activityName.equals("noactivity")) {

            try {
                Drawable drawable = context.getPackageManager().getApplicationIcon(app.packageId);
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmap = bitmapDrawable.getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap((int) context.getResources().getDimension(R.dimen.icon), (int) context.getResources().getDimension(R.dimen.icon), Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(new Canvas(bitmap));
                }
                AppIconView.cacheBitmap(cacheKey, bitmap);
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }

        } else {

            try {

                // A missing activity throws NameNotFoundException, which the catch below passes
                // over quietly while the finally block still notifies.
                ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(new ComponentName(packageId, activityName), PackageManager.GET_META_DATA);

                AppItem.IconHolder holder = AppSwapApplication.getInstance().loadIconPackIcon(alternateIconPack, context, activityInfo, AppIconLoader.loadActivityIcon(context, activityInfo), defaultBackgroundColor);
                // With no icon-pack result, the activity's own icon is used and counted as not
                // custom.
                if (holder == null)
                    holder = new AppItem.IconHolder(AppIconLoader.loadActivityIcon(context, activityInfo), false);

                BitmapDrawable drawable = holder.icon;
                if (drawable == null)
                    drawable = AppIconLoader.loadActivityIcon(context, activityInfo);

                int size = (int) context.getResources().getDimension(R.dimen.icon);
                // Always scaled to a square of the icon dimension, whatever the source's aspect
                // ratio.
                Bitmap newbm = Bitmap.createScaledBitmap(drawable.getBitmap(), size, size, true);

                BitmapDrawable enhancedDrawable = new BitmapDrawable(context.getResources(), newbm);
                // With a custom icon, the palette is taken from the activity's own icon rather
                // than from the pack icon.
                AppIconLoader.IconPalette palette = AppIconLoader.analyseIcon(holder.hasCustomIcon ? AppIconLoader.loadActivityIcon(context, activityInfo) : holder.icon, dominantColor, badgeColor, packageId);
                try {

                    // Dots become underscores. A name of 127 characters or more is replaced by one
                    // built from the legacy activity key.
                    String fileName = cacheKey.replace(".", "_") + ".png";
                    if (fileName.length() >= 127)
                        fileName = cacheKeyLegacy.replace(".", "_") + ".png";

                    // A FileNotFoundException from the write skips the bitmap cache and the style
                    // step, but the finally below still notifies.
                    ContextUtils.writePng(enhancedDrawable.getBitmap(), new File(context.getCacheDir(), fileName));
                    AppSwapApplication.getInstance().notifyAppChanged(app, true, null);
                    AppIconView.cacheBitmap(cacheKey, enhancedDrawable.getBitmap());

                    AppIconLoader.applyIconStyle(app, palette, fileName, enhancedDrawable);
                } catch (FileNotFoundException e) {
                    ExceptionLogger.log(e);
                }

            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
                ExceptionLogger.log(e);
            } finally {
                // Runs on every outcome, so a successful load notifies twice.
                AppSwapApplication.getInstance().notifyAppChanged(app, true, null);
            }
        }


        AppSwapApplication appSwapApplication = AppSwapApplication.getInstance();
        // Reset first, so the flag is true only when the probe below completes without an
        // exception.
        app.installed.setIconPack(false);
        try {
            new IconPackLoader(appSwapApplication, app.name, app.packageId, true);

            app.installed.setIconPack(true);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }

        // A package removed at this point throws NameNotFoundException to the caller, which
        // cancels the whole entry.
        ApplicationInfo applicationInfo = AppSwapApplication.getInstance().getPackageManager().getApplicationInfo(appInstalled.getPackageId(), 0);
        if (!applicationInfo.enabled) {
            appInstalled.setStatus(-2);
        } else {
            appInstalled.setStatus(0);
        }

        // A category is copied only when exactly one AppPackage matches the package. If the main
        // realm lacks that category, it is created there inside the caller's transaction.
        if (realmDirectory != null) {

            RealmResults<AppPackage> results = realmDirectory.where(AppPackage.class).equalTo("packageId", appInstalled.getPackageId()).findAll();
            AppCategory foundInDirectory = results.size() == 1 ? AppRepository.findCategory(realmDirectory, results.first().getCategory().getCategory(), results.first().getCategory().getSubCategory()) : null;
            if (foundInDirectory != null) {

                AppCategory foundInRealm = AppRepository.findCategory(realmMain, foundInDirectory.getCategory(), foundInDirectory.getSubCategory());
                if (foundInRealm == null) {
                    foundInRealm = realmMain.createObject(AppCategory.class);
                    foundInRealm.setCategory(foundInDirectory.getCategory());
                    foundInRealm.setSubCategory(foundInDirectory.getSubCategory());
                }

                appInstalled.setCategory(foundInRealm);
            }
        }

        // Try to find out if app is a launcher.
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setPackage(appInstalled.getPackageId());

        final List<ResolveInfo> homeActivities = AppSwapApplication.getInstance().getPackageManager().queryIntentActivities(homeIntent, 0);

        // Any activity answering the HOME intent in this package marks the record as a launcher;
        // otherwise the flag is cleared, so a stale value is not kept.
        if (homeActivities != null && homeActivities.size() > 0) {
            appInstalled.setLauncher(true);
        } else {
            appInstalled.setLauncher(false);
        }

        // Called last, after every field has been set.
        app.updateStringRepresentation();

        return app;
    }

}
