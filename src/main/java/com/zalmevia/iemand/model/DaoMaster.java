/*
 * Holds the schema version and the database side of greenDAO. It creates or drops the nine tables,
 * registers the nine DAO classes with the base class, and hands out DaoSessions that share its
 * database and DAO configurations. OpenHelper builds the tables when a database is first created.
 */
package com.zalmevia.iemand.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 7): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to the base class; raising it makes SQLiteOpenHelper
     * call onUpgrade on existing databases.
     */
    public static final int SCHEMA_VERSION = 7;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each DAO creates its own table on the same db. With ifNotExists false, an already
        // existing table makes execSQL throw, and the tables after it in this order are not
        // created.
        UserDao.createTable(db, ifNotExists);
        PriceDao.createTable(db, ifNotExists);
        ReviewDao.createTable(db, ifNotExists);
        BookingDao.createTable(db, ifNotExists);
        ConversationDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        BankDao.createTable(db, ifNotExists);
        NotAvailableCalendarDao.createTable(db, ifNotExists);
        CleanRequestDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserDao.dropTable(db, ifExists);
        PriceDao.dropTable(db, ifExists);
        ReviewDao.dropTable(db, ifExists);
        BookingDao.dropTable(db, ifExists);
        ConversationDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        BankDao.dropTable(db, ifExists);
        NotAvailableCalendarDao.dropTable(db, ifExists);
        CleanRequestDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because SQLiteOpenHelper's onUpgrade is left to subclasses. onCreate runs only when
     * the database is first created, so false is passed for ifNotExists.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    /**
     * Each registered DAO class gets an entry in daoConfigMap, which newSession passes on;
     * DaoSession looks up all nine classes registered here.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(PriceDao.class);
        registerDaoClass(ReviewDao.class);
        registerDaoClass(BookingDao.class);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(BankDao.class);
        registerDaoClass(NotAvailableCalendarDao.class);
        registerDaoClass(CleanRequestDao.class);
    }
    
    /**
     * Uses IdentityScopeType.Session, so entities loaded through the returned session are cached
     * by key.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
