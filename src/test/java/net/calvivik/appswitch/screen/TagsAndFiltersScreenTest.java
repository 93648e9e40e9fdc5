/*
 * Drives the launcher screen end to end under Robolectric: each test calls openLauncher, which
 * installs the apps in APPS, runs the queued loaders, writes colours and a tag into Realm and
 * starts BootActivity. The tests then click filter buttons, drawer rows, dialogs and grid rows.
 * They check the names shown in the grid, the tags stored per package, and the intents the
 * activity starts. The fake contacts provider and the reset observer flag from setUp must be in
 * place before openLauncher, since loading contacts reads both.
 */
package net.calvivik.appswitch.screen;

import static net.calvivik.appswitch.support.LauncherTestSupport.drawerMenu;
import static net.calvivik.appswitch.support.LauncherTestSupport.shown;
import static net.calvivik.appswitch.support.LauncherTestSupport.shownNames;
import static net.calvivik.appswitch.support.LauncherTestSupport.tapRow;
import static net.calvivik.appswitch.support.QueueRunner.tagsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.BootActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.letter.LetterTileDrawable;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.service.ContactLoaderService;
import net.calvivik.appswitch.service.ContactLoaderServiceTest;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RecordingLauncherApps;
import net.calvivik.appswitch.view.assist.MiniModeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Through the launcher screen: colour filters, tags, and results beyond apps (contacts, query hand-off). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingLauncherApps.class)
public class TagsAndFiltersScreenTest {

    /**
     * Package and label pairs to install; Maps, Waze, Store and Google are the targets of the
     * query hand-off test, and all seven show in the unfiltered grid.
     */
    private static final String[][] APPS = {
            {"com.example.mail", "Mail"}, {"com.example.camera", "Camera"}, {"com.example.notes", "Notes"},
            {"com.google.android.apps.maps", "Maps"}, {"com.waze", "Waze"},
            {"com.android.vending", "Store"}, {"com.google.android.googlequicksearchbox", "Google"},
    };

    /**
     * Set by openLauncher and read later to get the preferences the activity uses when a test
     * changes the contact action.
     */
    private BootActivity activity;

    @Before
    public void setUp() throws Exception {
        // Registers the fake provider under the real contacts authority, so a contact load with
        // the permission granted finds the single contact Ada Lovelace with id 7.
        Robolectric.setupContentProvider(ContactLoaderServiceTest.FakeContacts.class, ContactsContract.AUTHORITY);
        // The flag is static and outlives a test, so it is cleared to let this test's contact
        // observer be registered afresh.
        ReflectionHelpers.setStaticField(ContactLoaderService.class, "contactObserverRegistered", false);
    }

    /** The store and search components found here are static: later tests in this sandbox have neither app. */
    @After
    public void tearDown() throws Exception {
        AppItem.ShortcutManager.playStoreComponent = AppItem.ShortcutManager.fallbackComponent;
        AppItem.ShortcutManager.searchComponent = AppItem.ShortcutManager.fallbackComponent;
    }

    /** Starts the app with the apps installed (and, with the permission, contacts), runs what it queues; stores colours and tags; opens the launcher. */
    private MiniModeView openLauncher(boolean contacts, String... prefs) throws Exception {
        // Preferences are written before the app reloads them and before the activity starts, so
        // the screen is built with these values.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        edit.putBoolean("mini", false);
        // Varargs are read as key and value pairs, for example "green.tag", "work", "gray.tag",
        // "contacts" stores two strings; an odd count would index past the end.
        for (int i = 0; i < prefs.length; i += 2) edit.putString(prefs[i], prefs[i + 1]);
        edit.commit();
        // Without this grant no contacts are loaded, so only tests that pass true can show Ada
        // Lovelace.
        if (contacts) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppSwapApplication.getInstance().reloadPreferences();
        // The queue is emptied first so runAll only executes the loads triggered by this install.
        QueueRunner.reset();
        LauncherTestSupport.installApps(APPS);
        QueueRunner.runAll();
        // Rows are edited in one transaction after the loaders have created them; get(0) fails if
        // a package got no row.
        Realm realm = RealmManager.getDefaultRealm(RuntimeEnvironment.getApplication());
        RealmManager.beginTransaction(realm);
        QueueRunner.rows(realm, "com.example.mail").get(0).setColor(Color.RED);
        QueueRunner.rows(realm, "com.example.camera").get(0).setColor(Color.BLUE);
        AppInstalled notes = QueueRunner.rows(realm, "com.example.notes").get(0);
        notes.setTags("work");
        // Runs inside the same transaction, after setTags, so the row's string representation
        // includes the new tag before it is committed.
        new AppItem(notes).updateStringRepresentation();
        RealmManager.commitTransaction(realm);
        RealmManager.closeRealm(realm);
        activity = (BootActivity) LauncherTestSupport.start(LauncherTestSupport.launcherIntent()).get();
        // Lets queued main-thread work finish so the grid is populated before a test reads it.
        LauncherTestSupport.idle();
        return activity.getMiniModeView();
    }

