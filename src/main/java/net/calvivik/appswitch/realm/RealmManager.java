/*
 * Wraps realm access for the app. init builds two configurations, default.realm and
 * directory.realm, that share one schema version and migration, and it must run before either
 * getter is used. The open, close, begin, commit and cancel wrappers keep running counts of open
 * realms and open transactions. They log each change with a thread tag and publish both counts as
 * Crashlytics keys. When trackOpenRealms is set, each opened realm is stored with an exception
 * captured at opening, so an instance returned again before closeRealm logs where it was first
 * opened. The counts balance only if every open goes through closeRealm and every begin through
 * exactly one commit or cancel.
 */
package net.calvivik.appswitch.realm;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.ThreadTag;

/**
 * Convenience class to track transactions, get logged information.
 */
public final class RealmManager {

    /**
     * When enabled, opening and closing realms and transactions are logged.
     */
    private static boolean loggingEnabled = true;

    /**
     * When enabled, open realms are tracked to report those opened again before being closed.
     */
    private static boolean trackOpenRealms = false;

    /**
     * Keep track of open realms, only when trackOpenRealms is enabled.
     */
    private final static Hashtable<Realm, RealmDebugException> openRealms = new Hashtable<>();
    /**
     * Weak keys let an entry disappear once its realm is no longer referenced elsewhere.
     */
    private final static WeakHashMap<Realm, String> realmLabels = new WeakHashMap<>();

    /**
     * Both counters change only while loggingEnabled is set. They count calls made through this
     * class, not the realm's own instances.
     */
    private static AtomicInteger transactionCount = new AtomicInteger(0);
    private static AtomicInteger realmCount = new AtomicInteger(0);

    /**
     * The zero-length array serves only as the monitor for updates to openRealms and realmLabels.
     */
    private final static int[] lock = new int[0];

    private static RealmConfiguration defaultConfig;
    private static RealmConfiguration directoryConfig;

    public static void init(Application application) {

        // Realm.init has to run before the configuration builders below are used.
        Realm.init(application);

        // Both configurations use schema version 100 and an AppRealmMigration, so opening an older
        // file of either realm runs the same migration.
        defaultConfig = new RealmConfiguration.Builder().name("default.realm")
                .migration(new AppRealmMigration())
                .schemaVersion(100L).build();
        directoryConfig = new RealmConfiguration.Builder().name("directory.realm")
                .migration(new AppRealmMigration())
                .schemaVersion(100L).build();

    }

    public static void deleteDefaultRealmFiles(Context context) {
        deleteRealmFiles(context, "default.realm");
    }

    /**
     * Removes the realm file and its .lock, .log_a, .log_b and .log companions. Missing files are
     * skipped, and a failed delete is ignored.
     */
    public static void deleteRealmFiles(Context context, String realmName) {
        List<File> files = Arrays.asList(
                new File(context.getFilesDir(), realmName),
                new File(context.getFilesDir(), realmName + ".lock"),
                new File(context.getFilesDir(), realmName + ".log_a"),
                new File(context.getFilesDir(), realmName + ".log_b"),
                new File(context.getFilesDir(), realmName + ".log"));
        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Convenience method. Use instead of Realm.getInstance( context ).
     */
    public static Realm getDefaultRealm(Context context) {
        // defaultConfig stays null until init runs. The context only appears in the log text.
        Realm realm = Realm.getInstance(defaultConfig);

        if (loggingEnabled) {
            if (trackOpenRealms) {
                synchronized (lock) {
                    // Realm returns its cached instance for repeated opens on one thread. A hit
                    // here therefore means an earlier open was never passed to closeRealm, and the
                    // logged exception carries that earlier stack trace.
                    if (openRealms.containsKey(realm)) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.setString("from", "getInstance(" + context + ")");
                            Crashlytics.setInt("counter", realmCount.intValue());
                            ExceptionLogger.log(openRealms.get(realm));
                        }
                    }
                    // The entry is replaced, so only the most recent opening of this instance is
                    // remembered.
                    openRealms.put(realm, new RealmDebugException("default"));
                    realmLabels.put(realm, realm.toString());
                }
            }

            // The incremented value includes this open; the third open still counted logs "Open
            // default realm 3".
            String msg = "Open default realm " + realmCount.incrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }

        return realm;
    }

    /**
     * Convenience method. Use instead of Realm.getInstance( context ).
     */
    public static Realm getDirectoryRealm(Context context) {
        // Same flow as getDefaultRealm, but uses directoryConfig and labels its entries
        // "directory.realm".
        Realm realm = Realm.getInstance(directoryConfig);

        if (loggingEnabled) {
            if (trackOpenRealms) {
                synchronized (lock) {
                    if (openRealms.containsKey(realm)) {
                        if (Fabric.isInitialized()) {
                            Crashlytics.setString("from", "getInstance(" + context + ", directory.realm)");
                            Crashlytics.setInt("counter", realmCount.intValue());
                            ExceptionLogger.log(openRealms.get(realm));
                        }
                    }
                    openRealms.put(realm, new RealmDebugException("directory.realm"));
                    realmLabels.put(realm, realm.toString());
                }
            }

            String msg = "Open directory.realm realm " + realmCount.incrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }

        return realm;
    }

    /**
     * Closes specified realm, logs event.
     *
     * @param realm The realm to close.
     */
    public static void closeRealm(Realm realm) {

        if (loggingEnabled) {
            if (trackOpenRealms) {
                synchronized (lock) {
                    // One closeRealm removes the tracking entry even when the same cached instance
                    // was opened more than once.
                    openRealms.remove(realm);
                    realmLabels.remove(realm);
                }
            }

            // The counter is decremented and logged before realm.close, so the log entry appears
            // even if close throws.
            String msg = "Close realm " + realmCount.decrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }

        realm.close();
    }

    /**
     * Starts a transaction, logs event.
     *
     * @param realm The realm to start transaction.
     */
    public static void beginTransaction(Realm realm) {
        if (loggingEnabled) {
            // The count is incremented before beginTransaction, so the logged number is the depth
            // including this transaction.
            String msg = "beginTransaction " + transactionCount.incrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }
        realm.beginTransaction();
    }

    /**
     * Commits transaction, logs event.
     *
     * @param realm Started to commit transaction on this realm.
     */
    public static void commitTransaction(Realm realm) {
        if (loggingEnabled) {
            // Commit and cancel both decrement the counter, so the count returns to its earlier
            // value only when each begin is matched by exactly one of them.
            String msg = "commitTransaction " + transactionCount.decrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }

        realm.commitTransaction();
    }

    /**
     * Cancels transaction, logs event.
     *
     * @param realm Started to cancel transaction on this realm.
     */
    public static void cancelTransaction(Realm realm) {
        if (loggingEnabled) {
            String msg = "cancelTransaction " + transactionCount.decrementAndGet() + " " + realm;
            Crashlytics.log(ThreadTag.threadTag() + msg);
            Crashlytics.setInt("realms", realmCount.intValue());
            Crashlytics.setInt("transactions", transactionCount.intValue());
        }

        realm.cancelTransaction();
    }

    /**
     * Never thrown. It only records the stack trace and thread of an opening, with a message such
     * as "from main for default".
     */
    public static final class RealmDebugException extends Exception {

        public RealmDebugException(String name) {
            super("from " + Thread.currentThread().getName() + " for " + name);
        }

    }

}
