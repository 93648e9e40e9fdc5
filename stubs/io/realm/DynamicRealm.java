// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

/** Schema-level view of a realm, handed to a RealmMigration. */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
