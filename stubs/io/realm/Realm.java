// Stand-in for Realm's Android library (io.realm), which loads native code and cannot run on a JVM.
// It keeps the model objects in memory for the life of the process: one store per configuration
// name, shared by all threads (no thread confinement), one cached Realm per thread and
// configuration with a reference count, one writer per store at a time, and cancelTransaction
// putting back every object as it was at beginTransaction.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {

    private static final Map<String, Store> stores = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> threadRealms = new ThreadLocal<>();
    private static final Map<Class<?>, Map<String, Field>> fieldCache = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger();
    private static Context applicationContext;

    final Store store;
    private final RealmConfiguration configuration;
    private final Map<String, Realm> owner;
    private final String label;
    private int referenceCount;
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();

    private Realm(Store store, RealmConfiguration configuration, Map<String, Realm> owner) {
        this.store = store;
        this.configuration = configuration;
        this.owner = owner;
        this.label = configuration.getRealmFileName() + "#" + counter.incrementAndGet()
                + "@" + Thread.currentThread().getName();
    }

    /**
     * A new application object means a new process (as under Robolectric, one per test): the
     * stores start empty again, as Realm would on that application's own files.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (applicationContext != null && applicationContext != appContext) {
            synchronized (stores) {
                for (Store store : stores.values()) {
                    store.clear();
                }
            }
        }
        applicationContext = appContext;
    }

    /** The open instance of this thread for the configuration, or a new one; each call needs a close(). */
    public static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> cached = threadRealms.get();
        if (cached == null) {
            cached = new ConcurrentHashMap<>();
            threadRealms.set(cached);
        }
        String name = configuration.getRealmFileName();
        Realm realm = cached.get(name);
        if (realm == null) {
            Store store;
            synchronized (stores) {
                store = stores.get(name);
                if (store == null) {
                    store = new Store();
                    stores.put(name, store);
                }
            }
            realm = new Realm(store, configuration, cached);
            cached.put(name, realm);
            store.instances.add(realm);
            // The data stays in memory; like Realm, opening leaves a file under this name in filesDir.
            if (applicationContext != null) {
                try {
                    new java.io.File(applicationContext.getFilesDir(), name).createNewFile();
                } catch (IOException | RuntimeException ignored) {
                    // only a marker
                }
            }
        }
        synchronized (realm) {
            realm.referenceCount++;
        }
        return realm;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** The last close of this instance drops it from the thread's cache (and cancels its open transaction). */
    public void close() {
        synchronized (this) {
            if (referenceCount == 0 || --referenceCount > 0) {
                return;
            }
        }
        if (store.writer == this && store.writeLock.isHeldByCurrentThread()) {
            cancelTransaction();
        }
        owner.remove(configuration.getRealmFileName(), this);
        store.instances.remove(this);
        listeners.clear();
    }

    public synchronized boolean isClosed() {
        return referenceCount == 0;
    }

    /** Ignored: the stand-in always refreshes, as RealmResults describes. */
    public void setAutoRefresh(boolean autoRefresh) {
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Waits while another thread writes to the same store. */
    public void beginTransaction() {
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + this);
        }
        store.writeLock.lock();
        store.writer = this;
        store.save();
        store.refreshIfMain();
    }

    /** Does nothing without an open transaction on this thread. */
    public void commitTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            store.commit();
        } finally {
            store.writer = null;
            store.writeLock.unlock();
        }
    }

    /** Puts back every object and table as they were at beginTransaction; no listener is called. */
    public void cancelTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            store.restore();
        } finally {
            store.writer = null;
            store.writeLock.unlock();
        }
        store.refreshIfMain();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + clazz.getName(), e);
        }
        object.realm = this;
        store.add(clazz, object);
        return object;
    }

    /** Sets the @PrimaryKey field; the key is not checked for uniqueness. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = createObject(clazz);
        for (Field field : fields(clazz).values()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                set(field, object, primaryKeyValue);
            }
        }
        return object;
    }

    /** Reads a JSON array of objects, each key naming a field of the model. */
    public <E extends RealmObject> void createAllFromJson(Class<E> clazz, InputStream inputStream) throws IOException {
        // No write transaction is required here either, whereas Realm throws without one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            Map<String, Field> fields = fields(clazz);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                E object = createObject(clazz);
                java.util.Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Field field = fields.get(key);
                    if (field == null) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    Object value;
                    if (json.isNull(key)) {
                        value = null;
                    } else if (type == int.class || type == Integer.class) {
                        value = json.getInt(key);
                    } else if (type == long.class || type == Long.class) {
                        value = json.getLong(key);
                    } else if (type == boolean.class || type == Boolean.class) {
                        value = json.getBoolean(key);
                    } else if (type == double.class || type == Double.class) {
                        value = json.getDouble(key);
                    } else if (type == float.class || type == Float.class) {
                        value = (float) json.getDouble(key);
                    } else if (type == String.class) {
                        value = json.getString(key);
                    } else {
                        // Fields of any type not listed above, such as nested objects, lists or
                        // dates, are skipped without error, while Realm also reads those from
                        // JSON.
                        continue;
                    }
                    if (value != null || !type.isPrimitive()) {
                        set(field, object, value);
                    }
                }
            }
        } catch (JSONException e) {
            throw new RealmException("Failed to read JSON", e);
        }
    }

    /** Deletes every object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        // Realm only deletes inside a write transaction and throws otherwise; here the rows are
        // dropped and marked invalid at any time.
        store.delete(store.rows(clazz));
    }

    @Override
    public String toString() {
        return "Realm[" + label + "]";
    }

    // ---- reflection on the models' own fields ----

    static Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                        field.setAccessible(true);
                        fields.put(field.getName(), field);
                    }
                }
            }
            fieldCache.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        Field field = fields(clazz).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
        }
        return field;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString(), e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString(), e);
        }
    }

    static boolean sameRows(List<?> a, List<?> b) {
        if (a == null || b == null || a.size() != b.size()) {
            return a == b;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    /** The objects of one configuration name, shared by every thread. */
    static final class Store {
        volatile ReentrantLock writeLock = new ReentrantLock();
        final List<Realm> instances = new CopyOnWriteArrayList<>();
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private final List<RealmResults<?>> watchedResults = new CopyOnWriteArrayList<>();
        private final List<RealmObject> watchedObjects = new CopyOnWriteArrayList<>();
        /** Raised by every change of rows and every commit or cancel; live results re-run on a new value. */
        volatile long version;
        /** The instance whose transaction is open. */
        volatile Realm writer;
        /** The version the main thread sees: raised when its listeners are called (its refresh). */
        volatile long mainVersion;
        // State at beginTransaction: the tables and a copy of each object.
        private Map<Class<?>, List<RealmObject>> savedTables;
        private Map<RealmObject, RealmObject> savedObjects;

        /** Empties the store and forgets its listeners and any transaction left open. */
        synchronized void clear() {
            for (List<RealmObject> rows : tables.values()) {
                for (RealmObject object : rows) {
                    object.deleted = true;
                }
            }
            tables.clear();
            watchedResults.clear();
            watchedObjects.clear();
            for (Realm realm : instances) {
                realm.listeners.clear();
            }
            savedTables = null;
            savedObjects = null;
            writer = null;
            writeLock = new ReentrantLock();
            version++;
            mainVersion = version;
        }

        /** On the main thread, as Realm does at beginTransaction and cancelTransaction. */
        void refreshIfMain() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mainVersion = version;
            }
        }

        synchronized List<RealmObject> rows(Class<?> clazz) {
            List<RealmObject> rows = tables.get(clazz);
            return rows == null ? new ArrayList<RealmObject>() : new ArrayList<>(rows);
        }

        synchronized void add(Class<?> clazz, RealmObject object) {
            List<RealmObject> rows = tables.get(clazz);
            if (rows == null) {
                rows = new ArrayList<>();
                tables.put(clazz, rows);
            }
            rows.add(object);
            version++;
        }

        synchronized void delete(Collection<? extends RealmObject> objects) {
            for (RealmObject object : objects) {
                List<RealmObject> rows = tables.get(object.getClass());
                if (rows != null) {
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i) == object) {
                            rows.remove(i);
                            break;
                        }
                    }
                }
                object.deleted = true;
            }
            version++;
        }

        void watch(RealmResults<?> results) {
            if (!watchedResults.contains(results)) {
                watchedResults.add(results);
            }
        }

        void unwatch(RealmResults<?> results) {
            watchedResults.remove(results);
        }

        void watch(RealmObject object) {
            if (!watchedObjects.contains(object)) {
                watchedObjects.add(object);
            }
        }

        void unwatch(RealmObject object) {
            watchedObjects.remove(object);
        }

        synchronized void save() {
            savedTables = new HashMap<>();
            savedObjects = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmObject object : entry.getValue()) {
                    savedObjects.put(object, object.copy());
                }
            }
        }

        synchronized void restore() {
            if (savedTables == null) {
                return;
            }
            for (List<RealmObject> rows : tables.values()) {
                for (RealmObject object : rows) {
                    object.deleted = true;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, RealmObject> entry : savedObjects.entrySet()) {
                for (Field field : fields(entry.getKey().getClass()).values()) {
                    set(field, entry.getKey(), get(field, entry.getValue()));
                }
                entry.getKey().deleted = false;
            }
            savedTables = null;
            savedObjects = null;
            version++;
        }

        /** Ends the transaction and tells the listeners on the main thread what changed. */
        void commit() {
            final Set<Class<?>> changedClasses = new java.util.HashSet<>();
            final Set<RealmObject> changedObjects = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
            synchronized (this) {
                if (savedTables == null) {
                    return;
                }
                Set<Class<?>> classes = new java.util.HashSet<>(tables.keySet());
                classes.addAll(savedTables.keySet());
                for (Class<?> clazz : classes) {
                    List<RealmObject> now = tables.containsKey(clazz) ? tables.get(clazz) : Collections.<RealmObject>emptyList();
                    List<RealmObject> before = savedTables.containsKey(clazz) ? savedTables.get(clazz) : Collections.<RealmObject>emptyList();
                    boolean changed = !sameRows(now, before);
                    for (RealmObject object : before) {
                        if (object.deleted) {
                            changedObjects.add(object);
                        } else if (!sameFields(object, savedObjects.get(object))) {
                            changedObjects.add(object);
                            changed = true;
                        }
                    }
                    if (changed) {
                        changedClasses.add(clazz);
                    }
                }
                savedTables = null;
                savedObjects = null;
                version++;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mainVersion = version;
                    for (RealmResults<?> results : watchedResults) {
                        results.notifyIfChanged();
                    }
                    if (changedClasses.isEmpty()) {
                        return;
                    }
                    for (RealmObject object : watchedObjects) {
                        if (changedObjects.contains(object)) {
                            object.notifyListeners();
                        }
                    }
                    // Every instance's listeners run on the main looper, whatever thread opened
                    // that instance, unlike Realm, which calls each listener on the thread of the
                    // instance it was added to.
                    for (Realm realm : instances) {
                        for (RealmChangeListener<Realm> listener : realm.listeners) {
                            listener.onChange(realm);
                        }
                    }
                }
            });
        }

        private static boolean sameFields(RealmObject object, RealmObject saved) {
            for (Field field : fields(object.getClass()).values()) {
                if (!Objects.equals(get(field, object), get(field, saved))) {
                    return false;
                }
            }
            return true;
        }
    }
}
