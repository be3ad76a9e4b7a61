/*
 * Writes LogEntry objects to an ObjectBox store. The nested Factory creates this cursor for a
 * transaction, and put passes the entity's fields to the collect call, keyed by the property ids
 * taken from LogEntry_.
 */
package com.velsarel.kioskbrowser.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class LogEntryCursor extends Cursor<LogEntry> {
    static final class Factory implements CursorFactory<LogEntry> {
        @Override
        public Cursor<LogEntry> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new LogEntryCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    private static final LogEntry_.LogEntryIdGetter ID_GETTER = LogEntry_.__ID_GETTER;

    private final static int __ID_logged = LogEntry_.logged.id;
    private final static int __ID_message = LogEntry_.message.id;

    public LogEntryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LogEntry_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(LogEntry entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(LogEntry entity) {
        String message = entity.message;
        // A null message or logged date gets 0 in place of its property id, and that 0 goes to the
        // collect call in the slot for that field.
        int __id2 = message != null ? __ID_message : 0;

        Date logged = entity.logged;
        int __id3 = logged != null ? __ID_logged : 0;

        // The date is passed as epoch milliseconds, or 0 when it is null. The id returned is
        // written back into the entity, so after put a new entry holds the id the store gave it.
        long __assignedId3 = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id2, message, 0, null, 0, null, 0, null,
                __id3, __id3 != 0 ? logged.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        entity.id = __assignedId3;
        return __assignedId3;
    }
}
