/*
 * Stand-in for Realm's database (Realm has no build that loads on a desktop JVM), with only the
 * members the app calls. Each Realm file under the context's files directory holds a table of
 * objects per class, keyed by the @PrimaryKey field. Reads see what was last committed; a
 * transaction works on its own copy, written to the file on commit and dropped on cancel, and
 * writers on other threads wait until it ends.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public final class Realm {
    private static final Map<String, ReentrantLock> WRITE_LOCKS = new HashMap<>();

    private final File mFile;
    private final ReentrantLock mWriteLock;
    private HashMap<String, TreeMap<Object, RealmObject>> mWorking;

    private Realm(File file, ReentrantLock writeLock) {
        mFile = file;
        mWriteLock = writeLock;
    }

    /**
     * Returns a new Realm on every call, unlike Realm, which hands back a cached instance per
     * thread. Only the write lock is shared, keyed by file path.
     */
    public static Realm getInstance(Context context) {
        File file = new File(context.getFilesDir(), "default.realm");
        synchronized (WRITE_LOCKS) {
            ReentrantLock lock = WRITE_LOCKS.get(file.getAbsolutePath());
            if (lock == null) {
                lock = new ReentrantLock();
                WRITE_LOCKS.put(file.getAbsolutePath(), lock);
            }
            return new Realm(file, lock);
        }
    }

    public void beginTransaction() {
        mWriteLock.lock();
        mWorking = read();
    }

    public void commitTransaction() {
        try {
            File tmp = new File(mFile.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(serialize(mWorking));
            }
            if (!tmp.renameTo(mFile)) {
                throw new IOException("Could not replace " + mFile);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            endTransaction();
        }
    }

    public void cancelTransaction() {
        if (mWorking != null) {
            endTransaction();
        }
    }

    private void endTransaction() {
        mWorking = null;
        mWriteLock.unlock();
    }

    public void close() {
        cancelTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Replaces a row that has the same primary key, where Realm's copyToRealm throws instead.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return copyToRealmOrUpdate(object);
    }

    /** Stores a copy of the object, replacing the row with the same primary key. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Returns a detached copy whose later changes are not stored, unlike Realm's managed
        // object. Outside a transaction the put goes into a table read just for this call and is
        // lost, where Realm throws.
        E copy = (E) deserialize(serialize(object));
        table(object.getClass()).put(primaryKey(copy), copy);
        return copy;
    }

    /** The rows of a class: the transaction's own while one is open, else the committed ones. */
    TreeMap<Object, RealmObject> table(Class<?> clazz) {
        Map<String, TreeMap<Object, RealmObject>> tables = mWorking != null ? mWorking : read();
        TreeMap<Object, RealmObject> table = tables.get(clazz.getName());
        if (table == null) {
            table = new TreeMap<>();
            tables.put(clazz.getName(), table);
        }
        return table;
    }

    private static Object primaryKey(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return fieldValue(object, field.getName());
            }
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey");
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, TreeMap<Object, RealmObject>> read() {
        if (!mFile.exists()) {
            return new HashMap<>();
        }
        try (InputStream in = new FileInputStream(mFile)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            return (HashMap<String, TreeMap<Object, RealmObject>>) deserialize(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
