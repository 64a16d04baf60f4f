// Stand-in for Realm's RealmQuery: filters the stored objects of one class by field values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Conditions are joined by AND; or() starts a new group, and an object matches when every
 * condition of any one group holds. Fields are named as declared in the model class.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqualTo(fieldName, value, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEqualTo(fieldName, value, Boolean.class);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        addEqualTo(fieldName, value, String.class);
        List<Condition> group = groups.get(groups.size() - 1);
        group.get(group.size() - 1).prefix = true;
        return this;
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Condition>());
        return this;
    }

    /**
     * This stub hands back a fixed list built from the objects stored at the moment findAll runs,
     * unlike Realm, whose RealmResults are live and update as the store changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, matches(false));
    }

    public E findFirst() {
        List<E> found = matches(true);
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> addEqualTo(String fieldName, Object value, Class<?> valueType) {
        Field field = null;
        for (Field f : Realm.fieldsOf(clazz)) {
            if (f.getName().equals(fieldName)) {
                field = f;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
        }
        Class<?> type = field.getType() == boolean.class ? Boolean.class : field.getType();
        if (type != valueType) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not of type " + valueType.getSimpleName());
        }
        groups.get(groups.size() - 1).add(new Condition(field, value));
        return this;
    }

    @SuppressWarnings("unchecked")
    private List<E> matches(boolean firstOnly) {
        List<E> found = new ArrayList<>();
        for (RealmObject object : realm.snapshot(clazz)) {
            if (matches(object)) {
                found.add((E) object);
                if (firstOnly) {
                    break;
                }
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                Object actual = Realm.read(condition.field, object);
                if (condition.prefix ? !(actual instanceof String && ((String) actual).startsWith((String) condition.value))
                        : condition.value == null ? actual != null : !condition.value.equals(actual)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static class Condition {
        final Field field;
        final Object value;
        boolean prefix;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }
    }
}
