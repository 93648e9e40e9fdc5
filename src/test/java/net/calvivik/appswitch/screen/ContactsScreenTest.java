/*
 * Stores three contacts in Realm, opens ContactsActivity, and checks the order of the list, the
 * intent a tap starts, and the recent-contact ids saved when the screen pauses. Contacts are
 * AppInstalled rows flagged as contacts, with a phone number and an activity name derived from the
 * id. The list fills only after the main looper runs, so the test idles it in a bounded loop until
 * three rows are laid out.
 */
package net.calvivik.appswitch.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ContactsActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.RealmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ContactsActivity: lists the stored contacts, most recent first, and saves the recent ones on pause. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    /**
     * lastContacted sets each contact's place in the list: larger values come first.
     */
    private static void addContact(Realm realm, String id, String name, long lastContacted) {
        AppInstalled contact = realm.createObject(AppInstalled.class);
        contact.setPackageId(id);
        contact.setName(name);
        contact.setContact(true);
        contact.setPhoneNumber("555-01" + id);
        // The activity name is the phone number followed by a comma.
        contact.setActivityName("555-01" + id + ",");
        contact.setLastTimeContacted(lastContacted);
    }

    /**
     * Joins the text1 label of each laid-out row with single spaces, so the three rows read as a
     * string such as Bob Cid Ann.
     */
    private static String texts(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void listsContactsAndSavesTheRecentOnesOnPause() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The contacts permission is granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppSwapApplication.contactAction = "call";
        Realm realm = RealmManager.getDefaultRealm(app);
        RealmManager.beginTransaction(realm);
        addContact(realm, "1", "Ann", 100);
        addContact(realm, "2", "Bob", 300);
        addContact(realm, "3", "Cid", 200);
        RealmManager.commitTransaction(realm);
        // The transaction is committed and this realm closed before the activity is built.
        RealmManager.closeRealm(realm);

        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.drawer_menu);
        // Tries at most 100 times with 20 ms pauses, about two seconds, until the adapter is set
        // and three rows are laid out.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getChildCount() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Most recent first: Bob at 300, Cid at 200, Ann at 100.
        assertEquals("Bob Cid Ann", texts(list));

        // tapping Ann reaches her and moves her up
        View ann = list.getChildAt(2);
        long now = SystemClock.uptimeMillis();
        float x = ann.getLeft() + ann.getWidth() / 2f;
        float y = ann.getTop() + ann.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent reached = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reached.getAction());
        // The started intent views the contact whose id is 1, Ann's.
        assertEquals("content://com.android.contacts/contacts/1", reached.getDataString());

        controller.pause();
        // After the tap, pausing stores 1,2,3: Ann, whose tap moved her up, then Bob and Cid in
        // their earlier order.
        assertEquals("1,2,3", app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getString("recent_contacts", null));
    }
}
