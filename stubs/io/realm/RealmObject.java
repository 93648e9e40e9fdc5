// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class of the stored models. A managed object is the stored row itself: its fields are read
 * and written directly, and it reports isValid() false once deleted.
 */
public abstract class RealmObject implements Cloneable {

    /** The realm that created this object; null while unmanaged. */
    transient Realm realm;
    transient boolean deleted;
    private transient List<RealmChangeListener> listeners;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (realm != null) {
            realm.store.delete(java.util.Collections.singletonList(this));
        }
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (realm != null) {
            realm.store.watch(this);
        }
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty() && realm != null) {
                realm.store.unwatch(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void notifyListeners() {
        if (listeners != null) {
            for (RealmChangeListener listener : listeners) {
                listener.onChange(this);
            }
        }
    }

    /** Shallow copy, kept while a transaction is open so that cancelTransaction can restore it. */
    RealmObject copy() {
        try {
            return (RealmObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
