/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

/** Handed to RealmMigration; the app's migration reads nothing from it. */
public class DynamicRealm {
}
