package chat.beagle.realm;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * Upgrades a Realm file written with an older schema version to the current one (2). No earlier
 * schema is known, so there is nothing to move: fields a file lacks start at their defaults.
 */
public class BeagleMigration implements RealmMigration {
    private static final String TAG = "BeagleMigration";

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Only logs: the DynamicRealm is left as it is, whatever the two versions are.
        Log.d(TAG, "migrate: " + oldVersion + " -> " + newVersion);
    }
}
