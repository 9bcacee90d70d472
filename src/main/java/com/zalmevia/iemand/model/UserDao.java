/*
 * Maps User objects to rows of the SQLite table USER through greenDAO's AbstractDao, keyed by the
 * Long id. The Properties list, the column list in createTable, the bind positions in bindValues
 * and the cursor offsets in both readEntity methods describe the same 22 columns in the same
 * order. Any added, removed or reordered column must change all four together, or values land in
 * the wrong column. On insert, a null id lets SQLite choose the row id, which updateKeyAfterInsert
 * then writes back into the entity. Loaded entities get this DAO's session through attachEntity.
 */
package com.zalmevia.iemand.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name; it must match the quoted "USER" in createTable and dropTable, which do not use
     * this constant.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are column ordinal, Java type, property name, primary-key flag and column
         * name; Id is the only key and maps to "_id", and each ordinal equals the cursor offset
         * readEntity uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Email = new Property(1, String.class, "email", false, "EMAIL");
        public final static Property First_name = new Property(2, String.class, "first_name", false, "FIRST_NAME");
        public final static Property Prefix = new Property(3, String.class, "prefix", false, "PREFIX");
        public final static Property Last_name = new Property(4, String.class, "last_name", false, "LAST_NAME");
        public final static Property Address_street = new Property(5, String.class, "address_street", false, "ADDRESS_STREET");
        public final static Property Address_number = new Property(6, String.class, "address_number", false, "ADDRESS_NUMBER");
        public final static Property Address_post_code = new Property(7, String.class, "address_post_code", false, "ADDRESS_POST_CODE");
        public final static Property Address_city = new Property(8, String.class, "address_city", false, "ADDRESS_CITY");
        public final static Property Phone_number = new Property(9, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Iban = new Property(10, String.class, "iban", false, "IBAN");
        public final static Property Photo = new Property(11, String.class, "photo", false, "PHOTO");
        /**
         * Primitive-typed properties such as this one map to NOT NULL columns and are always
         * bound, so they cannot be null in the database.
         */
        public final static Property Pets = new Property(12, boolean.class, "pets", false, "PETS");
        public final static Property Type = new Property(13, int.class, "type", false, "TYPE");
        public final static Property Rating = new Property(14, float.class, "rating", false, "RATING");
        public final static Property Number_of_ratings = new Property(15, int.class, "number_of_ratings", false, "NUMBER_OF_RATINGS");
        public final static Property PaymentInfo = new Property(16, boolean.class, "paymentInfo", false, "PAYMENT_INFO");
        public final static Property Vog = new Property(17, boolean.class, "vog", false, "VOG");
        public final static Property Remarks = new Property(18, String.class, "remarks", false, "REMARKS");
        public final static Property DateOfBirth = new Property(19, long.class, "dateOfBirth", false, "DATE_OF_BIRTH");
        public final static Property AdditionNumber = new Property(20, String.class, "additionNumber", false, "ADDITION_NUMBER");
        /**
         * The only boxed Boolean, so its column allows NULL and the value has three states: true,
         * false or unset.
         */
        public final static Property AcceptRecurring = new Property(21, Boolean.class, "acceptRecurring", false, "ACCEPT_RECURRING");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * each entity.
     */
    private DaoSession daoSession;


    /**
     * Leaves daoSession unset, so entities attached by this instance receive no session.
     */
    public UserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so attachEntity can hand it to every entity this DAO attaches.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so a repeated call on
        // an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"EMAIL\" TEXT," + // 1: email
                "\"FIRST_NAME\" TEXT," + // 2: first_name
                "\"PREFIX\" TEXT," + // 3: prefix
                "\"LAST_NAME\" TEXT," + // 4: last_name
                "\"ADDRESS_STREET\" TEXT," + // 5: address_street
                "\"ADDRESS_NUMBER\" TEXT," + // 6: address_number
                "\"ADDRESS_POST_CODE\" TEXT," + // 7: address_post_code
                "\"ADDRESS_CITY\" TEXT," + // 8: address_city
                "\"PHONE_NUMBER\" TEXT," + // 9: phone_number
                "\"IBAN\" TEXT," + // 10: iban
                "\"PHOTO\" TEXT," + // 11: photo
                "\"PETS\" INTEGER NOT NULL ," + // 12: pets
                "\"TYPE\" INTEGER NOT NULL ," + // 13: type
                "\"RATING\" REAL NOT NULL ," + // 14: rating
                "\"NUMBER_OF_RATINGS\" INTEGER NOT NULL ," + // 15: number_of_ratings
                "\"PAYMENT_INFO\" INTEGER NOT NULL ," + // 16: paymentInfo
                "\"VOG\" INTEGER NOT NULL ," + // 17: vog
                "\"REMARKS\" TEXT," + // 18: remarks
                "\"DATE_OF_BIRTH\" INTEGER NOT NULL ," + // 19: dateOfBirth
                "\"ADDITION_NUMBER\" TEXT," + // 20: additionNumber
                "\"ACCEPT_RECURRING\" INTEGER);"); // 21: acceptRecurring
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists a missing table is not an error; otherwise DROP TABLE on a missing table
        // makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused across entities and null fields are skipped below, so without
        // clearing, a value from the previous entity would stay bound at that position; cleared
        // parameters bind as NULL.
        stmt.clearBindings();
 
        // Bind positions are 1-based, one more than the property ordinal: id (ordinal 0) goes to
        // 1, pets (ordinal 12) to 13. A null id leaves the key NULL, so SQLite assigns a new row
        // id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(2, email);
        }
 
        String first_name = entity.getFirst_name();
        if (first_name != null) {
            stmt.bindString(3, first_name);
        }
 
        String prefix = entity.getPrefix();
        if (prefix != null) {
            stmt.bindString(4, prefix);
        }
 
        String last_name = entity.getLast_name();
        if (last_name != null) {
            stmt.bindString(5, last_name);
        }
 
        String address_street = entity.getAddress_street();
        if (address_street != null) {
            stmt.bindString(6, address_street);
        }
 
        String address_number = entity.getAddress_number();
        if (address_number != null) {
            stmt.bindString(7, address_number);
        }
 
        String address_post_code = entity.getAddress_post_code();
        if (address_post_code != null) {
            stmt.bindString(8, address_post_code);
        }
 
        String address_city = entity.getAddress_city();
        if (address_city != null) {
            stmt.bindString(9, address_city);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(10, phone_number);
        }
 
        String iban = entity.getIban();
        if (iban != null) {
            stmt.bindString(11, iban);
        }
 
        String photo = entity.getPhoto();
        if (photo != null) {
            stmt.bindString(12, photo);
        }
        // Booleans are stored as 1 or 0, and readEntity turns any nonzero value back into true.
        stmt.bindLong(13, entity.getPets() ? 1L: 0L);
        stmt.bindLong(14, entity.getType());
        // The float rating is bound as a double in the REAL column and read back with getFloat.
        stmt.bindDouble(15, entity.getRating());
        stmt.bindLong(16, entity.getNumber_of_ratings());
        stmt.bindLong(17, entity.getPaymentInfo() ? 1L: 0L);
        stmt.bindLong(18, entity.getVog() ? 1L: 0L);
 
        String remarks = entity.getRemarks();
        if (remarks != null) {
            stmt.bindString(19, remarks);
        }
        // Bound unconditionally, because the primitive long cannot be null and the column is NOT
        // NULL.
        stmt.bindLong(20, entity.getDateOfBirth());
 
        String additionNumber = entity.getAdditionNumber();
        if (additionNumber != null) {
            stmt.bindString(21, additionNumber);
        }
 
        // When acceptRecurring is null, nothing is bound at position 22, and the cleared binding
        // writes NULL.
        Boolean acceptRecurring = entity.getAcceptRecurring();
        if (acceptRecurring != null) {
            stmt.bindLong(22, acceptRecurring ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, giving the entity the session it
        // needs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset; a NULL id returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Columns are read starting at offset, so this entity's columns can begin partway through
        // a cursor row; the nullable columns test isNull first, while primitive columns read NULL
        // as 0 or false.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // email
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // first_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // prefix
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // last_name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // address_street
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // address_number
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // address_post_code
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // address_city
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // phone_number
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // iban
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // photo
            cursor.getShort(offset + 12) != 0, // pets
            cursor.getInt(offset + 13), // type
            cursor.getFloat(offset + 14), // rating
            cursor.getInt(offset + 15), // number_of_ratings
            cursor.getShort(offset + 16) != 0, // paymentInfo
            cursor.getShort(offset + 17) != 0, // vog
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // remarks
            cursor.getLong(offset + 19), // dateOfBirth
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // additionNumber
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0 // acceptRecurring
        );
        // A new object each call, filled through the constructor in property-ordinal order.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Overwrites every field of an existing entity in place with the same offset mapping as
        // the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFirst_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPrefix(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLast_name(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAddress_street(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAddress_number(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddress_post_code(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddress_city(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhone_number(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIban(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPhoto(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setPets(cursor.getShort(offset + 12) != 0);
        entity.setType(cursor.getInt(offset + 13));
        entity.setRating(cursor.getFloat(offset + 14));
        entity.setNumber_of_ratings(cursor.getInt(offset + 15));
        entity.setPaymentInfo(cursor.getShort(offset + 16) != 0);
        entity.setVog(cursor.getShort(offset + 17) != 0);
        entity.setRemarks(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDateOfBirth(cursor.getLong(offset + 19));
        entity.setAdditionNumber(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        // A NULL column gives a null Boolean rather than false, so the unset state survives a
        // round trip.
        entity.setAcceptRecurring(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Writes the row id SQLite assigned into the entity, so an entity inserted with a null id
        // afterwards has its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // Returns null both for a null entity and for an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that User rows may be updated.
        return true;
    }
    
}
