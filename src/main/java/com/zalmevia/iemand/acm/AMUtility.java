package com.zalmevia.iemand.acm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.LoginActivity;
import com.zalmevia.iemand.utils.SettingsManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.skynetsoftware.jutils.Base64Coder;
import org.skynetsoftware.jutils.JUtils;

/**
 * Utility class for AccountManager
 **/
public class AMUtility {

    /**
     * Invalidates the current access token and the refresh token (locally)
     *
     * @param clearPassword clear the currently stored password?
     */
    public static void invalidateToken(boolean clearPassword) {
        // The loop has no break, so if several accounts share the active name, the last one wins.
        // A null active account matches nothing, and then nothing is changed.
        AccountManager am = AccountManager.get(App.get());
        Account acc = null;
        for (Account a : am.getAccountsByType(LoginActivity.ACCOUNT_TYPE)) {
            if (a.name.equals(SettingsManager.getActiveAccount()))
                acc = a;
        }

        if (acc != null) {
            // invalidateAuthToken takes the token value, not the account, so the cached token is
            // looked up first.
            String at = am.peekAuthToken(acc, LoginActivity.AUTH_TOKEN_TYPE);
            am.invalidateAuthToken(LoginActivity.ACCOUNT_TYPE, at);
            // With refresh_token cleared, AccountAuthenticator.getAuthToken skips its refresh step
            // and goes straight to requesting a new access token.
            am.setUserData(acc, "refresh_token", null);

            if (clearPassword)
                am.setPassword(acc, null);
        }
    }

    /**
     * Removes a particular account
     *
     * @param activeAccount             username for the account that needs to be removed
     * @param amAccountManagerCallbacks AccountManage callback
     */
    public static void removeAccount(String activeAccount, AccountManagerCallback<Boolean> amAccountManagerCallbacks) {
        // Check we have an account
        if (activeAccount == null)
            return;

        AccountManager am = AccountManager.get(App.get());
        Account acc = null;
        for (Account a : am.getAccountsByType(LoginActivity.ACCOUNT_TYPE)) {
            if (a.name.equals(activeAccount))
                acc = a;
        }

        if (acc != null) {
            // Removal is asynchronous and the outcome arrives in the callback. The null handler
            // means the callback runs on the main thread.
            am.removeAccount(acc, amAccountManagerCallbacks, null);
        }
    }

    /**
     * Returns the account with the name 'name' if found. Returns null otherwise
     *
     * @param name username for the account you're looking for
     * @return The account whose name is 'name'. Null if not found.
     */
    public static Account getAccount(String name) {
        if (name == null)
            return null;

        AccountManager am = AccountManager.get(App.get());
        Account acc = null;
        for (Account a : am.getAccountsByType(LoginActivity.ACCOUNT_TYPE)) {
            if (a.name.equals(name))
                acc = a;
        }

        return acc;
    }

    /**
     * Returns all valid emails from the account manager
     *
     * @return List of emails from the account manager
     */
    public static List<String> getAllAccountEmails() {
        // getAccounts covers every account type on the device, not only this app's.
        Account[] accounts = AccountManager.get(App.get()).getAccounts();
        // A set drops a name that appears under several account types. The order of the returned
        // list is therefore not defined.
        Set<String> Emails = new HashSet<>(accounts.length);

        for (int i = 0; i < accounts.length; i++) {
            if (JUtils.isEmailValid(accounts[i].name)) {
                Emails.add(accounts[i].name);
            }
        }

        return new ArrayList<>(Emails);
    }

    public static void updatePassword(String password) {
        // Stored passwords are Base64-encoded, and AccountAuthenticator.requestAccessToken decodes
        // them before logging in, so both sides must use the same coding.
        password = Base64Coder.encodeString(password);
        AccountManager.get(App.get()).setPassword(getAccount(SettingsManager.getActiveAccount()), password);
    }
}
