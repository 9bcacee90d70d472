/*
 * Signs a user in through Facebook and turns the server's answer into an Android account. onCreate
 * builds a progress dialog and registers facebookCallback with the Facebook login manager.
 * onActivityResult forwards results to callbackManager, which is what fires that callback. On
 * success the Facebook token and user id go to ATLogin, which posts them to members/social-login
 * off the UI thread. ATLogin then checks whether the returned account name already exists and
 * hands the returned Intent to finishLogin. finishLogin writes the token and user data to the
 * account manager, makes the account active, registers push messages and periodic sync, and
 * finishes with RESULT_OK.
 */
package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.JSONParser;
import com.zalmevia.iemand.acm.SyncAdapter;
import com.zalmevia.iemand.gcm.MyFirebaseMessagingService;
import com.zalmevia.iemand.utils.SettingsManager;

import org.skynetsoftware.jutils.Alert;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;

public class SocialLoginActivity extends AbsActivity {

    /**
     * Sent as the "service" parameter, matched in ATLogin's switch and stored as the account's
     * "service" user data.
     */
    public static final String LOGIN_SERVICE_FACEBOOK = "facebook";

    public static final String ARG_LOGIN_TYPE = "service";


    // shown while the login request runs
    protected ProgressDialog loading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.please_wait));
        // The dialog cannot be dismissed by the user; it is closed in onPostExecute, onCancel or
        // onError.
        loading.setCancelable(false);

        // The SDK is initialized before the CallbackManager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Without this registration, and the forwarding in onActivityResult, facebookCallback
        // would receive no login results.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

    }



    private CallbackManager callbackManager;

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            String token = accessToken.getToken();
            // The token comes from the global current access token and the user id from the login
            // result, in the order ATLogin reads them as params[0], params[1] and params[2].
            new ATLogin().execute(LOGIN_SERVICE_FACEBOOK, token, loginResult.getAccessToken().getUserId());
        }

        @Override
        public void onCancel() {
            loading.dismiss();
        }

        @Override
        public void onError(FacebookException e) {
            Alert.showToast(SocialLoginActivity.this, R.string.login_failed);
            loading.dismiss();
        }
    };


    protected void onLoginSuccessful() {
        _continue();
    }

    private void _continue() {
        finish();
    }

    /**
     * Expects the Intent built by the social-login response, with account name, type, auth token,
     * "userdata" and "user_id"; a missing user id becomes -1.
     */
    private void finishLogin(Intent intent, String service) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String userdata = intent.getStringExtra("userdata");
        long userid = intent.getLongExtra("user_id", -1);


        // Either the Intent that launched this activity or the one marked by ATLogin can request a
        // new account; otherwise an existing account is only updated.
        if (getIntent().getBooleanExtra("is_adding_new_account", false) || intent.getBooleanExtra("is_adding_new_account", false)) {
            // Creating the account on the device and setting the auth token we got
            // (Not setting the auth token will cause another call to the server to authenticate the user)
            mAccountManager.addAccountExplicitly(account, null, null);
            mAccountManager.setAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, authtoken);
            // The "userdata" extra is stored under the key "refresh_token".
            mAccountManager.setUserData(account, "refresh_token", userdata);
            // Stored as text, so an id of 42 becomes "42" and a missing id becomes "-1".
            mAccountManager.setUserData(account, "user_id", "" + userid);
            mAccountManager.setUserData(account, "service", service);

        } else {
            // Same writes as the new-account branch, minus addAccountExplicitly, because the
            // account already exists.
            mAccountManager.setAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, authtoken);
            mAccountManager.setUserData(account, "refresh_token", userdata);
            mAccountManager.setUserData(account, "user_id", "" + userid);
            mAccountManager.setUserData(account, "service", service);
        }

        // The account is made active before push registration and periodic sync are set up for it.
        SettingsManager.setActiveAccount(accountName);
        MyFirebaseMessagingService.sendRegistrationToServer();
        SyncAdapter.addPeriodicSync(account);

        // The extras are passed back to the account authenticator flow and also set as this
        // activity's result before it finishes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        onLoginSuccessful();
    }

    /**
     * Background login task; params are service, token and profile id; it always returns null, and
     * onPostExecute only closes the dialog.
     */
    private class ATLogin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Request request = new IemandRequest(new IemandRequestHandler(SocialLoginActivity.this), Request.Method.POST, false);
            request.setRequestUrl(API.API_REQUEST_URL);
            request.addUrlPart("members").addUrlPart("social-login");
            request.addParam("service", params[0]);
            // Only the Facebook case adds token and username; any other service string sends just
            // "service".
            switch (params[0]) {
                case LOGIN_SERVICE_FACEBOOK:
                    request.addParam("token", params[1]);
                    String facebookProfileId = params[2];
                    request.addParam("username", facebookProfileId);
                    break;
            }

            JSONParser parser = (JSONParser) RequestManager.getInstance().executeSync(request, IemandRequestHandler.REQUEST_CODE_SOCIAL_LOGIN);
            // Success means status 0 and a parsed object; otherwise nothing is stored and only the
            // dialog is dismissed.
            if (parser.getResponseStatus() == 0 && parser.getParseObject() != null) {

                Intent intent = (Intent) parser.getParseObject();

                Account[] accounts = mAccountManager
                        .getAccountsByType(LoginActivity.ACCOUNT_TYPE);
                // Linear search by account name among this app's accounts; with no match the
                // Intent is flagged so finishLogin creates the account instead of only updating
                // it.
                boolean found = false;
                for (Account account : accounts) {
                    if (account.name.equals(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    intent.putExtra("is_adding_new_account", true);
                }

                // finishLogin runs here, on the task's background thread.
                finishLogin(parser.getParseObject(Intent.class), params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            loading.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands login results to the Facebook SDK, which then calls facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
