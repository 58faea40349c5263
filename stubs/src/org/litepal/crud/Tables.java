/*
 * Small stand-in for LitePal (org.litepal), written for this app: maps record classes to SQLite
 * tables in the app's database "litepal.db" (android.database.sqlite).
 * - One table per class, named after the class; an "id" INTEGER PRIMARY KEY AUTOINCREMENT column,
 *   copied into the record's own int/long "id" field where it declares one.
 * - A column per non-static, non-transient field of a simple type (int, long, float, double,
 *   boolean and their boxes, String, Date as milliseconds). Tables are created on first use and
 *   missing columns are added.
 * - A field holding another record becomes the column "<its class, lower case>_id". Saving a record
 *   also points to it the saved records of its List fields, and, where the two classes hold each
 *   other, the saved record of such a field. Reads fill simple fields only.
 * - Deleting a record deletes the rows of the associated tables that point to it.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Tables {
    private static SQLiteDatabase db;
    private static Context dbContext;
    private static final Set<String> readyTables = new HashSet<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    private Tables() {
    }

    /** The database of the current Application, reopened when the Application changes. */
    private static synchronized SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (db == null || !db.isOpen() || context != dbContext) {
            if (db != null && db.isOpen()) db.close();
            // The file name is fixed here; LitePal takes it, and the schema version, from
            // litepal.xml.
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
            dbContext = context;
            readyTables.clear();
        }
        return db;
    }

    private static String table(Class<?> c) {
        return c.getSimpleName();
    }

    private static String foreignKey(Class<?> c) {
        return c.getSimpleName().toLowerCase(Locale.ROOT) + "_id";
    }

    private static boolean isRecord(Class<?> type) {
        return LitePalSupport.class.isAssignableFrom(type);
    }

    private static boolean isIdField(Field f) {
        Class<?> t = f.getType();
        return f.getName().equalsIgnoreCase("id") && (t == int.class || t == long.class || t == Integer.class || t == Long.class);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == float.class || t == Double.class || t == Float.class) return "REAL";
        if (t == int.class || t == long.class || t == boolean.class || t == Integer.class || t == Long.class
                || t == Boolean.class || t == Date.class || isRecord(t)) return "INTEGER";
        // char and short fields and byte arrays get no column here, so they are never saved or
        // read, though LitePal stores them.
        return null;
    }

    /** The record element class of a List/Collection field, or null. */
    private static Class<?> elementRecord(Field f) {
        if (!Collection.class.isAssignableFrom(f.getType())) return null;
        Type g = f.getGenericType();
        if (g instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) g).getActualTypeArguments()[0];
            if (arg instanceof Class && isRecord((Class<?>) arg)) return (Class<?>) arg;
        }
        return null;
    }

    /** Persistent fields of a record class, up to LitePalSupport: simple, record and record-list fields. */
    private static synchronized List<Field> fields(Class<?> c) {
        List<Field> list = fieldCache.get(c);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> k = c; k != null && k != LitePalSupport.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // LitePal's @Column annotation (ignore, unique, nullable, defaultValue) is not
                    // read here; only static, transient and synthetic fields are left out.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    // Lists of simple values such as List<String> are skipped here, though LitePal
                    // keeps them in a table of their own.
                    if (sqlType(f.getType()) != null || elementRecord(f) != null) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            fieldCache.put(c, list);
        }
        return list;
    }

    private static String column(Field f) {
        return isRecord(f.getType()) ? foreignKey(f.getType()) : f.getName();
    }

    private static Set<String> existingColumns(SQLiteDatabase d, String table) {
        Set<String> cols = new HashSet<>();
        Cursor cursor = d.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (cursor.moveToNext()) cols.add(cursor.getString(1).toLowerCase(Locale.ROOT));
        } finally {
            cursor.close();
        }
        return cols;
    }

    /** Creates the class's table if needed and adds the columns it lacks. */
    private static synchronized SQLiteDatabase ensureTable(Class<?> c) {
        SQLiteDatabase d = db();
        String table = table(c);
        // Columns are only ever added here: a column whose field was removed stays, and a changed
        // field type keeps the old column type, whereas LitePal drops or alters such columns when
        // the litepal.xml version is raised.
        if (readyTables.add(table)) {
            d.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> cols = existingColumns(d, table);
            for (Field f : fields(c)) {
                String col = column(f);
                if (!isIdField(f) && elementRecord(f) == null && cols.add(col.toLowerCase(Locale.ROOT))) {
                    d.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + col + "\" " + sqlType(f.getType()));
                }
            }
        }
        return d;
    }

    private static void ensureColumn(SQLiteDatabase d, Class<?> c, String col) {
        ensureTable(c);
        if (!existingColumns(d, table(c)).contains(col)) {
            d.execSQL("ALTER TABLE \"" + table(c) + "\" ADD COLUMN \"" + col + "\" INTEGER");
        }
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isDefault(Object v) {
        return v == null || Boolean.FALSE.equals(v) || (v instanceof Number && ((Number) v).doubleValue() == 0);
    }

    /** Column values of a record; with skipDefaults, only fields that differ from the Java default. */
    private static ContentValues values(LitePalSupport o, boolean skipDefaults) {
        ContentValues cv = new ContentValues();
        for (Field f : fields(o.getClass())) {
            if (isIdField(f) || elementRecord(f) != null) continue;
            Object v = get(f, o);
            if (isRecord(f.getType())) {
                if (v != null && ((LitePalSupport) v).baseObjId > 0) cv.put("\"" + column(f) + "\"", ((LitePalSupport) v).baseObjId);
                continue;
            }
            if (skipDefaults && isDefault(v)) continue;
            String col = "\"" + column(f) + "\"";
            if (v == null) cv.putNull(col);
            else if (v instanceof Date) cv.put(col, ((Date) v).getTime());
            else if (v instanceof Boolean) cv.put(col, (Boolean) v ? 1 : 0);
            else if (v instanceof Double || v instanceof Float) cv.put(col, ((Number) v).doubleValue());
            else if (v instanceof Number) cv.put(col, ((Number) v).longValue());
            else cv.put(col, v.toString());
        }
        return cv;
    }

    private static void assignId(LitePalSupport o, long id) {
        o.baseObjId = id;
        for (Field f : fields(o.getClass())) {
            if (isIdField(f)) {
                Class<?> t = f.getType();
                set(f, o, t == int.class || t == Integer.class ? (Object) (int) id : (Object) id);
            }
        }
    }

    private static void pointTo(SQLiteDatabase d, LitePalSupport other, Class<?> owner, long ownerId) {
        ContentValues cv = new ContentValues();
        cv.put(foreignKey(owner), ownerId);
        d.update("\"" + table(other.getClass()) + "\"", cv, "id = ?", new String[]{String.valueOf(other.baseObjId)});
    }

    /** Whether class c has a field holding a record of class target. */
    private static boolean holds(Class<?> c, Class<?> target) {
        for (Field f : fields(c)) {
            if (f.getType() == target) return true;
        }
        return false;
    }

    static void save(LitePalSupport o) {
        Class<?> c = o.getClass();
        SQLiteDatabase d = ensureTable(c);
        ContentValues cv = values(o, false);
        String table = "\"" + table(c) + "\"";
        if (o.baseObjId > 0) {
            d.update(table, cv, "id = ?", new String[]{String.valueOf(o.baseObjId)});
        } else {
            long id = d.insertOrThrow(table, "id", cv);
            assignId(o, id);
        }
        for (Field f : fields(c)) {
            Object v = get(f, o);
            Class<?> element = elementRecord(f);
            if (element != null && v != null) {
                // Every record list is treated as one-to-many here, with a foreign key on the
                // element's table, even when both classes hold lists of each other; LitePal uses
                // an intermediate join table in that case.
                ensureColumn(d, element, foreignKey(c));
                for (Object item : (Collection<?>) v) {
                    if (item != null && ((LitePalSupport) item).baseObjId > 0) {
                        pointTo(d, (LitePalSupport) item, c, o.baseObjId);
                    }
                }
            } else if (v instanceof LitePalSupport && ((LitePalSupport) v).baseObjId > 0 && holds(v.getClass(), c)) {
                pointTo(d, (LitePalSupport) v, c, o.baseObjId);
            }
        }
    }

    static int update(LitePalSupport o, long id) {
        SQLiteDatabase d = ensureTable(o.getClass());
        ContentValues cv = values(o, true);
        if (cv.size() == 0) return 0;
        return d.update("\"" + table(o.getClass()) + "\"", cv, "id = ?", new String[]{String.valueOf(id)});
    }

    public static void saveAll(Collection<? extends LitePalSupport> records) {
        SQLiteDatabase d = db();
        d.beginTransaction();
        try {
            for (LitePalSupport o : records) save(o);
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /** Classes whose tables may hold rows pointing to records of c. */
    private static Set<Class<?>> dependents(Class<?> c) {
        Set<Class<?>> set = new HashSet<>();
        for (Field f : fields(c)) {
            Class<?> element = elementRecord(f);
            if (element != null) set.add(element);
            else if (isRecord(f.getType()) && holds(f.getType(), c)) set.add(f.getType());
        }
        return set;
    }

    public static int delete(Class<?> c, String where, String[] args) {
        SQLiteDatabase d = ensureTable(c);
        String table = "\"" + table(c) + "\"";
        String fk = foreignKey(c);
        for (Class<?> dep : dependents(c)) {
            ensureTable(dep);
            if (existingColumns(d, table(dep)).contains(fk)) {
                d.delete("\"" + table(dep) + "\"", fk + " IN (SELECT id FROM " + table
                        + (where == null ? "" : " WHERE " + where) + ")", args);
            }
        }
        return d.delete(table, where, args);
    }

    public static <T> List<T> find(Class<T> c, String[] columns, String where, String[] args, String orderBy, String limit) {
        SQLiteDatabase d = ensureTable(c);
        String[] cols = null;
        if (columns != null) {
            cols = new String[columns.length + 1];
            System.arraycopy(columns, 0, cols, 0, columns.length);
            cols[columns.length] = "id";
        }
        Map<String, Field> byColumn = new HashMap<>();
        for (Field f : fields(c)) {
            if (sqlType(f.getType()) != null && !isRecord(f.getType()) && !isIdField(f)) {
                byColumn.put(f.getName().toLowerCase(Locale.ROOT), f);
            }
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = d.query("\"" + table(c) + "\"", cols, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T o = newInstance(c);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i).toLowerCase(Locale.ROOT);
                    if (name.equals("id")) {
                        assignId((LitePalSupport) o, cursor.getLong(i));
                    } else if (byColumn.containsKey(name) && !cursor.isNull(i)) {
                        Field f = byColumn.get(name);
                        set(f, o, read(cursor, i, f.getType()));
                    }
                }
                list.add(o);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class) return cursor.getString(i);
        if (t == int.class || t == Integer.class) return cursor.getInt(i);
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == double.class || t == Double.class) return cursor.getDouble(i);
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(i) != 0;
        return new Date(cursor.getLong(i));
    }

    /** A record instance: by its no-argument constructor, else by its first one with default arguments. */
    private static <T> T newInstance(Class<T> c) {
        try {
            Constructor<?>[] constructors = c.getDeclaredConstructors();
            Constructor<?> chosen = constructors[0];
            for (Constructor<?> k : constructors) {
                if (k.getParameterTypes().length == 0) chosen = k;
            }
            Class<?>[] types = chosen.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                if (t == boolean.class) args[i] = false;
                else if (t == char.class) args[i] = (char) 0;
                else if (t == long.class) args[i] = 0L;
                else if (t == double.class) args[i] = 0d;
                else if (t == float.class) args[i] = 0f;
                else if (t == short.class) args[i] = (short) 0;
                else if (t == byte.class) args[i] = (byte) 0;
                else if (t == int.class) args[i] = 0;
            }
            chosen.setAccessible(true);
            return c.cast(chosen.newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + c.getName(), e);
        }
    }
}
