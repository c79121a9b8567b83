// Stand-in for Realm Java (io.realm), whose native library is built for Android devices only:
// a small in-memory database with just the members that the app calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The objects that a query found. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public boolean isLoaded() {
        return true;
    }

    /** The listener hears of these results once, as Realm delivers an async query's result. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        new Handler(Looper.myLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onChange(this);
            }
        });
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /** Removes the found objects from the store. */
    public boolean deleteAllFromRealm() {
        synchronized (realm) {
            return realm.tables.getOrDefault(clazz, new ArrayList<>()).removeAll(this);
        }
    }
}
