/*
 * Stand-in for com.afollestad.inquiry.Inquiry, a small SQLite table mapper that no registry
 * serves. It maps classes annotated with @Table and fields annotated with @Column to tables of an
 * Android SQLiteDatabase: select all rows, insert rows (the auto-increment key is written back)
 * and delete rows by their primary key. Only the members the app calls are here.
 */
package com.afollestad.inquiry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.afollestad.inquiry.annotations.Column;
import com.afollestad.inquiry.annotations.Table;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Inquiry {

    private static final Map<String, Inquiry> INSTANCES = new HashMap<>();

    private final SQLiteDatabase database;

    private Inquiry(SQLiteDatabase database) {
        this.database = database;
    }

    public static Builder newInstance(Context context, String databaseName) {
        return new Builder(context, databaseName);
    }

    public static Inquiry get(String instanceName) {
        synchronized (INSTANCES) {
            Inquiry inquiry = INSTANCES.get(instanceName);
            if (inquiry == null)
                throw new IllegalStateException("No Inquiry instance named " + instanceName);
            return inquiry;
        }
    }

    public <T> Query<T> select(Class<T> type) {
        return new Query<>(this, type, Query.SELECT);
    }

    public <T> Query<T> insert(Class<T> type) {
        return new Query<>(this, type, Query.INSERT);
    }

    public <T> Query<T> delete(Class<T> type) {
        return new Query<>(this, type, Query.DELETE);
    }

    public static final class Builder {
        private final Context context;
        private final String databaseName;
        private String instanceName = "default";

        Builder(Context context, String databaseName) {
            this.context = context.getApplicationContext();
            this.databaseName = databaseName;
        }

        public Builder instanceName(String name) {
            instanceName = name;
            return this;
        }

        public Inquiry build() {
            synchronized (INSTANCES) {
                Inquiry inquiry = INSTANCES.get(instanceName);
                if (inquiry == null) {
                    inquiry = new Inquiry(context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null));
                    INSTANCES.put(instanceName, inquiry);
                }
                return inquiry;
            }
        }
    }

    public static final class Query<T> {
        static final int SELECT = 0, INSERT = 1, DELETE = 2;

        private final Inquiry inquiry;
        private final Class<T> type;
        private final int kind;
        private final List<T> values = new ArrayList<>();

        Query(Inquiry inquiry, Class<T> type, int kind) {
            this.inquiry = inquiry;
            this.type = type;
            this.kind = kind;
        }

        @SafeVarargs
        public final Query<T> values(T... rows) {
            values.addAll(Arrays.asList(rows));
            return this;
        }

        public Query<T> values(Collection<? extends T> rows) {
            values.addAll(rows);
            return this;
        }

        /**
         * Every row of the table, or null when it has none.
         */
        @SuppressWarnings("unchecked")
        public T[] all() {
            SQLiteDatabase db = inquiry.database;
            String table = createTable(db, type);
            List<Field> fields = columns(type);
            List<T> rows = new ArrayList<>();
            try (Cursor cursor = db.query(table, null, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    T row = type.getDeclaredConstructor().newInstance();
                    for (Field field : fields) {
                        read(cursor, cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name()), field, row);
                    }
                    rows.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (rows.isEmpty()) return null;
            return rows.toArray((T[]) Array.newInstance(type, rows.size()));
        }

        /**
         * Inserts or deletes the given rows; returns how many rows it changed.
         */
        public int run() {
            SQLiteDatabase db = inquiry.database;
            String table = createTable(db, type);
            Field key = primaryKey(type);
            int changed = 0;
            try {
                for (T row : values) {
                    if (kind == INSERT) {
                        ContentValues content = new ContentValues();
                        for (Field field : columns(type)) {
                            Column column = field.getAnnotation(Column.class);
                            if (column.autoIncrement()) continue;
                            write(content, column.name(), field.get(row));
                        }
                        long id = db.insert(table, null, content);
                        if (id == -1) continue;
                        if (key != null && key.getAnnotation(Column.class).autoIncrement()) {
                            if (key.getType() == int.class || key.getType() == Integer.class) key.set(row, (int) id);
                            else key.set(row, id);
                        }
                        changed++;
                    } else if (kind == DELETE && key != null) {
                        changed += db.delete(table, key.getAnnotation(Column.class).name() + " = ?",
                                new String[]{String.valueOf(key.get(row))});
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return changed;
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : columns(type)) {
            if (field.getAnnotation(Column.class).primaryKey()) return field;
        }
        return null;
    }

    private static String createTable(SQLiteDatabase db, Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) throw new IllegalArgumentException(type + " has no @Table");
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name()).append(" (");
        String separator = "";
        for (Field field : columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(separator).append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.primaryKey()) sql.append(" PRIMARY KEY");
            if (column.autoIncrement()) sql.append(" AUTOINCREMENT");
            separator = ", ";
        }
        db.execSQL(sql.append(')').toString());
        return table.name();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        if (type == byte[].class) return "BLOB";
        return "INTEGER";
    }

    private static void write(ContentValues content, String name, Object value) {
        if (value == null) content.putNull(name);
        else if (value instanceof Date) content.put(name, ((Date) value).getTime());
        else if (value instanceof Boolean) content.put(name, (Boolean) value ? 1 : 0);
        else if (value instanceof Integer) content.put(name, (Integer) value);
        else if (value instanceof Long) content.put(name, (Long) value);
        else if (value instanceof Float) content.put(name, (Float) value);
        else if (value instanceof Double) content.put(name, (Double) value);
        else if (value instanceof byte[]) content.put(name, (byte[]) value);
        else content.put(name, value.toString());
    }

    private static void read(Cursor cursor, int index, Field field, Object row) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) field.set(row, null);
        } else if (type == String.class) field.set(row, cursor.getString(index));
        else if (type == Date.class) field.set(row, new Date(cursor.getLong(index)));
        else if (type == boolean.class || type == Boolean.class) field.set(row, cursor.getInt(index) != 0);
        else if (type == int.class || type == Integer.class) field.set(row, cursor.getInt(index));
        else if (type == long.class || type == Long.class) field.set(row, cursor.getLong(index));
        else if (type == float.class || type == Float.class) field.set(row, cursor.getFloat(index));
        else if (type == double.class || type == Double.class) field.set(row, cursor.getDouble(index));
        else if (type == byte[].class) field.set(row, cursor.getBlob(index));
    }
}
