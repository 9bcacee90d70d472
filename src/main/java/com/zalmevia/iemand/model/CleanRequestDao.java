/*
 * Maps CleanRequest objects to rows of the CLEAN_REQUEST SQLite table for greenDAO's AbstractDao,
 * which drives inserts, updates and loads through the overrides here. Writes go through
 * bindValues, which fills a prepared statement in column order. Reads go through readKey and the
 * two readEntity methods, which pull the same columns from a cursor starting at a given offset.
 * The column order is fixed in three places that must agree: the Properties ordinals, the CREATE
 * TABLE column list and the cursor offsets, with statement parameters one higher. After an insert,
 * the base class passes back the row id through updateKeyAfterInsert, and attachEntity gives each
 * attached entity the shared DaoSession.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CLEAN_REQUEST".
*/
public class CleanRequestDao extends AbstractDao<CleanRequest, Long> {

    /**
     * Table name as it appears, quoted, in the SQL below; it must stay equal to the literal used
     * by createTable and dropTable.
     */
    public static final String TABLENAME = "CLEAN_REQUEST";

    /**
     * Properties of entity CleanRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property carries its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's position in the table and the cursor offset read for
         * it. Only Id is the primary key, and it maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Postcode = new Property(1, String.class, "postcode", false, "POSTCODE");
        public final static Property Price_id = new Property(2, Long.class, "price_id", false, "PRICE_ID");
        /**
         * Time, Duration and Booking_for_someone use primitive types, matching their NOT NULL
         * columns and the unconditional binds and reads below; the other non-key columns use
         * object types and may be NULL.
         */
        public final static Property Time = new Property(3, long.class, "time", false, "TIME");
        public final static Property Duration = new Property(4, float.class, "duration", false, "DURATION");
        public final static Property Note = new Property(5, String.class, "note", false, "NOTE");
        public final static Property Booking_for_someone = new Property(6, boolean.class, "booking_for_someone", false, "BOOKING_FOR_SOMEONE");
        public final static Property Just_registered = new Property(7, Boolean.class, "just_registered", false, "JUST_REGISTERED");
        public final static Property Selected_professionals = new Property(8, String.class, "selected_professionals", false, "SELECTED_PROFESSIONALS");
        public final static Property Unselected_professionals = new Property(9, String.class, "unselected_professionals", false, "UNSELECTED_PROFESSIONALS");
        public final static Property Someone_name = new Property(10, String.class, "someone_name", false, "SOMEONE_NAME");
        public final static Property Someone_lastname = new Property(11, String.class, "someone_lastname", false, "SOMEONE_LASTNAME");
        public final static Property Someone_housenumber = new Property(12, String.class, "someone_housenumber", false, "SOMEONE_HOUSENUMBER");
        public final static Property Someone_housenumberaddictional = new Property(13, String.class, "someone_housenumberaddictional", false, "SOMEONE_HOUSENUMBERADDICTIONAL");
        public final static Property Someone_mobilenumber = new Property(14, String.class, "someone_mobilenumber", false, "SOMEONE_MOBILENUMBER");
        public final static Property Someone_street = new Property(15, String.class, "someone_street", false, "SOMEONE_STREET");
        public final static Property Someone_city = new Property(16, String.class, "someone_city", false, "SOMEONE_CITY");
        public final static Property Someone_postcode = new Property(17, String.class, "someone_postcode", false, "SOMEONE_POSTCODE");
    };

    /**
     * Session handed to every entity in attachEntity so the entity can reach the other DAOs.
     */
    private DaoSession daoSession;

    public CleanRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false the CREATE fails if the table is already there; true makes the
        // call a no-op in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the column an alias for SQLite's rowid, so an insert with
        // no id bound lets SQLite assign one, which then comes back through updateKeyAfterInsert.
        db.execSQL("CREATE TABLE " + constraint + "\"CLEAN_REQUEST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"POSTCODE\" TEXT," + // 1: postcode
                "\"PRICE_ID\" INTEGER," + // 2: price_id
                "\"TIME\" INTEGER NOT NULL ," + // 3: time
                "\"DURATION\" REAL NOT NULL ," + // 4: duration
                "\"NOTE\" TEXT," + // 5: note
                "\"BOOKING_FOR_SOMEONE\" INTEGER NOT NULL ," + // 6: booking_for_someone
                "\"JUST_REGISTERED\" INTEGER," + // 7: just_registered
                "\"SELECTED_PROFESSIONALS\" TEXT," + // 8: selected_professionals
                "\"UNSELECTED_PROFESSIONALS\" TEXT," + // 9: unselected_professionals
                "\"SOMEONE_NAME\" TEXT," + // 10: someone_name
                "\"SOMEONE_LASTNAME\" TEXT," + // 11: someone_lastname
                "\"SOMEONE_HOUSENUMBER\" TEXT," + // 12: someone_housenumber
                "\"SOMEONE_HOUSENUMBERADDICTIONAL\" TEXT," + // 13: someone_housenumberaddictional
                "\"SOMEONE_MOBILENUMBER\" TEXT," + // 14: someone_mobilenumber
                "\"SOMEONE_STREET\" TEXT," + // 15: someone_street
                "\"SOMEONE_CITY\" TEXT," + // 16: someone_city
                "\"SOMEONE_POSTCODE\" TEXT);"); // 17: someone_postcode
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true turns dropping a missing table into a no-op instead of an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLEAN_REQUEST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CleanRequest entity) {
        // Statements are reused across entities, so bindings are cleared first; a null field,
        // which skips its bind, then reaches the database as NULL rather than as the previous
        // entity's value.
        stmt.clearBindings();
 
        // Parameter indexes are one-based, so each is the column's Properties ordinal plus one: id
        // is parameter 1, postcode 2, and so on up to someone_postcode at 18. A null id leaves
        // parameter 1 NULL so that SQLite picks the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String postcode = entity.getPostcode();
        if (postcode != null) {
            stmt.bindString(2, postcode);
        }
 
        Long price_id = entity.getPrice_id();
        if (price_id != null) {
            stmt.bindLong(3, price_id);
        }
        // time, duration and booking_for_someone are primitives and are always bound, matching
        // their NOT NULL columns; duration is a float widened to double for the REAL column.
        stmt.bindLong(4, entity.getTime());
        stmt.bindDouble(5, entity.getDuration());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(6, note);
        }
        // Booleans are stored as INTEGER 1 or 0; readEntity turns any non-zero value back into
        // true.
        stmt.bindLong(7, entity.getBooking_for_someone() ? 1L: 0L);
 
        // just_registered is a Boolean with three states: null leaves the column NULL and
        // readEntity restores null from it, while true and false become 1 and 0.
        Boolean just_registered = entity.getJust_registered();
        if (just_registered != null) {
            stmt.bindLong(8, just_registered ? 1L: 0L);
        }
 
        String selected_professionals = entity.getSelected_professionals();
        if (selected_professionals != null) {
            stmt.bindString(9, selected_professionals);
        }
 
        String unselected_professionals = entity.getUnselected_professionals();
        if (unselected_professionals != null) {
            stmt.bindString(10, unselected_professionals);
        }
 
        String someone_name = entity.getSomeone_name();
        if (someone_name != null) {
            stmt.bindString(11, someone_name);
        }
 
        String someone_lastname = entity.getSomeone_lastname();
        if (someone_lastname != null) {
            stmt.bindString(12, someone_lastname);
        }
 
        String someone_housenumber = entity.getSomeone_housenumber();
        if (someone_housenumber != null) {
            stmt.bindString(13, someone_housenumber);
        }
 
        String someone_housenumberaddictional = entity.getSomeone_housenumberaddictional();
        if (someone_housenumberaddictional != null) {
            stmt.bindString(14, someone_housenumberaddictional);
        }
 
        String someone_mobilenumber = entity.getSomeone_mobilenumber();
        if (someone_mobilenumber != null) {
            stmt.bindString(15, someone_mobilenumber);
        }
 
        String someone_street = entity.getSomeone_street();
        if (someone_street != null) {
            stmt.bindString(16, someone_street);
        }
 
        String someone_city = entity.getSomeone_city();
        if (someone_city != null) {
            stmt.bindString(17, someone_city);
        }
 
        String someone_postcode = entity.getSomeone_postcode();
        if (someone_postcode != null) {
            stmt.bindString(18, someone_postcode);
        }
    }

    @Override
    protected void attachEntity(CleanRequest entity) {
        // Keeps the base class's attach step, then stores the session on the entity so its code
        // can reach the other DAOs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the offset, returning null when the row's _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CleanRequest readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 18 consecutive columns starting at offset. With offset 0 it
        // reads columns 0 to 17; with offset 3, as when these columns follow three others in a
        // joined result, it reads 3 to 20. Nullable columns are tested with isNull first because
        // the primitive getters cannot return null; the NOT NULL columns time, duration and
        // booking_for_someone are read directly.
        CleanRequest entity = new CleanRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // postcode
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // price_id
            cursor.getLong(offset + 3), // time
            cursor.getFloat(offset + 4), // duration
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // note
            cursor.getShort(offset + 6) != 0, // booking_for_someone
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // just_registered
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // selected_professionals
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // unselected_professionals
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // someone_name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // someone_lastname
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // someone_housenumber
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // someone_housenumberaddictional
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // someone_mobilenumber
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // someone_street
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // someone_city
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17) // someone_postcode
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CleanRequest entity, int offset) {
        // Same column mapping as the constructor-based readEntity, but it writes into an existing
        // object through its setters, so every field, nulls included, is overwritten from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPostcode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrice_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTime(cursor.getLong(offset + 3));
        entity.setDuration(cursor.getFloat(offset + 4));
        entity.setNote(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBooking_for_someone(cursor.getShort(offset + 6) != 0);
        entity.setJust_registered(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setSelected_professionals(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUnselected_professionals(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSomeone_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSomeone_lastname(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSomeone_housenumber(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSomeone_housenumberaddictional(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSomeone_mobilenumber(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSomeone_street(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setSomeone_city(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSomeone_postcode(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CleanRequest entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so that after an insert the object
        // carries its key; for an _id INTEGER PRIMARY KEY column the rowid and _id are the same
        // value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CleanRequest entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base class that CleanRequest objects may be changed in place; every field has
        // a setter, which the three-argument readEntity uses.
        return true;
    }
    
}
