/*
 * Holds one row of the USER table together with the app's helpers for the signed-in user. A DAO
 * maps the plain fields through the constructor and setters. The reviews and conversations lists
 * are resolved on first access through the DaoSession that greenDAO hands in via __setDaoSession,
 * then cached on the object. The static helpers look up users through the session from App: get
 * and isLoggedIn read the stored row of the active account, load asks the network first and then
 * the database, and logout wipes the account, preferences and tables before restarting. The name
 * and address helpers build display text from nullable parts with join.
 */
package com.zalmevia.iemand.model;

import java.util.List;
import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
import android.app.Activity;
import android.content.Intent;

import com.zalmevia.iemand.API;
import com.zalmevia.iemand.App;
import com.zalmevia.iemand.SplashActivity;
import com.zalmevia.iemand.acm.AMUtility;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.SettingsManager;

import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;
// KEEP INCLUDES END
/**
 * Entity mapped to table "USER".
 */
public class User {

    /**
     * Boxed so an unsaved user can have no id; getReviews, getConversations and generatePhotoUrl
     * without a stored photo unbox it and need it set.
     */
    private Long id;
    private String email;
    private String first_name;
    private String prefix;
    private String last_name;
    private String address_street;
    private String address_number;
    private String address_post_code;
    private String address_city;
    private String phone_number;
    private String iban;
    private String photo;
    private boolean pets;
    private int type;
    private float rating;
    private int number_of_ratings;
    private boolean paymentInfo;
    private boolean vog;
    private String remarks;
    private long dateOfBirth;
    private String additionNumber;
    /**
     * The only boxed Boolean here, so it can be null as well as true or false, unlike pets,
     * paymentInfo and vog.
     */
    private Boolean acceptRecurring;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null means not yet resolved; once set, getReviews returns this list without querying again.
     */
    private List<Review> reviews;
    /**
     * Same lazy cache as reviews, filled by getConversations.
     */
    private List<Conversation> conversations;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public User() {
    }

