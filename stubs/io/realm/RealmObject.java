// Stand-in for Realm's RealmObject: the base class of stored models; remembers the Realm that stores it.
package io.realm;

public abstract class RealmObject {

    /** The Realm storing this object, or null while it is a plain (unmanaged) object. */
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        realm.remove(this);
    }
}
