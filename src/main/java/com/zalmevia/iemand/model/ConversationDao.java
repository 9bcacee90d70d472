/*
 * Maps Conversation objects to the CONVERSATION table for greenDAO's AbstractDao. bindValues
 * writes the seven columns into a prepared statement, and readKey and the readEntity methods read
 * them back from a cursor at an offset. The Properties ordinals, the CREATE TABLE column order and
 * the cursor offsets must agree, with statement parameters one higher. Besides the usual key
 * handling, it offers _queryUser_Conversations, which lists a user's conversations by USER_ID
 * using one cached query shared by all callers.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table "CONVERSATION".
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is both the column position in the table and the cursor offset. Receiver_id,
         * MessagesCount and UnreadCount are primitives backed by NOT NULL columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_id = new Property(1, Long.class, "user_id", false, "USER_ID");
        public final static Property Receiver_id = new Property(2, long.class, "receiver_id", false, "RECEIVER_ID");
        public final static Property ReceiverName = new Property(3, String.class, "receiverName", false, "RECEIVER_NAME");
        public final static Property LastMessage = new Property(4, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property MessagesCount = new Property(5, int.class, "messagesCount", false, "MESSAGES_COUNT");
        public final static Property UnreadCount = new Property(6, int.class, "unreadCount", false, "UNREAD_COUNT");
    };

    /**
     * Given to each attached Conversation in attachEntity so that getReceiver can reach UserDao.
     */
    private DaoSession daoSession;

    /**
     * Built once on the first call to _queryUser_Conversations and reused after that; it is
     * guarded by this DAO's monitor.
     */
    private Query<Conversation> user_ConversationsQuery;

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases the rowid, so an insert with no id gets one from SQLite.
        // USER_ID is nullable, so a conversation may have no owning user.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: user_id
                "\"RECEIVER_ID\" INTEGER NOT NULL ," + // 2: receiver_id
                "\"RECEIVER_NAME\" TEXT," + // 3: receiverName
                "\"LAST_MESSAGE\" TEXT," + // 4: lastMessage
                "\"MESSAGES_COUNT\" INTEGER NOT NULL ," + // 5: messagesCount
                "\"UNREAD_COUNT\" INTEGER NOT NULL );"); // 6: unreadCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // Clears old bindings so that fields skipped for being null go in as NULL rather than as
        // the previous entity's values; parameter n holds the column with ordinal n-1.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
        // receiver_id and both counts are primitives and are always bound; the ints are widened to
        // long for the INTEGER columns.
        stmt.bindLong(3, entity.getReceiver_id());
 
        String receiverName = entity.getReceiverName();
        if (receiverName != null) {
            stmt.bindString(4, receiverName);
        }
 
        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            stmt.bindString(5, lastMessage);
        }
        stmt.bindLong(6, entity.getMessagesCount());
        stmt.bindLong(7, entity.getUnreadCount());
    }

    @Override
    protected void attachEntity(Conversation entity) {
        super.attachEntity(entity);
        // Lets the entity resolve getReceiver through this session, after the base class's attach
        // step.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Reads seven consecutive columns from offset. id, user_id and the two strings are checked
        // with isNull because the primitive getters cannot return null.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // user_id
            cursor.getLong(offset + 2), // receiver_id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // receiverName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastMessage
            cursor.getInt(offset + 5), // messagesCount
            cursor.getInt(offset + 6) // unreadCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of an existing entity from the row, using the same column mapping
        // as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setReceiver_id(cursor.getLong(offset + 2));
        entity.setReceiverName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMessagesCount(cursor.getInt(offset + 5));
        entity.setUnreadCount(cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Stores the rowid SQLite assigned as the entity's id; for this table's _id column it is
        // the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Conversation entity) {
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
    
    /** Internal query to resolve the "conversations" to-many relationship of User. */
    public List<Conversation> _queryUser_Conversations(Long user_id) {
        // The lock covers only building the shared query, so two threads cannot both build it.
        // forCurrentThread then gives each thread its own instance, so setting the parameter and
        // listing do not interfere across threads.
        synchronized (this) {
            if (user_ConversationsQuery == null) {
                QueryBuilder<Conversation> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.User_id.eq(null));
                user_ConversationsQuery = queryBuilder.build();
            }
        }
        Query<Conversation> query = user_ConversationsQuery.forCurrentThread();
        // Sets the single where-parameter to the requested user id; for example, user_id 12 lists
        // the rows whose USER_ID equals 12.
        query.setParameter(0, user_id);
        return query.list();
    }

}
