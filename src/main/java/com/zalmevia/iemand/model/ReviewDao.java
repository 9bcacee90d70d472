/*
 * Maps Review objects to the REVIEW table through greenDAO's AbstractDao, with id, rating, review,
 * duration, client_id, professional_id and clientName in the same order in createTable,
 * Properties, bindValues and readEntity. Besides single-row mapping, it serves the reviews
 * relation of User. User.getReviews calls _queryUser_Reviews with the user's id, which is matched
 * against professional_id, so a user's reviews are those in which that user is the professional.
 * The query for this is built once, kept in user_ReviewsQuery and reused by every later call.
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
 * DAO for table "REVIEW".
*/
public class ReviewDao extends AbstractDao<Review, Long> {

    public static final String TABLENAME = "REVIEW";

    /**
     * Properties of entity Review.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Rating = new Property(1, int.class, "rating", false, "RATING");
        public final static Property Review = new Property(2, String.class, "review", false, "REVIEW");
        public final static Property Duration = new Property(3, int.class, "duration", false, "DURATION");
        /**
         * client_id and professional_id are plain ids with no foreign key in the table; only
         * professional_id is used by the relation query below.
         */
        public final static Property Client_id = new Property(4, long.class, "client_id", false, "CLIENT_ID");
        public final static Property Professional_id = new Property(5, long.class, "professional_id", false, "PROFESSIONAL_ID");
        public final static Property ClientName = new Property(6, String.class, "clientName", false, "CLIENT_NAME");
    };

    /**
     * Built lazily under the DAO's lock and then shared; each call takes a per-thread copy before
     * setting its parameter.
     */
    private Query<Review> user_ReviewsQuery;

    public ReviewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"REVIEW\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RATING\" INTEGER NOT NULL ," + // 1: rating
                "\"REVIEW\" TEXT," + // 2: review
                "\"DURATION\" INTEGER NOT NULL ," + // 3: duration
                "\"CLIENT_ID\" INTEGER NOT NULL ," + // 4: client_id
                "\"PROFESSIONAL_ID\" INTEGER NOT NULL ," + // 5: professional_id
                "\"CLIENT_NAME\" TEXT);"); // 6: clientName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REVIEW\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Review entity) {
        // Clearing first lets every skipped bind below stand for NULL on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // rating and duration are primitive ints and are always bound; review and clientName are
        // bound only when non-null.
        stmt.bindLong(2, entity.getRating());
 
        String review = entity.getReview();
        if (review != null) {
            stmt.bindString(3, review);
        }
        stmt.bindLong(4, entity.getDuration());
        stmt.bindLong(5, entity.getClient_id());
        stmt.bindLong(6, entity.getProfessional_id());
 
        String clientName = entity.getClientName();
        if (clientName != null) {
            stmt.bindString(7, clientName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Review readEntity(Cursor cursor, int offset) {
        // Only id, review and clientName are checked with isNull; the other columns are NOT NULL
        // in the table.
        Review entity = new Review( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // rating
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // review
            cursor.getInt(offset + 3), // duration
            cursor.getLong(offset + 4), // client_id
            cursor.getLong(offset + 5), // professional_id
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // clientName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Review entity, int offset) {
        // Overwrites every field of the given object, including the id, from the row at offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRating(cursor.getInt(offset + 1));
        entity.setReview(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.getInt(offset + 3));
        entity.setClient_id(cursor.getLong(offset + 4));
        entity.setProfessional_id(cursor.getLong(offset + 5));
        entity.setClientName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Review entity, long rowId) {
        // Writes the assigned row id back to the entity and returns it as the key; for example,
        // rowId 3 sets id 3.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Review entity) {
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
    
    /** Internal query to resolve the "reviews" to-many relationship of User. */
    public List<Review> _queryUser_Reviews(long professional_id) {
        // The lock guards only creation, so two threads calling at once still build the query a
        // single time; the query itself runs outside the lock.
        synchronized (this) {
            if (user_ReviewsQuery == null) {
                QueryBuilder<Review> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 as a placeholder; the real id is set on each
                // call, so one built query serves any professional.
                queryBuilder.where(Properties.Professional_id.eq(null));
                user_ReviewsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting parameter 0 here cannot
        // change the value another thread is about to run with.
        Query<Review> query = user_ReviewsQuery.forCurrentThread();
        query.setParameter(0, professional_id);
        // Runs the query now and returns all matching rows; an id with no reviews gives an empty
        // list.
        return query.list();
    }

}
