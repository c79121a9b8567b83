// Stand-in for Realm Java (io.realm), whose native library is built for Android devices only:
// a small in-memory database with just the members that the app calls.
package io.realm;

import java.util.ArrayList;

/** The objects that a query found. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Removes the found objects from the store. */
    public boolean deleteAllFromRealm() {
        synchronized (realm) {
            return realm.tables.getOrDefault(clazz, new ArrayList<>()).removeAll(this);
        }
    }
}
