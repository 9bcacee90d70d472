/*
 * Schema upgrade policy for the greenDAO database.
 */
package com.zalmevia.iemand.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalmevia.iemand.model.CleanRequestDao;
import com.zalmevia.iemand.model.DaoMaster;

public class DatabaseHelper extends DaoMaster.OpenHelper {


    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 6 recreates only the CleanRequest table, losing its rows. Any
        // other old version, for example 5, drops and recreates every table, losing all stored
        // data.
        switch (oldVersion) {
            case 6:
                CleanRequestDao.dropTable(db, true);
                CleanRequestDao.createTable(db, true);
                break;
            default:
                DaoMaster.dropAllTables(db, true);
                DaoMaster.createAllTables(db, true);
        }
    }
}
