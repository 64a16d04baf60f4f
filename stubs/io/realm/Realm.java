// Stand-in for Realm (io.realm.Realm), whose Android library needs native code: an in-memory object store, one per configuration.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stored objects of one configuration in memory for the life of the process. Writes
 * happen inside a write transaction; objects handed out by queries are the stored ones, so a
 * setter called on them changes what is stored.
 */
public class Realm {

    private static Context applicationContext;
    private static final Map<String, Realm> INSTANCES = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    /**
     * Shares one instance per path across every thread and keeps it only in memory, unlike Realm,
     * which persists to a file and confines each instance to the thread that opened it.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = INSTANCES.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm();
            INSTANCES.put(configuration.getPath(), realm);
        }
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public synchronized void beginTransaction() {
        // Another thread's open transaction also lands here because threads share the instance,
        // where Realm would block until that thread commits.
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    /**
     * Stores a copy of the object and returns the stored copy. A required field left null, or a
     * primary key that another stored object already has, is refused.
     */
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object.realm == this) {
            return object;
        }
        List<RealmObject> table = table(object.getClass());
        E copy = newInstance(object);
        for (Field field : fieldsOf(object.getClass())) {
            Object value = read(field, object);
            if (value == null && field.isAnnotationPresent(Required.class)) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' is required and may not be null.");
            }
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                for (RealmObject stored : table) {
                    if (value == null ? read(field, stored) == null : value.equals(read(field, stored))) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                }
            }
            // Copies the value as is, so a linked object or list is shared rather than copied in
            // turn, unlike Realm, which copies the whole graph of linked objects.
            write(field, copy, value);
        }
        copy.realm = this;
        table.add(copy);
        return copy;
    }

    synchronized void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                break;
            }
        }
        object.realm = null;
    }

    synchronized List<RealmObject> snapshot(Class<?> clazz) {
        return new ArrayList<>(table(clazz));
    }

    synchronized void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /** The stored fields of a model class: its own and those of its superclasses below RealmObject. */
    static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(object.getClass().getName() + " needs a constructor without arguments", e);
        }
    }
}
