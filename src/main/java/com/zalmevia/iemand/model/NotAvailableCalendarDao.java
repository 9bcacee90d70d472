/*
 * Maps NotAvailableCalendar objects to the NOT_AVAILABLE_CALENDAR table through greenDAO's
 * AbstractDao. The column order id, start, end, title, recursiveNotAvailableCalendar_id is shared
 * by createTable, Properties, bindValues and both readEntity methods. Every column may be NULL and
 * each field is a reference type, so each one is bound only when set and read back as null when
 * the column is NULL. start and end are kept as text, and the series link is a plain id column
 * with no foreign key constraint, so the table never checks that the series row exists.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NOT_AVAILABLE_CALENDAR".
*/
public class NotAvailableCalendarDao extends AbstractDao<NotAvailableCalendar, Long> {

    public static final String TABLENAME = "NOT_AVAILABLE_CALENDAR";

    /**
     * Properties of entity NotAvailableCalendar.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Start = new Property(1, String.class, "start", false, "START");
        public final static Property End = new Property(2, String.class, "end", false, "END");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        /**
         * Nullable Long, so an entry with no series id keeps null here and NULL in the column.
         */
        public final static Property RecursiveNotAvailableCalendar_id = new Property(4, Long.class, "recursiveNotAvailableCalendar_id", false, "RECURSIVE_NOT_AVAILABLE_CALENDAR_ID");
    };

    /**
     * No session is kept and no attachEntity override exists, since NotAvailableCalendar has no
     * relation to resolve.
     */
    public NotAvailableCalendarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Each identifier is quoted; this matters for END, which is an SQLite keyword and would
        // break the statement unquoted.
        db.execSQL("CREATE TABLE " + constraint + "\"NOT_AVAILABLE_CALENDAR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"START\" TEXT," + // 1: start
                "\"END\" TEXT," + // 2: end
                "\"TITLE\" TEXT," + // 3: title
                "\"RECURSIVE_NOT_AVAILABLE_CALENDAR_ID\" INTEGER);"); // 4: recursiveNotAvailableCalendar_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOT_AVAILABLE_CALENDAR\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NotAvailableCalendar entity) {
        // Clearing first makes every skipped bind below a NULL; without it, a null field would
        // keep the previous entity's value on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String start = entity.getStart();
        // Strings are bound as given; no date parsing happens here, so whatever text format the
        // caller uses is stored unchanged.
        if (start != null) {
            stmt.bindString(2, start);
        }
 
        String end = entity.getEnd();
        if (end != null) {
            stmt.bindString(3, end);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        Long recursiveNotAvailableCalendar_id = entity.getRecursiveNotAvailableCalendar_id();
        if (recursiveNotAvailableCalendar_id != null) {
            // The Long is unboxed only inside the null check, so a null series id stores NULL
            // rather than throwing.
            stmt.bindLong(5, recursiveNotAvailableCalendar_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset + 0; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NotAvailableCalendar readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull because every one of them may hold NULL, and the
        // fields must come back as null in that case.
        NotAvailableCalendar entity = new NotAvailableCalendar( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // start
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // end
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // recursiveNotAvailableCalendar_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NotAvailableCalendar entity, int offset) {
        // Overwrites every field of the given object, including the id, from the row at offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStart(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEnd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRecursiveNotAvailableCalendar_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NotAvailableCalendar entity, long rowId) {
        // Writes the row id SQLite chose back into the entity and returns it as the key; for
        // example, rowId 15 sets id 15.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NotAvailableCalendar entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