    // --- colour filters

    @Test
    public void colourFilterShowsAppsOfThatColourAndClickingItAgainShowsAll() throws Exception {
        MiniModeView panel = openLauncher(false);
        panel.findViewById(R.id.red_filter).performClick();
        // Only Mail was set to red, so the red filter leaves one row.
        assertEquals("Mail", shownNames(panel.getGrid()));
        panel.findViewById(R.id.blue_filter).performClick();
        // Choosing blue replaces the red filter rather than adding to it: only Camera remains.
        assertEquals("Camera", shownNames(panel.getGrid()));
        panel.findViewById(R.id.blue_filter).performClick();
        // Clicking the active filter again clears it, and the full list in name order begins
        // Camera, Google, Mail.
        assertTrue(shownNames(panel.getGrid()).startsWith("Camera Google Mail"));
    }

    @Test
    public void colourLabelFiltersByItsTagAndContactsLabelListsContacts() throws Exception {
        // Maps the green label to the "work" tag, which only Notes has, and the gray label to
        // contacts, which needs the permission granted here.
        MiniModeView panel = openLauncher(true, "green.tag", "work", "gray.tag", "contacts");
        panel.findViewById(R.id.green_filter).performClick();
        assertEquals("Notes", shownNames(panel.getGrid()));
        panel.findViewById(R.id.gray_filter).performClick();
        assertEquals("Ada Lovelace", shownNames(panel.getGrid()));
    }

    // --- tags

    @Test
    public void tagDialogCreatesATagFromANameAndTaggedAppsGetIt() throws Exception {
        MiniModeView panel = openLauncher(false);
        // Row 1 is "Tag apps", as the menu listing at the end of the next test shows.
        tapRow(drawerMenu(panel), 1); // "Tag apps"
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Travel");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.idle();
        // The typed name is stored lower-cased, "Travel" becoming "travel", and the panel enters
        // tag mode with it selected.
        assertEquals("travel", panel.selectedTag);
        // In tag mode a tap on a row tags that app instead of launching it.
        shown(panel.getGrid(), "Mail").performClick();
        shown(panel.getGrid(), "Camera").performClick();
        assertEquals("travel", tagsOf("com.example.mail"));
        assertEquals("travel", tagsOf("com.example.camera"));
    }

