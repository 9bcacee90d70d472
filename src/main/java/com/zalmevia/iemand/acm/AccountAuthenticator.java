/*
 * Connects the app's login to the Android AccountManager. When no usable token exists, addAccount
 * and getAuthToken return an Intent that opens LoginActivity. Otherwise getAuthToken returns the
 * cached token, or gets a new one through requestAccessToken. That method either sends the stored
 * username and password to the login endpoint, or sends a social token for the account's stored
 * "service" to the social-login endpoint. On the client side, getAccessToken picks an account,
 * blocks on the AccountManager future and saves the returned account name as the active account in
 * SettingsManager.
 */
package com.zalmevia.iemand.acm;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.zalmevia.iemand.API;
import com.zalmevia.iemand.App;
import com.zalmevia.iemand.LoginActivity;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.JSONParser;
import com.zalmevia.iemand.utils.SettingsManager;

import java.io.IOException;

import org.skynetsoftware.jutils.Base64Coder;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.SNet;

/**
 * Class containing all of the flows that AccountManager requires for auth
 *
 **/
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * getAccessToken returns this when the request was cancelled or failed with an IOException, so
     * callers can tell it apart from null, which means an authenticator error.
     */
    public static final String RESPONSE_OPERATION_CANCELED = "operation_canceled";
    private Context mContext;

    /**
     * Package-private; AuthenticatorService builds a new instance on each bind and hands its
     * binder to the system.
     */
    AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {

        // Nothing is created here: the KEY_INTENT bundle makes AccountManager start LoginActivity.
        // The response object travels in the extras so LoginActivity can report the result back.
        // "is_adding_new_account" marks this as a new account, unlike the re-login intent built in
        // getAuthToken.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra("account_type", accountType);
        intent.putExtra("auth_type", authTokenType);
        intent.putExtra("is_adding_new_account", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // The context is the one given to the constructor, which for AuthenticatorService is the
        // service itself.
        intent.putExtra("calling_act_class", mContext.getClass().getName());
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        AccountManager accountManager = AccountManager.get(mContext);
        // The order is: cached token first, then a refresh (only if a refresh_token is stored),
        // then a full request. AMUtility.invalidateToken clears both the cached token and the
        // refresh_token, so after it runs this path always ends up at requestAccessToken.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        String refreshToken = accountManager.getUserData(account, "refresh_token");
        String service = accountManager.getUserData(account, "service");
        // Lets give another try to request new token
        if (TextUtils.isEmpty(authToken)) {
            if (!TextUtils.isEmpty(refreshToken)) {
                authToken = refreshToken(accountManager, account, refreshToken);
            }
            if (TextUtils.isEmpty(authToken)) {
                authToken = requestAccessToken(accountManager, account, service);
            }
        }

        // A token from any of the three sources is returned directly. An empty token leads to a
        // LoginActivity intent without the new-account flag, so the user signs in again for this
        // account.
        if (!TextUtils.isEmpty(authToken)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        } else {
            final Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("account_type", account.type);
            intent.putExtra("auth_type", authTokenType);
            intent.putExtra("calling_act_class", mContext.getClass().getName());
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    /**
     * A null service means a password account. The password is stored Base64-encoded, which is how
     * AMUtility.updatePassword writes it, so it is decoded before being sent. A response counts as
     * success only when the status is 0 and a parse object exists. That object is an Intent
     * carrying KEY_AUTHTOKEN. Any other outcome returns null, and getAuthToken then falls back to
     * the login intent.
     */
    private String requestAccessToken(AccountManager accountManager, Account account, String service) {
        if (service == null) {
            String password = accountManager.getPassword(account);
            if (password != null) {
                password = Base64Coder.decodeString(password);
                Request request = AccountAuthenticator.createTokenRequestBuilder(account.name, password);
                JSONParser parser = new JSONParser(SNet.getInstance().getInternet().executeHttpRequest(request));
                parser.parseLoginResponse(account.name);

                if (parser.getResponseStatus() == 0 && parser.getParseObject() != null) {
                    return parser.getParseObject(Intent.class).getStringExtra(AccountManager.KEY_AUTHTOKEN);
                }
            }
        } else {
            String token = null;
            // "facebook" is the only service recognised. Any other value, or no current Facebook
            // SDK access token, leaves token null and returns null.
            switch (service) {
                case "facebook":
                    token = (AccessToken.getCurrentAccessToken() != null) ? AccessToken.getCurrentAccessToken().getToken() : null;
                    break;
            }

            if (token == null) {
                return null;
            }

            // Built the same way as createTokenRequestBuilder, but it posts to
            // API_REQUEST_URL/members/social-login with the service name and the social token
            // instead of credentials.
            Request request = new IemandRequest(null, Request.Method.POST, false);
            request.setRequestUrl(API.API_REQUEST_URL);
            request.addUrlPart("members").addUrlPart("social-login");
            request.addParam("service", service);
            request.addParam("token", token);
            JSONParser parser = new JSONParser(SNet.getInstance().getInternet().executeHttpRequest(request));

            parser.parseLoginResponse(account.name);

            if (parser.getResponseStatus() == 0 && parser.getParseObject() != null) {
                return parser.getParseObject(Intent.class).getStringExtra(AccountManager.KEY_AUTHTOKEN);
            }

        }
        return null;
    }


    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return "getAuthTokenLabel";
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        return null;
    }

    /**
     * Removal is always allowed, so AMUtility.removeAccount goes ahead without an extra prompt
     * from the authenticator.
     */
    @Override
    @NonNull
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r,
                              Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType,
                                    Bundle loginOptions) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    /**
     * This call is synchronous, and will block this thread until a new auth token has been fetched. You
     * should call it from a separate thread / AsyncTask
     */
    public static String getAccessToken(Activity contextActivity) {
        // Blocking call from the app side. It first looks for the account whose name equals the
        // active account and stops at the first match. It then picks among four cases. With no
        // accounts, getAuthTokenByFeatures can start the add-account flow. An active match is used
        // directly. A single account is used even if it is not active. With several accounts and
        // no active match, for example "a" and "b" with active "c", getAuthTokenByFeatures lets
        // the user choose.
        AccountManager accountManager = AccountManager.get(App.get());
        Account[] accountList = accountManager.getAccountsByType(LoginActivity.ACCOUNT_TYPE);
        Account account = null;
        for (Account acc : accountList) {
            if (acc.name.equals(SettingsManager.getActiveAccount())) {
                account = acc;
                break;
            }
        }
        AccountManagerFuture<Bundle> accFut;

        // New account requested
        if (accountList.length == 0) {
            accFut = accountManager.getAuthTokenByFeatures(LoginActivity.ACCOUNT_TYPE, LoginActivity.AUTH_TOKEN_TYPE, null, contextActivity, null, null, null, null);
        } else if (account != null) {
            // We found the previously saved or active account
            accFut = accountManager.getAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, null, contextActivity, null, null);
        } else if (accountList.length == 1) {
            // A single account, but not defined as active. Use it
            accFut = accountManager.getAuthToken(accountList[0], LoginActivity.AUTH_TOKEN_TYPE, null, contextActivity, null, null);
        } else {
            // Multiple accounts, but none defined as active. Request for account from the user
            accFut = accountManager.getAuthTokenByFeatures(LoginActivity.ACCOUNT_TYPE, LoginActivity.AUTH_TOKEN_TYPE, null, contextActivity, null, null, null, null);
        }

        try {
            // getResult blocks until the flow finishes. The returned account name becomes the
            // active account, so the next call, SyncAdapter and AMUtility all target the account
            // that was just used.
            Bundle authTokenBundle = accFut.getResult();
            SettingsManager.setActiveAccount(authTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME));
            return authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | IOException ex) {
            if (SettingsManager.DEBUG())
                ex.printStackTrace();
            Crashlytics.logException(ex);
            return RESPONSE_OPERATION_CANCELED;
        } catch (AuthenticatorException ex) {
            AccountManager.get(App.get()).invalidateAuthToken(LoginActivity.ACCOUNT_TYPE, null);
            if (SettingsManager.DEBUG())
                ex.printStackTrace();
            Crashlytics.logException(ex);
            return null;
        }
    }

    // Refreshing is not supported; callers fall back to requesting a new access token
    private String refreshToken(AccountManager accountManager, Account account, String refreshToken) {
        return null;
    }

    /**
     * Create request for us to use for the login
     *
     * @param username requested username of the user who wants this
     * @param password requested password
     * @return a {@link Request} that we can process in async
     */
    public static Request createTokenRequestBuilder(String username, String password) {
        // Builds a POST to API_REQUEST_URL/login with plain username and password parameters.
        // requestAccessToken passes the decoded password here.
        Request request = new IemandRequest(null, Request.Method.POST, false);
        request.setRequestUrl(API.API_REQUEST_URL);
        request.addUrlPart("login");
        request.addParam("username", username);
        request.addParam("password", password);
        return request;
    }
}
