// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

/** Called on the main thread after a commit that changed what the listener watches. */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
