// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Fields of one class with their index, primary key and nullability, as a migration sets them. */
public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new HashMap<>();
    private final Set<String> indexed = new HashSet<>();
    private final Set<String> required = new HashSet<>();
    private String primaryKey;

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        fields.put(fieldName, fieldType);
        // Primitive fields cannot hold null.
        if (fieldType.isPrimitive()) {
            required.add(fieldName);
        }
        return this;
    }

    public boolean hasIndex(String fieldName) {
        return indexed.contains(fieldName);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        indexed.add(fieldName);
        return this;
    }

    public boolean isPrimaryKey(String fieldName) {
        return fieldName.equals(primaryKey);
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = fieldName;
        indexed.add(fieldName);
        return this;
    }

    public boolean isNullable(String fieldName) {
        return !required.contains(fieldName);
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    public boolean isRequired(String fieldName) {
        return required.contains(fieldName);
    }

    public RealmObjectSchema setRequired(String fieldName, boolean isRequired) {
        if (isRequired) {
            required.add(fieldName);
        } else {
            required.remove(fieldName);
        }
        return this;
    }
}
