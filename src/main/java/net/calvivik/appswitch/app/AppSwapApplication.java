package net.calvivik.appswitch.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.filter.IconPackLoader;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.AppSwapJobService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.util.BitmapCache;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.Threads;

/**
 * The application: sets up the databases, the receivers, the caches and the preferences read by
 * every screen, then runs {@link StartupTask} on the main thread. It also answers the premium check
 * from the purchase state PreferenceActivity keeps in the "DEVICE" preferences, and hands the
 * analytics calls on to Answers/Crashlytics.
 */
public class AppSwapApplication extends Application implements RealmChangeListener<Realm> {

    private static final String TAG = "AppSwapApplication";
    private static final String CHANNEL_ID = "appswap";
    /** The products PreferenceActivity sells; owning either one is premium. */
    private static final String[] PREMIUM_PRODUCTS = {"premium", "premium_plus"};

    private static AppSwapApplication instance;

    // Preferences, read by reloadPreferences()
    /** app_sort: manual, alpha, mru, recent or usage */
    public static String sortMode = "mru";
    /** app_sort_days: the usage window of the "usage" sort */
    public static int statsDays = 7;
    /** show_hidden_in_search: hidden_from_search, present_in_search or hidden_from_search_no_menu */
    public static String showHiddenInSearch = "hidden_from_search";
    /** keyboard_open: keyboard, t9 or no */
    public static String inputMode = "keyboard";
    /** contact_action: call, text, ... */
    public static String contactAction = "call";
    /** fab_mode: t9, search or t9_bar */
    public static String fabMode = "t9";
    public static boolean contactsEnabled;
    public static boolean quickAccessEnabled;
    public static int quickAccessGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    public static boolean hapticEnabled = true;
    public static boolean overlayEnabled;
    public static int cardAlpha = 255;
    public static boolean showAppNames = true;
    public static boolean noBar;
    public static boolean miniModeEnabled;
    public static boolean reverseLayout;
    public static boolean bigIcons;
    public static boolean notificationEnabled;
    public static boolean showMiniHelp = true;
    public static boolean drawerLocked;
    public static boolean clipboardEnabled = true;
    public static boolean swipeUpEnabled;
    public static boolean swipeUpServiceRequested;
    public static boolean animateGrid = true;
    public static boolean backspaceClearsAll;
    public static boolean closeOnOutsideTap = true;
    public static boolean closeOnOutsideTapOverlay = true;
    public static boolean compactLabels;
    public static boolean fullScreen;
    public static boolean hideBars;
    public static boolean hideNewFeature;
    public static boolean highlightEdgeOnTouch;
    /** the device's low-RAM flag, read once in onCreate */
    public static boolean lowMemoryMode;
    public static boolean releaseOnPause;
    public static boolean showBadges = true;
    public static boolean showPackageNames;
    public static boolean slideOut = true;
    public static boolean swipeActionsEnabled = true;
    public static boolean trackingEnabled = true;

    // Run state
    /** true until the first screen has been shown */
    public static boolean coldStart = true;
    public static int startCount;
    public static int versionCode;
    /** set by prepareLaunch() while an app launch is under way */
    public static boolean pendingLaunch;
    public static Random random = new Random();

    /**
     * Posted by PreferenceActivity 5 s after a purchase failed verification: the library's purchase
     * records are dropped and the purchase state is marked unverified, so the next start checks it
     * again with the billing service.
     */
    public static Runnable invalidPurchaseTask = new Runnable() {
        @Override
        public void run() {
            AppSwapApplication app = getInstance();
            if (app == null) return;
            net.calvivik.appswitch.activity.PreferenceActivity.clearPurchasePrefs(app);
            app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit()
                    .putBoolean("PreferenceActivity.VERIFIED", false).commit();
        }
    };

    public interface LoadCallback {
        void onLoaded();
    }

    // Instance state
    public boolean scheduleServices = true;
    public BackupManager backupManager;
    public BitmapCache iconCache;
    public IconPackLoader iconPack;
    /** true once AppLoaderService has loaded the app list */
    public boolean dataReady;
    public boolean needsRefresh;
    /** set when a refresh is asked for before the list is loaded; ApplicationTask runs it */
    public Object pendingRefresh;
    public boolean showNewFeature;
    public boolean applyingIconPack;
    /** run once when the data is ready (MiniModeView opening while loading) */
    public LoadCallback loadCallback;

