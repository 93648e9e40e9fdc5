/*
 * Brings the realm schema to the shape the model classes use, from whatever version is being
 * opened. It never reads oldVersion or newVersion. Every step first inspects the live schema and
 * changes only what is absent or differs, so the whole migration can rerun without harm. Four
 * helpers look up each schema class by the model's simple name and add fields, primary keys,
 * nullability or required flags. All instances compare equal and share one hash code.
 */
package net.calvivik.appswitch.realm;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmSchema;

import net.calvivik.appswitch.t9.Pinyin;
import net.calvivik.appswitch.t9.PinyinInverted;

public final class AppRealmMigration implements RealmMigration {

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // ensureNullable does not create classes, so AppCategory and AppPackage must already exist
        // in the schema. Otherwise schema.get returns null and the call fails.
        ensureNullable(schema, AppCategory.class, "subCategory");

        ensureField(schema, AppCategory.class, "hidden", boolean.class);
        ensureField(schema, AppTag.class, "hidden", boolean.class);

        ensureNullable(schema, AppPackage.class, "category");
        // Checked first so that a rerun leaves an existing index on packageId untouched.
        if (!schema.get(AppPackage.class.getSimpleName()).hasIndex("packageId")) {
            schema.get(AppPackage.class.getSimpleName()).addIndex("packageId");
        }

        // The field is ensured before the primary key. ensureField creates the Pinyin class on
        // first use, and a key can only be placed on a field that exists. Swapping these two calls
        // would hand ensurePrimaryKey a possibly null class.
        ensureField(schema, Pinyin.class, "t", String.class);
        ensurePrimaryKey(schema, Pinyin.class, "t");
        ensureField(schema, Pinyin.class, "p", String.class);
        // Required makes p non-nullable, the opposite of the ensureNullable calls used for
        // AppInstalled strings.
        ensureRequired(schema, Pinyin.class, "p");

        // PinyinInverted mirrors Pinyin with the roles of p and t swapped: p is the key and t is
        // required.
        ensureField(schema, PinyinInverted.class, "p", String.class);
        ensurePrimaryKey(schema, PinyinInverted.class, "p");
        ensureField(schema, PinyinInverted.class, "t", String.class);
        ensureRequired(schema, PinyinInverted.class, "t");

        ensureField(schema, AppInstalled.class, "contact", boolean.class);

        ensureField(schema, AppInstalled.class, "lastTimeUpdated", long.class);
        ensureField(schema, AppInstalled.class, "lastTimeContacted", long.class);
        ensureField(schema, AppInstalled.class, "phoneNumber", String.class);
        ensureField(schema, AppInstalled.class, "t9Name", String.class);

        ensureField(schema, AppInstalled.class, "firstTimeStamp", long.class);
        ensureField(schema, AppInstalled.class, "lastTimeStamp", long.class);
        ensureField(schema, AppInstalled.class, "lastTimeUsed", long.class);
        ensureField(schema, AppInstalled.class, "lastTimeInForeground", long.class);
        ensureField(schema, AppInstalled.class, "currentTimeInForeground", long.class);
        ensureField(schema, AppInstalled.class, "totalTimeInForeground", long.class);

        ensureField(schema, AppInstalled.class, "launcher", boolean.class);
        ensureField(schema, AppInstalled.class, "normalizedPath", String.class);
        ensureField(schema, AppInstalled.class, "normalizedRect", String.class);
        ensureField(schema, AppInstalled.class, "pinyin", String.class);
        ensureField(schema, AppInstalled.class, "iconPackPath", String.class);

        ensureField(schema, AppInstalled.class, "forcePosition", int.class);

        ensureField(schema, AppInstalled.class, "badgeIconType", int.class);
        ensureField(schema, AppInstalled.class, "badgeNumber", int.class);
        ensureField(schema, AppInstalled.class, "badgeShow", boolean.class);
        ensureField(schema, AppInstalled.class, "badgeColor", int.class);

        // These run after the ensureField calls above, so phoneNumber, t9Name, iconPackPath,
        // normalizedPath, normalizedRect and pinyin already exist before their nullability is set.
        ensureNullable(schema, AppInstalled.class, "category");
        ensureNullable(schema, AppInstalled.class, "alternateName");
        ensureNullable(schema, AppInstalled.class, "customIcon");
        ensureNullable(schema, AppInstalled.class, "tags");
        ensureNullable(schema, AppInstalled.class, "imagePath");
        ensureNullable(schema, AppInstalled.class, "phoneNumber");
        ensureNullable(schema, AppInstalled.class, "t9Name");
        ensureNullable(schema, AppInstalled.class, "stringRepresentation");
        ensureNullable(schema, AppInstalled.class, "iconPackPath");
        ensureNullable(schema, AppInstalled.class, "normalizedPath");
        ensureNullable(schema, AppInstalled.class, "normalizedRect");
        ensureNullable(schema, AppInstalled.class, "pinyin");
    }

    /**
     * fieldName is the name of the field to become the primary key.
     */
    private static void ensurePrimaryKey(RealmSchema schema, Class<? extends RealmObject> clazz, String fieldName) {
        // Precondition: the class must already exist, since schema.get returns null for a missing
        // class. migrate meets this by calling ensureField on the class first.
        if (!schema.get(clazz.getSimpleName()).isPrimaryKey(fieldName)) {
            schema.get(clazz.getSimpleName()).addPrimaryKey(fieldName);
        }
    }

    private static void ensureNullable(RealmSchema schema, Class<? extends RealmObject> clazz, String fieldName) {
        if (!schema.get(clazz.getSimpleName()).isNullable(fieldName)) {
            schema.get(clazz.getSimpleName()).setNullable(fieldName, true);
        }
    }

    /**
     * Same pattern as ensureNullable, but sets the field required. It assumes both the class and
     * the field exist.
     */
    private static void ensureRequired(RealmSchema schema, Class<? extends RealmObject> clazz, String fieldName) {
        if (!schema.get(clazz.getSimpleName()).isRequired(fieldName)) {
            schema.get(clazz.getSimpleName()).setRequired(fieldName, true);
        }
    }

    /**
     * An existing field with this name is left as it is even if its type differs from fieldType.
     * Only a missing class or a missing field is added.
     */
    private static void ensureField(RealmSchema schema, Class<? extends RealmObject> clazz, String fieldName, Class fieldType) {
        if (schema.get(clazz.getSimpleName()) == null) {
            schema.create(clazz.getSimpleName());
        }

        if (!schema.get(clazz.getSimpleName()).hasField(fieldName)) {
            schema.get(clazz.getSimpleName()).addField(fieldName, fieldType);
        }
    }

    /**
     * RealmConfiguration equality includes the migration. Treating all instances as equal lets
     * configurations built with separate instances compare equal, and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AppRealmMigration;
    }

    @Override
    public int hashCode() {
        // A constant taken from the class keeps hashCode consistent with equals, which treats
        // every instance as equal.
        return AppRealmMigration.class.hashCode();
    }

}
