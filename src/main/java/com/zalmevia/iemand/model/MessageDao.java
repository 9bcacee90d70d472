/*
 * Maps Message objects to rows of the MESSAGE table through greenDAO's AbstractDao. The table
 * layout in createTable, the Properties ordinals, the bind indexes in bindValues and the cursor
 * offsets in readEntity all follow one column order: id, text, read, time, sender_id, receiver_id,
 * conversation_id. A column added or moved must change in all four places together. Writes go from
 * the entity through bindValues into a reused statement, and reads go from a cursor through
 * readEntity. After an insert, updateKeyAfterInsert writes the new row id back, and attachEntity
 * hands the session held in daoSession to each entity greenDAO attaches.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Table name for unquoted use by queries; createTable and dropTable spell it out again in
     * quotes, so a rename must change both.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 must match column 0 of the table and bind index 1; the true flag marks the
         * primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        /**
         * Declared as boolean but stored as INTEGER: bindValues writes 1 or 0, and readEntity
         * turns any non-zero value back into true.
         */
        public final static Property Read = new Property(2, boolean.class, "read", false, "READ");
        public final static Property Time = new Property(3, long.class, "time", false, "TIME");
        public final static Property Sender_id = new Property(4, long.class, "sender_id", false, "SENDER_ID");
        public final static Property Receiver_id = new Property(5, long.class, "receiver_id", false, "RECEIVER_ID");
        public final static Property Conversation_id = new Property(6, long.class, "conversation_id", false, "CONVERSATION_ID");
    };

    /**
     * Kept so attachEntity can give it to each Message; the superclass receives the same session
     * in the constructor.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "MESSAGE", so a
        // call on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"READ\" INTEGER NOT NULL ," + // 2: read
                "\"TIME\" INTEGER NOT NULL ," + // 3: time
                "\"SENDER_ID\" INTEGER NOT NULL ," + // 4: sender_id
                "\"RECEIVER_ID\" INTEGER NOT NULL ," + // 5: receiver_id
                "\"CONVERSATION_ID\" INTEGER NOT NULL );"); // 6: conversation_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // The statement is reused between entities, so old values are cleared first; any index
        // left unbound then counts as NULL, which is how a null id or text reaches the row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL, and because _id is INTEGER PRIMARY KEY, SQLite then picks the
        // row id itself.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
        // Bind indexes start at 1 while cursor columns start at 0, so column n in readEntity is
        // bind index n + 1.
        stmt.bindLong(3, entity.getRead() ? 1L: 0L);
        stmt.bindLong(4, entity.getTime());
        stmt.bindLong(5, entity.getSender_id());
        stmt.bindLong(6, entity.getReceiver_id());
        stmt.bindLong(7, entity.getConversation_id());
    }

    @Override
    protected void attachEntity(Message entity) {
        super.attachEntity(entity);
        // Set after super.attachEntity so each entity greenDAO caches or returns from a query
        // carries the session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row: 0 for a plain query, and
        // later when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // time, sender_id, receiver_id and conversation_id are read without an isNull check, since
        // the table forbids NULL in them; only id and text can come back null.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.getShort(offset + 2) != 0, // read
            cursor.getLong(offset + 3), // time
            cursor.getLong(offset + 4), // sender_id
            cursor.getLong(offset + 5), // receiver_id
            cursor.getLong(offset + 6) // conversation_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing object in place rather than building a new one, with the same column
        // order and null handling as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRead(cursor.getShort(offset + 2) != 0);
        entity.setTime(cursor.getLong(offset + 3));
        entity.setSender_id(cursor.getLong(offset + 4));
        entity.setReceiver_id(cursor.getLong(offset + 5));
        entity.setConversation_id(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Receives the row id SQLite assigned and stores it on the entity so later updates and
        // deletes find the row; an insert with a null id into a table whose highest _id is 7
        // usually gets 8.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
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
        return true;
    }
    
}
