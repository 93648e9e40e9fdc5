/*
 * Checks that ContactLoaderService stores the phone's contacts as Realm rows, reloads them after a
 * change notification, and passes a contact's photo to the icon loader. FakeContacts answers every
 * contacts query with one contact whose name, update time and photo live in static fields. setUp
 * registers the provider and grants the permission, and the After method restores those fields so
 * later tests, including the launcher screen test, read the same contact. Loads go through
 * QuedIntentService.schedule and QueueRunner.runAll.
 */
package net.calvivik.appswitch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.support.LauncherTestSupport;
import net.calvivik.appswitch.support.QueueRunner;
import net.calvivik.appswitch.support.RealmTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Contacts: the phone's contacts are mirrored, and a change to them reloads them. */
@RunWith(RobolectricTestRunner.class)
public class ContactLoaderServiceTest extends RealmTestBase {

    /** The contacts provider of the phone: one contact, whose name and update time a test can change. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Static so a test can change the contact between loads; the values here are the ones
         * restoreContacts puts back.
         */
        static String name = "Ada Lovelace";
        static long updated = 1000L;
        /** The contact's photo, when it has one. */
        static byte[] photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The contacts list query gets one row: id "7", has a phone number, a last-contacted
            // time and the current update time.
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME,
                        Contacts.HAS_PHONE_NUMBER, Phone.LAST_TIME_CONTACTED, Phone.CONTACT_LAST_UPDATED_TIMESTAMP});
                cursor.addRow(new Object[] {"7", name, "1", 1_700_000_000_000L, updated});
                return cursor;
            }
            // Photo queries are told apart by a path ending in the photo directory, and are
            // answered only when a photo is set.
            if (photo != null && uri.getPath().endsWith("/" + Contacts.Photo.CONTENT_DIRECTORY)) {
                MatrixCursor cursor = new MatrixCursor(new String[] {Contacts.Photo.PHOTO});
                cursor.addRow(new Object[] {photo});
                return cursor;
            }
            // Any other URI is answered as a phone query; numbers come back only when the first
            // selection argument is id "7", so a null or other argument gives an empty cursor.
            MatrixCursor phones = new MatrixCursor(new String[] {Phone.NUMBER, Phone.IS_SUPER_PRIMARY});
            if (args != null && "7".equals(args[0])) {
                phones.addRow(new Object[] {"555-0100", 0});
                // The second number is marked super-primary, which is why the contact's stored
                // phone number is 555-0199.
                phones.addRow(new Object[] {"555-0199", 1});
            }
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf(QueueRunner.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ReflectionHelpers.setStaticField(ContactLoaderService.class, "contactObserverRegistered", false);
    }

    /** Other tests read the same contact. */
    @After
    public void restoreContacts() {
        FakeContacts.name = "Ada Lovelace";
        FakeContacts.updated = 1000L;
        FakeContacts.photo = null;
    }

    /**
     * Contact rows are looked up by the contact id "7"; exactly one row is required, so a reload
     * that duplicated the contact would fail here.
     */
    private AppInstalled contact() {
        List<AppInstalled> rows = QueueRunner.rows(realm, "7");
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void contactsAreLoadedAndReloadedWhenTheyChange() throws Exception {
        QueuedIntentService.schedule(ContactLoaderService.class);
        QueueRunner.runAll();

        AppInstalled ada = contact();
        assertTrue(ada.isContact());
        assertEquals("Ada Lovelace", ada.getName());
        assertEquals("555-0199", ada.getPhoneNumber());
        // Every number is kept in cursor order, each followed by a comma.
        assertEquals("555-0100,555-0199,", ada.getActivityName());
        assertEquals(1_700_000_000_000L, ada.getLastTimeContacted());
        assertEquals("contacts", ada.getCategory().getCategory());

        // A change to the contacts schedules a reload of the changed ones, a second later.
        ContactLoaderService.registerContactObserver(QueueRunner.app());
        FakeContacts.name = "Ada King";
        FakeContacts.updated = 2000L;
        QueueRunner.app().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        // The reload is scheduled one second after the change, so the main looper clock is moved
        // on by that much before the queue runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        QueueRunner.runAll();

        assertEquals("Ada King", contact().getName());
        // The stored update time follows the provider's value, 1000 becoming 2000.
        assertEquals(2000L, contact().getLastTimeUpdated());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aContactsPhotoReachesTheIconCallback() throws Exception {
        // A 16 by 16 solid red bitmap is encoded as PNG so the provider serves real image bytes.
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        FakeContacts.photo = png.toByteArray();
        QueuedIntentService.schedule(ContactLoaderService.class);
        QueueRunner.runAll();

        // A one-element array lets the lambda hand the icon back to the test.
        final BitmapDrawable[] received = new BitmapDrawable[1];
        AppIconLoader.loadIntoCallback(QueueRunner.app(), new AppItem(contact()), icon -> received[0] = icon);
        // The icon is delivered once the serial worker thread has been idled.
        LauncherTestSupport.idleSerialThread();

        Bitmap icon = received[0].getBitmap();
        // The centre pixel being red shows the photo bytes, not a generated tile, reached the
        // callback.
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }
}
