/*
 * Stand-in for LitePal's DataSupport: the base class of the app's database models. Rows live in
 * the table of the model's simple class name (see Connector); fields are read and written by
 * reflection, and every value goes to SQLite as a parameter.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

    /** Inserts this object as a new row; false when it could not be stored. */
    public synchronized boolean save() {
        try {
            saveThrows();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Inserts this object as a new row; throws when it could not be stored. */
    public synchronized void saveThrows() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : Connector.getColumnFields(getClass())) {
                Object v = f.get(this);
                String name = f.getName();
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Double || v instanceof Float) values.put(name, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else values.put(name, (String) v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        Connector.getDatabase().insertOrThrow(getClass().getSimpleName(), null, values);
    }

    /** Deletes the rows matching conditions (a where clause and its arguments; none deletes all). */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        ClusterQuery query = where(conditions);
        return Connector.getDatabase().delete(modelClass.getSimpleName(), query.clause(), query.args());
    }

    /** conditions: a where clause with ? marks, then its arguments. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** sql: the statement with ? marks, then its arguments. */
    public static synchronized Cursor findBySQL(String... sql) {
        return Connector.getDatabase().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    static synchronized <T> List<T> find(Class<T> modelClass, ClusterQuery query) {
        List<Field> fields = Connector.getColumnFields(modelClass);
        Cursor cursor = Connector.getDatabase().query(modelClass.getSimpleName(), null, query.clause(),
                query.args(), null, null, "id");
        List<T> list = new ArrayList<T>();
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(model, cursor.getString(i));
                    else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
                    else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
                    else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
                    else f.set(model, cursor.getInt(i) != 0);
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }
}
