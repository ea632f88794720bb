/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** The objects a query found, in stored order. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(List<E> found) {
        super(found);
    }

    /**
     * Works outside a transaction here, unlike Realm, which throws IllegalStateException.
     */
    public void deleteAllFromRealm() {
        for (E e : this) {
            e.deleteFromRealm();
        }
        clear();
    }
}