    private final List<RealmChangeListener> listeners = new ArrayList<>();
    private final List<AppListCallback> appListCallbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Fabric.with(this, new Crashlytics(), new Answers());
        RealmManager.init(this);
        RealmActionReceiver.registerActions(this);
        backupManager = new BackupManager(this);
        iconCache = new BitmapCache(this);
        // the icon pack chosen in Settings (applyIconPack stores "null" for none), read lazily
        String pack = PreferenceManager.getDefaultSharedPreferences(this).getString("iconpack", "null");
        if (!"null".equals(pack)) iconPack = new IconPackLoader(pack);
        reloadPreferences();
        lowMemoryMode = isLowMemoryDevice(this);
        releaseOnPause = lowMemoryMode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        Threads.postToMain(new StartupTask(this));
    }

    public static AppSwapApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static AppSwapApplication getIconManager() {
        return instance;
    }

    // Preferences

    /** Reads the preferences into the static fields every screen uses. */
    public void reloadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sortMode = prefs.getString("app_sort", "mru");
        statsDays = prefs.getInt("app_sort_days", 7);
        showHiddenInSearch = prefs.getString("show_hidden_in_search", "hidden_from_search");
        inputMode = prefs.getString("keyboard_open", "keyboard");
        contactAction = prefs.getString("contact_action", "call");
        // contacts are listed once they may be read
        contactsEnabled = PermissionUtils.hasReadPermission(this);
        quickAccessEnabled = prefs.getBoolean("quick_access", false);
        quickAccessGravity = prefs.getInt("quick_access_gravity", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hapticEnabled = prefs.getBoolean("quick_access_haptic", true);
        overlayEnabled = prefs.getBoolean("overlay", false);
        // the edge menu's "overlay" item shows the handles while touched
        highlightEdgeOnTouch = overlayEnabled;
        cardAlpha = Integer.parseInt(prefs.getString("card_alpha", "255"));
        showAppNames = prefs.getBoolean("show_name", true);
        noBar = prefs.getBoolean("no_bar", false);
        miniModeEnabled = prefs.getBoolean("mini", false);
        reverseLayout = prefs.getBoolean("reverse_list", false);
        bigIcons = prefs.getBoolean("big_icon", false);
        notificationEnabled = prefs.getBoolean("persistant_notification", false);
        showMiniHelp = prefs.getBoolean("minihelp", true);
        clipboardEnabled = prefs.getBoolean("detect_link", true);
        animateGrid = !prefs.getBoolean("no_animation", false);
        showNewFeature = prefs.getBoolean("show_new_feature", true);
        // the swipe service draws the edge handles and holds the persistent notification
        swipeUpEnabled = quickAccessEnabled;
        swipeUpServiceRequested = notificationEnabled;
    }

    private static boolean isLowMemoryDevice(Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    // Oreo set-up, run by StartupTask

    public static String getChannelId(Context context) {
        createNotificationChannel(context);
        return CHANNEL_ID;
    }

    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
    }

    /** The notification channel the services' notifications post to. */
    public static void setUpForOreo(AppSwapApplication app) {
        createNotificationChannel(app);
    }

    /**
     * Package broadcasts are no longer delivered to manifest receivers from API 26: the app list
     * reload that follows an install, update or removal is registered here at runtime.
     */
    public static void registerForOreo(AppSwapApplication app) {
        if (app.packageReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        app.packageReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                QueuedIntentService.schedule(AppLoaderService.class, intent.getAction(), intent.getDataString(),
                        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
            }
        };
        app.registerReceiver(app.packageReceiver, filter);
    }

    private android.content.BroadcastReceiver packageReceiver;

    /** The periodic job (it reschedules itself from then on), when it is not pending yet. */
    public static void configureForOreo(AppSwapApplication app) {
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            if (AppSwapJobService.class.getName().equals(job.getService().getClassName())) return;
        }
        AppSwapJobService.Companion.scheduleJob(app);
    }

    // Data and list state

    /**
     * The shared main-thread realm changed: registered screens refresh, and once the data is
     * loaded the callbacks waiting for it run.
     */
    @Override
    public void onChange(Realm realm) {
        for (RealmChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChange(realm);
        }
        if (dataReady) {
            runLoadedCallbacks();
        }
    }

    /** Runs (once) what waits for the app list; called when the data is loaded. */
    void runLoadedCallbacks() {
        if (loadCallback != null) {
            LoadCallback callback = loadCallback;
            loadCallback = null;
            callback.onLoaded();
        }
        List<AppListCallback> waiting = new ArrayList<>(appListCallbacks);
        appListCallbacks.clear();
        for (AppListCallback callback : waiting) {
            callback.onAppListReady();
        }
    }

    public void addListener(RealmChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(RealmChangeListener listener) {
        listeners.remove(listener);
    }

    /** Runs the callback once the app list is loaded (at once when it is). */
    public void whenAppListReady(AppListCallback callback) {
        if (dataReady) {
            callback.onAppListReady();
        } else {
            appListCallbacks.add(callback);
        }
    }

    /**
     * The preferences or the data changed: the list is sorted and rebuilt, or, while the list is
     * not loaded yet, the refresh waits for ApplicationTask.
     */
    public void refreshApps() {
        reloadPreferences();
        if (dataReady) {
            RealmActionReceiver.markDataChanged();
            RealmActionReceiver.requestRefresh(this);
        } else {
            pendingRefresh = Boolean.TRUE;
        }
    }

    /** Adds the tag to every selected app ("pkg/activity" keys). */
    public void tagApps(List<String> appKeys, String tag) {
        if (appKeys == null || TextUtils.isEmpty(tag)) return;
        Realm realm = RealmManager.getDefaultRealm(this);
        try {
            RealmManager.beginTransaction(realm);
            for (String key : appKeys) {
                int slash = key.indexOf('/');
                String activityName = key.substring(slash + 1);
                // every row of the activity, duplicates too
                for (AppInstalled app : AppRepository.findAppsByPackage(realm, key.substring(0, slash))) {
                    if (!activityName.equals(app.getActivityName())) continue;
                    String tags = app.getTags() == null ? "" : app.getTags();
                    if (!(";" + tags + ";").contains(";" + tag + ";")) {
                        new AppItem(app).setTags(tags.isEmpty() ? tag : tags + ";" + tag);
                    }
                }
            }
            RealmManager.commitTransaction(realm);
            RealmActionReceiver.markDataChanged();
            RealmActionReceiver.requestTagsRefresh();
        } catch (Exception e) {
            RealmManager.cancelTransaction(realm);
            ExceptionLogger.log(e);
        } finally {
            RealmManager.closeRealm(realm);
        }
    }

    // Icons

    /**
     * An item's data or icon changed. With its bitmap still in the memory cache nothing is loaded
     * again; otherwise the registered screens rebind, and a view reads the new image path.
     */
    public void notifyAppChanged(final AppItem item, boolean rebind, Object unused) {
        if (item == null || !rebind) return;
        if (iconCache != null && iconCache.get(item.getCacheKey()) != null) return;
        Threads.postToMain(new Runnable() {
            @Override
            public void run() {
                for (RealmChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onChange(item);
                }
            }
        });
    }

    /** The icon of the activity from the icon pack packPkg (or the current pack); null without pack. */
    public AppItem.IconHolder loadIconPackIcon(String packPkg, Context context, ActivityInfo info, BitmapDrawable defaultIcon, int color) {
        IconPackLoader loader = iconPack;
        if (!TextUtils.isEmpty(packPkg) && !"null".equals(packPkg)
                && (loader == null || !packPkg.equals(loader.packageName))) {
            loader = new IconPackLoader(packPkg);
        }
        if (loader == null) return null;
        return loader.getIcon(context, info, color, defaultIcon);
    }

    /**
     * Applies the icon pack (package name, or "null" for none), then reloads every icon. Returns
     * false when the pack cannot be read.
     */
    public boolean applyIconPack(String packageName, final Runnable done) {
        IconPackLoader loader = null;
        if (!TextUtils.isEmpty(packageName) && !"null".equals(packageName)) {
            try {
                loader = new IconPackLoader(this, packageName, packageName, true);
            } catch (Exception e) {
                ExceptionLogger.log(e);
                return false;
            }
        }
        if (iconPack != null) iconPack.clear();
        iconPack = loader;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("iconpack", loader == null ? "null" : packageName).apply();
        applyingIconPack = true;
        clearCache(null, true, null);
        QueuedIntentService.schedule(AppLoaderService.class, "AppLoaderService.ACTION_RELOAD", null, false);
        Threads.postToMain(new Runnable() {
            @Override
            public void run() {
                applyingIconPack = false;
                if (done != null) done.run();
            }
        });
        return true;
    }

    /**
     * Drops the memory cache and, with deleteFiles, the icon files of cacheDir. keep is not read:
     * the one caller passing it, MiniModeView, has emptied the memory cache itself and deletes no
     * files.
     */
    public void clearCache(Object unused, boolean deleteFiles, Set<String> keep) {
        if (iconCache != null) iconCache.clear();
        if (deleteFiles) {
            java.io.File[] files = getCacheDir().listFiles();
            if (files != null) {
                for (java.io.File f : files) {
                    if (f.isFile() && f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }
        }
    }

    /** Releases the memory held for icons (the files stay). */
    public void releaseCache() {
        if (iconCache != null) iconCache.clear();
        if (iconPack != null) iconPack.clear();
    }

    // Hooks

    /** The user is still working in the panel: no launch is under way any more. */
    public static void onUserActivity() {
        pendingLaunch = false;
    }

    /** Settings came to the front: the preferences may have changed there. */
    public static void notifyResumed() {
        if (instance != null) instance.reloadPreferences();
    }

    /** A screen came to the front. */
    public static void onActivityResumed() {
        onUserActivity();
    }

    /** An app is about to be launched from the list. */
    public static void prepareLaunch() {
        pendingLaunch = true;
        coldStart = false;
    }

    /** The user changed the data: it is backed up and sorted with the next refresh. */
    public static void markChanged() {
        RealmActionReceiver.markDataChanged();
    }

    // Premium check

    /** true when the product is recorded as bought in the "DEVICE" preferences. */
    public static boolean isPurchased(Context context, String sku) {
        if (context == null) context = instance;
        return context != null && context.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    /** THE premium check: premium or premium_plus is owned. */
    public static boolean isPremium(Context context) {
        for (String sku : PREMIUM_PRODUCTS) {
            if (isPurchased(context, sku)) return true;
        }
        return false;
    }

    /** Nothing to reset without a purchase. */
    public static boolean shouldHideResetPurchase(Context context) {
        return !isPremium(context);
    }

    /** Records that the user saw a premium offer (key: where). */
    public static void markSeen(String key) {
        if (instance != null) {
            instance.getSharedPreferences("App", Context.MODE_PRIVATE).edit().putBoolean("seen." + key, true).apply();
        }
        logEvent("seen", key, null);
    }

    // Analytics, handed on to Answers and Crashlytics

    private static boolean analyticsReady() {
        return trackingEnabled && Fabric.isInitialized();
    }

    /** The Crashlytics log line: "category action[ label]". */
    private static String line(String category, String action, String label) {
        return category + " " + action + (label != null ? " " + label : "");
    }

    public static void logEvent(String category, String action, String label) {
        Crashlytics.log(line(category, action, label));
        if (analyticsReady()) {
            CustomEvent event = new CustomEvent(category).putCustomAttribute("action", action);
            if (label != null) event.putCustomAttribute("label", label);
            Answers.getInstance().logCustom(event);
        }
    }

    public static void logEvent(CustomEvent event) {
        Crashlytics.log(String.valueOf(event));
        if (analyticsReady()) Answers.getInstance().logCustom(event);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Crashlytics.log(line(category, action, label) + " " + value);
        if (analyticsReady()) {
            CustomEvent event = new CustomEvent(category).putCustomAttribute("action", action)
                    .putCustomAttribute("value", value);
            if (label != null) event.putCustomAttribute("label", label);
            Answers.getInstance().logCustom(event);
        }
    }

    public static void trackEvent(CustomEvent event) {
        logEvent(event);
    }

    public static void trackCustomEvent(CustomEvent event) {
        logEvent(event);
    }

    public static void trackView(String screen) {
        logEvent(new CustomEvent("view").putCustomAttribute("screen", screen));
    }

    public static void trackPurchase(PurchaseEvent event) {
        Crashlytics.log(String.valueOf(event));
        if (analyticsReady()) Answers.getInstance().logPurchase(event);
    }

    public static void trackLaunch(AppItem app) {
        logEvent("launch", app != null ? app.packageId : null, null);
    }

    /** Debug breadcrumb: goes to the Crashlytics log only. */
    public static void logDebug(String category, String action, String label) {
        Crashlytics.log(Log.DEBUG, TAG, line(category, action, label));
    }

    public static void log(String category, String action, String label) {
        Crashlytics.log(Log.INFO, TAG, line(category, action, label));
    }

    /** Sends what is queued. */
    public static void flush() {
        if (analyticsReady()) Answers.getInstance().flush();
    }
}
