/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

/** Base of stored classes; an object read from the store knows its store. */
public abstract class RealmObject {
    transient Realm.Store store;

    /**
     * An object never stored has no store and throws NullPointerException here, unlike Realm's
     * IllegalStateException; no transaction is required.
     */
    public void deleteFromRealm() {
        store.delete(this);
    }
}
