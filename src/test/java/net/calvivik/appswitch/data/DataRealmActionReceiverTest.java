/*
 * Works on a Realm from RealmTestBase that holds a games category with two apps, pkg.alpha and
 * pkg.bravo, and a hidden Work tag pinned at 4. The tests tag apps through
 * AppSwapApplication.tagApps, hide apps inside a transaction, and post tag-refresh and sort
 * requests to RealmActionReceiver. After each step the main looper is idled, so the posted work
 * and Realm change notices run before the counts, pins and hidden flags are read back.
 */
package net.calvivik.appswitch.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hiding, pinning and tagging through RealmActionReceiver change the rows, the list and the counts. */
@RunWith(RobolectricTestRunner.class)
public class DataRealmActionReceiverTest extends RealmTestBase {

    /**
     * The Realm objects set here stay bound to realm, so they show later writes without being
     * queried again.
     */
    private AppSwapApplication app;
    private AppCategory games;
    private AppInstalled alpha;
    private AppInstalled bravo;

    @Before
    public void setUp() {
        app = (AppSwapApplication) RuntimeEnvironment.getApplication();
        // All of the setup writes happen in one transaction.
        RealmManager.beginTransaction(realm);
        games = realm.createObject(AppCategory.class);
        games.setCategory("games");
        // games starts at pin position -1, so the positions asserted later can only come from a
        // sort request.
        games.setPinPosition(-1);
        alpha = AppRepository.findOrCreateApp(realm, "pkg.alpha", "pkg.alpha.Main", true, null);
        alpha.setCategory(games);
        bravo = AppRepository.findOrCreateApp(realm, "pkg.bravo", "pkg.bravo.Main", true, null);
        bravo.setCategory(games);
        // The Work tag is the old row whose pin 4 and hidden flag the rebuilt tag must keep in the
        // first test.
        AppTag oldTag = realm.createObject(AppTag.class);
        oldTag.setTag("Work");
        oldTag.setPinPosition(4);
        oldTag.setHidden(true);
        RealmManager.commitTransaction(realm);
    }

    private void hide(AppInstalled installed) {
        // As the grid's "hide" menu entry does it.
        RealmManager.beginTransaction(realm);
        installed.setHidden(true);
        RealmManager.commitTransaction(realm);
    }

    /**
     * Builds a sort-menu row that names either a category or a tag, with the hidden flag that row
     * carries.
     */
    private static MenuAdapter.Item item(String category, String tag, boolean hidden) {
        MenuAdapter.Item item = new MenuAdapter.Item();
        item.category = category;
        item.tag = tag;
        item.hidden = hidden;
        return item;
    }

    @Test
    public void tagsBroadcastRecountsTagsAndCategoriesWithoutHiddenApps() {
        // Entries take the package/activity form; both apps get the tag work.
        app.tagApps(Arrays.asList("pkg.alpha/pkg.alpha.Main", "pkg.bravo/pkg.bravo.Main"), "work");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("work", realm.where(AppTag.class).findFirst().getTag());
        assertEquals(2, realm.where(AppTag.class).findFirst().getTagged());
        // games counts both apps as installed before either is hidden.
        assertEquals(2, games.getInstalled());

        hide(bravo);
        // After bravo is hidden, the refresh recounts: the tag and the category both drop from 2
        // to 1, because hidden apps are not counted.
        RealmActionReceiver.requestTagsRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        List<AppTag> tags = RealmActionReceiver.getTags(realm);
        assertEquals(1, tags.size());
        assertEquals(1, tags.get(0).getTagged());
        assertEquals(1, games.getInstalled());
        // The rebuilt tag keeps the pin position and hidden flag of the old one.
        assertEquals(4, tags.get(0).getPinPosition());
        assertTrue(tags.get(0).isHidden());
    }

    @Test
    public void hiddenAppLeavesTheListAndTheListenerIsTold() {
        // sortMode is a static field of AppSwapApplication and is set before the list is built.
        AppSwapApplication.sortMode = "alpha";
        AppList.AppListLoader loader = new AppList.AppListLoader();
        loader.hiddenFilter = false;
        AppList list = loader.buildList();
        shadowOf(Looper.getMainLooper()).idle(); // the notices of the setup's own writes
        final List<Object> updates = new ArrayList<>();
        RealmChangeListener<RealmResults<AppInstalled>> listener = new RealmChangeListener<RealmResults<AppInstalled>>() {
            @Override
            public void onChange(RealmResults<AppInstalled> results) {
                updates.add(results);
            }
        };
        AppList.setUpdateListener(listener);
        list.listen(); // as the grid's adapter does: the list shown forwards its changes
        assertEquals(2, list.size());

        hide(bravo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.size());
        // Hiding bravo drops the list from 2 to 1 and produces exactly one notice to the listener.
        assertEquals(1, updates.size());
    }

    @Test
    public void sortMenuBroadcastStoresPinsAndHiddenFlags() {
        app.tagApps(Arrays.asList("pkg.alpha/pkg.alpha.Main"), "work");
        shadowOf(Looper.getMainLooper()).idle();

        // The list order gives the pin positions: work first gets 0 and games second gets 1, each
        // taking the hidden flag of its row.
        RealmActionReceiver.requestSort(new ArrayList<>(Arrays.asList(
                item(null, "work", false), item("games", null, true))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, realm.where(AppTag.class).equalTo("tag", "work").findFirst().getPinPosition());
        assertFalse(realm.where(AppTag.class).equalTo("tag", "work").findFirst().isHidden());
        assertEquals(1, games.getPinPosition());
        assertTrue(games.isHidden());
    }

    @Test
    public void sortMenuWithAnUnknownTagKeepsTheOtherPositions() {
        // The unknown tag gone at index 1 changes nothing, while games at index 0 still gets pin 0
        // and the hidden flag.
        RealmActionReceiver.requestSort(new ArrayList<>(Arrays.asList(
                item("games", null, true), item(null, "gone", false))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, games.getPinPosition());
        assertTrue(games.isHidden());
    }
}
