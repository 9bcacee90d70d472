/*
 * Answers a DataProvider load from the local greenDAO database, choosing what to fetch by a
 * request code defined in NetworkDataProvider. load() stores what it found in resultData and
 * returns true only when something was found; getResult then hands that value out. The message,
 * booking-details and user codes need a QueryBuilder, given to the constructor or to setQuery
 * before load. The prices, banks and conversations codes ignore the query and read whole tables or
 * the current User.
 */
package com.zalmevia.iemand.network;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.model.Bank;
import com.zalmevia.iemand.model.Conversation;
import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.User;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import org.skynetsoftware.dataloader.DataProvider;

public class DatabaseDataProvider<T,B> implements DataProvider<T> {

    /**
     * Selects the case in load; it is fixed at construction.
     */
    private int requestCode;
    private QueryBuilder<B> query;
    /**
     * Cast unchecked to T, so callers must pick the T that matches what the request code produces.
     */
    private T resultData;


    public DatabaseDataProvider(int requestCode){
        this.requestCode = requestCode;
    }

    public DatabaseDataProvider(int requestCode, QueryBuilder<B> query){
        this.requestCode = requestCode;
        this.query = query;
    }

    @Override
    public boolean load() {
        switch (requestCode){
            case NetworkDataProvider.REQUEST_CODE_MESSAGES:
                // Stores the list even when it is empty, but reports false in that case.
                List<B> list = query.list();
                resultData = (T)list;
                return !list.isEmpty();
            case NetworkDataProvider.REQUEST_CODE_BOOKING_DETAILS:
                // unique() returns null when there is no match, which yields false.
                resultData = (T)  query.unique();
                return resultData != null;
            case NetworkDataProvider.REQUEST_CODE_CONVERSATIONS:
                List<Conversation> conversations = User.get().getConversations();
                resultData = (T) conversations;
                return !conversations.isEmpty();
            case NetworkDataProvider.REQUEST_CODE_PRICES:
                // Unlike banks, an empty result is not stored, so any earlier resultData stays in
                // place.
                List<Price> prices = App.get().getDaoSession().getPriceDao().loadAll();
                if (!prices.isEmpty()){
                    resultData = (T) prices;
                    return true;
                }
                return false;
            case NetworkDataProvider.REQUEST_CODE_BANKS:
                List<Bank> banks = App.get().getDaoSession().getBankDao().loadAll();
                resultData = (T) banks;
                return !banks.isEmpty();
            case NetworkDataProvider.REQUEST_CODE_USER:
                // Fetches at most one row; with no rows resultData is left unchanged and load
                // reports false.
                List<B> users = query.limit(1).build().list();
                if (!users.isEmpty()){
                    resultData = (T)users.get(0);
                    return true;
                }
                return false;

        }
        // Reached only for request codes no case handles; resultData is left as it was.
        return false;
    }

    @Override
    public boolean forceLoading() {
        // Always false, so this provider never requests a forced load.
        return false;
    }

    @Override
    public Object getMetadata() {
        return null;
    }

    @Override
    public T getResult() {
        return resultData;
    }

    /**
     * Replaces the query for later load calls, for example after building the provider with only a
     * request code.
     */
    public void setQuery(QueryBuilder<B> query ){
        this.query = query;
    }

}
