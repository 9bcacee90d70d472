/*
 * Holds one booking row: its times, place, payment flags, two prices and the ids of the two users
 * involved, a professional and a client. The session is attached through __setDaoSession, which
 * BookingDao.attachEntity calls. The relation getters need it: they load a User through UserDao
 * when the foreign key differs from the key they last resolved, and they throw DaoException when
 * the entity was never attached. getOtherUser and getPrice choose one side of the booking by
 * comparing against User.get(), so they also depend on that call returning a user.
 */
package com.zalmevia.iemand.model;

import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
import com.zalmevia.iemand.utils.LocaleManager;

import java.text.SimpleDateFormat;
// KEEP INCLUDES END
/**
 * Entity mapped to table "BOOKING".
 */
public class Booking {

    /**
     * Null until the row is inserted; BookingDao.updateKeyAfterInsert then copies the SQLite row
     * id in here.
     */
    private Long id;
    private String status;
    /**
     * Primitive, so the no-arg constructor leaves start and end at 0, and both map to NOT NULL
     * columns.
     */
    private long start;
    private long end;
    private float hours;
    private boolean replacement;
    /**
     * Wrapper types so a missing location stays null; BookingDao binds these only when non-null,
     * leaving SQL NULL in the row.
     */
    private Double latitude;
    private Double longitude;
    private String remarks;
    private String city;
    private String postcode;
    private String address;
    private String nameReceiver;
    /**
     * Stored as INTEGER 1 or 0 and read back as true for any non-zero value.
     */
    private boolean paid_client;
    private boolean paid_service;
    /**
     * getPrice returns either this value or price_professional, depending on the current user's
     * type.
     */
    private float price_client;
    private float price_professional;
    private boolean pets;
    private String phoneNumber;
    private Long frequencyId;
    private Long bookingSeriesId;
    /**
     * Foreign key read by getProfessional. Changing it through setProfessional_id leaves the
     * cached User in place, but the next getProfessional sees the key mismatch and reloads.
     */
    private Long professional_id;
    private Long client_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached result of the last getProfessional or setProfessional; it is valid only while
     * professional__resolvedKey equals professional_id.
     */
    private User professional;
    /**
     * Key that the cached professional was resolved for; null means not resolved yet.
     */
    private Long professional__resolvedKey;

