/*
 * Stand-in for Realm's RealmQuery (Realm has no build that loads on a desktop JVM): conditions on
 * the fields of one class, matched against the rows its Realm sees.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class RealmQuery<E extends RealmObject> {
    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<String> mFields = new ArrayList<>();
    private final List<Condition> mConditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return ((Number) fieldValue).intValue() == value;
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, final int value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return ((Number) fieldValue).intValue() >= value;
            }
        });
    }

    /**
     * Field names are checked only when findAll reaches a row, so a wrong name on an empty table
     * goes unnoticed. Realm rejects it when the condition is built.
     */
    private RealmQuery<E> add(String fieldName, Condition condition) {
        mFields.add(fieldName);
        mConditions.add(condition);
        return this;
    }

    public E findFirst() {
        List<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        rows:
        for (java.util.Map.Entry<Object, RealmObject> row : mRealm.table(mClass).entrySet()) {
            for (int i = 0; i < mConditions.size(); i++) {
                if (!mConditions.get(i).matches(Realm.fieldValue(row.getValue(), mFields.get(i)))) {
                    continue rows;
                }
            }
            keys.add(row.getKey());
            found.add((E) row.getValue());
        }
        return new RealmResults<>(mRealm, mClass, keys, found);
    }

    /** All matches, in ascending order of the field. */
    public RealmResults<E> findAllSorted(final String fieldName) {
        RealmResults<E> results = findAll();
        Collections.sort(results.mRows, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                return ((Comparable<Object>) Realm.fieldValue(a, fieldName)).compareTo(Realm.fieldValue(b, fieldName));
            }
        });
        return results;
    }
}
