/*
 * Stand-in for Realm's RealmResults (Realm has no build that loads on a desktop JVM): the objects
 * a query found; clear() deletes their rows from the Realm.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<Object> mKeys;
    final List<E> mRows;

    RealmResults(Realm realm, Class<E> clazz, List<Object> keys, List<E> rows) {
        mRealm = realm;
        mClass = clazz;
        mKeys = keys;
        mRows = rows;
    }

    @Override
    public E get(int index) {
        return mRows.get(index);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    @Override
    public void clear() {
        // Outside a transaction this deletes nothing lasting, where Realm throws instead.
        mRealm.table(mClass).keySet().removeAll(mKeys);
        mKeys.clear();
        mRows.clear();
    }
}
