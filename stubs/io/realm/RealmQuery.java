// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Conditions on the model's own fields, all of which must hold (AND). Each call adds to this query. */
public class RealmQuery<E extends RealmObject> {

    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int GREATER = 2;

    final Realm realm;
    final Class<E> clazz;
    private final List<Object[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(EQUAL, fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(EQUAL, fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(EQUAL, fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(NOT_EQUAL, fieldName, value);
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(GREATER, fieldName, value);
    }

    public RealmResults<E> findAll() {
        RealmQuery<E> copy = new RealmQuery<>(realm, clazz);
        copy.conditions.addAll(conditions);
        return new RealmResults<>(copy, null);
    }

    /** Null when nothing matches. */
    public E findFirst() {
        List<E> rows = evaluate(null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> add(int op, String fieldName, Object value) {
        // The value's type is not checked against the field's type, so a String compared with an
        // int field simply never matches here, where Realm throws IllegalArgumentException for the
        // type mismatch.
        conditions.add(new Object[]{op, Realm.field(clazz, fieldName), value});
        return this;
    }

    /** The matching rows in table order, or sorted ascending on sortField (nulls first). */
    @SuppressWarnings("unchecked")
    List<E> evaluate(String sortField) {
        List<E> rows = new ArrayList<>();
        for (RealmObject object : realm.store.rows(clazz)) {
            if (matches(object)) {
                rows.add((E) object);
            }
        }
        if (sortField != null) {
            final Field field = Realm.field(clazz, sortField);
            rows.sort(new Comparator<E>() {
                @Override
                public int compare(E o1, E o2) {
                    Comparable v1 = (Comparable) Realm.get(field, o1);
                    Comparable v2 = (Comparable) Realm.get(field, o2);
                    if (v1 == null || v2 == null) {
                        return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
                    }
                    return v1.compareTo(v2);
                }
            });
        }
        return rows;
    }

    private boolean matches(RealmObject object) {
        for (Object[] condition : conditions) {
            Object actual = Realm.get((Field) condition[1], object);
            Object wanted = condition[2];
            boolean equal = (actual instanceof Number && wanted instanceof Number)
                    ? ((Number) actual).longValue() == ((Number) wanted).longValue()
                    : Objects.equals(actual, wanted);
            int op = (Integer) condition[0];
            if (op == EQUAL && !equal || op == NOT_EQUAL && equal) {
                return false;
            }
            if (op == GREATER && !(actual instanceof Number
                    && ((Number) actual).longValue() > ((Number) wanted).longValue())) {
                return false;
            }
        }
        return true;
    }
}
