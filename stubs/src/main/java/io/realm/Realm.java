/*
 * Stand-in for Realm (io.realm), whose native object store can't run here: a small object store.
 * Objects of the configured module's classes are kept per class by their @PrimaryKey; each
 * committed transaction writes them all as JSON (fields read by reflection, links nested) to the
 * file the configuration names under the files dir given to init(), and the first instance opened
 * on that file reads it back. Instances on one file share one store until the last one is closed.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Realm {
    static File dir;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<File, Store> OPEN = new HashMap<>();

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        dir = context.getFilesDir();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = OPEN.get(configuration.file);
        if (store == null) {
            store = new Store(configuration);
            OPEN.put(configuration.file, store);
        }
        store.instances++;
        return new Realm(store);
    }

    public void close() {
        synchronized (Realm.class) {
            if (--store.instances == 0) {
                OPEN.remove(store.config.file);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (store) {
            // The query runs on a copy of the objects stored at this moment, so later writes never
            // reach it, unlike Realm, whose queries and results stay live.
            return new RealmQuery<>(new ArrayList<>((Collection<E>) store.tables.get(clazz).values()));
        }
    }

    /** Commits to the file when the transaction returns; rolls back to the last commit if it throws. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            try {
                transaction.execute(this);
            } catch (RuntimeException e) {
                store.load();
                throw e;
            }
            store.save();
        }
    }

    /** Stores a copy, or updates the stored object with the same primary key; linked objects too. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // This stub accepts the call outside a transaction and for classes without a primary key,
        // where all such objects share the null key; Realm throws IllegalStateException outside a
        // write transaction and IllegalArgumentException for a class with no primary key.
        return (E) store.upsert(object);
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    static final class Store {
        final RealmConfiguration config;
        final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
        int instances;

        Store(RealmConfiguration config) {
            this.config = config;
            load();
        }

        void load() {
            try {
                tables.clear();
                for (Class<?> c : config.classes) {
                    tables.put(c, new LinkedHashMap<>());
                }
                if (!config.file.exists()) {
                    return;
                }
                JSONObject root = new JSONObject(new String(Files.readAllBytes(config.file.toPath()), StandardCharsets.UTF_8));
                for (Class<?> c : config.classes) {
                    JSONArray rows = root.optJSONArray(c.getSimpleName());
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        upsert(toObject(c, rows.getJSONObject(i)));
                    }
                }
                long version = root.getLong("version");
                // An older file with no migration set, or a file newer than the configuration, is
                // read as it is here; Realm throws a migration-needed exception in the first case
                // and IllegalArgumentException in the second.
                if (version < config.schemaVersion && config.migration != null) {
                    // The migration gets an empty DynamicRealm, so it can neither read nor change
                    // the schema or data, as Realm's DynamicRealm lets it do.
                    config.migration.migrate(new DynamicRealm(), version, config.schemaVersion);
                    save();
                }
            } catch (Exception e) {
                throw new IllegalStateException("Can't read " + config.file, e);
            }
        }

        void save() {
            try {
                JSONObject root = new JSONObject().put("version", config.schemaVersion);
                for (Class<?> c : config.classes) {
                    JSONArray rows = new JSONArray();
                    for (RealmObject o : tables.get(c).values()) {
                        rows.put(toJson(o));
                    }
                    root.put(c.getSimpleName(), rows);
                }
                Files.write(config.file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Can't write " + config.file, e);
            }
        }

        RealmObject upsert(RealmObject src) {
            try {
                List<Field> fields = fields(src.getClass());
                Object key = null;
                for (Field f : fields) {
                    if (f.get(src) == null && f.isAnnotationPresent(Required.class)) {
                        throw new IllegalArgumentException("Field '" + f.getName() + "' is required, but it is null");
                    }
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        key = f.get(src);
                    }
                }
                Map<Object, RealmObject> table = tables.get(src.getClass());
                RealmObject dst = table.get(key);
                if (dst == null) {
                    dst = src.getClass().getDeclaredConstructor().newInstance();
                    dst.store = this;
                    table.put(key, dst);
                }
                for (Field f : fields) {
                    Object v = f.get(src);
                    f.set(dst, v instanceof RealmObject ? upsert((RealmObject) v) : v);
                }
                return dst;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        void delete(RealmObject o) {
            tables.get(o.getClass()).values().remove(o);
        }

        static Object read(Object o, String path) {
            try {
                for (String name : path.split("\\.")) {
                    if (o == null) {
                        return null;
                    }
                    Field f = o.getClass().getDeclaredField(name);
                    f.setAccessible(true);
                    o = f.get(o);
                }
                return o;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No field " + path, e);
            }
        }

        private static List<Field> fields(Class<?> c) {
            List<Field> fields = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        }

        private static JSONObject toJson(RealmObject o) throws Exception {
            JSONObject row = new JSONObject();
            for (Field f : fields(o.getClass())) {
                Object v = f.get(o);
                row.put(f.getName(), v instanceof RealmObject ? toJson((RealmObject) v)
                        : v instanceof Date ? (Object) ((Date) v).getTime() : v);
            }
            return row;
        }

        private static RealmObject toObject(Class<?> c, JSONObject row) throws Exception {
            RealmObject o = (RealmObject) c.getDeclaredConstructor().newInstance();
            for (Field f : fields(c)) {
                String n = f.getName();
                Class<?> t = f.getType();
                if (row.has(n)) {
                    f.set(o, t == Date.class ? new Date(row.getLong(n))
                            : RealmObject.class.isAssignableFrom(t) ? toObject(t, row.getJSONObject(n)) : row.get(n));
                }
            }
            return o;
        }
    }
}
