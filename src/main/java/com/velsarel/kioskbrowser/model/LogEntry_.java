/*
 * Describes the LogEntry entity to ObjectBox: its names, class, entity id, the three Property
 * descriptors, how to read an entity's id and which factory makes its cursor. LogEntryCursor reads
 * property ids from here, and MyObjectBox registers __INSTANCE when it builds the store.
 */
package com.velsarel.kioskbrowser.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class LogEntry_ implements EntityInfo<LogEntry> {
    public static final String __DB_NAME = "LogEntry";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "LogEntry";

    static final LogEntryIdGetter __ID_GETTER = new LogEntryIdGetter();

    public static final Class<LogEntry> __ENTITY_CLASS = LogEntry.class;

    public static final CursorFactory<LogEntry> __CURSOR_FACTORY = new LogEntryCursor.Factory();

    /**
     * Must stay above the Property fields, which pass __INSTANCE as their owner; static fields are
     * set in textual order, so moving it below them would hand them null.
     */
    public static final LogEntry_ __INSTANCE = new LogEntry_();

    /**
     * The third argument, 4 here and 2 and 3 below, matches the property ids declared in
     * MyObjectBox.
     */
    public final static Property<LogEntry> id = new Property<>(__INSTANCE, 0, 4, long.class, "id", true, "id");

    public final static Property<LogEntry> logged = new Property<>(__INSTANCE, 1, 2, Date.class, "logged");

    public final static Property<LogEntry> message = new Property<>(__INSTANCE, 2, 3, String.class, "message");

    public final static Property<LogEntry>[] __ALL_PROPERTIES = new Property[]{
            id,
            logged,
            message
    };

    public final static Property<LogEntry> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<LogEntry> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<LogEntry>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<LogEntry> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<LogEntry> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<LogEntry> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // __ENTITY_ID must equal the entity id declared in MyObjectBox.
        return __ENTITY_ID;
    }

    static final class LogEntryIdGetter implements IdGetter<LogEntry> {
        @Override
        public long getId(LogEntry object) {
            return object.id;
        }
    }
}
