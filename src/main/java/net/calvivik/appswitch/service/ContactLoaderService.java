/*
 * Copies the device contacts that have phone numbers into Realm as AppInstalled entries flagged as
 * contacts, all under a shared "contacts" category. doWork first reads every contact row and its
 * phone rows into a list of ContactInfo with no transaction open. It then applies the whole list
 * in one Realm transaction, creating or updating entries and deleting stored contact entries whose
 * IDs no longer appear in the provider. Only after a successful commit does it set a preference
 * flag and ask RealmActionReceiver to refresh. registerContactObserver attaches a debounced
 * content observer that schedules this service whenever the contacts provider reports a change.
 */
package net.calvivik.appswitch.service;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppCategory;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;

public class ContactLoaderService extends QueuedIntentService {
    private final static String TAG = "ContactLoaderService";

    /**
     * Process-wide guard that lets registerContactObserver attach its observer at most once;
     * nothing here ever resets it, so the observer stays for the life of the process.
     */
    private static boolean contactObserverRegistered = false;

    public ContactLoaderService() {
        super(TAG);
    }

    @Override
    protected final String getTag() {
        return TAG;
    }

    @Override
    protected final String getName() {
        return "Contact loading";
    }

    @Override
    protected final boolean shouldHandle(Intent intent) {
        // Accepts only intents whose action is exactly the reload action; a null intent or any
        // other action is refused.
        return intent != null && TextUtils.equals("ContactLoaderService.ACTION_RELOAD", intent.getAction());
    }

    @Override
    protected final void doWork(Intent intent) {
        // Don't do anything if we don't have the permission
        if (! PermissionUtils.hasReadPermission(this)) return;

        // We can reload all contacts if we want, or just ones that were changed
        boolean reloadAll = intent != null && TextUtils.equals("ContactLoaderService.ACTION_RELOAD", intent.getAction());

        // Open our own instance of Realm
        Realm realm = RealmManager.getDefaultRealm(AppSwapApplication.getInstance());
        // Everything below runs inside this try, so any failure is logged and the Realm opened
        // above is still closed in the finally block.
        try {
            // Get our contacts
            Cursor people = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);

            // Nothing found, maybe missing permission?
            if (people == null) return;

            // We are going to protect against going over an arbitrary number of contacts
            if (people.getCount() > 5000) {
                // Nag the user if toomanycontacts is false
                if (!getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("toomanycontacts", false)) {
                    // Mark the nagging as done
                    getSharedPreferences("App", Context.MODE_PRIVATE).edit().putBoolean("toomanycontacts", true).commit();
                    // Runs only once, because the flag committed just above keeps later runs out
                    // of this branch.
                    AppSwapApplication.logEvent("debug", "toomanycontacts", "" + people.getCount());
                    AppSwapApplication application = AppSwapApplication.getInstance();
                    UiUtils.showToast(application, R.string.too_many_contacts);
                }
                // Whether or not the user was warned, more than 5000 rows means nothing is loaded
                // and the stored contacts are left untouched.
                people.close();
                return;
            }

            // We're gonna process the cursor and cache all the results here
            // and build our Reamls only once we're done
            List<ContactInfo> contacts = new ArrayList<>();

            // Ensures the repository singleton is initialized
            AppRepository repository = AppRepository.InstanceHolder.instance;

            // Existing contacts; those no longer found will be removed
            List<AppInstalled> oldContacts = realm.where(AppInstalled.class).equalTo("status", 0).equalTo("contact", true).findAll().sort("index");
            // Indexes stored contact entries by packageId, which holds the provider contact _ID;
            // each ID met in the cursor is removed below, so whatever remains afterwards belongs
            // to contacts that are gone.
            Map<String, AppInstalled> oldContactsMap = new HashMap<>(oldContacts.size());
            for (AppInstalled old : oldContacts) {
                oldContactsMap.put(old.getPackageId(), old);
            }

            int i = 0;

            while (people.moveToNext()) {
                // Progress notification
                if (progressBuilder != null) {
                    // Uses the counter before it is incremented, so the first row reports 0 of the
                    // total count.
                    progressBuilder.setProgress(people.getCount(), i, false);

                    notify(TAG, getNotificationId(), progressBuilder.build());
                }
                i++;

                final String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));

                // Done before the empty-ID check; it only marks this ID as still present so its
                // stored entry is not deleted.
                oldContactsMap.remove(contactId);

                if (contactId == null || contactId.equals("")) {
                    AppSwapApplication.logEvent("debug", "contactisnull", contactId);
                    continue;
                }


