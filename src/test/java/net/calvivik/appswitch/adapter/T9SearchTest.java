/*
 * Tests T9Search.filterApps against AppItems built from Realm records. search() collects the names
 * of the matches in the order they were found. The test switches the default locale to ru-RU, so
 * the original locale is saved at construction and restored in tearDown.
 */
package net.calvivik.appswitch.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.t9.T9Search;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T9: digits find apps by the letters of their keys (alpha, and cyrillic in a cyrillic locale). */
@RunWith(RobolectricTestRunner.class)
public class T9SearchTest {

    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Restores the default locale so ru-RU does not carry into later tests.
        Locale.setDefault(locale);
    }

    private static List<AppItem> apps(String... names) {
        Realm realm = RealmManager.getDefaultRealm(RuntimeEnvironment.getApplication());
        List<AppItem> apps = new ArrayList<>();
        RealmManager.beginTransaction(realm);
        for (String name : names) {
            // Giving each package name the list's current size yields distinct packages p.0, p.1
            // and so on, while all share the class p.Main.
            AppInstalled installed = AppRepository.findOrCreateApp(realm, "p." + apps.size(), "p.Main", true, null);
            installed.setName(name);
            AppItem item = new AppItem(installed);
            // The string representation is rebuilt after the name is set, before the item is
            // searched.
            item.updateStringRepresentation();
            apps.add(item);
        }
        RealmManager.commitTransaction(realm);
        return apps;
    }

    private List<String> search(String digits, List<AppItem> apps) {
        List<AppItem> found = new ArrayList<>();
        new T9Search().filterApps(context, digits, apps, found);
        List<String> names = new ArrayList<>();
        for (AppItem app : found) names.add(app.name);
        return names;
    }

    @Test
    public void digitsMatchKeypadLetters() {
        List<AppItem> apps = apps("Maps", "Gmail", "Camera", "Почта");
        // one letter: only at the start of a name; two or more: anywhere in it
        assertEquals(Arrays.asList("Maps"), search("6", apps));
        // Worked example: 2 is a/b/c and 4 is g/h/i. Two digits may match anywhere in a name, so
        // they match "ai" inside Gmail, and t9Query records those letters.
        assertEquals(Arrays.asList("Gmail"), search("24", apps));
        assertEquals("ai", apps.get(1).t9Query);
        // 0 carries no letters, so nothing matches.
        assertTrue(search("0", apps).isEmpty());

        // a cyrillic locale uses the cyrillic keys (with the latin ones) once t9_lang says so
        Locale.setDefault(new Locale("ru", "RU"));
        // The ru-RU locale alone does not enable the cyrillic keys.
        assertEquals(Arrays.asList(), search("5", apps));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("t9_lang", "cyrillic").commit();
        // With t9_lang set to "cyrillic", "5" finds Почта while "6" still finds Maps by its latin
        // letters.
        assertEquals(Arrays.asList("Почта"), search("5", apps));
        assertEquals(Arrays.asList("Maps"), search("6", apps));
    }
}
