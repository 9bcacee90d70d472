/*
 * Builds and holds one DAO per entity type for a single session. It copies each DAO configuration
 * from DaoMaster, gives the copy an identity scope of the requested type, constructs the DAO with
 * this session, and registers it by entity class with the base class. Entities attached by these
 * DAOs keep a reference to the session and use its getters to reach related DAOs, as
 * Conversation.getReceiver does with getUserDao. clear empties the nine scopes at once.
 */
package com.zalmevia.iemand.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configurations; each one holds this session's identity
     * scope for its DAO.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig priceDaoConfig;
    private final DaoConfig reviewDaoConfig;
    private final DaoConfig bookingDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig bankDaoConfig;
    private final DaoConfig notAvailableCalendarDaoConfig;
    private final DaoConfig cleanRequestDaoConfig;

    private final UserDao userDao;
    private final PriceDao priceDao;
    private final ReviewDao reviewDao;
    private final BookingDao bookingDao;
    private final ConversationDao conversationDao;
    private final MessageDao messageDao;
    private final BankDao bankDao;
    private final NotAvailableCalendarDao notAvailableCalendarDao;
    private final CleanRequestDao cleanRequestDao;

    /**
     * daoConfigMap must contain an entry for each of the nine DAO classes, as DaoMaster's
     * constructor registers them. A missing one makes get return null, and the clone call on it
     * then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning leaves the master's configuration untouched, so the scope set up by
        // initIdentityScope belongs to this session's copy only.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        priceDaoConfig = daoConfigMap.get(PriceDao.class).clone();
        priceDaoConfig.initIdentityScope(type);

        reviewDaoConfig = daoConfigMap.get(ReviewDao.class).clone();
        reviewDaoConfig.initIdentityScope(type);

        bookingDaoConfig = daoConfigMap.get(BookingDao.class).clone();
        bookingDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        bankDaoConfig = daoConfigMap.get(BankDao.class).clone();
        bankDaoConfig.initIdentityScope(type);

        notAvailableCalendarDaoConfig = daoConfigMap.get(NotAvailableCalendarDao.class).clone();
        notAvailableCalendarDaoConfig.initIdentityScope(type);

        cleanRequestDaoConfig = daoConfigMap.get(CleanRequestDao.class).clone();
        cleanRequestDaoConfig.initIdentityScope(type);

        // DAOs are built only after every configuration is ready. Each DAO gets this session so it
        // can pass it on to the entities it attaches.
        userDao = new UserDao(userDaoConfig, this);
        priceDao = new PriceDao(priceDaoConfig, this);
        reviewDao = new ReviewDao(reviewDaoConfig, this);
        bookingDao = new BookingDao(bookingDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        bankDao = new BankDao(bankDaoConfig, this);
        notAvailableCalendarDao = new NotAvailableCalendarDao(notAvailableCalendarDaoConfig, this);
        cleanRequestDao = new CleanRequestDao(cleanRequestDaoConfig, this);

        // Registering by entity class lets base-class calls made with an entity object, such as
        // insert, find the matching DAO.
        registerDao(User.class, userDao);
        registerDao(Price.class, priceDao);
        registerDao(Review.class, reviewDao);
        registerDao(Booking.class, bookingDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(Message.class, messageDao);
        registerDao(Bank.class, bankDao);
        registerDao(NotAvailableCalendar.class, notAvailableCalendarDao);
        registerDao(CleanRequest.class, cleanRequestDao);
    }
    
    /**
     * Empties the nine identity scopes, so later loads build new objects from the database instead
     * of returning cached ones; objects already handed out are left as they are.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        priceDaoConfig.getIdentityScope().clear();
        reviewDaoConfig.getIdentityScope().clear();
        bookingDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        bankDaoConfig.getIdentityScope().clear();
        notAvailableCalendarDaoConfig.getIdentityScope().clear();
        cleanRequestDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public PriceDao getPriceDao() {
        return priceDao;
    }

    public ReviewDao getReviewDao() {
        return reviewDao;
    }

    public BookingDao getBookingDao() {
        return bookingDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public BankDao getBankDao() {
        return bankDao;
    }

    public NotAvailableCalendarDao getNotAvailableCalendarDao() {
        return notAvailableCalendarDao;
    }

    public CleanRequestDao getCleanRequestDao() {
        return cleanRequestDao;
    }

}
