/*
 * Holds one CLEAN_REQUEST row: a postcode, a time, a duration, a note, two professional lists kept
 * as plain strings, a set of someone_* contact and address fields with a booking_for_someone flag,
 * and a price_id foreign key. getPrice loads the Price for price_id through the attached
 * DaoSession's PriceDao and caches it together with the key it was loaded for. The cache is reused
 * while price_id does not change, and any later change to price_id triggers a reload. Calling
 * getPrice before __setDaoSession, when a load is needed, throws DaoException.
 */
package com.zalmevia.iemand.model;

import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "CLEAN_REQUEST".
 */
public class CleanRequest {

    /**
     * Primary key; the id-only constructor sets just this field and leaves the rest at their
     * defaults.
     */
    private Long id;
    private String postcode;
    /**
     * Foreign key read by getPrice. Changing it makes the next getPrice call load again.
     */
    private Long price_id;
    /**
     * Primitive, so the id-only constructor leaves it at 0.
     */
    private long time;
    /**
     * Primitive float, so the id-only constructor leaves it at 0.
     */
    private float duration;
    private String note;
    /**
     * Primitive, so it is only ever true or false, unlike just_registered below.
     */
    private boolean booking_for_someone;
    /**
     * Boxed Boolean, so it can hold null as well as true or false; callers that unbox it must
     * check for null first.
     */
    private Boolean just_registered;
    /**
     * Held as one string each; nothing in this class parses or checks their content.
     */
    private String selected_professionals;
    private String unselected_professionals;
    private String someone_name;
    private String someone_lastname;
    private String someone_housenumber;
    /**
     * The name is used as it stands by the getter, the setter and the full constructor.
     */
    private String someone_housenumberaddictional;
    private String someone_mobilenumber;
    private String someone_street;
    private String someone_city;
    private String someone_postcode;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached result of getPrice, valid while price__resolvedKey equals price_id.
     */
    private Price price;
    /**
     * Key the cached price was loaded for; null means it has not been resolved.
     */
    private Long price__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public CleanRequest(Long id) {
        // References stay null, numbers 0 and booking_for_someone false until the setters run.
        this.id = id;
    }

    /**
     * Parameter order follows the fields from id to someone_postcode; callers must pass them in
     * this order because many are Strings and a swap would still compile.
     */
    public CleanRequest(Long id, String postcode, Long price_id, long time, float duration, String note, boolean booking_for_someone, Boolean just_registered, String selected_professionals, String unselected_professionals, String someone_name, String someone_lastname, String someone_housenumber, String someone_housenumberaddictional, String someone_mobilenumber, String someone_street, String someone_city, String someone_postcode) {
        this.id = id;
        this.postcode = postcode;
        this.price_id = price_id;
        this.time = time;
        this.duration = duration;
        this.note = note;
        this.booking_for_someone = booking_for_someone;
        this.just_registered = just_registered;
        this.selected_professionals = selected_professionals;
        this.unselected_professionals = unselected_professionals;
        this.someone_name = someone_name;
        this.someone_lastname = someone_lastname;
        this.someone_housenumber = someone_housenumber;
        this.someone_housenumberaddictional = someone_housenumberaddictional;
        this.someone_mobilenumber = someone_mobilenumber;
        this.someone_street = someone_street;
        this.someone_city = someone_city;
        this.someone_postcode = someone_postcode;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Needed before getPrice can load anything.
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public Long getPrice_id() {
        return price_id;
    }

    public void setPrice_id(Long price_id) {
        this.price_id = price_id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean getBooking_for_someone() {
        return booking_for_someone;
    }

    public void setBooking_for_someone(boolean booking_for_someone) {
        this.booking_for_someone = booking_for_someone;
    }

    public Boolean getJust_registered() {
        return just_registered;
    }

    public void setJust_registered(Boolean just_registered) {
        this.just_registered = just_registered;
    }

    public String getSelected_professionals() {
        return selected_professionals;
    }

    public void setSelected_professionals(String selected_professionals) {
        this.selected_professionals = selected_professionals;
    }

    public String getUnselected_professionals() {
        return unselected_professionals;
    }

    public void setUnselected_professionals(String unselected_professionals) {
        this.unselected_professionals = unselected_professionals;
    }

    public String getSomeone_name() {
        return someone_name;
    }

    public void setSomeone_name(String someone_name) {
        this.someone_name = someone_name;
    }

    public String getSomeone_lastname() {
        return someone_lastname;
    }

    public void setSomeone_lastname(String someone_lastname) {
        this.someone_lastname = someone_lastname;
    }

    public String getSomeone_housenumber() {
        return someone_housenumber;
    }

    public void setSomeone_housenumber(String someone_housenumber) {
        this.someone_housenumber = someone_housenumber;
    }

    public String getSomeone_housenumberaddictional() {
        return someone_housenumberaddictional;
    }

    public void setSomeone_housenumberaddictional(String someone_housenumberaddictional) {
        this.someone_housenumberaddictional = someone_housenumberaddictional;
    }

    public String getSomeone_mobilenumber() {
        return someone_mobilenumber;
    }

    public void setSomeone_mobilenumber(String someone_mobilenumber) {
        this.someone_mobilenumber = someone_mobilenumber;
    }

    public String getSomeone_street() {
        return someone_street;
    }

    public void setSomeone_street(String someone_street) {
        this.someone_street = someone_street;
    }

    public String getSomeone_city() {
        return someone_city;
    }

    public void setSomeone_city(String someone_city) {
        this.someone_city = someone_city;
    }

    public String getSomeone_postcode() {
        return someone_postcode;
    }

    public void setSomeone_postcode(String someone_postcode) {
        this.someone_postcode = someone_postcode;
    }

    /** To-one relationship, resolved on first access. */
    public Price getPrice() {
        // The key is read once so the check, the load and the cache all use the same value.
        Long __key = this.price_id;
        // Reloads when nothing is resolved yet or price_id has changed; for example, a cache
        // resolved for 3 is dropped after setPrice_id(4). With a null price_id the resolved key
        // stays null, so every call takes this branch and needs a session.
        if (price__resolvedKey == null || !price__resolvedKey.equals(__key)) {
            // This only applies when a load is needed; a cached match returns even without a
            // session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PriceDao targetDao = daoSession.getPriceDao();
            Price priceNew = targetDao.load(__key);
            // The load happens outside the lock; the price and its key are written together under
            // it.
            synchronized (this) {
                price = priceNew;
                price__resolvedKey = __key;
            }
        }
        // Returns the cached price, which is the freshly loaded one when the branch above ran.
        return price;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
