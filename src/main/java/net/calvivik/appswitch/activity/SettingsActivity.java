/*
 * Builds the app's settings screen from several preference XML resources and keeps each
 * preference's summary, enabled state and side effects in step with its stored value. onPostCreate
 * inserts a toolbar, assembles the screen and binds summaries through one shared change listener.
 * onResume then attaches click handlers, removes entries that do not fit the platform version,
 * permission state, package name or purchase state, and refreshes the sort and theme summaries.
 * Contact permission requests use code 11, both from the contact_action change and from the
 * request_read_contact click, and are answered in onRequestPermissionsResult, which stores a
 * contact action and recreates the activity. Leaving the screen in onPause reloads the
 * application's preferences and notifies the backup manager.
 */
package net.calvivik.appswitch.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.ContactLoaderService;
import net.calvivik.appswitch.service.NormalizeService;
import net.calvivik.appswitch.service.PinyinService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.UiUtils;

/**
 * Extends the platform preference activity, but rejects every fragment and reports a single pane.
 * All preferences are therefore added directly to one root preference screen instead of through
 * headers.
 */
public class SettingsActivity extends android.preference.PreferenceActivity {

    /**
     * Assigned in onPostCreate and read in onResume for theming. The lifecycle runs onPostCreate
     * before onResume, so the field is set by the time applyTheme receives it.
     */
    private Toolbar toolbar;

