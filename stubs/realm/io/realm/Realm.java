// Stand-in for Realm Java (io.realm), whose native library is built for Android devices only:
// a small in-memory database with just the members that the app calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One in-memory store for the whole process; transactions are serialised on it. */
public class Realm {
    private static final Realm DEFAULT = new Realm();
    final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            transaction.execute(this);
        }
    }

    /** Changes to the in-memory store take effect at once: a transaction only marks them out. */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /** Runs the transaction on a background thread, then onSuccess on the calling thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        Handler caller = new Handler(Looper.myLooper());
        new Thread(() -> {
            executeTransaction(transaction);
            caller.post(onSuccess::onSuccess);
        }).start();
    }

    /** Stores the object in place of the stored one with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (this) {
            List<RealmObject> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            Object key = primaryKey(object);
            for (int i = 0; i < table.size(); i++) {
                if (key.equals(primaryKey(table.get(i)))) {
                    table.set(i, object);
                    return object;
                }
            }
            table.add(object);
        }
        return object;
    }

    private static Object primaryKey(Object object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                try {
                    field.setAccessible(true);
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey");
    }

    /** Instances share one store, so there is nothing to release. */
    public void close() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (this) {
                tables.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " has no public no-argument constructor", e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }
}
