// Stand-in for Realm's internal RealmObjectProxy: the type of the managed subclasses Realm generates (this store makes none).
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
