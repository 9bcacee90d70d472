package com.zalmevia.iemand.acm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.utils.SettingsManager;

/**
 * Sync adapter
 *
 **/
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    // Sync every 6 hours
    public static final long SYNC_ADAPTER_INTERVAL = 6 * 60 * 60; // every 6 hrs

    // Content authority of the sync adapter, as in res/xml/syncadapter.xml
    public static final String AUTHORITY = "com.zalmevia.iemand.sync";

    private final AccountManager mAccountManager;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
    }

    /**
     * Turns on the periodic sync for a signed-in account
     */
    public static void addPeriodicSync(Account account) {
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_ADAPTER_INTERVAL);
    }

    /**
     * Sync runs for each account of the type, but prices reload only for the active account.
     * syncResult is never filled, so each run reports no errors.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Only reload prices for the active account
        if (account.name.equals(SettingsManager.getActiveAccount()))
            Price.loadPrices();
    }
}