    @Test
    public void tagModeTogglesAListedTagAndATagTakenOffEveryAppIsRemoved() throws Exception {
        MiniModeView panel = openLauncher(false);
        tapRow(drawerMenu(panel), 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup tags = dialog.findViewById(R.id.tag_list);
        // Only "work" exists, set on Notes by openLauncher, so the dialog lists one tag.
        assertEquals(1, tags.getChildCount());
        tags.getChildAt(0).findViewById(R.id.tag).performClick();
        assertEquals("work", panel.selectedTag);
        shown(panel.getGrid(), "Mail").performClick();
        assertEquals("work", tagsOf("com.example.mail"));
        // Tapping an app that already has the selected tag removes it, so each tap toggles.
        shown(panel.getGrid(), "Notes").performClick();
        assertEquals("", tagsOf("com.example.notes"));
        shown(panel.getGrid(), "Mail").performClick();
        assertEquals("", tagsOf("com.example.mail"));

        // No app carries "work" any more: leaving tag mode (the tick) takes it out of the drawer.
        assertTrue(menuRows(panel).contains("work"));
        // The drawer icon acts as the tick that leaves tag mode.
        panel.drawerIcon.performClick();
        // The unused tag leaves the menu after the main thread has idled, so this polls up to 100
        // times at 20 ms, about two seconds; menuRows idles on every check.
        for (int i = 0; i < 100 && menuRows(panel).contains("work"); i++) {
            Thread.sleep(20);
        }
        // Five fixed rows plus one with empty text remain, and no tag row.
        assertEquals("[Settings, Tag apps, Sort apps, Show hidden apps, Uninstall apps, ]", menuRows(panel));
    }

    /**
     * Reads only child views the RecyclerView has attached, so rows scrolled out of view would be
     * missing; the result is List.toString, for example "[Settings, Tag apps]".
     */
    private static String menuRows(MiniModeView panel) {
        LauncherTestSupport.idle();
        RecyclerView menu = drawerMenu(panel);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            rows.add(((TextView) menu.getChildAt(i).findViewById(R.id.menu_item)).getText().toString());
        }
        return rows.toString();
    }

    // --- results beyond apps

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a phone, a contact without a photo decodes to no bitmap
    public void contactInSearchResultsShowsALetterTileAndOpensPerContactAction() throws Exception {
        // The "text" action makes a tap on a contact start an SMS intent; contacts are loaded
        // because the permission is granted.
        MiniModeView panel = openLauncher(true, "contact_action", "text");
        EditText search = panel.findViewById(R.id.search_box);
        search.setText("a"); // typed: the first letter swaps in the search list, contacts included
        search.append("da");
        // No photo: the icon loader stores "empty" and the rebound icon is the letter tile.
        View ada = shown(panel.getGrid(), "Ada Lovelace");
        // The icon is rebound once the loader has stored its result, so the row is looked up again
        // on each poll of up to about two seconds.
        for (int i = 0; i < 100 && !(((ImageView) ada.findViewById(R.id.app_icon)).getDrawable() instanceof LetterTileDrawable); i++) {
            Thread.sleep(20);
            ada = shown(panel.getGrid(), "Ada Lovelace");
        }
        assertTrue(((ImageView) ada.findViewById(R.id.app_icon)).getDrawable() instanceof LetterTileDrawable);
        ada.performClick();
        Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        // 555-0199 is the number the fake provider marks as super-primary, so it is chosen over
        // 555-0100.
        assertEquals("smsto:555-0199", text.getDataString());

        // Changing the preference needs reloadPreferences before the next tap sees "view".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("contact_action", "view").commit();
        AppSwapApplication.getInstance().reloadPreferences();
        shown(panel.getGrid(), "Ada Lovelace").performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view URI ends with the contact id 7 from the fake provider.
        assertEquals("content://com.android.contacts/contacts/7", view.getDataString());
    }

    @Test
    public void queryIsHandedToMapsWazeTheStoreAndWebSearch() throws Exception {
        MiniModeView panel = openLauncher(false);
        EditText search = panel.findViewById(R.id.search_box);
        // Each pair is a label and the expected data string of its hand-off; null for Google means
        // a web search intent with the query in an extra is expected instead.
        String[][] expected = {
                {"Maps", "geo:0,0?q=pizza"}, {"Waze", "waze://?q=pizza"},
                {"Store", "market://search?q=pizza"}, {"Google", null},
        };
        for (String[] e : expected) {
            // The query is typed again on each round so every tap starts from the same search
            // text.
            search.setText("pizza");
            shown(panel.getGrid(), e[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // intent its own tap started.
            Intent handOff = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(e[0], handOff);
            if (e[1] != null) {
                assertEquals(e[1], handOff.getDataString());
            } else {
                assertEquals(Intent.ACTION_WEB_SEARCH, handOff.getAction());
                assertEquals("pizza", handOff.getStringExtra("query"));
            }
        }
    }
}