                // We will keep those for comparison against our calculated time stamp
                long lastContacted = people.getLong(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED));
                // Both timestamps are read with getLong; lastUpdated is later compared with the
                // stored value to skip contacts that have not changed.
                long lastUpdated = people.getLong(people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP));

                final String name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed; contacts without a number
                // produce no ContactInfo and are never written.
                if (Integer.parseInt(people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    StringBuilder sb = new StringBuilder();

                    String primary = null;
                    String notPrimary = null;

                    // Query their phone numbers now
                    Cursor phones = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[] { contactId }, null);

                    // The first super-primary number becomes primary and the first other number
                    // becomes notPrimary, while every number, in cursor order, is appended with a
                    // trailing comma.
                    while (phones.moveToNext()) {
                        String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        int is_primary = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));

                        if (is_primary != 0) {
                            if (primary == null) {
                                primary = number;
                            }
                        } else {
                            if (notPrimary == null) {
                                notPrimary = number;
                            }
                        }
                        sb.append(number).append(",");
                    }
                    phones.close();

                    // A single row with an empty number yields just "," and is skipped. Example:
                    // rows "555" (not primary) then "123" (super primary) give activityName
                    // "555,123," and phoneNumber "123".
                    if (sb.length() > 1) {
                        ContactInfo contact = new ContactInfo();
                        contact.id = contactId;
                        contact.name = name;
                        contact.lastTimeContacted = lastContacted;
                        contact.lastTimeUpdated = lastUpdated;
                        // Falls back to the first non-primary number when no number is super
                        // primary.
                        contact.phoneNumber = primary != null ? primary : notPrimary;
                        contact.activityName = sb.toString();
                        contacts.add(contact);
                    }
                }
            }

            // Close the cursor as soon as possible
            people.close();

            // We got all the data, now go and convert in real apps!
            RealmManager.beginTransaction(realm);
            // On any failure the transaction is cancelled and the exception rethrown to the outer
            // catch, so no partial set of changes is committed and the preference flag and refresh
            // calls below are skipped.
            try {
                // Add/update all contacts
                for (ContactInfo contact : contacts) {
                    // Looks the entry up by packageId, the same key used in oldContactsMap.
                    AppInstalled newContact = realm.where(AppInstalled.class).equalTo("packageId", String.valueOf(contact.id)).findFirst();

                    if (newContact == null) {
                        // Brand new
                        newContact = realm.createObject(AppInstalled.class);
                        newContact.setPackageId(String.valueOf(contact.id));
                    } else {
                        // Exists already, has it changed ?
                        if (!reloadAll &&
                            (contact.lastTimeUpdated == Integer.MIN_VALUE ||
                            newContact.getLastTimeUpdated() == contact.lastTimeUpdated)) {
                            // Without reloadAll, an existing entry is left as it is when its
                            // update timestamp matches the stored one or equals Integer.MIN_VALUE;
                            // brand-new entries are always filled in.
                            continue;
                        }
                    }

                    // The shared "contacts" category is created on first use; its installed
                    // counter goes up once for each contact written in this pass, updates of
                    // existing entries included.
                    AppCategory category = AppRepository.findCategory(realm, "contacts", null);
                    if (category == null) {
                        category = realm.createObject(AppCategory.class);
                        category.setCategory("contacts");
                        category.setInstalled(1);
                    } else {
                        category.setInstalled(category.getInstalled() + 1);
                    }

                    newContact.setCategory(category);
                    newContact.setContact(true);
                    newContact.setName(contact.name);
                    newContact.setLastTimeContacted(contact.lastTimeContacted);
                    newContact.setLastTimeUpdated(contact.lastTimeUpdated);
                    newContact.setPhoneNumber(contact.phoneNumber);
                    newContact.setActivityName(contact.activityName);

                    // The AppItem wraps the Realm object, so updateStringRepresentation and the
                    // icon load run while the transaction is still open.
                    AppItem appItem = new AppItem(newContact);

                    appItem.updateStringRepresentation();

                    // Load the icon of this contact
                    AppIconLoader.loadIntoCallback(this, appItem, null);
                }

                // Now remove all contacts we no longer have...
                if (oldContactsMap.size() > 0) {
                    // Leftover entries are deleted in the same transaction as the updates, so both
                    // are committed together or not at all.
                    for (AppInstalled old : oldContactsMap.values()) {
                        old.deleteFromRealm();
                    }
                }

                // Done ? Then commit
                RealmManager.commitTransaction(realm);
            } catch (Exception e) {
                RealmManager.cancelTransaction(realm);
                throw e;
            }

            // Reached only after a successful commit; the flag records that contacts have been
            // loaded at least once.
            getSharedPreferences("DEVICE", Context.MODE_PRIVATE).
                    edit().
                    putBoolean("contacts_has_been_loaded", true).
                    apply();

            // Notifies RealmActionReceiver only after the commit, so any refresh it triggers
            // happens after the new data is saved.
            RealmActionReceiver.markDataChanged();

            RealmActionReceiver.requestRefresh(this);

            RealmActionReceiver.requestTagsRefresh();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        } finally {
            // Runs on every path, including the early returns for a null cursor or too many
            // contacts.
            RealmManager.closeRealm(realm);
        }
    }

    // Contact data read from the contacts provider
    private static final class ContactInfo {
        /**
         * Provider contact _ID, later stored as the entry's packageId.
         */
        public String id;
        public String name;
        public long lastTimeContacted;
        public long lastTimeUpdated;
        public String phoneNumber;
        /**
         * Comma-joined list of every number of the contact, stored in the entry's activityName.
         */
        public String activityName;
    }

    /**
     * Calls after the first do nothing, because contactObserverRegistered is set before the
     * observer is attached.
     */
    public static void registerContactObserver(Context context) {

        // Register our contact observer only once
        if (! contactObserverRegistered) {
            contactObserverRegistered = true;

            context.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, false,
                    new ContentObserver(Threads.getMainHandler()) {
                        @Override
                        public boolean deliverSelfNotifications() {
                            return super.deliverSelfNotifications();
                        }

                        @Override
                        public void onChange(boolean selfChange) {
                            // Forwards to the two-argument callback so both delivery paths share
                            // the same debounce.
                            onChange(selfChange, null);
                        }

                        // A single Runnable instance per observer, so removeFromMain can cancel
                        // exactly the reload still pending.
                        private Runnable reloadTask = new Runnable() {
                            @Override
                            public void run() {
                                // (Re)load the contacts that have changed
                                QueuedIntentService.schedule(ContactLoaderService.class, null, null, false);
                            }
                        };

                        // Debounce: each change cancels the pending reload and posts it again 1000
                        // ms later. Example: changes at 0, 400 and 900 ms lead to one reload at
                        // 1900 ms.
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            // Drop any reload still pending
                            Threads.removeFromMain(reloadTask);

                            // Schedule new call in 1sec
                            Threads.postToMainDelayed(reloadTask, 1000);
                        }
                    });
        }
    }
}
