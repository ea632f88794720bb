/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm.internal;

/** Implemented by generated proxies; this store makes none, so only the call site needs it. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
