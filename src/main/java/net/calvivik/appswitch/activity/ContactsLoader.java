/*
 * Builds the contacts list off the main thread, when run through ContactsLoadTask. It wraps each
 * stored record flagged as a contact in an AppItem, sorts them, and posts a new ContactsAdapter to
 * the activity's list on the main thread.
 */
package net.calvivik.appswitch.activity;

import android.content.Context;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RecentAppsStore;
import net.calvivik.appswitch.util.Threads;

/**
 * Reads the contacts ContactLoaderService stored, the ones saved as recent first (in their saved
 * order), then the others by last contact time, and hands them to ContactsActivity's list on the main
 * thread.
 */
final class ContactsLoader implements Runnable {
    private final ContactsActivity activity;

    ContactsLoader(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Context context = activity.getApplicationContext();
        final List<String> recent = RecentAppsStore.load(context);
        final ArrayList<AppItem> contacts = new ArrayList<>();
        // The realm is closed in the finally block, so it is released even when the query throws.
        Realm realm = RealmManager.getDefaultRealm(context);
        try {
            for (AppInstalled installed : realm.where(AppInstalled.class).equalTo("contact", true).findAll()) {
                contacts.add(new AppItem(installed));
            }
        } finally {
            RealmManager.closeRealm(realm);
        }
        Collections.sort(contacts, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                // indexOf gives the position in the saved recent list, or -1 when the package id
                // is not there.
                int ra = recent.indexOf(a.packageId);
                int rb = recent.indexOf(b.packageId);
                // Recent contacts sort first and keep their saved order. With recent [x, y], x (0)
                // comes before y (1), and y comes before any contact at -1.
                if (ra != rb) {
                    if (ra < 0) return 1;
                    if (rb < 0) return -1;
                    return ra < rb ? -1 : 1;
                }
                // Equal ranks mean both are absent or share an id. These fall back to last contact
                // time, newest first, so 500 sorts before 300.
                long ta = a.installed.getLastTimeContacted();
                long tb = b.installed.getLastTimeContacted();
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
        Threads.postToMain(new Runnable() {
            @Override
            public final void run() {
                // The activity's list may be gone by the time this runs. The loaded contacts are
                // then dropped.
                if (activity.drawerMenu != null) {
                    activity.drawerMenu.setAdapter(new ContactsAdapter(contacts));
                }
            }
        });
    }
}
