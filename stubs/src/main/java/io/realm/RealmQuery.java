/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

import java.util.List;
import java.util.Objects;

/** Filters the stored objects of one class; a field name may be a link path like "user.id". */
public class RealmQuery<E extends RealmObject> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        rows.removeIf(o -> !Objects.equals(value, Realm.Store.read(o, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
