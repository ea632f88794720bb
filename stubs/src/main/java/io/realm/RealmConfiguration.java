/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final Class<?>[] classes;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        file = new File(Realm.dir, b.name);
        schemaVersion = b.schemaVersion;
        // Only one module's classes are taken, and without a modules call this fails with a
        // NullPointerException, where Realm falls back to its default module of all model classes.
        classes = b.module.getClass().getAnnotation(RealmModule.class).classes();
        migration = b.migration;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private Object module;
        private RealmMigration migration;

        /** Any thread may write here. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder modules(Object module) {
            this.module = module;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
