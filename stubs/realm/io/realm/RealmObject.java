// Stand-in for Realm Java (io.realm), whose native library is built for Android devices only:
// a small in-memory database with just the members that the app calls.
package io.realm;

import java.util.List;

/** Base class of the objects that a {@link Realm} stores. */
public abstract class RealmObject {

    /** Removes this object from the store. */
    public final void deleteFromRealm() {
        Realm realm = Realm.getDefaultInstance();
        synchronized (realm) {
            List<RealmObject> table = realm.tables.get(getClass());
            if (table != null) {
                table.remove(this);
            }
        }
    }
}
