/*
 * Collects static helpers around the app's realms. They build a support email with an optional
 * zipped database and preference dump, assign store categories to packages in both the default and
 * directory realms, and query installed apps, categories and tags. Further helpers find or create
 * app rows and rebuild tag and category counts. Every method that takes a Realm uses the caller's
 * open instance and never closes it. Transaction handling differs: updateCategory opens its own
 * transactions on the default realm, while findOrCreateApp, deleteApps and refreshCounts write
 * without one and rely on the caller's.
 */
package net.calvivik.appswitch.realm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.answers.CustomEvent;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.service.AppSwapBackupService;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.UiUtils;

import org.json.JSONObject;

/**
 * Utility class encapsulating database operations.
 */
public final class AppRepository {

    public static AppRepository getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {

        /**
         * Created when InstanceHolder is first initialised, not when AppRepository itself loads.
         */
        public static AppRepository instance = new AppRepository();

    }

    /**
     * With includeRealm, the method writes debug.dat in files/data as a zip holding default.realm
     * and preferences.properties, then offers it through ACTION_SEND_MULTIPLE. Without it, only a
     * text message with a device summary is sent. IOException from copying the realm propagates
     * after the zip is closed.
     */
    public static void sendEmail(Activity activity, String subject, boolean includeRealm)
            throws IOException {

        if (includeRealm) {

            File logDir = new File(AppSwapApplication.getContext().getFilesDir(), "data");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }

            // The zip stream is opened before the check below, so debug.dat is truncated even when
            // that check aborts.
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(logDir, "debug.dat")));
            zos.setLevel(Deflater.BEST_COMPRESSION);

            String realmName = "default.realm";

            File copy = new File(logDir, realmName + ".realm");
            // If a leftover default.realm.realm exists and cannot be deleted, the zip is closed, a
            // toast is shown and no email is started.
            if (copy.exists() && !copy.delete()) {
                zos.close();
                UiUtils.showToast(activity, R.string.debug_data_failed);
            } else {

                File realmFile = new File(AppSwapApplication.getContext().getFilesDir(), realmName);

                zos.putNextEntry(new ZipEntry(realmName));
                FileInputStream realmIn = null;
                try {
                    realmIn = new FileInputStream(realmFile);
                    ContextUtils.copyStream(realmIn, zos);
                } catch (IOException e) {
                    zos.close();
                    throw e;
                } finally {
                    if (realmIn != null) {
                        realmIn.close();
                    }
                }

                // The preference dump is best effort. Any exception is logged and the email still
                // goes out with whatever was already zipped.
                try {
                    SharedPreferences defaultPrefs
                            = PreferenceManager.getDefaultSharedPreferences(AppSwapApplication.getContext());

                    Properties props = new Properties();
                    Map<String, ?> keys = defaultPrefs.getAll();
                    // Keys are prefixed by store, so a key "theme" in both stores becomes
                    // Default.theme and App.theme. Entries with key url_failed, or whose value
                    // prints as "test", are left out.
                    for (String key : keys.keySet()) {
                        if (!"url_failed".equals(key)) {
                            final Object object = keys.get(key);
                            if (object == null) {
                                props.put("Default." + key, "<null value>");
                            } else {
                                if (!"test".equals(String.valueOf(keys.get(key))))
                                    props.put("Default." + key, String.valueOf(keys.get(key)));
                            }
                        }
                    }
                    SharedPreferences appPrefs = AppSwapApplication.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
                    Map<String, ?> appKeys = appPrefs.getAll();
                    for (String key : appKeys.keySet()) {
                        final Object val = appKeys.get(key);
                        // Here the null check comes before the url_failed check, so a null
                        // url_failed in the App store is still written as a placeholder.
                        if (val == null) {
                            props.put("App." + key, "<null value>");
                        } else {
                            if (!"url_failed".equals(key)) {
                                if (!"test".equals(String.valueOf(appKeys.get(key))))
                                    props.put("App." + key, String.valueOf(appKeys.get(key)));
                            }
                        }
                    }

                    zos.putNextEntry(new ZipEntry("preferences.properties"));
                    // Properties.list writes a header line and shortens values longer than 40
                    // characters to 37 plus "...". The PrintStream is not closed, so the zip stays
                    // open for the close below.
                    props.list(new PrintStream(zos));
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }

                // Closing finishes the zip archive on disk before any receiving app can read it.
                zos.close();

                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The body is three blank lines followed by a bracketed summary: SDK level, brand,
                // manufacturer, model, device, country and language.
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n[" + Build.VERSION.SDK_INT + " "
                        + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " "
                        + Build.DEVICE + " " + Locale.getDefault().getCountry() + " "
                        + Locale.getDefault().getLanguage() + "]");
                ArrayList<Uri> uris = new ArrayList<>();
                // The path segment data matches the logDir name, and the file name matches the zip
                // written above.
                Uri uri = Uri.parse("content://net.calvivik.appswitch.fileprovider/data/" + "debug.dat");
                uris.add(uri);
                // Grants are made against the intent as built so far, with its type set, so each
                // app that can handle this send receives read access to the URI.
                grantUriToIntentApps(intent, uri);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, "Send email..."));
            }

        } else {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n[" + Build.VERSION.SDK_INT + " "
                    + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " "
                    + Build.DEVICE + " " + Locale.getDefault().getCountry() + " "
                    + Locale.getDefault().getLanguage() + "]");
            activity.startActivity(Intent.createChooser(intent, "Send email..."));
        }

    }

    /**
     * Grants read permission through Context.grantUriPermission to every package resolving the
     * intent with MATCH_DEFAULT_ONLY. Nothing here revokes those grants.
     */
    private static void grantUriToIntentApps(Intent intent, Uri uri) {
        for (ResolveInfo resolveInfo : AppSwapApplication.getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = resolveInfo.activityInfo.packageName;
            AppSwapApplication.getContext()
                    .grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Writes defaultRealm first, then directoryRealm. Transactions on defaultRealm are opened here.
     * directoryRealm must already be in a write transaction, because objects are created in it
     * without one.
     */
    public static void updateCategory(Realm defaultRealm, Realm directoryRealm, String packageId,
            String categoryName, boolean isGame) throws UnsupportedEncodingException {

        AppList.AppListLoader.skipNextUpdate();

        // Because the default realm is written first, an exception there leaves the directory
        // realm untouched.
        updateCategoryIn(packageId, categoryName, isGame, defaultRealm, true);
        updateCategoryIn(packageId, categoryName, isGame, directoryRealm, false);
    }

    /**
     * For the directory realm nothing happens when an AppPackage for packageId already exists, so
     * only the first category given for a package is stored. For the default realm the category is
     * always applied.
     */
    private static void updateCategoryIn(String packageId, String categoryName, boolean isGame, Realm realm, boolean isDefaultRealm) throws UnsupportedEncodingException {
        // Only queried for the directory realm. apps stays null for the default realm, and the
        // isDefaultRealm check below short-circuits before apps.size() is read.
        RealmResults<AppPackage> apps = null;
        if (!isDefaultRealm) {
            apps = realm
                    .where(AppPackage.class).equalTo("packageId", packageId).findAll();
        }

        if (isDefaultRealm || apps.size() == 0) {

            String category;
            String subCategory = null;

            // Decodes URL encoding: "Health%20%26%20Fitness" becomes "Health & Fitness", and
            // lowercasing gives "health & fitness". A malformed escape makes URLDecoder throw
            // IllegalArgumentException.
            categoryName = URLDecoder.decode(categoryName, "UTF-8");

            String lowerCategory = categoryName.toLowerCase();
            // Both spellings map to one category, so "Personalisation" and "Personalization" both
            // end up as "personalization".
            lowerCategory = lowerCategory.replace("personalisation", "personalization");
            // Games are stored under the fixed category "game", with the name as subcategory.
            if (isGame) {
                category = "game";
                // Example: a game named "Puzzle" is stored as category "game" with subCategory
                // "puzzle".
                subCategory = lowerCategory;
            } else {
                category = lowerCategory;
            }

            // For non-games no subCategory filter is added, so any row with this category matches
            // and the first one is reused.
            RealmQuery<AppCategory> query
                    = realm.where(AppCategory.class).equalTo("category", category);
            if (subCategory != null)
                query.equalTo("subCategory", subCategory);
            RealmResults<AppCategory> categories
                    = query.findAll();

            AppCategory appCategory;

            if (categories.size() == 0) {
                try {
                    // Only the default realm gets its own transaction here; see updateCategory.
                    if (isDefaultRealm) {
                        RealmManager.beginTransaction(realm);
                    }
                    // On the directory realm this createObject runs inside the caller's
                    // transaction.
                    appCategory = realm.createObject(AppCategory.class);
                    appCategory.setPinPosition(-1);
                    appCategory.setCategory(category);
                    if (subCategory != null)
                        appCategory.setSubCategory(subCategory);
                    if (isDefaultRealm) {
                        RealmManager.commitTransaction(realm);
                    }
                } catch (RuntimeException e) {
                    // Only the transaction opened here is cancelled. A failure on the directory
                    // realm leaves the caller's transaction for the caller to handle.
                    if (isDefaultRealm) {
                        RealmManager.cancelTransaction(realm);
                    }
                    throw e;
                }
            } else {
                appCategory = categories.first();
            }

            // The directory realm records the package-to-category link once. The default realm
            // instead updates every installed activity of the package.
            if (!isDefaultRealm) {
                AppPackage appPackage = realm.createObject(AppPackage.class);
                appPackage.setCategory(appCategory);
                appPackage.setPackageId(packageId);
            } else {
                // Holds every AppInstalled row for this packageId. When it is empty, no
                // transaction is opened and no menus are refreshed.
                List<AppInstalled> list = new ArrayList<>(AppRepository.findAppsByPackage(realm, packageId));
                try {
                    if (list.size() > 0) {
                        RealmManager.beginTransaction(realm);
                    }
                    for (AppInstalled app : list) {
                        app.setCategory(appCategory);
                        AppItem appItem = new AppItem(app);
                        // Runs after setCategory and inside the same transaction, so the rebuilt
                        // string representation sees the new category.
                        appItem.updateStringRepresentation();
                    }
                    if (list.size() > 0) {
                        RealmManager.commitTransaction(realm);
                    }
                } catch (RuntimeException e) {
                    if (list.size() > 0) {
                        RealmManager.cancelTransaction(realm);
                    }
                    throw e;
                }
                if (list.size() > 0) {
                    // Called only after a successful commit that changed at least one app.
                    MenuAdapter.refreshAll();
                }

            }
        }
    }

    public static AppCategory findCategory(Realm realm, String categoryName, String subCategoryName) {
        RealmResults<AppCategory> appCategory;
        // An empty subCategoryName is treated like null and matches on category alone.
        if (subCategoryName != null && !"".equals(subCategoryName)) {
            appCategory = realm
                    .where(AppCategory.class)
                    .equalTo("category", categoryName)
                    .equalTo("subCategory", subCategoryName)
                    .findAll();
        } else {
            appCategory = realm
                    .where(AppCategory.class)
                    .equalTo("category", categoryName)
                    .findAll();
        }
        // A result is returned only for exactly one match. For example, "game" with no subcategory
        // and two rows game/puzzle and game/racing gives null.
        if (appCategory.size() == 1) {
            return appCategory.get(0);
        }
        return null;
    }

    public static RealmResults<AppInstalled> findActiveApps(Realm realm) {
        // Active means status 0 and not a contact, ordered by ascending index. findSortedApps
        // below keeps contacts.
        return realm.where(AppInstalled.class)
                .equalTo("status", 0)
                .equalTo("contact", false)
                .findAll().sort("index");
    }

    public static RealmResults<AppInstalled> findSortedApps(Realm realm) {
        return realm.where(AppInstalled.class)
                .equalTo("status", 0)
                .findAll().sort("index");
    }

    public static List<AppInstalled> findBadgedApps(Realm realm) {
        // Unsorted. Returns every app with badgeShow set, hidden or not.
        return realm.where(AppInstalled.class)
                .equalTo("badgeShow", true)
                .findAll();
    }

    public static List<AppInstalled> findAppsByPackage(Realm realm, String packageId) {
        return realm.where(AppInstalled.class).equalTo("packageId", packageId).findAll();
    }

    public static void deleteApps(Realm realm, String packageName, String activityName) {
        // With a null activityName every activity of the package is removed. deleteAllFromRealm
        // needs the caller's write transaction.
        if (activityName == null)
            realm.where(AppInstalled.class).equalTo("packageId", packageName).findAll().deleteAllFromRealm();
        else
            realm.where(AppInstalled.class)
                    .equalTo("packageId", packageName)
                    .equalTo("activityName", activityName).findAll().deleteAllFromRealm();
    }

    /**
     * Looks up the row by package and activity. With no match and create false, it returns null.
     * Creating a row needs the caller's write transaction.
     */
    public static AppInstalled findOrCreateApp(Realm realm, String packageName, String activityName,
                                               boolean create, Map<String, JSONObject> exportedSettings) {
        AppInstalled app = null;
        RealmResults<AppInstalled> myAppsById = realm
                .where(AppInstalled.class).equalTo("packageId", packageName)
                .equalTo("activityName", activityName).findAll();
        if (myAppsById.size() > 0) {
            if (myAppsById.size() > 1) {
                // Duplicate rows are reported with their count, and the first one is used.
                AppSwapApplication.logEvent(new CustomEvent("duplicate_app").putCustomAttribute("found", myAppsById.size()));
            }
            app = myAppsById.get(0);
        } else if (create) {
            app = realm.createObject(AppInstalled.class);
            app.setPackageId(packageName);
            app.setActivityName(activityName);
            app.setDominantColor(Color.WHITE);
            app.setBadgeColor(Color.WHITE);
            app.setPinPosition(-1);
            app.setForcePosition(-1);
            // Integer.MAX_VALUE sorts a new app after every existing one in the index-ordered
            // queries, and status 0 makes it visible to them.
            app.setIndex(Integer.MAX_VALUE);
            app.setStatus(0);

            if (exportedSettings != null) {
                // Saved settings are keyed as package and activity joined by a slash, for example
                // "pkg/.Main".
                JSONObject appSettings = exportedSettings.get(packageName + "/" + activityName);
                if (appSettings != null) {
                    AppSwapBackupService.importSettings(app, appSettings);
                }
            }

        }
        return app;
    }

    public static List<AppCategory> findInstalledCategories(Realm realm) {
        // installed is the visible-app count that refreshCounts maintains.
        return realm.where(AppCategory.class).greaterThan("installed", 0).findAll().sort("category");
    }

    public static List<AppTag> findTagsByPin(Realm realm) {
        return realm.where(AppTag.class).findAll().sort("pinPosition");
    }

    public static List<AppTag> findTagsByCount(Realm realm) {
        // Ascending, so the least-used tags come first.
        return realm.where(AppTag.class).findAll().sort("tagged");
    }

    public static List<AppInstalled> findIconPackApps(Realm realm) {
        return realm.where(AppInstalled.class).equalTo("iconPack", true).findAll().sort("name");
    }

    /**
     * Recounts the tagged count and category installed count and returns all
     * tags sorted by pinPosition.
     */
    public static List<AppTag> refreshCounts(Realm realm) {

        // Must run inside a write transaction. All AppTag rows are deleted and rebuilt from each
        // app's semicolon-separated tags. Pin positions and hidden flags carry over, matched by
        // lowercase tag.
        try {
            Map<String, Integer> tagsMap = new HashMap<>();
            Map<String, Boolean> hiddenMap = new HashMap<>();
            RealmResults<AppTag> realmResults = realm.where(AppTag.class).findAll();
            for (AppTag tag : realmResults) {
                // Saved by lowercase tag. If two old tags differ only in case, the one iterated
                // last wins.
                tagsMap.put(tag.getTag().toLowerCase(), tag.getPinPosition());
                hiddenMap.put(tag.getTag().toLowerCase(), tag.isHidden());
            }
            // The old rows are deleted only after their pin and hidden state has been captured in
            // the two maps.
            realmResults.deleteAllFromRealm();

            List<AppInstalled> appsInstalled = new ArrayList<>(realm.where(AppInstalled.class).findAll());
            Map<String, AppTag> updatedTagMap = new HashMap<>();
            List<AppCategory> appCategories = new ArrayList<>(realm.where(AppCategory.class).findAll());
            // Every category is reset to zero so the loop below can recount it from scratch.
            for (AppCategory category : appCategories) {
                category.setInstalled(0);
            }
            for (AppInstalled app : appsInstalled) {
                if (app.getTags() != null) {
                    // Entries are split on ";" and blank ones skipped, but tags are not trimmed.
                    // "work;; fun" yields "work" and " fun" with its leading space.
                    String[] tagsArray = app.getTags().split(";");
                    for (String tag : tagsArray) {
                        if (tag.trim().length() > 0) {
                            // Tags are keyed case-sensitively here, so "Work" and "work" become
                            // two tags that both get the saved pin position and hidden flag.
                            AppTag appTag = updatedTagMap.get(tag);
                            if (appTag == null) {
                                appTag = realm.createObject(AppTag.class);
                                appTag.setTag(tag);
                                appTag.setPinPosition(-1);
                                if (tagsMap.containsKey(tag.toLowerCase()))
                                    appTag.setPinPosition(tagsMap.get(tag.toLowerCase()));
                                if (hiddenMap.containsKey(tag.toLowerCase()))
                                    appTag.setHidden(hiddenMap.get(tag.toLowerCase()));

                                updatedTagMap.put(tag, appTag);
                            }
                            // An app that is hidden still creates the tag row but does not add to
                            // its count, so a tag can exist with tagged at zero.
                            if (!app.isHidden())
                                appTag.setTagged(appTag.getTagged() + 1);
                        }
                    }
                }

                // Only visible apps with a category add to that category's installed count.
                if (app.getCategory() != null && !app.isHidden()) {
                    app.getCategory().setInstalled(app.getCategory().getInstalled() + 1);
                }
            }
        } catch (OutOfMemoryError error) {
            // The error is logged and swallowed, and the method still returns the current tag
            // query.
            ExceptionLogger.log(error);
        }
        // Sorted by ascending pinPosition, so unpinned tags at -1 come before pinned ones.
        return findTagsByPin(realm);
    }
}
