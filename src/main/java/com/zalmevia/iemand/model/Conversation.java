/*
 * Holds one CONVERSATION row: the owning user id, the other party's id and name, the latest
 * message text, and the message and unread counts, plus a lazily loaded link to the receiving
 * User. ConversationDao fills the values through the constructor or setters. getReceiver needs the
 * DaoSession that ConversationDao stores through __setDaoSession before it can load anything.
 */
package com.zalmevia.iemand.model;

import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "CONVERSATION".
 */
public class Conversation {

    private Long id;
    private Long user_id;
    /**
     * Primitive long, so a conversation always has a receiver id; it is the key getReceiver loads
     * the User by.
     */
    private long receiver_id;
    private String receiverName;
    private String lastMessage;
    private int messagesCount;
    private int unreadCount;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Cached result of getReceiver. receiver__resolvedKey records which receiver_id the cache was
     * loaded for; null there means nothing has been loaded yet.
     */
    private User receiver;
    private Long receiver__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Conversation() {
    }

    public Conversation(Long id, Long user_id, long receiver_id, String receiverName, String lastMessage, int messagesCount, int unreadCount) {
        this.id = id;
        this.user_id = user_id;
        this.receiver_id = receiver_id;
        this.receiverName = receiverName;
        this.lastMessage = lastMessage;
        this.messagesCount = messagesCount;
        this.unreadCount = unreadCount;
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

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public long getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(long receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        this.messagesCount = messagesCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** To-one relationship, resolved on first access. */
    public User getReceiver() {
        long __key = this.receiver_id;
        // Reloads only when nothing is cached or receiver_id has changed since the last load. For
        // example, after setReceiver_id(8) on an entity cached for 5, the next call loads user 8.
        // A missing user caches null, and that null is returned without a new query until the id
        // changes.
        if (receiver__resolvedKey == null || !receiver__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User receiverNew = targetDao.load(__key);
            // The load runs outside the lock; only the two cache fields are assigned together
            // under it, so they are updated as a pair.
            synchronized (this) {
                receiver = receiverNew;
                receiver__resolvedKey = __key;
            }
        }
        return receiver;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
