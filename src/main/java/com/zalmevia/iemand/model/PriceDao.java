/*
 * Maps Price objects to the PRICE table through greenDAO's AbstractDao, following the column order
 * id, eng, nl, price in createTable, Properties, bindValues and readEntity alike. The two text
 * columns may be NULL. price is a REAL NOT NULL column backed by a primitive float, so it is
 * always bound and is read without a null check.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PRICE".
*/
public class PriceDao extends AbstractDao<Price, Long> {

    public static final String TABLENAME = "PRICE";

    /**
     * Properties of entity Price.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Eng = new Property(1, String.class, "eng", false, "ENG");
        public final static Property Nl = new Property(2, String.class, "nl", false, "NL");
        /**
         * Column 3 holds a Java float in an SQLite REAL column.
         */
        public final static Property Price = new Property(3, float.class, "price", false, "PRICE");
    };

    public PriceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PRICE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENG\" TEXT," + // 1: eng
                "\"NL\" TEXT," + // 2: nl
                "\"PRICE\" REAL NOT NULL );"); // 3: price
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PRICE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Price entity) {
        // After clearing, unbound indexes count as NULL, so a missing eng or nl text stays NULL in
        // the row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String eng = entity.getEng();
        if (eng != null) {
            stmt.bindString(2, eng);
        }
 
        String nl = entity.getNl();
        if (nl != null) {
            stmt.bindString(3, nl);
        }
        // The float is widened to double for binding and narrowed back by getFloat when read, so
        // 0.1f is stored as 0.10000000149011612 and comes back as 0.1f unchanged.
        stmt.bindDouble(4, entity.getPrice());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Price readEntity(Cursor cursor, int offset) {
        // eng and nl come back null for NULL columns; price is read directly, since the table
        // forbids NULL there.
        Price entity = new Price( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eng
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nl
            cursor.getFloat(offset + 3) // price
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Price entity, int offset) {
        // Refreshes the given object in place, with the same column handling as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEng(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPrice(cursor.getFloat(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Price entity, long rowId) {
        // Stores the row id SQLite assigned, so an entity inserted with a null id has its id
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Price entity) {
        // A null entity gives a null key instead of an exception.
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
