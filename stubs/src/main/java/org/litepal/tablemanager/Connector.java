/*
 * Stand-in for LitePal's Connector: opens the SQLite database named in assets/litepal.xml
 * (dbname, version, mapping classes) and makes one table per mapped class: the table is the
 * class's simple name, with an "id" key and a column per field (text, integer or real).
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Connector {
    private static SQLiteDatabase database;
    private static Context databaseContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        if (database != null && database.isOpen() && databaseContext == context) {
            return database;
        }
        String name = null;
        int version = 1;
        List<String> classes = new ArrayList<String>();
        try {
            InputStream in = context.getAssets().open("litepal.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String value = parser.getAttributeValue(null, "value");
                if ("dbname".equals(parser.getName())) name = value;
                else if ("version".equals(parser.getName())) version = Integer.parseInt(value);
                else if ("mapping".equals(parser.getName())) classes.add(parser.getAttributeValue(null, "class"));
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("cannot read litepal.xml", e);
        }
        if (!name.endsWith(".db")) name += ".db";
        SQLiteDatabase db = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // the tables are made below, on every open, for each mapped class
            }

            // Here onUpgrade does nothing, and create table if not exists leaves existing tables
            // as they are, so raising the version in litepal.xml adds no new columns; LitePal
            // itself alters the tables to match the models on upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // only version 1 exists
            }
        }.getWritableDatabase();
        for (String className : classes) {
            Class<?> type;
            try {
                type = Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("litepal.xml maps an unknown class " + className, e);
            }
            StringBuilder sql = new StringBuilder("create table if not exists ")
                    .append(type.getSimpleName()).append(" (id integer primary key autoincrement");
            for (Field f : getColumnFields(type)) {
                Class<?> t = f.getType();
                String column = t == String.class ? "text"
                        : t == double.class || t == Double.class || t == float.class || t == Float.class ? "real"
                        : "integer";
                sql.append(", ").append(f.getName()).append(' ').append(column);
            }
            db.execSQL(sql.append(')').toString());
        }
        database = db;
        databaseContext = context;
        return db;
    }

    /** The fields of a model stored as columns: non-static, non-transient, of a supported type, but "id". */
    public static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                // Only these types become columns in this stub; LitePal also maps fields such as
                // java.util.Date and links to other models.
                boolean supported = t == String.class || t == int.class || t == Integer.class
                        || t == long.class || t == Long.class || t == double.class || t == Double.class
                        || t == float.class || t == Float.class || t == boolean.class || t == Boolean.class;
                int mod = f.getModifiers();
                if (supported && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()
                        && !"id".equalsIgnoreCase(f.getName())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
