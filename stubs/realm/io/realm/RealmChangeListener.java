// Stand-in for Realm Java (io.realm), whose native library is built for Android devices only:
// a small in-memory database with just the members that the app calls.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
