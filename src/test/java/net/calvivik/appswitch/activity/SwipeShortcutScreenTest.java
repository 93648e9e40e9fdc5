/*
 * Robolectric tests of SwipeShortcutActivity, the screen that assigns apps to numbered swipe slots
 * on a start side and an end side, and tags to colour filters. setUp writes an app named "Mail"
 * and a tag "work" to the default Realm and empties both static slot arrays. Each test then builds
 * the activity, clicks or long-presses its views, and checks the view tags, the started Intent,
 * dialogs and preferences. A slot that holds an app carries that app's flattened ComponentName as
 * its view tag under R.id.chooser_package_id.
 */
package net.calvivik.appswitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.Realm;

import java.util.Arrays;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Swipe shortcuts screen (SwipeShortcutActivity). */
@RunWith(RobolectricTestRunner.class)
public class SwipeShortcutScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The one app used throughout; its flattened string is what the slot views and the "end.1"
     * preference are compared against.
     */
    private final ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");

    @Before
    public void setUp() {
        // The app record and the tag are committed before any activity is built, so the tag picker
        // in the second test has a "work" row at index 0.
        Realm realm = RealmManager.getDefaultRealm(app);
        RealmManager.beginTransaction(realm);
        AppRepository.findOrCreateApp(realm, mail.getPackageName(), mail.getClassName(), true, null).setName("Mail");
        realm.createObject(AppTag.class).setTag("work");
        RealmManager.commitTransaction(realm);
        RealmManager.closeRealm(realm);
        // The slot arrays are static, so they are emptied here; otherwise a slot filled by one
        // test would still be filled when the next test starts.
        Arrays.fill(AppItem.ShortcutManager.endShortcuts, null);
        Arrays.fill(AppItem.ShortcutManager.startShortcuts, null);
    }

    @Test
    public void slotsShowTheStoredAppsAndATapPicksAnApp() {
        // The slot is filled before the activity is built, so the screen shows it as soon as
        // setup() finishes.
        AppItem.ShortcutManager.endShortcuts[1] = mail;
        SwipeShortcutActivity screen = Robolectric.buildActivity(SwipeShortcutActivity.class).setup().get();
        assertEquals(mail.flattenToString(), screen.findViewById(R.id.end_1).getTag(R.id.chooser_package_id));
        assertNull(screen.findViewById(R.id.start_1).getTag(R.id.chooser_package_id));

        // Tapping an empty slot starts BootActivity to pick an app. The extra names the slot as
        // side and index, for example "start.1".
        screen.findViewById(R.id.start_1).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("start.1", pick.getStringExtra("swipeDestinationKey"));

        // the launcher stores the picked app in the slot and refreshes this screen
        AppItem.ShortcutManager.startShortcuts[1] = mail;
        // refreshIfVisible is static and takes no screen argument, yet the already-built screen
        // still shows the new start slot afterwards.
        SwipeShortcutActivity.refreshIfVisible();
        assertEquals(mail.flattenToString(), screen.findViewById(R.id.start_1).getTag(R.id.chooser_package_id));
    }

    @Test
    public void aColourLabelIsSetByPickingATagAndALongPressClearsIt() {
        // a premium user: the purchase recorded as PreferenceActivity keeps it
        app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean("premium", true).commit();
        // The premium flag is written before the build. The last test shows that without it a
        // filter tap leaves the label unchanged.
        SwipeShortcutActivity screen = Robolectric.buildActivity(SwipeShortcutActivity.class).setup().get();
        TextView blue = screen.findViewById(R.id.blue_filter);
        assertEquals(app.getString(R.string.choose_tag), blue.getText().toString());

        blue.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup tags = picker.findViewById(R.id.tag_list);
        // Clicking the tag view in row 0 picks "work". The label and the "blue.tag" preference
        // change together.
        tags.getChildAt(0).findViewById(R.id.tag).performClick();

        assertEquals("work", blue.getText().toString());
        assertEquals("work", prefs.getString("blue.tag", null));

        // A long press undoes the pick: the label goes back to the choose_tag string and the
        // preference is removed, so the read returns null.
        blue.performLongClick();
        assertEquals(app.getString(R.string.choose_tag), blue.getText().toString());
        assertNull(prefs.getString("blue.tag", null));
    }

    @Test
    public void aLongPressClearsASlot() {
        AppItem.ShortcutManager.endShortcuts[1] = mail;
        // The slot is set both in the static array and in the "end.1" preference, so the long
        // press can be checked against both.
        prefs.edit().putString("end.1", mail.flattenToString()).commit();
        SwipeShortcutActivity screen = Robolectric.buildActivity(SwipeShortcutActivity.class).setup().get();

        screen.findViewById(R.id.end_1).performLongClick();

        assertNull(AppItem.ShortcutManager.endShortcuts[1]);
        // Unlike the tag preference, a cleared slot is not removed; it is stored as ".none".
        assertEquals(".none", prefs.getString("end.1", null));
    }

    @Test
    public void unpaidOnlySlotOneOfEachSideIsSetTheOthersShowThePurchaseDialog() {
        // No premium flag is written in this test, so the screen runs as unpaid.
        SwipeShortcutActivity screen = Robolectric.buildActivity(SwipeShortcutActivity.class).setup().get();

        // Slot 0 starts no activity for an unpaid user; it shows a purchase dialog whose positive
        // button reads "$5".
        screen.findViewById(R.id.end_0).performClick();

        assertNull(shadowOf(screen).getNextStartedActivity());
        AlertDialog purchase = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(purchase);
        assertEquals("$5", purchase.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // An unpaid tap on a colour filter starts nothing and leaves the label as choose_tag.
        screen.findViewById(R.id.red_filter).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(app.getString(R.string.choose_tag), ((TextView) screen.findViewById(R.id.red_filter)).getText().toString());

        // Slot 1 stays open to unpaid users and starts the picker with the key "end.1".
        screen.findViewById(R.id.end_1).performClick();
        assertEquals("end.1", shadowOf(screen).getNextStartedActivity().getStringExtra("swipeDestinationKey"));
    }
}
