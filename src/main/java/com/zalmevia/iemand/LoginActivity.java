/*
 * Collects an email and password, checks them locally, then sends an asynchronous token request
 * through the shared RequestManager. When a login reply with a parsed Intent arrives, onResponse
 * completes sign-in through the inherited finishLogin. The activity registers as a response
 * handler in onCreate and unregisters in onDestroy, so replies are told apart by request id.
 * Picking a suggested email fills the password from the stored account. The same click handler
 * also starts Facebook login, password reset and registration.
 */
package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.zalmevia.iemand.acm.AMUtility;
import com.zalmevia.iemand.acm.AccountAuthenticator;
import com.zalmevia.iemand.network.IemandRequestHandler;

import java.util.Arrays;

import org.skynetsoftware.jutils.Base64Coder;
import org.skynetsoftware.jutils.JUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class LoginActivity extends SocialLoginActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseHandler {

    /**
     * When this extra is true, the "no account" link is hidden and gets no click listener, so
     * registration cannot be started from this screen.
     */
    public static final String INTENT_EXTRA_DISABLE_REGISTER = "disable_register";

    /**
     * The Intent flag marking a newly added account.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "is_adding_new_account";

    /**
     * The Intent extra to store password.
     */
    public static final String ARG_USER_PASSWORD_KEY = "password";

    /**
     * The Intent extra to store refresh token.
     */
    public static final String ARG_REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * The Intent extra to store User ID.
     */
    public static final String ARG_USER_ID_KEY = "user_id";

    /**
     * The Intent extra to store account type.
     */
    public static final String ARG_ACCOUNT_TYPE = "account_type";

    /**
     * The Intent extra to store auth type.
     */
    public static final String ARG_AUTH_TYPE = "auth_type";

    /**
     * Resolved through App.get() when the class is initialized, so the application object must
     * exist before anything touches LoginActivity.
     */
    public static final String ACCOUNT_TYPE = App.get().getString(R.string.account_type);

    /**
     * The auth token type is the account type with ".LOGIN" appended.
     */
    public static final String AUTH_TOKEN_TYPE = ACCOUNT_TYPE + ".LOGIN";

    public static final int REQUEST_CODE_LOGIN = 1001;

    public static final String CALLING_ACTIVITY_CLASS  = "calling_act_class";


    private EditText etEmail;

    private EditText etPassword;

    /**
     * Holds the account emails returned by AMUtility; onItemClick reads the chosen item by
     * position to find the matching account.
     */
    private ArrayAdapter<String> dropdownAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        dropdownAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, AMUtility.getAllAccountEmails());
        dropdownAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        ((AutoCompleteTextView)etEmail).setAdapter(dropdownAdapter);
        ((AutoCompleteTextView)etEmail).setOnItemClickListener(this);
        TextView tvNoAccount = findViewByIdC(R.id.tvNoAccount);
        if (getIntent().getBooleanExtra(INTENT_EXTRA_DISABLE_REGISTER, false)) {
            tvNoAccount.setVisibility(View.GONE);
        } else {
            tvNoAccount.setOnClickListener(this);
        }
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.tvForgotPassword).setOnClickListener(this);

        // The shared RequestManager passes this activity the responses to requests, so onResponse
        // must check the request id before acting.
        RequestManager.getInstance().addResponseHandler(this);

        findViewById(R.id.btnFacebookLogin).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    @Override
    protected int getLeftButtonIcon() {
        return R.drawable.ic_navigation_close;
    }

    /**
     * Acts only on login replies that have error 0 and a non-null parse object; any other id, an
     * error code or a null result is ignored without showing anything.
     */
    public void onResponse(final int id, final int error, final ResponseParser response) {
        if (id == IemandRequestHandler.REQUEST_CODE_LOGIN) {
            if (error == 0 && response.getParseObject() != null) {
                // The parser's result must be an Intent that carries the account name under
                // AccountManager.KEY_ACCOUNT_NAME.
                Intent intent = (Intent) response.getParseObject();

                Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
                boolean found = false;
                for (Account account : accounts) {
                    if (account.name.equals(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
                }

                // The password is read from the field when the reply arrives, not when the request
                // was sent.
                intent.putExtra(LoginActivity.ARG_USER_PASSWORD_KEY, etPassword.getText().toString());
                finishLogin(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // Checks run in order and stop at the first failure: empty email, invalid email,
                // empty password, then a password under 6 characters. For example, a 5-character
                // password shows error_short_password and nothing is sent.
                if (etEmail.getText().length() == 0) {
                    etEmail.setError(getString(R.string.error_empty_email));
                    etEmail.requestFocus();
                } else if (!JUtils.isEmailValid(etEmail.getText())) {
                    etEmail.setError(getString(R.string.error_invalid_email));
                    etEmail.requestFocus();
                } else if (etPassword.getText().length() == 0) {
                    etPassword.setError(getString(R.string.error_no_password));
                    etPassword.requestFocus();
                } else if (etPassword.getText().length() < 6) {
                    etPassword.setError(getString(R.string.error_short_password));
                    etPassword.requestFocus();
                } else {
                    // The request is sent with REQUEST_CODE_LOGIN so that onResponse can recognize
                    // the reply. The keyboard is hidden after sending.
                    Request request = AccountAuthenticator.createTokenRequestBuilder(etEmail.getText().toString(), etPassword.getText().toString());
                    request.setRequestHandler(new IemandRequestHandler(this));
                    RequestManager.getInstance().executeAsync(request, IemandRequestHandler.REQUEST_CODE_LOGIN);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
                }
                break;
            case R.id.tvForgotPassword:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
            case R.id.tvNoAccount:
                // If WizardDateActivity is among the running activities, registration goes
                // straight to the client flow. Otherwise the user first picks a user type.
                if (App.get().getRunningActivities().contains(WizardDateActivity.class)) {
                    RegisterActivity.startForClient(this);
                } else {
                    startActivity(new Intent(this, SelectUserTypeActivity.class));
                }
                break;
            case R.id.btnFacebookLogin:
                // Shows the inherited loading indicator, then asks LoginManager for the
                // public_profile and email read permissions.
                loading.show();
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks for the account whose name equals the chosen suggestion and stops at the first
        // match. If that account has a stored password, it is Base64-decoded into the password
        // field; a null password leaves the field as it was.
        String username =  dropdownAdapter.getItem(position);
        for (Account account : mAccountManager.getAccountsByType(LoginActivity.ACCOUNT_TYPE)) {
            if (account.name.equals(username)) {
                String encodedPassword = mAccountManager.getPassword(account);
                if (encodedPassword != null) {
                    etPassword.setText(Base64Coder.decodeString(encodedPassword));
                }
                break;
            }
        }
    }
}
