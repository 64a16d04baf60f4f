// Stand-in for Realm's RealmResults: the list of stored objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Removes every object of this list from the Realm; the list is empty afterwards. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        boolean deleted = false;
        for (E row : rows) {
            if (row.realm == realm) {
                realm.remove(row);
                deleted = true;
            }
        }
        rows.clear();
        return deleted;
    }
}