    /**
     * Cached client user, kept in step with client__resolvedKey in the same way as the
     * professional pair.
     */
    private User client;
    private Long client__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM", LocaleManager.getInstance().getCurrentLocale());
    /**
     * Shared static formatter built once at class load with the locale LocaleManager reports then;
     * the pattern "H:mm" gives a 24-hour time without padding the hour, for example 9:05 or 17:30.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("H:mm", LocaleManager.getInstance().getCurrentLocale());
    // KEEP FIELDS END

    public Booking() {
    }

    /**
     * Argument order follows the column order that BookingDao.readEntity passes, from id at offset
     * 0 to client_id at offset 22.
     */
    public Booking(Long id, String status, long start, long end, float hours, boolean replacement, Double latitude, Double longitude, String remarks, String city, String postcode, String address, String nameReceiver, boolean paid_client, boolean paid_service, float price_client, float price_professional, boolean pets, String phoneNumber, Long frequencyId, Long bookingSeriesId, Long professional_id, Long client_id) {
        this.id = id;
        this.status = status;
        this.start = start;
        this.end = end;
        this.hours = hours;
        this.replacement = replacement;
        this.latitude = latitude;
        this.longitude = longitude;
        this.remarks = remarks;
        this.city = city;
        this.postcode = postcode;
        this.address = address;
        this.nameReceiver = nameReceiver;
        this.paid_client = paid_client;
        this.paid_service = paid_service;
        this.price_client = price_client;
        this.price_professional = price_professional;
        this.pets = pets;
        this.phoneNumber = phoneNumber;
        this.frequencyId = frequencyId;
        this.bookingSeriesId = bookingSeriesId;
        this.professional_id = professional_id;
        this.client_id = client_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Without this call the relation getters throw DaoException.
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public float getHours() {
        return hours;
    }

    public void setHours(float hours) {
        this.hours = hours;
    }

    public boolean getReplacement() {
        return replacement;
    }

    public void setReplacement(boolean replacement) {
        this.replacement = replacement;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNameReceiver() {
        return nameReceiver;
    }

    public void setNameReceiver(String nameReceiver) {
        this.nameReceiver = nameReceiver;
    }

    public boolean getPaid_client() {
        return paid_client;
    }

    public void setPaid_client(boolean paid_client) {
        this.paid_client = paid_client;
    }

    public boolean getPaid_service() {
        return paid_service;
    }

    public void setPaid_service(boolean paid_service) {
        this.paid_service = paid_service;
    }

    public float getPrice_client() {
        return price_client;
    }

    public void setPrice_client(float price_client) {
        this.price_client = price_client;
    }

    public float getPrice_professional() {
        return price_professional;
    }

    public void setPrice_professional(float price_professional) {
        this.price_professional = price_professional;
    }

    public boolean getPets() {
        return pets;
    }

    public void setPets(boolean pets) {
        this.pets = pets;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Long getFrequencyId() {
        return frequencyId;
    }

    public void setFrequencyId(Long frequencyId) {
        this.frequencyId = frequencyId;
    }

    public Long getBookingSeriesId() {
        return bookingSeriesId;
    }

    public void setBookingSeriesId(Long bookingSeriesId) {
        this.bookingSeriesId = bookingSeriesId;
    }

    public Long getProfessional_id() {
        return professional_id;
    }

    public void setProfessional_id(Long professional_id) {
        this.professional_id = professional_id;
    }

    public Long getClient_id() {
        return client_id;
    }

    public void setClient_id(Long client_id) {
        this.client_id = client_id;
    }

    /** To-one relationship, resolved on first access. */
    public User getProfessional() {
        // The key is read once into a local so that the comparison, the load and the cached key
        // all use the same value.
        Long __key = this.professional_id;
        // Reloads when nothing is resolved yet or professional_id has changed. Example: resolved
        // key 5 and professional_id 5 returns the cache; after setProfessional_id(7) the next call
        // loads user 7. With a null professional_id the resolved key stays null, so every call
        // goes down the load path again.
        if (professional__resolvedKey == null || !professional__resolvedKey.equals(__key)) {
            // This only applies when a load is needed; a cached match returns even on a detached
            // entity.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User professionalNew = targetDao.load(__key);
            // The load runs outside the lock, and only the paired write of the user and its key is
            // synchronized, so both always change together.
            synchronized (this) {
                professional = professionalNew;
                professional__resolvedKey = __key;
            }
        }
        return professional;
    }

    public void setProfessional(User professional) {
        synchronized (this) {
            this.professional = professional;
            // The foreign key is taken from the given user, so null, or a user whose id is null,
            // clears professional_id.
            professional_id = professional == null ? null : professional.getId();
            // Marks the cache as current so that getProfessional does not reload. When the key is
            // null, the next getProfessional still takes the load path and needs an attached
            // session.
            professional__resolvedKey = professional_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public User getClient() {
        // Same resolve-and-cache steps as getProfessional, keyed on client_id and
        // client__resolvedKey.
        Long __key = this.client_id;
        if (client__resolvedKey == null || !client__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User clientNew = targetDao.load(__key);
            synchronized (this) {
                client = clientNew;
                client__resolvedKey = __key;
            }
        }
        return client;
    }

    public void setClient(User client) {
        synchronized (this) {
            this.client = client;
            // As with setProfessional, a null user or a user without an id clears client_id.
            client_id = client == null ? null : client.getId();
            client__resolvedKey = client_id;
        }
    }

    // KEEP METHODS - put your custom methods here
    /**
     * The party of this booking that is not the signed-in user; null when it is not known.
     */
    public User getOtherUser() {
        // When the id from User.get() equals professional_id, the client is returned; in every
        // other case the professional is returned. Example: User.get() id 12 and professional_id
        // 12 resolve the client. A null professional_id makes the comparison false, so the
        // professional side is loaded.
        return User.get().getId().equals(professional_id) ? getClient() : getProfessional();
    }

    /**
     * The signed-in user's side of the price: what a professional (type 0) earns, what a client
     * pays.
     */
    public float getPrice() {
        // Any type other than 0 gets price_client. Example: type 0 with price_professional 25.0
        // returns 25.0.
        return User.get().getType() == 0 ? price_professional : price_client;
    }

    /**
     * Returns the stored hours field as it is; it is not worked out from start and end.
     */
    public float getTotalHours() {
        return hours;
    }
    // KEEP METHODS END

}
