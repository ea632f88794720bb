/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

/** Called when a stored file's schema version is older than the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
