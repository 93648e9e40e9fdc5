/*
 * Runs an icon grid of apps and contacts, where each tap or long-press does something that depends
 * on the current edit mode. In normal mode a tap either hands a pending search query to the item's
 * app or goes through launchContact. launchContact dials, texts or opens a contact card for
 * contacts, and passes other items to launchApp. launchApp checks the package, records the launch
 * in Realm and starts the app, unless the mini mode view is in swipe-up mode, in which case it
 * saves the app as a swipe shortcut. Modes 1, 2 and 3 pair taps to reorder, toggle a tag, or
 * toggle package selection. A long-press builds a popup menu whose entries depend on whether the
 * item is a contact. The span count is recomputed from the view width whenever the size or the
 * column size changes.
 */
package net.calvivik.appswitch.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Outline;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.PopupMenu;

import io.realm.Realm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.AppSwapActivity;
import net.calvivik.appswitch.activity.SwipeShortcutActivity;
import net.calvivik.appswitch.adapter.AppListAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.dialog.EditAppDialog;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppShortcutCallback;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

/**
 * editMode picks the branch the shared click listener takes: 3, 2 and 1 have their own branches,
 * and any other value launches or searches. setSpanCount keeps the adapter's mini-mode limit and
 * the layout manager's span equal.
 */
public class AppGridView extends RecyclerView {