    /**
     * Preference value change listener.
     *
     * Updates the summary of a preference to its new value and reacts to specific keys.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Called by the framework when the user changes a bound preference, and also directly by
        // bindSummary and onResume to push stored values through it. Every key-specific side
        // effect below therefore also runs on those direct calls. Returning false makes the
        // framework drop the new value; only the contact permission branch returns false.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // The caller must pass a non-null value. bindSummary passes "" as its lookup default
            // and onResume passes a default sort label, so their stored-value lookups never hand
            // null in.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // For list preferences the summary shows the label paired with the stored value.
                // If the value is the second entry value, index is 1 and the summary becomes the
                // second entry label. A value that is not among the entry values gives -1 and
                // clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                preference.setSummary(stringValue);
            }

            // Choosing "call" triggers a CALL_PHONE request only when contacts can already be read
            // but calls cannot. If contacts cannot be read, the change is accepted with no
            // request.
            if (preference.getKey().equals("contact_action") && "call".equals(value)) {
                int contactPermissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this,
                        Manifest.permission.READ_CONTACTS);
                int callPermissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this,
                        Manifest.permission.CALL_PHONE);
                if(contactPermissionCheck == PackageManager.PERMISSION_GRANTED && callPermissionCheck != PackageManager.PERMISSION_GRANTED){
                    List<String> permissionsNeeded = new ArrayList<String>();
                    permissionsNeeded.add(Manifest.permission.CALL_PHONE);
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            11);
                    // Rejecting the change keeps the old stored value. onRequestPermissionsResult
                    // later writes "call" or "text" itself, depending on how the user answers.
                    return false;
                }
            }

            // Sort changes force a data refresh only once app data is ready. onResume also feeds
            // the stored sort value through this listener, so this refresh runs on every resume
            // while dataReady is true.
            if (preference.getKey().equals("app_sort_button") && AppSwapApplication.getInstance().dataReady) {
                RealmActionReceiver.markDataChanged();
                RealmActionReceiver.requestRefresh(SettingsActivity.this);
            }

            if (preference.getKey().equals("iconpack")) {
                String iconPackName = (String) value;

                // Two values mean no icon pack: "null", which populateIconPackList gives the first
                // (none) entry, and "-1". In that case the summary set above is replaced by the
                // none label, and null is passed on.
                if ("null".equals(iconPackName) || "-1".equals(iconPackName)) {
                    iconPackName = null;
                    preference.setSummary(R.string.none);
                }

                // Runs on real changes and also from bindSummary in onPostCreate. On premium
                // installs the saved pack is therefore tracked and handed to applyIconPack again
                // each time the screen is built.
                AppSwapApplication.trackEvent("iconpack", iconPackName, null);

                // apply and if the apply process is starting in background then disable the element
                if (((AppSwapApplication) preference.getContext().getApplicationContext()).applyIconPack(iconPackName, new Runnable() {
                    @Override
                    public void run() {
                        // re-enable
                        preference.setEnabled(true);
                        // Every lookup of reset_icons is null-checked, so this listener also works
                        // on a screen that has no such preference.
                        if (findPreference("reset_icons") != null) {
                            findPreference("reset_icons").setEnabled(true);
                        }
                    }
                }) ) {
                    UiUtils.showToast(preference.getContext(), R.string.apply_icons_progress_settings);
                    preference.setEnabled(false);
                    if (findPreference("reset_icons") != null)
                        findPreference("reset_icons").setEnabled(false);
                }
            }

            if (preference.getKey().equals("show_hidden_in_search")) {
                // Copies the raw string into the application-wide static field as soon as the
                // value changes.
                AppSwapApplication.showHiddenInSearch = (String) value;
            }

            return true;
        }
    };

    /**
     * Handles only request code 11, which both contact permission requests in this class use. Any
     * other code falls to the default branch and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 11:

                // Starts from the permissions already held, then upgrades each one the results
                // report as granted. Example: contacts already readable and the user grants
                // CALL_PHONE gives true and true, so contact_action becomes "call". If the user
                // denies CALL_PHONE, it becomes "text".
                boolean canUseReadContact = PermissionUtils.hasReadPermission(this);
                boolean canUseCallContact = PermissionUtils.hasCallPermission(this);

                for (int i = 0; i < grantResults.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        canUseReadContact = true;
                    }
                    if (permissions[i].equals(Manifest.permission.CALL_PHONE)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        canUseCallContact = true;
                    }
                }
                if (canUseReadContact) {
                    AppSwapApplication.logEvent(new CustomEvent("permissions_mng").putCustomAttribute("contact", "granted"));
                    // commit() applies the write before it returns, so the recreated screen reads
                    // the new contact_action.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("contact_action",canUseCallContact?"call":"text").commit();

                    // Contact loading is scheduled and the contact observer registered only when
                    // reading is allowed. A denial only logs the event.
                    QueuedIntentService.schedule(ContactLoaderService.class, "ContactLoaderService.ACTION_RELOAD", null, false);
                    ContactLoaderService.registerContactObserver(getApplicationContext());
                } else {
                    AppSwapApplication.logEvent(new CustomEvent("permissions_mng").putCustomAttribute("contact", "denied"));
                }
                // Runs for every code-11 result, granted or not. The rebuilt screen's onResume
                // re-decides which contact preferences to show. The new instance also starts with
                // launchPending true, so PreferenceActivity is launched again on its first resume.
                recreate();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the whole screen. It runs after onCreate and onStart but before onResume, and
     * onResume expects the preferences added here to exist.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar goes into the LinearLayout three parents above the platform list view. This
        // relies on the platform preference layout's nesting; a different ancestor type would fail
        // the cast.
        LinearLayout parent = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, parent, false);
        // Index 0 places the toolbar above the list, and its navigation icon goes through the same
        // guarded onBackPressed as the back key.
        parent.addView(toolbar, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Screen order follows the order of these calls: general, icon pack category, notification
        // items, about, then advanced. Each resource is appended to the same root screen, so the
        // empty category added just before a resource appears as a heading above its items.
        addPreferencesFromResource(R.xml.pref_general);

        PreferenceCategory iconPacks = new PreferenceCategory(this);

        // Premium state picks only the category title here. Premium also decides further down
        // whether the icon pack list is populated.
        if (AppSwapApplication.isPremium(this)) {
            iconPacks.setTitle(R.string.pref_header_iconpacks);
        } else {
            iconPacks.setTitle(R.string.pref_header_iconpacks_no_pro);
        }

        getPreferenceScreen().addPreference(iconPacks);
        addPreferencesFromResource(R.xml.pref_notification_pro);

        PreferenceCategory about = new PreferenceCategory(this);
        about.setTitle(R.string.pref_about);
        getPreferenceScreen().addPreference(about);
        addPreferencesFromResource(R.xml.pref_about);
        PreferenceCategory advanced = new PreferenceCategory(this);
        advanced.setTitle(R.string.pref_advanced);
        getPreferenceScreen().addPreference(advanced);
        addPreferencesFromResource(R.xml.pref_advanced);
        // Non-premium installs skip this block entirely. Their icon pack list is never populated,
        // and only keyboard_open gets a bound summary.
        if (AppSwapApplication.isPremium(this) ) {
            try {
                // The list stays disabled while an icon pack apply is still running, matching what
                // the change listener does when it starts one. Any exception from this block is
                // logged and setup continues. That includes a null return when iconpack is not a
                // ListPreference.
                ListPreference listPreference = populateIconPackList();
                if (((AppSwapApplication)getApplication()).applyingIconPack) {
                    listPreference.setEnabled(false);
                } else {
                    listPreference.setEnabled(true);
                }

            } catch (Exception e) {
                ExceptionLogger.log(e);
            }

            // card_alpha and contact_action are the only keys here that are null-checked. The
            // other keys must exist, or bindSummary throws a NullPointerException.
            if (findPreference("card_alpha") != null)
                bindSummary(findPreference("card_alpha"));

            bindSummary(findPreference("show_hidden_in_search"));
            bindSummary(findPreference("iconpack"));
            bindSummary(findPreference("theme"));
            bindSummary(findPreference("app_sort_button"));

            if (findPreference("contact_action") != null)
                bindSummary(findPreference("contact_action"));
        }

        // keyboard_open is bound for every install, premium or not.
        bindSummary(findPreference("keyboard_open"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SampledTracer tracer = SampledTracer.create("SettingsActivity");

        // The Crashlytics key is set only when Fabric is initialised, so the call is skipped
        // otherwise.
        if(Fabric.isInitialized()) {
            Crashlytics.setString("activity", SettingsActivity.class.getName());
        }

        // The tracer is created before super.onCreate; its one step is marked and reported
        // afterwards.
        super.onCreate(savedInstanceState);

        tracer.beginStep("onCreate");

        tracer.report();
    }

    /**
     * Each new instance starts true, so the launch happens once per instance, including after
     * recreate().
     */
    private boolean launchPending = true; // wait until the first resume to launch PreferenceActivity

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (launchPending) {
            // Refers to the app's own PreferenceActivity in this package, not to the platform
            // class this screen extends. It uses the same LOAD action as the reset_purchase
            // handler.
            Intent i = new Intent(this, PreferenceActivity.class);
            i.setAction("PreferenceActivity.LOAD");
            startActivity(i);
            launchPending = false;
        }
    }

    /**
     * Tracks the requested name, then rejects it. No fragment can be loaded into this activity.
     */
    protected boolean isValidFragment(String fragmentName) {
        AppSwapApplication.trackEvent("debug", "isValidFragment", fragmentName);
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        // Click handlers are attached again on every resume, and each set call replaces the
        // previous handler, so they do not pile up. findPreference calls without a null check
        // require their keys in the loaded XML, or a NullPointerException is thrown.
        SampledTracer tracer = SampledTracer.create("SettingsActivity");

        super.onResume();

        ThemeActivity.applyTheme(this, toolbar);

        // Toggles share one pattern: track the click, then reload the application preferences. For
        // a checkbox the platform stores the toggled value before calling the click listener, so
        // the reload sees the new value.
        findPreference("no_animation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "no_animation", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        findPreference("keyboard_open").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "keyboard", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        findPreference("show_hidden_in_search").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "show_hidden_in_search", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        // go_pro_fake is removed whenever it is present, on every install.
        if(findPreference("go_pro_fake") != null)
            getPreferenceScreen().removePreference(findPreference("go_pro_fake"));

        // When populated, iconpack is a ListPreference, and a list click only opens its dialog.
        // This reload therefore runs before a new pack is chosen; the change itself is handled by
        // the shared change listener.
        findPreference("iconpack").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "iconpack", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        if (findPreference("reverse_list") != null)
            findPreference("reverse_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSwapApplication.trackEvent("settings", "reverse_list", null);
                    AppSwapApplication.getInstance().reloadPreferences();
                    return true;
                }
            });

        // theme, app_sort_button, swipe_shortcut, quick_access and drawer open their own
        // activities instead of storing a value on click.
        findPreference("theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "theme", null);
                final Intent intent = new Intent(SettingsActivity.this, ThemeActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference("detect_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "detect_link", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        findPreference("show_name").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "show_name", null);
                AppSwapApplication.getInstance().reloadPreferences();
                return true;
            }
        });

        if (findPreference("no_bar") != null)
            findPreference("no_bar").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSwapApplication.trackEvent("settings", "no_bar", null);
                    AppSwapApplication.getInstance().reloadPreferences();
                    return true;
                }
            });

        if (findPreference("mini") != null)
            findPreference("mini").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSwapApplication.trackEvent("settings", "mini", null);
                    AppSwapApplication.getInstance().reloadPreferences();
                    return true;
                }
            });

        findPreference("app_sort_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "app_sort_button", null);
                final Intent intent = new Intent(SettingsActivity.this, AppSortActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference("swipe_shortcut").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "swipe_shortcut", null);
                final Intent intent = new Intent(SettingsActivity.this, SwipeShortcutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference("quick_access").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "quick_access", null);
                final Intent intent = new Intent(SettingsActivity.this, EdgeLaunchActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference("drawer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "drawer", null);
                final Intent intent = new Intent(SettingsActivity.this, DrawerActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // big_icon is kept only when the rows resource is 4, and removed otherwise. Its handler
        // tracks the click only for premium installs and returns true either way.
        if (getResources().getInteger(R.integer.rows) == 4) {
            if (findPreference("big_icon") != null)
                findPreference("big_icon").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (AppSwapApplication.isPremium(SettingsActivity.this)) {
                            AppSwapApplication.trackEvent("settings", "big_icon", null);
                        }
                        return true;
                    }
                });
        } else {
            if (findPreference("big_icon") != null)
                getPreferenceScreen().removePreference(findPreference("big_icon"));
        }
        if (findPreference("persistant_notification") != null)
            findPreference("persistant_notification").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppSwapApplication.trackEvent("settings", "persistant_notification", null);
                    AppSwapApplication.getInstance().reloadPreferences();
                    // The service is stopped and started after the preferences reload, so it
                    // starts again fresh once the reload has run.
                    final Intent bumpServiceIntent = new Intent(SettingsActivity.this, SwipeUpService.class);
                    stopService(bumpServiceIntent);
                    startService(bumpServiceIntent);
                    return true;
                }
            });

        // The version entry shows the app version as its title and opens the feedback dialog when
        // clicked.
        findPreference("version").setTitle(UiUtils.getVersion());
        findPreference("version").setSummary(R.string.feedback);

        findPreference("version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UiUtils.showFeedbackDialog(SettingsActivity.this);
                return true;
            }
        });

        findPreference("share_appswap").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AppSwapApplication.trackEvent("settings", "share", null);
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the target as a separate task in recents. In
                // this and the link handlers below, a missing handler app raises
                // ActivityNotFoundException, which is caught, and the click still counts as
                // handled.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey check out App Swap the smart drawer: https://play.google.com/store/apps/details?id=net.calvivik.appswitch");
                sharingIntent.setType("text/plain");
                try {
                    startActivity(sharingIntent);
                } catch (ActivityNotFoundException e) {
                }

                return true;
            }
        });

        findPreference("inflikr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AppSwapApplication.trackEvent("settings", "inflikr", null);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String url = "https://play.google.com/store/apps/details?id=kr.infli";
                viewIntent.setData(Uri.parse(url));
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                }

                return true;
            }
        });

        findPreference("tips").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AppSwapApplication.trackEvent("settings", "tips", null);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String url = "https://plus.google.com/u/0/communities/100578771610762335565/stream/e2345a6a-85e4-4511-b04a-4375694895d2";
                viewIntent.setData(Uri.parse(url));
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                }

                return true;
            }
        });

        findPreference("missing_translation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AppSwapApplication.trackEvent("settings", "missing_translation", null);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                String url = "https://poeditor.com/join/project/JB73R0NMCV";
                viewIntent.setData(Uri.parse(url));
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                }

                return true;
            }
        });

        // Below Android O, request_badge_access is removed. On O and later it stays, and its state
        // depends on notification policy access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (getPreferenceScreen().findPreference("request_badge_access") != null)
                getPreferenceScreen().removePreference(findPreference("request_badge_access"));
        } else {

            if (getPreferenceScreen().findPreference("request_badge_access") != null) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Without access, the checkbox is forced unchecked, its summary explains the
                // requirement, and clicks go to SettingsCheckBoxListener. With access, only the
                // summary changes and the checked state is left as stored.
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    CheckBoxPreference checkbox = (CheckBoxPreference) getPreferenceScreen().findPreference("request_badge_access");
                    checkbox.setChecked(false);
                    checkbox.setSummary(R.string.notification_access_required);
                    checkbox.setOnPreferenceClickListener(new SettingsCheckBoxListener(this, checkbox));
                } else {
                    getPreferenceScreen().findPreference("request_badge_access").setSummary(R.string.show_notification_badges);
                }
            }
        }

        // Contact options exist only under the package name checked here. In any other package,
        // both contact preferences are removed, and later resumes find neither.
        if (findPreference("contact_action") != null && !"net.calvivik.appswitch".equals(getPackageName())) {
            getPreferenceScreen().removePreference(findPreference("contact_action"));
            getPreferenceScreen().removePreference(findPreference("request_read_contact"));
        } else if (findPreference("request_read_contact") != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Reached when the package matches and contacts cannot be read. contact_action is
            // hidden, and request_read_contact stays as the way to ask.
            if (findPreference("contact_action") != null)
                getPreferenceScreen().removePreference(findPreference("contact_action"));
            // Asks for READ_CONTACTS, plus CALL_PHONE when that is also missing, under the same
            // code 11. It returns true only when a request was actually made.
            findPreference("request_read_contact").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean stopBecausePermission = false;
                    int contactPermissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this,
                            Manifest.permission.READ_CONTACTS);
                    int callPermissionCheck = ContextCompat.checkSelfPermission(SettingsActivity.this,
                            Manifest.permission.CALL_PHONE);
                    if (contactPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                        List<String> permissionsNeeded = new ArrayList<String>();
                        permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                        if(callPermissionCheck != PackageManager.PERMISSION_GRANTED )
                            permissionsNeeded.add(Manifest.permission.CALL_PHONE);
                        ActivityCompat.requestPermissions(SettingsActivity.this,
                                permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                                11);
                        stopBecausePermission = true;
                        CustomEvent event = new CustomEvent("permissions_mng").putCustomAttribute("contact", "ask");
                        AppSwapApplication.logEvent(event);
                    }
                    return stopBecausePermission;
                }
            });
        } else {
            // Reached when contacts are readable or request_read_contact is absent. The request
            // entry is removed if present, and contact_action stays.
            if (findPreference("request_read_contact") != null)
                getPreferenceScreen().removePreference(findPreference("request_read_contact"));
        }


        // shouldHideResetPurchase may remove reset_purchase, which is why the next lookup checks
        // for null.
        if (AppSwapApplication.shouldHideResetPurchase(this)) {
            if (findPreference("reset_purchase") != null)
                getPreferenceScreen().removePreference(findPreference("reset_purchase"));
        }
        if( findPreference("reset_purchase") != null) findPreference("reset_purchase").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public boolean onPreferenceClick(Preference preference) {
                AppSwapApplication.trackEvent("settings", "reset_purchase", null);
                // The string stored under that purchase key, or "" when none is stored, is read
                // for the event before clearPurchasePrefs runs.
                AppSwapApplication.logEvent(new CustomEvent("iap_reset").putCustomAttribute("mode", "manual").putCustomAttribute("product", PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).getString("net.calvivik.appswitch_preferences.purchase.last.v2_6", "")));
                final Context context = SettingsActivity.this;
                PreferenceActivity.clearPurchasePrefs(context);
                // Starts PreferenceActivity with the same LOAD action used on the first resume.
                final Intent i = new Intent(context, PreferenceActivity.class);
                i.setAction("PreferenceActivity.LOAD");
                startActivity(i);
                UiUtils.showToastText(context, "Contacting Google...");
                return true;
            }
        });

        if (findPreference("reset_icons") != null) {
            final Preference resetIconsPreference = findPreference("reset_icons");
            resetIconsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Only the OK button resets anything; cancel just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(R.string.app_cache_clear_details)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // dataReady is cleared before the reload is scheduled. Until
                                    // the reload finishes, populateIconPackList leaves the list
                                    // alone and sort changes request no refresh.
                                    UiUtils.showToast(SettingsActivity.this, R.string.app_cache_clearing);
                                    AppSwapApplication.getInstance().dataReady = false;

                                    // reload and/or rebind apps
                                    QueuedIntentService.schedule(AppLoaderService.class, "AppLoaderService.ACTION_RELOAD", null, false);

                                    // re-rerun pinyin and normalize
                                    QueuedIntentService.schedule(PinyinService.class);
                                    // The three services are scheduled in this order: app reload,
                                    // then pinyin, then normalize.
                                    QueuedIntentService.schedule(NormalizeService.class);

                                    // Both entries are disabled so no second reset or icon pack
                                    // apply starts from this screen meanwhile. Within this class,
                                    // reset_icons is enabled again only by the icon pack apply
                                    // callback.
                                    resetIconsPreference.setEnabled(false);
                                    if(AppSwapApplication.isPremium(SettingsActivity.this) && findPreference("iconpack") != null ) findPreference("iconpack").setEnabled(false);
                                    AppSwapApplication.trackEvent("settings", "reset_icons", null);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setTitle(R.string.app_cache_clear);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }
            });
        }

        // The fallback label is sort_launched, or sort_used when the static sortMode is "usage".
        // It is used only when nothing is stored under app_sort_button. Example: sortMode "usage"
        // and no stored value send the sort_used label into the listener.
        String defaultSort = getResources().getString(R.string.sort_launched);

        if (TextUtils.equals(AppSwapApplication.sortMode, "usage")) {
            defaultSort = getResources().getString(R.string.sort_used);
        }

        // Runs the listener directly without binding it. The summary is refreshed on every resume,
        // and a data refresh is requested whenever dataReady is true.
        preferenceChangeListener.onPreferenceChange(findPreference("app_sort_button"),
                PreferenceManager
                        .getDefaultSharedPreferences(SettingsActivity.this)
                        .getString("app_sort_button", defaultSort));

        // The theme summary is refreshed from ThemeActivity's current theme display name on every
        // resume, including after returning from ThemeActivity.
        preferenceChangeListener.onPreferenceChange(findPreference("theme"),
                ThemeActivity.getCurrentTheme().getDisplayName());

        tracer.beginStep("onResume");
        // The application is notified after the tracer step is marked and before the report.
        AppSwapApplication.notifyResumed();

        tracer.report();
    }


    /**
     * The two concatenated parts form the platform's notification listener settings action. If no
     * activity handles it, the exception message becomes the checkbox summary and is logged. True
     * is returned in both cases.
     */
    final boolean openNotificationSettings(CheckBoxPreference checkbox) {
        try {
            startActivity(new Intent("android.settings." +
                    "ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } catch (android.content.ActivityNotFoundException e) {
            checkbox.setSummary(e.getMessage());
            ExceptionLogger.log(e);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Any exception from the platform back handling is logged instead of propagating. The
        // toolbar navigation click also goes through here.
        try {
            super.onBackPressed();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause reloads preferences and calls dataChanged, which asks the platform to
        // schedule a backup. That includes pauses caused by opening ThemeActivity or another
        // screen from here.
        AppSwapApplication.getInstance().reloadPreferences();

        AppSwapApplication.getInstance().backupManager.dataChanged();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item finishes the activity directly, without passing through the onBackPressed
        // wrapper.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the iconpack entries from installed icon pack apps stored in Realm. Work happens only
     * when the preference is a ListPreference and app data is ready. Otherwise the entries are
     * left as they were, and the method returns the list, or null when it is not a ListPreference.
     */
    private ListPreference populateIconPackList() {
        Preference iconPackList = findPreference("iconpack");
        ListPreference listPreference = null;
        if (iconPackList instanceof ListPreference) {
            listPreference = (ListPreference) iconPackList;
            if (listPreference != null && AppSwapApplication.getInstance().dataReady) {
                Realm realm = RealmManager.getDefaultRealm(this);
                try {
                    AppRepository repository = AppRepository.InstanceHolder.instance;
                    List<AppInstalled> iconpacks = AppRepository.findIconPackApps(realm);
                    // Each array has one extra slot for the none entry. Example: two icon packs
                    // give arrays of length 3, with the none label / "null" first, then each
                    // pack's name / package id in query order.
                    String[] entries = new String[iconpacks.size() + 1];
                    String[] values = new String[iconpacks.size() + 1];
                    entries[0] = getResources().getString(R.string.none);
                    // The change listener recognises "null" as no icon pack.
                    values[0] = "null";
                    int i = 1;
                    for (AppInstalled iconpack : iconpacks) {
                        entries[i] = iconpack.getName();
                        values[i] = iconpack.getPackageId();
                        i++;
                    }
                    listPreference.setEntries(entries);
                    listPreference.setEntryValues(values);
                } finally {
                    // Runs in finally, so the Realm is closed even when the query or a resource
                    // lookup throws.
                    RealmManager.closeRealm(realm);
                }
            }
        }
        return listPreference;
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    /**
     * A key with nothing stored is passed as "". If the stored value is not a string, getString
     * throws ClassCastException, as the SharedPreferences contract specifies.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.

        preferenceChangeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
}
