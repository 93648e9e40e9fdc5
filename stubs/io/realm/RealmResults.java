// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Live results of a query: the query runs again whenever the realm changed since the last read
 * (and on every read inside a write transaction of this thread). Iterators walk a snapshot.
 * Results with change listeners, read on the main thread, change at the main thread's next
 * refresh (when their listeners are called), not at a commit, so a list and what its listener was
 * told agree.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private List<E> rows;
    private long rowsVersion;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();

    RealmResults(RealmQuery<E> query, String sortField) {
        this.query = query;
        this.sortField = sortField;
    }

    private List<E> rows() {
        Realm.Store store = query.realm.store;
        long version = store.version;
        boolean stale;
        if (store.writeLock.isHeldByCurrentThread()) {
            // A transaction sees its own writes at once.
            stale = true;
        } else if (!listeners.isEmpty() && Looper.myLooper() == Looper.getMainLooper()) {
            stale = rows == null || rowsVersion < store.mainVersion;
        } else {
            stale = rows == null || rowsVersion != version;
        }
        if (stale) {
            rows = query.evaluate(sortField);
            rowsVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /** Throws IndexOutOfBoundsException when empty. */
    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    /** Ascending on the field; the sorted results are live too. */
    public RealmResults<E> sort(String fieldName) {
        Realm.field(query.clazz, fieldName);
        return new RealmResults<>(query, fieldName);
    }

    public boolean deleteAllFromRealm() {
        List<E> current = new ArrayList<>(rows());
        query.realm.store.delete(current);
        return !current.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // read now: on the main thread the rows then stay as they are until the next refresh
        rows();
        query.realm.store.watch(this);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            query.realm.store.unwatch(this);
        }
    }

    /**
     * Calls the listeners after every commit to the realm, as Realm before 3.0 does: a results
     * listener hears of every commit, not only of changes to its own rows (the app skips the one
     * its own count-only writes make with AppListLoader.skipNextUpdate).
     */
    void notifyIfChanged() {
        // the rows of this refresh, whether or not a listener reads them
        rows();
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }
}