    /**
     * Casts every clicked view to AppIconView, so it must only be attached to AppIconView
     * children; getOnItemClickListener hands this same instance to the adapter's views.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final AppIconView appIconView = (AppIconView) view;
            final AppItem app = appIconView.item;

            // A disabled icon ignores taps in every mode, before any mode branch runs.
            if (!appIconView.isEnabled()) return;

            // Selection mode toggles the item's package in the mini view's shared selectedPackages
            // set, and shows the drawer icon while the set has at least one entry. INVISIBLE
            // rather than GONE keeps the icon's layout space when nothing is selected.
            if (editMode == 3) {
                MiniModeView mini = ContextUtils.getMiniModeView(getContext());
                if (mini != null) {
                    // Contacts, system apps and updated system apps cannot be selected. The drawer
                    // icon's visibility is still re-evaluated for them below.
                    if (!app.contact && !app.installed.isSystem() && !app.installed.isSystemUpdated()) {
                        if (mini.selectedPackages.contains(app.packageId)) {
                            mini.selectedPackages.remove(app.packageId);
                        } else {
                            mini.selectedPackages.add(app.packageId);
                        }
                        appIconView.updateSelection();
                    }
                    // This visibility check runs for every tap in this mode, including taps on
                    // items that could not be selected.
                    if (mini.selectedPackages.size() > 0) {
                        mini.drawerIcon.setVisibility(View.VISIBLE);
                    } else {
                        mini.drawerIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else if (editMode == 2) {
                MiniModeView mini = ContextUtils.getMiniModeView(getContext());
                if (mini != null) {
                    Realm realm = AppList.AppListLoader.getRealm();

                    if (realm != null) {
                        RealmManager.beginTransaction(realm);
                        try {
                            boolean exists = false;
                            // A stored entry matches only if it equals the lower-cased selected
                            // tag. With selectedTag "Games", the entry "games" matches and "Games"
                            // does not.
                            if (!TextUtils.isEmpty(app.getTags())) {
                                String[] s = app.getTags().split(";");
                                for (int i = 0; i < s.length; i++) {
                                    if (TextUtils.equals(mini.selectedTag.toLowerCase(), s[i])) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                            // Removal rebuilds the string with a semicolon after every kept entry:
                            // tags "a;games;b" with selectedTag "games" become "a;b;".
                            if (exists) {
                                StringBuilder sb = new StringBuilder();
                                String[] s = app.getTags().split(";");
                                for (int i = 0; i < s.length; i++) {
                                    if (!TextUtils.equals(mini.selectedTag.toLowerCase(), s[i])) {
                                        sb.append(s[i]).append(";");
                                    }
                                }
                                app.setTags(sb.toString());
                            } else {
                                // The tag is appended in its original case, after a separator only
                                // when tags already exist. Empty tags plus "Games" give "Games";
                                // "a" plus "Games" gives "a;Games".
                                String newTag = (TextUtils.isEmpty(app.getTags())?"":app.getTags()+";")+mini.selectedTag;
                                // If the installed record has a category that newTag does not
                                // start with, the category is put in front, then the subcategory
                                // ahead of it, and the record's category is cleared. Category
                                // "Tools", subcategory "Notes" and newTag "Games" give
                                // "Tools;Games", then "Notes;Tools;Games".
                                if (app.installed.getCategory() != null && !TextUtils.isEmpty(app.installed.getCategory().getCategory()) && !newTag.startsWith(app.installed.getCategory().getCategory())) {
                                    newTag = app.installed.getCategory().getCategory() + ";" + newTag;
                                    if (!TextUtils.isEmpty(app.installed.getCategory().getSubCategory()) && !newTag.startsWith(app.installed.getCategory().getSubCategory())) {
                                        newTag = app.installed.getCategory().getSubCategory() + ";" + newTag;
                                    }
                                    app.clearCategory();
                                } else if (app.installed.getCategory() != null && !TextUtils.isEmpty(app.installed.getCategory().getSubCategory()) && !newTag.startsWith(app.installed.getCategory().getSubCategory())) {
                                    newTag = app.installed.getCategory().getSubCategory() + ";" + newTag;
                                    app.clearCategory();
                                }
                                // Only a string that differs from the current tags is logged,
                                // marked changed and written. Removal above writes without this
                                // check.
                                if (!newTag.equals(app.getTags())) {
                                    AppSwapApplication.logEvent("edit", "tags", app.packageId);
                                    AppSwapApplication.getIconManager();
                                    AppSwapApplication.markChanged();
                                    app.setTags(newTag);
                                }
                            }
                            // skipNextUpdate is called inside the transaction, before commit. The
                            // mini view's grid is then refreshed by hand with
                            // notifyDataSetChanged.
                            AppList.AppListLoader.skipNextUpdate();
                            RealmManager.commitTransaction(realm);
                            mini.appGrid.getAdapter().notifyDataSetChanged();
                        } catch (Exception e) {
                            RealmManager.cancelTransaction(realm);
                            ExceptionLogger.log(e);
                        }
                    }
                } else {
                    // The older AppSwapActivity has no mini mode view: it collects the tapped apps
                    // ("pkg/activity") and tags them when tag mode ends.
                    Activity host = ContextUtils.findContext(getContext(), Activity.class);
                    if (host instanceof AppSwapActivity) {
                        Set selected = ((AppSwapActivity) host).selectedApps;
                        String key = app.flattenToString();
                        // remove returns false when the key was absent, so one call both toggles
                        // off a second tap and adds a first one.
                        if (!selected.remove(key)) selected.add(key);
                    }
                }
            } else if (editMode == 1) {
                MiniModeView miniModeView = ContextUtils.getMiniModeView(getContext());
                if (miniModeView != null) {
                    appIconView.zoomIn();
                    // draggedIcon being null is the only signal that this tap is the first of a
                    // pair.
                    if (miniModeView.draggedIcon == null) {
                        miniModeView.draggedIcon = appIconView;
                        miniModeView.draggedApp = app;
                    } else {
                        // The stored icon is zoomed out only if it still shows the stored app; a
                        // RecyclerView may have rebound that view to another item between the two
                        // taps.
                        if (miniModeView.draggedIcon.getApp() == miniModeView.draggedApp) {
                            miniModeView.draggedIcon.zoomOut();
                        }

                        // With manual sort the two apps swap pin positions. If the dragged app had
                        // pin 2 and the tapped app pin 5, the dragged app gets 5 and the tapped
                        // app gets 2.
                        if (MiniModeView.isManualSort()) {
                            // Tapping the same app twice skips the swap, but the list is still
                            // rebuilt and the pair cleared below.
                            if (miniModeView.draggedApp != app) {
                                Realm realm = AppList.AppListLoader.getRealm();
                                if (realm != null) {
                                    try {
                                        RealmManager.beginTransaction(realm);
                                        int from = miniModeView.draggedApp.installed.getPinPosition();
                                        miniModeView.draggedApp.installed.setPinPosition(app.installed.getPinPosition());
                                        app.installed.setPinPosition(from);
                                        AppList.AppListLoader.skipNextUpdate();
                                        RealmManager.commitTransaction(realm);
                                    } catch (Exception e) {
                                        // A failed swap is rolled back and the mini view's search
                                        // is reset. The list rebuild below still runs.
                                        RealmManager.cancelTransaction(realm);
                                        miniModeView.resetSearch();
                                    }
                                }
                            }

                            miniModeView.draggedIcon.pressed = true;
                            appIconView.pressed = true;
                            AppListAdapter adapter = miniModeView.appGrid.getAdapter();
                            // A fresh loader with the contact and hidden filters switched off
                            // rebuilds the adapter's list. The two icons are then re-bound by
                            // their current layout positions.
                            AppList.AppListLoader loader = new AppList.AppListLoader();
                            loader.contactFilter = false;
                            loader.hiddenFilter = false;
                            adapter.setApps(loader.buildList(), false);
                            miniModeView.appGrid.getAdapter().notifyItemChanged(miniModeView.appGrid.getLayoutManager().getPosition(appIconView));
                            miniModeView.appGrid.getAdapter().notifyItemChanged(miniModeView.appGrid.getLayoutManager().getPosition(miniModeView.draggedIcon));
                        } else {
                            // Without manual sort, reorderApps does the move, skipNextChange is
                            // raised on the mini view, and an AppSortService run is queued with
                            // the "NO_USAGE" argument.
                            miniModeView.draggedIcon.pressed = true;
                            appIconView.pressed = true;
                            miniModeView.reorderApps(miniModeView.draggedApp, app, appIconView);
                            miniModeView.skipNextChange = true;

                            QueuedIntentService.schedule(AppSortService.class, "NO_USAGE", null, false);
                        }
                        // Clearing both fields on either path ends the pair, so a later tap is
                        // treated as a first tap again.
                        miniModeView.draggedApp = null;
                        miniModeView.draggedIcon = null;
                    }
                } else {
                    // The older AppSwapActivity has no mini mode view: the pair is kept on this grid.
                    Activity host = ContextUtils.findContext(getContext(), Activity.class);
                    if (host instanceof AppSwapActivity) {
                        ((AppSwapActivity) host).arrangeTap(appIconView);
                    }
                }
            } else {
                // Items without a package id and the shortcut placeholder do nothing in normal
                // mode.
                if (app != null && app.packageId != null && app != AppItem.ShortcutManager.placeholderApp) {
                    // A non-null searchQuery is used as query text. The tap hands it to the app as a
                    // search and then clears it, so the following tap launches normally. If
                    // searchQuery is set but the item matches none of the three kinds below, the tap
                    // does nothing.
                    if (app.searchQuery != null) {
                        // A special package gets one of three intents, each restricted with
                        // setPackage. One package id gets a geo: query URI, another a view URI in
                        // its own scheme, and any other an ACTION_SEARCH intent carrying a "query"
                        // extra.
                        if (app.isSpecialPackage()) {
                            try {
                                Context context = getContext();
                                Intent search;
                                if (app.packageId.equals("com.google.android.apps.maps")) {
                                    // Uri.encode escapes the query so spaces or ampersands cannot
                                    // break the URI. "coffee shop" becomes "coffee%20shop".
                                    search = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(app.searchQuery)));
                                    search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    search.setPackage(app.packageId);
                                } else if (app.packageId.equals("com.waze")) {
                                    search = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?q=" + Uri.encode(app.searchQuery)));
                                    search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    search.setPackage(app.packageId);
                                } else {
                                    search = new Intent(Intent.ACTION_SEARCH);
                                    search.putExtra("query", app.searchQuery.toString());
                                    search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    search.setPackage(app.packageId);
                                }
                                // searchQuery is cleared only after the launch call returns. If any
                                // exception is thrown, the query is kept and a search_error toast
                                // is shown instead.
                                UiUtils.launchAppInternal(view, context, search, app.packageId, app.activityName, false, 0, true);
                                app.searchQuery = null;
                                AppSwapApplication.logEvent("search", app.packageId, null);
                                UiUtils.dismissLauncher(getContext());
                            } catch (Exception e) {
                                ExceptionLogger.log(e);
                                UiUtils.showToast(getContext(), R.string.search_error);
                            }
                        } else if (TextUtils.equals(app.flattenToString(), AppItem.ShortcutManager.playStoreComponent.flattenToString())) {
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=" + Uri.encode(app.searchQuery)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            UiUtils.startIntent(getContext(), intent);
                            // This branch logs the query text, while the other two search branches
                            // log the package id.
                            AppSwapApplication.logEvent("search", app.searchQuery + "", null);
                            app.searchQuery = null;
                            UiUtils.dismissLauncher(getContext());
                        } else if (TextUtils.equals(app.flattenToString(), AppItem.ShortcutManager.searchComponent.flattenToString())) {
                            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("query", app.searchQuery.toString());
                            UiUtils.startIntent(getContext(), intent);
                            app.searchQuery = null;
                            AppSwapApplication.logEvent("search", app.packageId, null);
                            UiUtils.dismissLauncher(getContext());
                        }
                    } else {
                        // With no pending query, launchContact handles both contacts and apps; it
                        // forwards apps to launchApp.
                        launchContact(view, getContext(), app, false);
                    }
                }
            }
        }
    };
    /**
     * Builds an smsto: URI from the stored phone number. It is used for the "text" contact action,
     * the sms menu entry, and the check that decides whether that entry is shown.
     */
    private static Intent smsIntent(AppItem app) {
        Uri uri = Uri.parse("smsto:" + app.installed.getPhoneNumber());
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * ACTION_CALL places the call directly, so launchContact only uses it after checking call
     * permission and that an activity resolves it.
     */
    private static Intent callIntent(AppItem app) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri uri = Uri.parse("tel:" + app.installed.getPhoneNumber());
        intent.setData(uri);
        return intent;
    }

