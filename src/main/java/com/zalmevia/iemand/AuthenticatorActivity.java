/*
 * Base activity that lets any screen answer an AccountManager authenticator request, and records
 * the resumed screen in App. When the activity is launched with an authenticator response,
 * onCreate tells the caller the request is still in progress. finish then sends either the stored
 * result bundle or a cancel error, once. finishLogin saves the account, the encoded password, the
 * tokens and the user id in AccountManager. It then marks the account active, registers for push
 * messages and periodic sync, and finishes with the login data as the result.
 */
package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalmevia.iemand.acm.SyncAdapter;
import com.zalmevia.iemand.gcm.MyFirebaseMessagingService;
import com.zalmevia.iemand.utils.SettingsManager;

import org.skynetsoftware.jutils.Base64Coder;

public abstract class AuthenticatorActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;
    protected AccountManager mAccountManager;
    public static final Object authenticatorLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Present only when the account framework started this screen; otherwise it stays null and
        // finish behaves as usual.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.get().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.get().setCurrentActivity(null);
    }

    /**
     * Must be called before finish for the caller to receive a result; without it, finish reports
     * a cancel.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a repeated finish call does not answer the same response again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Stores the signed-in account and its tokens, then finishes with the login result.
     */
    protected void finishLogin(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        // The password is Base64-encoded before it is stored on the account.
        String accountPassword = Base64Coder.encodeString(intent.getStringExtra(LoginActivity.ARG_USER_PASSWORD_KEY));
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String refrestToken = intent.getStringExtra(AccountManager.KEY_USERDATA);
        long userId = intent.getLongExtra("user_id", -1);
        // The new-account flag can come from this screen's launch intent or from the login result.
        // Either one adds the account to the device first; otherwise the existing account's
        // password, token and user data are overwritten.
        if (getIntent().getBooleanExtra("is_adding_new_account", false) || intent.getBooleanExtra("is_adding_new_account", false)) {
            // Creating the account on the device and setting the auth token we got
            mAccountManager.setPassword(account, accountPassword);
            mAccountManager.addAccountExplicitly(account, accountPassword, null);
            mAccountManager.setAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, authToken);
            mAccountManager.setUserData(account, "refresh_token", refrestToken);
            // The user id is stored as a string and is -1 when the result carried none.
            mAccountManager.setUserData(account, "user_id", userId + "");
        } else {
            mAccountManager.setPassword(account, accountPassword);
            mAccountManager.setAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, authToken);
            mAccountManager.setUserData(account, "refresh_token", refrestToken);
            mAccountManager.setUserData(account, "user_id", userId + "");
        }

        SettingsManager.setActiveAccount(accountName);
        MyFirebaseMessagingService.sendRegistrationToServer();
        SyncAdapter.addPeriodicSync(account);

        // The result bundle is set before finish, so finish reports success rather than a cancel.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }
}
