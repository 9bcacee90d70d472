/*
 * Maps Booking objects to and from the SQLite BOOKING table through the greenDAO AbstractDao
 * hooks. The hooks cover creating and dropping the table, binding an entity's fields to statement
 * parameters, reading cursor columns back into a new or existing entity, and giving each loaded
 * entity the DaoSession. The column order in Properties, createTable, bindValues (parameters
 * counted from 1) and readEntity (columns counted from offset) must match, or values land in the
 * wrong fields. Deep loading joins USER twice, so one query fills in both the professional and the
 * client.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

/** 
 * DAO for table "BOOKING".
*/
public class BookingDao extends AbstractDao<Booking, Long> {

    /**
     * Table name shared by createTable, dropTable and the deep-select SQL.
     */
    public static final String TABLENAME = "BOOKING";

    /**
     * Properties of entity Booking.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal that readEntity adds to its offset; Id is the
         * primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Status = new Property(1, String.class, "status", false, "STATUS");
        public final static Property Start = new Property(2, long.class, "start", false, "START");
        public final static Property End = new Property(3, long.class, "end", false, "END");
        public final static Property Hours = new Property(4, float.class, "hours", false, "HOURS");
        public final static Property Replacement = new Property(5, boolean.class, "replacement", false, "REPLACEMENT");
        public final static Property Latitude = new Property(6, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(7, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Remarks = new Property(8, String.class, "remarks", false, "REMARKS");
        public final static Property City = new Property(9, String.class, "city", false, "CITY");
        public final static Property Postcode = new Property(10, String.class, "postcode", false, "POSTCODE");
        public final static Property Address = new Property(11, String.class, "address", false, "ADDRESS");
        public final static Property NameReceiver = new Property(12, String.class, "nameReceiver", false, "NAME_RECEIVER");
        public final static Property Paid_client = new Property(13, boolean.class, "paid_client", false, "PAID_CLIENT");
        public final static Property Paid_service = new Property(14, boolean.class, "paid_service", false, "PAID_SERVICE");
        public final static Property Price_client = new Property(15, float.class, "price_client", false, "PRICE_CLIENT");
        public final static Property Price_professional = new Property(16, float.class, "price_professional", false, "PRICE_PROFESSIONAL");
        public final static Property Pets = new Property(17, boolean.class, "pets", false, "PETS");
        public final static Property PhoneNumber = new Property(18, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property FrequencyId = new Property(19, Long.class, "frequencyId", false, "FREQUENCY_ID");
        public final static Property BookingSeriesId = new Property(20, Long.class, "bookingSeriesId", false, "BOOKING_SERIES_ID");
        /**
         * Joined against USER."_id" as alias T0 in getSelectDeep.
         */
        public final static Property Professional_id = new Property(21, Long.class, "professional_id", false, "PROFESSIONAL_ID");
        /**
         * Joined against USER."_id" as alias T1 in getSelectDeep.
         */
        public final static Property Client_id = new Property(22, Long.class, "client_id", false, "CLIENT_ID");
    };

    /**
     * Kept so that attachEntity can hand the session to each entity and the deep-load methods can
     * reach UserDao.
     */
    private DaoSession daoSession;

    public BookingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, creating a table that already exists does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns and wrapper fields get nullable ones; booleans are
        // stored as INTEGER and floats as REAL.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOKING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STATUS\" TEXT," + // 1: status
                "\"START\" INTEGER NOT NULL ," + // 2: start
                "\"END\" INTEGER NOT NULL ," + // 3: end
                "\"HOURS\" REAL NOT NULL ," + // 4: hours
                "\"REPLACEMENT\" INTEGER NOT NULL ," + // 5: replacement
                "\"LATITUDE\" REAL," + // 6: latitude
                "\"LONGITUDE\" REAL," + // 7: longitude
                "\"REMARKS\" TEXT," + // 8: remarks
                "\"CITY\" TEXT," + // 9: city
                "\"POSTCODE\" TEXT," + // 10: postcode
                "\"ADDRESS\" TEXT," + // 11: address
                "\"NAME_RECEIVER\" TEXT," + // 12: nameReceiver
                "\"PAID_CLIENT\" INTEGER NOT NULL ," + // 13: paid_client
                "\"PAID_SERVICE\" INTEGER NOT NULL ," + // 14: paid_service
                "\"PRICE_CLIENT\" REAL NOT NULL ," + // 15: price_client
                "\"PRICE_PROFESSIONAL\" REAL NOT NULL ," + // 16: price_professional
                "\"PETS\" INTEGER NOT NULL ," + // 17: pets
                "\"PHONE_NUMBER\" TEXT," + // 18: phoneNumber
                "\"FREQUENCY_ID\" INTEGER," + // 19: frequencyId
                "\"BOOKING_SERIES_ID\" INTEGER," + // 20: bookingSeriesId
                "\"PROFESSIONAL_ID\" INTEGER," + // 21: professional_id
                "\"CLIENT_ID\" INTEGER);"); // 22: client_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOKING\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Booking entity) {
        // Clears earlier values first; otherwise a null field, which is skipped below, would keep
        // whatever was bound before instead of becoming NULL.
        stmt.clearBindings();
 
        // Parameter indexes are Properties ordinals plus one; for example, status at ordinal 1
        // binds to 2 and client_id at 22 binds to 23.
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound and therefore NULL, so SQLite assigns the row id for the
            // INTEGER PRIMARY KEY.
            stmt.bindLong(1, id);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(2, status);
        }
        stmt.bindLong(3, entity.getStart());
        stmt.bindLong(4, entity.getEnd());
        // The float is widened to double for the REAL column.
        stmt.bindDouble(5, entity.getHours());
        // Booleans become 1 or 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(6, entity.getReplacement() ? 1L: 0L);
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(7, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(8, longitude);
        }
 
        String remarks = entity.getRemarks();
        if (remarks != null) {
            stmt.bindString(9, remarks);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(10, city);
        }
 
        String postcode = entity.getPostcode();
        if (postcode != null) {
            stmt.bindString(11, postcode);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(12, address);
        }
 
        String nameReceiver = entity.getNameReceiver();
        if (nameReceiver != null) {
            stmt.bindString(13, nameReceiver);
        }
        // Both payment flags use the same 1/0 encoding.
        stmt.bindLong(14, entity.getPaid_client() ? 1L: 0L);
        stmt.bindLong(15, entity.getPaid_service() ? 1L: 0L);
        // Both prices are floats widened to double, as hours is.
        stmt.bindDouble(16, entity.getPrice_client());
        stmt.bindDouble(17, entity.getPrice_professional());
        stmt.bindLong(18, entity.getPets() ? 1L: 0L);
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(19, phoneNumber);
        }
 
        Long frequencyId = entity.getFrequencyId();
        if (frequencyId != null) {
            stmt.bindLong(20, frequencyId);
        }
 
        Long bookingSeriesId = entity.getBookingSeriesId();
        if (bookingSeriesId != null) {
            stmt.bindLong(21, bookingSeriesId);
        }
 
        // Foreign keys left null stay NULL, so the LEFT JOINs in getSelectDeep yield no user for
        // them.
        Long professional_id = entity.getProfessional_id();
        if (professional_id != null) {
            stmt.bindLong(22, professional_id);
        }
 
        Long client_id = entity.getClient_id();
        if (client_id != null) {
            stmt.bindLong(23, client_id);
        }
    }

    @Override
    protected void attachEntity(Booking entity) {
        // Runs the base attach before setting the session, so a loaded entity is usable by the
        // relation getters.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset+0; a NULL id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Booking readEntity(Cursor cursor, int offset) {
        // The offset lets the same reader work on a wider joined row; loadCurrentDeep passes 0 for
        // the booking part. NOT NULL columns are read straight into primitives without an isNull
        // check, while nullable columns become null when SQL NULL.
        Booking entity = new Booking( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // status
            cursor.getLong(offset + 2), // start
            cursor.getLong(offset + 3), // end
            cursor.getFloat(offset + 4), // hours
            cursor.getShort(offset + 5) != 0, // replacement
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // latitude
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // longitude
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // remarks
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // city
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // postcode
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // address
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // nameReceiver
            cursor.getShort(offset + 13) != 0, // paid_client
            cursor.getShort(offset + 14) != 0, // paid_service
            cursor.getFloat(offset + 15), // price_client
            cursor.getFloat(offset + 16), // price_professional
            cursor.getShort(offset + 17) != 0, // pets
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // phoneNumber
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // frequencyId
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // bookingSeriesId
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // professional_id
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22) // client_id
        );
        // The new entity has no session yet; greenDAO's load path attaches it through
        // attachEntity.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Booking entity, int offset) {
        // Refreshes an existing object in place with the same column mapping as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStart(cursor.getLong(offset + 2));
        entity.setEnd(cursor.getLong(offset + 3));
        entity.setHours(cursor.getFloat(offset + 4));
        // Any non-zero stored value becomes true.
        entity.setReplacement(cursor.getShort(offset + 5) != 0);
        entity.setLatitude(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setLongitude(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setRemarks(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCity(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPostcode(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAddress(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setNameReceiver(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPaid_client(cursor.getShort(offset + 13) != 0);
        entity.setPaid_service(cursor.getShort(offset + 14) != 0);
        entity.setPrice_client(cursor.getFloat(offset + 15));
        entity.setPrice_professional(cursor.getFloat(offset + 16));
        // Same non-zero test as the other boolean columns.
        entity.setPets(cursor.getShort(offset + 17) != 0);
        entity.setPhoneNumber(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setFrequencyId(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setBookingSeriesId(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setProfessional_id(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        // The relation caches are not touched here; the relation getters notice a changed key on
        // their next call and reload.
        entity.setClient_id(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Booking entity, long rowId) {
        // The SQLite row id from the insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Booking entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets greenDAO run UPDATE statements for Booking rows.
        return true;
    }
    
    /**
     * Deep SELECT text, built on first use and reused after that.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        // The SQL is built once per DAO instance, because the column lists do not change.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The column order here is Booking (T), then professional user (T0), then client user
            // (T1); loadCurrentDeep reads the cursor in exactly this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getUserDao().getAllColumns());
            builder.append(" FROM BOOKING T");
            // LEFT JOIN keeps bookings whose professional or client id has no matching user; those
            // user columns come back NULL.
            builder.append(" LEFT JOIN USER T0 ON T.\"PROFESSIONAL_ID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN USER T1 ON T.\"CLIENT_ID\"=T1.\"_id\"");
            // The trailing space lets loadDeep append "WHERE " directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Booking loadCurrentDeep(Cursor cursor, boolean lock) {
        // The booking columns start at cursor position 0.
        Booking entity = loadCurrent(cursor, 0, lock);
        // Offset after the booking part, which is 23 columns, one for each Properties entry.
        int offset = getAllColumns().length;

        // The professional's user columns start right after the booking columns.
        User professional = loadCurrentOther(daoSession.getUserDao(), cursor, offset);
        // setProfessional also overwrites professional_id with the loaded user's id, or null when
        // no user is loaded, and marks the relation as resolved.
        entity.setProfessional(professional);
        // Skips the T0 block; if USER has N columns, the client columns start at 23 + N.
        offset += daoSession.getUserDao().getAllColumns().length;

        User client = loadCurrentOther(daoSession.getUserDao(), cursor, offset);
        // Same as for the professional: client_id and the resolved key follow the loaded user.
        entity.setClient(client);

        return entity;    
    }

    public Booking loadDeep(Long key) {
        // Deep loading by key is only valid for a single-column primary key.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on T's primary key column, with a placeholder filled from
        // keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row for the key returns null.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // The single row is read as booking plus both users; true passes the lock flag to
            // loadCurrent.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every path, including the null return and the thrown exception.
            cursor.close();
        }
    }
    

}