    /**
     * Single entry point for launching any item. Contacts are handled here; everything else goes
     * to the full launchApp with asShortcut false and position 0.
     */
    public static void launchContact(View view, Context context, AppItem app, boolean halo) {
        if (app.contact) {
            // Launch bookkeeping uses its own Realm, which is closed in finally. A failed
            // transaction is rolled back but the contact is still opened.
            Realm realm = RealmManager.getDefaultRealm(context);
            try {
                RealmManager.beginTransaction(realm);
                app.recordLaunch();
                app.clearUpdated();
                app.clearAdded();
                RealmManager.commitTransaction(realm);
            } catch (RuntimeException e) {
                RealmManager.cancelTransaction(realm);
            } finally {
                RealmManager.closeRealm(realm);
            }

            try {
                List<ResolveInfo> list = null;
                try {
                    list = context.getPackageManager().queryIntentActivities(callIntent(app), 0);
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }
                final Intent i;
                // The call intent is used only when contactAction is "call", some activity
                // resolves it, and call permission is held. "text" sends an SMS. Any other value,
                // or "call" without a handler or permission, opens the contact card.
                if ("call".equals(AppSwapApplication.contactAction) && list != null && list.size() > 0 && PermissionUtils.hasCallPermission(context)) {
                    i = callIntent(app);
                    AppSwapApplication.logEvent("launch_call", AppSwapApplication.contactAction, null);
                } else if ("text".equals(AppSwapApplication.contactAction)) {
                    i = smsIntent(app);
                    AppSwapApplication.logEvent("launch_tel", AppSwapApplication.contactAction, null);
                } else {
                    i = new Intent(Intent.ACTION_VIEW);
                    // For contact items packageId holds the contact's id, which is appended to the
                    // contacts content URI to address that contact.
                    i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(app.packageId)));
                    AppSwapApplication.logEvent("launch_contact", AppSwapApplication.contactAction, null);
                }

                if (context instanceof Activity) {
                    ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                UiUtils.startIntent(context, i);
                UiUtils.dismissLauncher(context);
            } catch (Exception e) {
                UiUtils.showToast(context, R.string.no_launch_intent);
                ExceptionLogger.log(e);
            }
        } else {
            launchApp(view, context, app, halo, false, 0);
        }
    }

    /**
     * This four-argument overload goes through launchContact, so contacts tapped this way still
     * dial, text or open their card.
     */
    public static void launchApp(View view, Context context, AppItem app, boolean halo) {
        launchContact(view, context, app, halo);
    }

    /**
     * Steps in order: check that the app record can be read, check that the package exists and is
     * enabled, then either store a swipe shortcut or record and start the launch. Each failed
     * check ends with a toast and no launch.
     */
    public static void launchApp(View view, Context context, final AppItem app, boolean halo, boolean asShortcut, int position) {
        try {
            // fails when the app record can no longer be read
            app.installed.isIconPack();
        } catch (IllegalStateException e) {
            UiUtils.showToast(context, R.string.no_launch_intent);
            return;
        }
        // These two activity names only show a toast; the launch attempt continues after it.
        if ("iconpack".equals(app.activityName)) {
            UiUtils.showToast(context, R.string.icon_pack);
        }
        if ("noactivity".equals(app.activityName)) {
            UiUtils.showToast(context, R.string.no_activity);
        }

        try {
            PackageManager pm = context.getPackageManager();
            // getApplicationInfo throws NameNotFoundException for a package that is no longer
            // installed, which ends the launch with no_launch_intent.
            ApplicationInfo appInfo = pm.getApplicationInfo(app.packageId, 0);
            if (!appInfo.enabled) {
                UiUtils.showToast(context, R.string.app_disabled);
                // A disabled app gets status -2 saved to its record. markDataChanged runs only if
                // the commit did not throw.
                final Realm realm = RealmManager.getDefaultRealm(context);
                try {
                    RealmManager.beginTransaction(realm);
                    app.installed.setStatus(-2);
                    RealmManager.commitTransaction(realm);
                    RealmActionReceiver.markDataChanged();
                } catch (RuntimeException e) {
                    RealmManager.cancelTransaction(realm);
                } finally {
                    RealmManager.closeRealm(realm);
                }
                return;
            }

        } catch (PackageManager.NameNotFoundException e) {
            UiUtils.showToast(context, R.string.no_launch_intent);
            return;
        }

        // In swipe-up mode a tap picks the app as a swipe shortcut instead of launching it. The
        // flattened component is saved under the preference key passed to the mini view as an
        // extra.
        MiniModeView minimode = ContextUtils.getMiniModeView(context);
        if (minimode != null && minimode.isSwipeUp()) {
            SharedPreferences appSwapPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String swipeDestinationKey = minimode.getStringExtra("swipeDestinationKey");
            // commit writes synchronously before returning, so the stored value is in place before
            // the refresh below.
            appSwapPreferences.edit().putString(swipeDestinationKey, app.flattenToString()).commit();
            // Only the keys "start.0" to "start.3" and "end.0" to "end.3" also update the
            // in-memory arrays. For example "end.2" sets endShortcuts[2]; any other key is only
            // saved to preferences.
            if (swipeDestinationKey.equals("end.0"))
                AppItem.ShortcutManager.endShortcuts[0] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("end.1"))
                AppItem.ShortcutManager.endShortcuts[1] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("end.2"))
                AppItem.ShortcutManager.endShortcuts[2] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("end.3"))
                AppItem.ShortcutManager.endShortcuts[3] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("start.0"))
                AppItem.ShortcutManager.startShortcuts[0] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("start.1"))
                AppItem.ShortcutManager.startShortcuts[1] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("start.2"))
                AppItem.ShortcutManager.startShortcuts[2] = new ComponentName(app.packageId, app.activityName);
            if (swipeDestinationKey.equals("start.3"))
                AppItem.ShortcutManager.startShortcuts[3] = new ComponentName(app.packageId, app.activityName);
            // The visible shortcut screen is refreshed before the mini mode closes.
            SwipeShortcutActivity.refreshIfVisible();
            minimode.closeMiniMode(true);
        } else {
            // Launches made as shortcuts skip recordLaunch and the clearing of the updated and
            // added flags.
            if (!asShortcut) {
                Realm realm = RealmManager.getDefaultRealm(context);
                try {
                    RealmManager.beginTransaction(realm);
                    app.recordLaunch();
                    app.clearUpdated();
                    app.clearAdded();
                    RealmManager.commitTransaction(realm);
                } catch (RuntimeException e) {
                    RealmManager.cancelTransaction(realm);
                } finally {
                    RealmManager.closeRealm(realm);
                }
            }

            // Tracking errors are only logged, so they never block the launch.
            try {
                AppSwapApplication.getIconManager();
                AppSwapApplication.trackLaunch(app);
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }

            // getLaunchIntentForPackage returns the package's launcher intent, or null when it has
            // none, which takes the no_intent branch below.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(app.packageId);
            if (intent != null) {
                if (app.activityName != null) {
                    // A set activityName replaces the component. "com.example" with ".Main"
                    // unflattens to com.example/com.example.Main, because a leading dot is
                    // expanded with the package name.
                    intent.setComponent(ComponentName.unflattenFromString(app.packageId+"/"+app.activityName));
                }
                if (halo) {
                    intent.addFlags(8192);
                    intent.addFlags(32768);
                    intent.addFlags(524288);
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // NEW_TASK is always added. An Activity context also adds RESET_TASK_IF_NEEDED.
                if (context instanceof Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    String type;
                    // Halo takes priority over shortcut in the suffix. A hidden app launched with
                    // halo logs "launch_halo_hidden". A non-hidden app with a t9Query logs
                    // "launch_search". A shortcut always logs "launch_shortcut" with its package
                    // id.
                    if (halo) type = "_halo";
                    else
                        type = (asShortcut ? "_shortcut" : "");
                    AppSwapApplication.prepareLaunch();
                    boolean launchedShortcut = UiUtils.launchApp(view, context, intent, app.packageId, app.activityName, asShortcut, position);
                    // Non-shortcut events log the installer package name, which can be null,
                    // instead of the package id.
                    String installerPackage = context.getPackageManager().getInstallerPackageName(app.packageId);
                    if (asShortcut) {
                        AppSwapApplication.logEvent("launch" + type, app.packageId, null);
                    } else {
                        if (app.hidden) {
                            AppSwapApplication.logEvent("launch" + type + "_hidden", installerPackage, null);
                        } else {
                            if (app.t9Query != null) {
                                AppSwapApplication.logEvent("launch" + type + "_search", installerPackage, null);
                            } else {
                                AppSwapApplication.logEvent("launch" + type, installerPackage, null);
                            }
                        }
                    }
                    // The slide transition is applied only when UiUtils.launchApp returned false,
                    // the launch is not a shortcut, and the context is an Activity.
                    if (!launchedShortcut && !asShortcut && context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    UiUtils.dismissLauncher(context);
                } catch (SecurityException e) {
                    AppSwapApplication.logEvent("launch_failed", app.packageId, e.getMessage());
                    UiUtils.showToast(context, R.string.unable_to_launch);
                } catch (ActivityNotFoundException e) {
                    AppSwapApplication.logEvent("launch_failed", app.packageId, e.getMessage());
                    UiUtils.showToast(context, R.string.unable_to_launch);
                }
            } else {
                // Logged with "no_intent" as the detail, so it can be told apart from exceptions
                // thrown during launch.
                AppSwapApplication.logEvent("launch_failed", app.packageId, "no_intent");
                UiUtils.showToast(context, R.string.no_launch_intent);
            }
        }
    }

    private boolean miniMode;
    /**
     * 0 means not editing, as isEditing shows. It is written only through setEditMode.
     */
    private int editMode;
    /**
     * Cleared together with appToPin on every setEditMode call.
     */
    private boolean pinActive;
    private AppItem appToPin;
    /** The older AppSwapActivity's arrange mode: set while a first tap waits for the second. */
    public boolean dragging;
    /**
     * Reset together with dragging whenever the edit mode is set.
     */
    public AppItem dragItem;

    public View.OnClickListener getOnItemClickListener() {
        return itemClickListener;
    }
    public View.OnLongClickListener getOnItemLongClickListener() {
        return itemLongClickListener;
    }

    /**
     * Returns true in every path, so a long-press never also fires the click listener. The popup's
     * entries are set below according to the item's kind.
     */
    public View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        @SuppressLint("NewApi")
        public final boolean onLongClick(View view) {
            // Arrange and tag modes swallow long-presses so no menu opens.
            if (editMode == 1 || editMode == 2) return true;
            final AppIconView iconView = (AppIconView) view;
            final AppItem app = iconView.item;

            // A record that can no longer be read, or a null installed record, ends the long-press
            // with a toast.
            try {
                app.installed.isIconPack();
            } catch (IllegalStateException e) {
                UiUtils.showToast(getContext(), R.string.no_launch_intent);
                return true;
            } catch (NullPointerException e) {
                UiUtils.showToast(getContext(), R.string.no_launch_intent);
                return true;
            }

            // The shortcut placeholder has no menu.
            if (app == AppItem.ShortcutManager.placeholderApp) return true;

            UiUtils.hideKeyboard(iconView);

            // The icon is clipped to a rectangle of its measured size and given elevation -1 while
            // the menu is built.
            iconView.setOutlineProvider(new ViewOutlineProvider() {
                @SuppressLint("NewApi")
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRect(0, 0, iconView.getMeasuredWidth(), iconView.getMeasuredHeight());
                }
            });
            iconView.setClipToOutline(true);

            iconView.setElevation(-1);

            // The theme wrapper gives the popup a light theme, whatever theme the host uses.
            final PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getContext(), R.style.Theme_AppCompat_Light), iconView);
            popup.inflate(R.menu.app_menu);
            // Dismissing the popup clears the selected state that is set at the end of the
            // long-press.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    iconView.setSelected(false);
                }
            });
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                @SuppressLint("NewApi")
                public boolean onMenuItemClick(MenuItem menuItem) {
                    UiUtils.hideKeyboard(iconView);
                    Context ctx = getContext();
                    if (app == null || ctx == null) {
                        return false;
                    }

                    switch (menuItem.getItemId()) {

                        // The stored hidden flag and the in-memory item's flag are both flipped
                        // inside one transaction. On failure the transaction is cancelled, and the
                        // Realm is closed in every case.
                        case R.id.hide:
                            AppSwapApplication.logEvent("menu", (app.hidden ? "un" : "") + "hide", app.packageId);
                            Realm realm = RealmManager.getDefaultRealm(getContext());
                            try {
                                RealmManager.beginTransaction(realm);
                                // The new value is the negation of the item's in-memory flag, so
                                // the menu title chosen from app.hidden matches what the tap does.
                                boolean hide = !app.hidden;
                                RealmActionReceiver.markDataChanged();
                                RealmActionReceiver.markDataChanged();
                                app.installed.setHidden(hide);
                                app.hidden = hide;
                                RealmManager.commitTransaction(realm);
                            } catch (RuntimeException e) {
                                RealmManager.cancelTransaction(realm);
                            } finally {
                                RealmManager.closeRealm(realm);
                            }
                            return true;

                        case R.id.apply_icons:
                            AppSwapApplication.logEvent("menu", "iconpack", app.packageId);
                            boolean applied;
                            // Choosing the entry of the icon pack already in use passes the
                            // literal string "null", which is the undo path; the menu title is
                            // switched to undo_apply_icons for that case. The activity, if the
                            // grid has one, is recreated only when applying succeeded.
                            if (AppSwapApplication.getIconManager().iconPack != null && app.packageId.equals(AppSwapApplication.getIconManager().iconPack.packageName)) {
                                applied = AppSwapApplication.getIconManager().applyIconPack("null", null);
                            } else {
                                applied = AppSwapApplication.getIconManager().applyIconPack(app.packageId, null);
                            }
                            // Nothing happens after a failed apply; on success an Activity host,
                            // if one exists, is recreated before the progress toast.
                            if (applied) {
                                Activity host = ContextUtils.findContext(getContext(), Activity.class);
                                if (host != null) host.recreate();
                                UiUtils.showToast(getContext(), R.string.apply_icons_progress);
                            }
                            return true;

                        // Only contacts act on this entry. The address is looked up again at click
                        // time rather than reusing the one found when the menu was built.
                        case R.id.email:
                            if (app.contact) {
                                try {
                                    AppSwapApplication.logEvent("menu", "email", "contact");
                                    ContentResolver cr = getContext().getContentResolver();
                                    Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{app.packageId}, null);
                                    String email = null;
                                    // When a contact has several email rows, the loop keeps the
                                    // last row's address.
                                    while (emailCursor.moveToNext()) {
                                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    }
                                    emailCursor.close();
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                                    UiUtils.startIntent(getContext(), intent);
                                    UiUtils.dismissLauncher(getContext());
                                } catch (Exception e) {
                                    ExceptionLogger.log(e);
                                }
                            }
                            return true;

                        case R.id.sms:
                            if (app.contact) {
                                AppSwapApplication.logEvent("menu", "sms", "contact");
                                Intent intent = smsIntent(app);
                                UiUtils.startIntent(getContext(), intent);
                                UiUtils.dismissLauncher(getContext());
                            }
                            return true;

                        // Goes through launchContact with halo set. Only non-contact items reach
                        // launchApp, which adds the halo flags.
                        case R.id.halo:
                            launchContact(view, getContext(), app, true);
                            return true;

                        case R.id.shortcut:
                            try {
                                // The success toast is shown as soon as loadIntoCallback returns,
                                // without waiting for the callback's own work.
                                AppIconLoader.loadIntoCallback(getContext(), app, new AppShortcutCallback(app, getContext()));
                                UiUtils.showToast(getContext(), R.string.shortcut_installed);
                                AppSwapApplication.logEvent("menu", "shortcut", app.packageId);
                            } catch (Exception e) {
                                UiUtils.showToast(getContext(), R.string.shortcut_failed);
                                ExceptionLogger.log(e);
                            }
                            return true;

                        case R.id.info:
                            showAppInfo(app);
                            return true;

                        case R.id.store:
                            try {
                                AppSwapApplication.logEvent("menu", "store", app.packageId);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + app.packageId));
                                UiUtils.startIntent(getContext(), intent);
                                UiUtils.dismissLauncher(getContext());
                            } catch (Exception e) {
                                UiUtils.showToast(getContext(), R.string.no_launch_intent);
                                ExceptionLogger.log(e);
                            }
                            return true;

                        // killBackgroundProcesses affects only background processes of the
                        // package, and needs the kill-background-processes permission.
                        case R.id.kill:
                            AppSwapApplication.logEvent("menu", "kill", app.packageId);
                            ActivityManager am = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE));
                            am.killBackgroundProcesses(app.packageId);
                            UiUtils.showToast(getContext(), R.string.app_killed, app.packageId);
                            return true;

                        // ACTION_DELETE with a package: URI asks the system to start uninstalling.
                        // The Realm opened here is closed in finally even if startIntent throws.
                        case R.id.uninstall:
                            Realm realm2 = RealmManager.getDefaultRealm(getContext());
                            try {
                                AppSwapApplication.logEvent("menu", "uninstall", app.packageId);
                                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageId));
                                UiUtils.startIntent(getContext(), intent);
                                UiUtils.dismissLauncher(getContext());
                            } finally {
                                RealmManager.closeRealm(realm2);
                            }
                            return true;

                        case R.id.share:
                            // Sends a plain-text message with the app's name and its store page
                            // through the system share chooser path.
                            AppSwapApplication.logEvent("menu", "share", app.packageId);
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            String shareBody = "I am about to launch " + app.name + "!\nGet it here, https://play.google.com/store/apps/details?id=" + app.packageId;
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                            sharingIntent.setType("text/plain");
                            UiUtils.startIntent(getContext(), sharingIntent);
                            UiUtils.dismissLauncher(getContext());
                            return true;

                        case R.id.edit_app:
                            AppSwapApplication.logEvent("menu", "edit", app.packageId);
                            // The dialog's content view is an EditAppDialog inflated from layout.
                            // It is shown only through the mini view's showDialog, so without a
                            // mini view nothing appears.
                            final EditAppDialog editAppContent = (EditAppDialog) LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.AppSwapDialogLight)).inflate(R.layout.edit_app_dialog, null);

                            editAppContent.setApp(app);
                            final Context dialogContext = getContext();
                            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(dialogContext, R.style.AppSwapDialogLight)).setView(editAppContent)
                                    .setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showAppInfo(app);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // All edits from the dialog are written in one
                                            // transaction on a Realm that is closed in finally.
                                            Realm realm2 = RealmManager.getDefaultRealm(editAppContent.getContext());
                                            try {
                                                RealmManager.beginTransaction(realm2);
                                                editAppContent.app.setColor(editAppContent.mColor);
                                                // The trimmed name input is compared with the
                                                // alternate name. Only a change is saved, followed
                                                // by rebuilding the string representation.
                                                if (!editAppContent.nameInput.getText().toString().trim().equals(editAppContent.app.getAlternateName())) {
                                                    AppSwapApplication.logEvent("edit", "name", editAppContent.app.packageId);
                                                    AppItem editedApp = editAppContent.app;
                                                    String alternateName = editAppContent.nameInput.getText().toString().trim();
                                                    RealmActionReceiver.markDataChanged();
                                                    editedApp.installed.setAlternateName(alternateName);
                                                    editedApp.updateStringRepresentation();
                                                }
                                                // Tags come from newTagStart up to, but not
                                                // including, the adapter's last item, and duplicates
                                                // are skipped after trimming. Items "a", " a", "b"
                                                // plus the last item give "a;b;", with a semicolon
                                                // after each kept tag.
                                                Set<String> tagSet = new HashSet<>();
                                                StringBuilder sb = new StringBuilder();
                                                for (int i = editAppContent.tagAdapter.newTagStart; i < editAppContent.tagAdapter.getItemCount() - 1; i++) {
                                                    if (!tagSet.contains(editAppContent.tagAdapter.getTag(i).trim())) {
                                                        sb.append(editAppContent.tagAdapter.getTag(i).trim());
                                                        if (i < editAppContent.tagAdapter.getItemCount() - 1) {
                                                            sb.append(";");
                                                        }
                                                        tagSet.add(editAppContent.tagAdapter.getTag(i).trim());
                                                    }
                                                }
                                                String newTag = sb.toString();
                                                if (editAppContent.app.installed.getCategory() != null && !TextUtils.isEmpty(editAppContent.app.installed.getCategory().getCategory()) && !newTag.startsWith(editAppContent.app.installed.getCategory().getCategory())) {
                                                    if (!TextUtils.isEmpty(editAppContent.app.installed.getCategory().getSubCategory()) && newTag.startsWith(editAppContent.app.installed.getCategory().getSubCategory())) {
                                                        newTag = editAppContent.app.installed.getCategory().getSubCategory() + ";" + newTag;
                                                    }
                                                    editAppContent.app.clearCategory();
                                                } else if (editAppContent.app.installed.getCategory() != null && !TextUtils.isEmpty(editAppContent.app.installed.getCategory().getSubCategory()) && !newTag.startsWith(editAppContent.app.installed.getCategory().getSubCategory())) {
                                                    newTag = editAppContent.app.installed.getCategory().getCategory() + ";" + newTag;
                                                    editAppContent.app.clearCategory();
                                                }
                                                if (!newTag.equals(editAppContent.app.getTags())) {
                                                    AppSwapApplication.logEvent("edit", "tags", editAppContent.app.packageId);
                                                    AppSwapApplication.getIconManager();
                                                    AppSwapApplication.markChanged();
                                                    editAppContent.app.setTags(sb.toString());
                                                }
                                                // A null or empty icon choice clears the custom
                                                // icon. Any other choice is applied, and the icon
                                                // manager notified, only if it differs from the
                                                // current custom icon after nullIfTooShort.
                                                if (editAppContent.selectedIconPack == null || "".equals(editAppContent.selectedIconPack)) {
                                                    editAppContent.app.changeCustomIcon(editAppContent.getContext(), "");
                                                } else {
                                                    if (!TextUtils.equals(AppItem.nullIfTooShort(editAppContent.app.customIcon), editAppContent.selectedIconPack)) {
                                                        AppSwapApplication.logEvent("edit", "icon", editAppContent.app.packageId);
                                                        editAppContent.app.changeCustomIcon(editAppContent.getContext(), editAppContent.selectedIconPack);
                                                        AppSwapApplication.getIconManager().notifyAppChanged(editAppContent.app, true, null);
                                                    }
                                                }
                                                editAppContent.app.updateStringRepresentation();
                                                RealmManager.commitTransaction(realm2);
                                                // The dialog content is invalidated 500 ms after the
                                                // commit, on the main thread.
                                                Threads.postToMainDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        editAppContent.invalidate();
                                                    }
                                                }, 500L);
                                            } catch (Exception e) {
                                                ExceptionLogger.log(e);
                                                RealmManager.cancelTransaction(realm2);
                                            } finally {
                                                RealmManager.closeRealm(realm2);
                                            }
                                            // The refresh request and adapter refresh run whether
                                            // or not the commit succeeded.
                                            RealmActionReceiver.requestRefresh(getContext());
                                            if (AppGridView.this.getAdapter() != null)
                                                AppGridView.this.getAdapter().refresh(true);
                                        }
                                    }).create();
                            Window window = alertDialog.getWindow();
                            window.setDimAmount(0.5f);
                            MiniModeView mini = ContextUtils.getMiniModeView(AppGridView.this.getContext());
                            if (mini != null) {
                                mini.showDialog(alertDialog);
                            }
                            return true;

                    }
                    return false;
                }
            });

            // The icon-pack entry appears only for icon packs, and is retitled undo_apply_icons
            // for the pack in use.
            if (app != null) {
                popup.getMenu().findItem(R.id.apply_icons).setVisible(app.installed.isIconPack());
                if (AppSwapApplication.getIconManager().iconPack != null && app.packageId.equals(AppSwapApplication.getIconManager().iconPack.packageName)) {
                    popup.getMenu().findItem(R.id.apply_icons).setTitle(R.string.undo_apply_icons);
                }
            }

            if (app != null) {
                // Contacts hide every app-only entry. Email is shown only if the lookup found an
                // address, sms only if some activity resolves the smsto intent, and info is
                // retitled open.
                if (app.contact) {
                    String email = null;
                    try {
                        AppSwapApplication.logEvent("menu", "email", "contact");
                        ContentResolver cr = getContext().getContentResolver();
                        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{app.packageId}, null);
                        while (emailCursor.moveToNext()) {
                            email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        emailCursor.close();
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                    }
                    PackageManager pkManager = getContext().getPackageManager();
                    List<ResolveInfo> list = null;
                    try {
                        list = pkManager.queryIntentActivities(smsIntent(app), 0);
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                    }
                    // Retitling info to open matches showAppInfo, which opens the contact card for
                    // contacts.
                    popup.getMenu().findItem(R.id.info).setTitle(R.string.open);
                    popup.getMenu().findItem(R.id.edit_app).setVisible(false);
                    popup.getMenu().findItem(R.id.store).setVisible(false);
                    popup.getMenu().findItem(R.id.share).setVisible(false);
                    popup.getMenu().findItem(R.id.store).setVisible(false);
                    popup.getMenu().findItem(R.id.hide).setVisible(false);
                    popup.getMenu().findItem(R.id.uninstall).setVisible(false);
                    popup.getMenu().findItem(R.id.kill).setVisible(false);
                    popup.getMenu().findItem(R.id.shortcut).setVisible(false);
                    popup.getMenu().findItem(R.id.halo).setVisible(false);
                    popup.getMenu().findItem(R.id.email).setVisible(email != null);
                    popup.getMenu().findItem(R.id.sms).setVisible(list != null && list.size() > 0);
                } else {
                    // For apps, store, uninstall and share are hidden for system apps. Uninstall
                    // is titled uninstall_updates for updated system apps.
                    popup.getMenu().findItem(R.id.info).setTitle(R.string.info);
                    popup.getMenu().findItem(R.id.hide).setVisible(true);
                    popup.getMenu().findItem(R.id.edit_app).setVisible(true);
                    popup.getMenu().findItem(R.id.email).setVisible(false);
                    popup.getMenu().findItem(R.id.sms).setVisible(false);
                    popup.getMenu().findItem(R.id.store).setVisible(!app.installed.isSystem());
                    popup.getMenu().findItem(R.id.uninstall).setVisible(!app.installed.isSystem());
                    popup.getMenu().findItem(R.id.share).setVisible(!app.installed.isSystem());
                    if (app.installed.isSystemUpdated()) {
                        popup.getMenu().findItem(R.id.uninstall).setTitle(R.string.uninstall_updates);
                    } else {
                        popup.getMenu().findItem(R.id.uninstall).setTitle(R.string.uninstall);
                    }
                    if (app.hidden) {
                        popup.getMenu().findItem(R.id.hide).setTitle(R.string.unhide);
                    } else {
                        popup.getMenu().findItem(R.id.hide).setTitle(R.string.hide);
                    }

                    // The halo entry is shown only if one specific package is installed.
                    // getPackageInfo throws NameNotFoundException when it is not.
                    try {
                        getContext().getPackageManager().getPackageInfo("com.zst.xposed.halo.floatingwindow", 0);
                        popup.getMenu().findItem(R.id.halo).setVisible(true);
                    } catch (PackageManager.NameNotFoundException e) {
                        popup.getMenu().findItem(R.id.halo).setVisible(false);
                    }

                    // The placeholder is non-null, so a failed lookup keeps kill hidden.
                    String installer = "oops";
                    try {
                        installer = getContext().getPackageManager().getInstallerPackageName(app.packageId);
                    } catch (Exception e) {
                        // keep the placeholder, so kill stays hidden
                    }
                    // Kill is shown only when the installer lookup returned null and the app is
                    // not a system app.
                    popup.getMenu().findItem(R.id.kill).setVisible(installer == null && !app.installed.isSystem());
                }
            }

            // The popup is shown only when a mini view exists. If that mini view has no Activity
            // behind it, the popup is also registered in its openMenus map.
            MiniModeView mini = ContextUtils.getMiniModeView(getContext());
            if (mini != null) {
                if (ContextUtils.findContext(mini.getContext(), Activity.class) == null) {
                    mini.openMenus.put(popup, popup.toString());
                }
                popup.show();
            }
            // Selection is set even when no popup was shown, and only the popup's dismiss listener
            // clears it.
            iconView.setSelected(true);
            return true;
        }
    };

    /**
     * The last column size from computeMiniModeHeight. open compares against it to skip
     * recomputing when nothing changed.
     */
    private int columnWidth = 0;

    public GridLayoutManager getGridLayoutManager() {
        return getLayoutManager();
    }

    public int getEditMode() {
        return editMode;
    }

    public AppItem getAppToPin() {
        return appToPin;
    }

    /**
     * Disabling motion event splitting keeps touches from being split across different children,
     * so two fingers cannot tap two icons at once.
     */
    public AppGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMotionEventSplittingEnabled(false);
    }

    public AppGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMotionEventSplittingEnabled(false);
    }

    /**
     * The parent view takes the same visibility, so hiding the grid hides its container too.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (getParent() instanceof View) {
            View.class.cast(getParent()).setVisibility(visibility);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (NullPointerException e) {
            // ignored on purpose
        }
    }

    // make top and bottom padding symmetrical
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Both paddings become the larger value: setPadding(0, 8, 0, 20) gives top 20 and bottom
        // 20.
        super.setPadding(left, Math.max(top, bottom), right, Math.max(top, bottom));
    }

    public void setMiniMode(boolean miniMode) {
        this.miniMode = miniMode;
    }

    /**
     * Any non-zero mode counts as editing, including mode 3.
     */
    public final boolean isEditing() {
        return editMode != 0;
    }

    public void setEditMode(int editMode) {
        // Changing mode, even to the same value, drops any pending pin or arrange tap.
        this.pinActive = false;
        this.appToPin = null;
        this.dragging = false;
        this.dragItem = null;
        this.editMode = editMode;
    }

    @Override
    public AppListAdapter getAdapter() {
        return (AppListAdapter) super.getAdapter();
    }

    @Override
    public GridLayoutManager getLayoutManager() {
        return (GridLayoutManager) super.getLayoutManager();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        updateSpanCount(width);
    }

    /**
     * Recomputes the span only when the column size differs from the last one used. A zero
     * measured width makes updateSpanCount return without changes.
     */
    public final void open() {
        if (columnWidth != UiUtils.computeMiniModeHeight(getContext())) {
            updateSpanCount(getMeasuredWidth());
        }
    }

    /**
     * The span is width divided by column size, with a floor of 4. A width of 1080 with column 200
     * gives 5; a width of 600 gives 3, raised to 4.
     */
    private void updateSpanCount(int width) {
        int spanCount;
        if (width <= 0) return;

        columnWidth = UiUtils.computeMiniModeHeight(getContext());
        // columnWidth is stored before this check, so a non-positive size is remembered but the
        // span is left as it was.
        if (columnWidth <= 0) return;

        spanCount = Math.max(4, width / columnWidth);
        if (spanCount <= 0) return;

        setSpanCount(spanCount);
    }

    /**
     * Either the adapter or the layout manager may be absent; each one present gets the new value.
     */
    public void setSpanCount(int spanCount) {
        if (getAdapter() != null) {
            getAdapter().setMiniModeLimit(spanCount);
        }
        if (getLayoutManager() != null) {
            getLayoutManager().setSpanCount(spanCount);
        }
    }

    /**
     * Contacts open their contact card. Apps open the system details screen through LauncherApps
     * for the current user.
     */
    private void showAppInfo(AppItem app) {
        if (app.contact) {
            AppSwapApplication.logEvent("menu", "info", "contact");
            Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
            detailsIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(app.packageId)));
            UiUtils.startIntent(getContext(), detailsIntent);
            UiUtils.dismissLauncher(getContext());
        } else {
            AppSwapApplication.logEvent("menu", "info", app.packageId);
            // The source bounds are the whole grid's screen rectangle, not the icon's. A grid at
            // (0, 300) measuring 1080 by 600 gives left 0, top 300, right 1080, bottom 900.
            Rect sourceBounds = new Rect();
            int[] pos = new int[2];
            getLocationOnScreen(pos);
            sourceBounds.top = pos[1];
            sourceBounds.left = pos[0];
            sourceBounds.bottom = sourceBounds.top + getMeasuredHeight();
            sourceBounds.right = sourceBounds.left + getMeasuredWidth();

            LauncherApps launcher = (LauncherApps) getContext().getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcher.startAppDetailsActivity(ComponentName.unflattenFromString(app.packageId + "/" + app.activityName), android.os.Process.myUserHandle(), sourceBounds, null);
            UiUtils.dismissLauncher(getContext());
        }
    }
}