    /**
     * Gives a user that exists only by id, which is what createUser returns when no row is stored.
     */
    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String email, String first_name, String prefix, String last_name, String address_street, String address_number, String address_post_code, String address_city, String phone_number, String iban, String photo, boolean pets, int type, float rating, int number_of_ratings, boolean paymentInfo, boolean vog, String remarks, long dateOfBirth, String additionNumber, Boolean acceptRecurring) {
        this.id = id;
        this.email = email;
        this.first_name = first_name;
        this.prefix = prefix;
        this.last_name = last_name;
        this.address_street = address_street;
        this.address_number = address_number;
        this.address_post_code = address_post_code;
        this.address_city = address_city;
        this.phone_number = phone_number;
        this.iban = iban;
        this.photo = photo;
        this.pets = pets;
        this.type = type;
        this.rating = rating;
        this.number_of_ratings = number_of_ratings;
        this.paymentInfo = paymentInfo;
        this.vog = vog;
        this.remarks = remarks;
        this.dateOfBirth = dateOfBirth;
        this.additionNumber = additionNumber;
        this.acceptRecurring = acceptRecurring;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getAddress_street() {
        return address_street;
    }

    public void setAddress_street(String address_street) {
        this.address_street = address_street;
    }

    public String getAddress_number() {
        return address_number;
    }

    public void setAddress_number(String address_number) {
        this.address_number = address_number;
    }

    public String getAddress_post_code() {
        return address_post_code;
    }

    public void setAddress_post_code(String address_post_code) {
        this.address_post_code = address_post_code;
    }

    public String getAddress_city() {
        return address_city;
    }

    public void setAddress_city(String address_city) {
        this.address_city = address_city;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public boolean getPets() {
        return pets;
    }

    public void setPets(boolean pets) {
        this.pets = pets;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getNumber_of_ratings() {
        return number_of_ratings;
    }

    public void setNumber_of_ratings(int number_of_ratings) {
        this.number_of_ratings = number_of_ratings;
    }

    public boolean getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(boolean paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public boolean getVog() {
        return vog;
    }

    public void setVog(boolean vog) {
        this.vog = vog;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public long getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getAdditionNumber() {
        return additionNumber;
    }

    public void setAdditionNumber(String additionNumber) {
        this.additionNumber = additionNumber;
    }

    public Boolean getAcceptRecurring() {
        return acceptRecurring;
    }

    public void setAcceptRecurring(Boolean acceptRecurring) {
        this.acceptRecurring = acceptRecurring;
    }

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Review> getReviews() {
        // Checking before the lock avoids locking at all once the list is cached.
        if (reviews == null) {
            if (daoSession == null) {
                // An object never attached to a session, such as one built by new User(id), cannot
                // resolve the relation unless setReviews filled it first.
                throw new DaoException("Entity is detached from DAO context");
            }
            ReviewDao targetDao = daoSession.getReviewDao();
            // The query runs outside the lock, so two threads may both query; the synchronized
            // block below keeps the first list stored, and a later one is dropped.
            List<Review> reviewsNew = targetDao._queryUser_Reviews(id);
            synchronized (this) {
                if(reviews == null) {
                    reviews = reviewsNew;
                }
            }
        }
        return reviews;
    }

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Conversation> getConversations() {
        if (conversations == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ConversationDao targetDao = daoSession.getConversationDao();
            // Same pattern as getReviews, with ConversationDao doing the lookup for this id.
            List<Conversation> conversationsNew = targetDao._queryUser_Conversations(id);
            synchronized (this) {
                if(conversations == null) {
                    conversations = conversationsNew;
                }
            }
        }
        return conversations;
    }

    // KEEP METHODS - put your custom methods here

    /**
     * The signed-in user: the stored row of the active account id, or null when nobody is signed
     * in or the row is missing.
     */
    public static User get() {
        // Goes through the session's identity cache when one is in use, so repeated calls may
        // return the same object.
        return App.get().getDaoSession().getUserDao().load(SettingsManager.getActiveAccountId());
    }

    /**
     * The stored user with this id, or a new unsaved one with only the id set.
     */
    public static User createUser(long id) {
        User user = App.get().getDaoSession().getUserDao().load(id);
        // The fallback has no session, so its relations throw until reviews are set; saving it is
        // up to the caller.
        return user != null ? user : new User(id);
    }

    public static boolean isLoggedIn() {
        // True only when the active account's row is stored, not merely when an account id is set.
        return get() != null;
    }

    /**
     * Signs out on this device: drops the tokens and the account, all preferences and all stored
     * data, then restarts at the signed-out start.
     */
    public static void logout(Activity activity) {
        AMUtility.invalidateToken(true);
        // The active account is looked up here, before clearAllPrefs runs on the next line.
        AMUtility.removeAccount(SettingsManager.getActiveAccount(), null);
        SettingsManager.clearAllPrefs();
        // Tables are dropped with IF EXISTS and recreated without IF NOT EXISTS, which works
        // because every table was just dropped; the schema stays in place so the app can run again
        // at once.
        DaoMaster.dropAllTables(App.get().getDaoSession().getDatabase(), true);
        DaoMaster.createAllTables(App.get().getDaoSession().getDatabase(), false);
        // Clears the session's cached entities so no object from the old account survives the
        // wiped tables.
        App.get().getDaoSession().clear();
        // NEW_TASK with CLEAR_TASK ends every activity of the task, so Back cannot return to a
        // screen of the signed-out user.
        activity.startActivity(new Intent(activity, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Blocking: fetches the signed-in user's profile (stored by the parser) and falls back to the
     * stored row. Returns null when neither has it.
     */
    public static User load(long id, Activity activity, boolean forceLoading) {
        IemandRequest request = new IemandRequest(null, Request.Method.GET, true);
        request.addUrlPart("account/profile");
        // The id travels to the provider in the extra arguments; forceLoading and the activity are
        // passed through unchanged.
        NetworkDataProvider<User> networkProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_USER, forceLoading, activity, new Object[]{id});
        // When load reports false, the stored row is tried instead.
        if (networkProvider.load()) {
            return networkProvider.getResult();
        }
        // The query filters on the primary key, so at most one row matches.
        DatabaseDataProvider<User, User> databaseProvider = new DatabaseDataProvider<>(NetworkDataProvider.REQUEST_CODE_USER,
                App.get().getDaoSession().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(id)));
        databaseProvider.load();
        return databaseProvider.getResult();
    }

    public static String generatePhotoUrl(long id) {
        // For example, id 42 gives API.API_REQUEST_URL followed by account/image/42.
        return API.API_REQUEST_URL + "account/image/" + id;
    }

    /**
     * The stored photo (a server URL or a picked content:// URI), else the server image of this id.
     */
    public String generatePhotoUrl() {
        // Falls back to the id-based URL whenever photo fails StringUtils.isStringValid.
        return StringUtils.isStringValid(photo) ? photo : generatePhotoUrl(id);
    }

    public String getFullName() {
        // Parts are joined in order with single spaces and missing ones are skipped, so a user
        // with no prefix shows first and last name only.
        return join(first_name, prefix, last_name);
    }

    public String getFullAddressStreet() {
        // For example, street parts "Main", "12" and null give "Main 12".
        return join(address_street, address_number, additionNumber);
    }

    public String getFullAddressCity() {
        // Post code comes before city, separated by one space; either one alone is returned by
        // itself.
        return join(address_post_code, address_city);
    }

    /** Not persisted: the reviews to show with this user. */
    public void setReviews(List<Review> reviews) {
        // Setting a list, even on an unattached user, makes getReviews return it without a query;
        // passing null lets the next getReviews query again.
        this.reviews = reviews;
    }

    /** The valid parts separated by a space; empty when none is valid. */
    private static String join(String... parts) {
        // The separator is added only once the builder holds text, so no leading space appears and
        // skipped parts leave no double spaces; each kept part is trimmed, so " 12 " and "B" give
        // "12 B".
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isStringValid(part)) {
                builder.append(builder.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return builder.toString();
    }
    // KEEP METHODS END

}
