/*
 * Drives the account screens under Robolectric against the server held by ServerTest, and checks
 * the outcome in up to three places: the screens, the device AccountManager and the server. The
 * server is checked by calling its API with a token or by reading its state while holding its
 * lock. Tests for a new install start with signedOut. The others register a user and usually sign
 * in through helpers first. Work done on other threads is awaited with waitFor on a condition.
 * renewToken drives the app's authenticator directly, with no AccountManager in between.
 */
package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.zalmevia.iemand.acm.AMUtility;
import com.zalmevia.iemand.acm.AccountAuthenticator;
import com.zalmevia.iemand.acm.SyncAdapter;
import com.zalmevia.iemand.gcm.MyFirebaseMessagingService;
import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.SettingsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.skynetsoftware.jutils.Base64Coder;
import org.skynetsoftware.snet.RequestManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing up, in and out on the device: the account screens, the device account and its token,
 * Facebook sign-in, password change and reset, push registration and the price sync.
 */
public class AccountsTest extends ServerTest {

    /**
     * Each click must start the expected next screen: forgot password leads to reset, no account
     * to the user type choice, and the client button to registration.
     */
    @Test
    public void signedOutScreensOpenOnNewInstall() {
        signedOut();
        assertNotNull(open(WizardStartActivity.class).findViewById(R.id.etPostcode));
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        assertTrue(openNext(login) instanceof ResetPasswordActivity);
        login.findViewById(R.id.tvNoAccount).performClick();
        Activity select = openNext(login);
        assertTrue(select instanceof SelectUserTypeActivity);
        select.findViewById(R.id.btnClient).performClick();
        assertTrue(openNext(select) instanceof RegisterActivity);
    }

    @Test
    public void newClientRegistersAndIsSignedInWithPostCode() {
        signedOut();
        WizardStartActivity start = open(WizardStartActivity.class);
        RegisterActivity.startForClient(start, true);
        RegisterActivity register = (RegisterActivity) openNext(start);
        final User[] registered = new User[1];
        // Registered before the create click so it cannot miss the reply; only code 1004 with
        // status 0 is kept, and the one-element array lets the lambda hand the parsed user out.
        RequestManager.getInstance().addResponseHandler((code, status, parser) -> {
            if (code == 1004 && status == 0) {
                registered[0] = (User) parser.getParseObject();
            }
        });
        String email = uniqueEmail();
        type(register, R.id.etFirstName, "Anna");
        type(register, R.id.etLastName, "Jansen");
        type(register, R.id.etPostcode, "1234AB");
        type(register, R.id.etHouseNumber, "1");
        // The screen looks the street and city up from post code and house number.
        waitFor(() -> "Dorpsstraat".equals(text(register, R.id.etStreet)));
        type(register, R.id.etMobileNumber, "0612345678");
        type(register, R.id.etEmail, email);
        type(register, R.id.etPassword, PASSWORD);
        register.findViewById(R.id.btnCreateAccount).performClick();

        // The screen finishing marks the end of the flow; after that the reply, the signed-in
        // user, the stored password and the prefilled wizard post code must all hold the typed
        // values.
        waitFor(register::isFinishing);
        assertEquals("1234AB", registered[0].getAddress_post_code());
        assertEquals(email, me().getEmail());
        assertEquals("1234AB", me().getAddress_post_code());
        // The device account keeps the password Base64-encoded, so the expected value is encoded
        // the same way.
        assertEquals(Base64Coder.encodeString(PASSWORD), accounts().getPassword(AMUtility.getAccount(email)));
        assertEquals("1234AB", text(open(WizardStartActivity.class), R.id.etPostcode));
    }

    @Test
    public void newProfessionalRegistersFromTheUserTypeChoice() throws Exception {
        signedOut();
        CleanRequestManager.getInstance().newRequest();
        Activity select = open(SelectUserTypeActivity.class);
        select.findViewById(R.id.btnPro).performClick();
        // The intent the professional button sent is kept so the registration's result can later
        // be handed back to this same screen.
        Intent intent = next(select);
        RegisterActivity register = open(RegisterActivity.class, intent);
        String email = uniqueEmail();
        type(register, R.id.etFirstName, "Piet");
        type(register, R.id.etLastName, "Smit");
        type(register, R.id.etDateOfBirth, "01-02-1990");
        type(register, R.id.etPostcode, "1234AC");
        type(register, R.id.etHouseNumber, "2");
        waitFor(() -> "Kerkweg".equals(text(register, R.id.etStreet)) && "Voorbeeldorp".equals(text(register, R.id.etCity)));
        type(register, R.id.etMobileNumber, "0612345678");
        type(register, R.id.etEmail, email);
        type(register, R.id.etEmailRepeat, email);
        type(register, R.id.etPassword, PASSWORD);
        type(register, R.id.etConfirmPassword, PASSWORD);
        type(register, R.id.etDescription, "Ik maak graag schoon");
        // A 3 x 2 photo picked from the gallery shows on the form.
        Uri photo = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 x 2 PNG is registered under the picked URI, so a preview width of 3 shows the form
        // decoded this picked image.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(register.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        register.findViewById(R.id.llUploadPhoto).performClick();
        // Answers the pick request the photo click started, as the gallery would.
        shadowOf(register).receiveResult(next(register), Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(3, ((BitmapDrawable) ((ImageView) register.findViewById(R.id.ivPhotoPreview)).getDrawable()).getBitmap().getWidth());
        register.findViewById(R.id.btnCreateAccount).performClick();

        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // A successful registration must make the user type screen finish as well.
        shadowOf(select).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        // A direct login fetches what the server stored, so the account type, birth date, street
        // and description are checked on the server side.
        JSONObject login = api("POST", "login", null, "username", email, "password", PASSWORD);
        assertEquals("Professional", login.getJSONObject("accountType").getString("name"));
        assertEquals("01-02-1990", login.getJSONObject("profile").getString("dateOfBirth"));
        assertEquals("Kerkweg", login.getJSONObject("profile").getString("addressStreet"));
        assertEquals("Ik maak graag schoon", login.getJSONObject("profile").getString("remarks"));
    }

    @Test
    public void loginStoresAccountThatSurvivesRestartAndRenewsItsToken() throws Exception {
        String email = uniqueEmail();
        long id = register(email, PASSWORD, true, "1234AB");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();

        waitFor(login::isFinishing);
        Account account = AMUtility.getAccount(email);
        assertEquals(Base64Coder.encodeString(PASSWORD), accounts().getPassword(account));
        assertEquals(String.valueOf(id), accounts().getUserData(account, "user_id"));
        // Signing in must also set up a periodic sync for the account under the app's sync
        // authority.
        assertFalse(ContentResolver.getPeriodicSyncs(account, SyncAdapter.AUTHORITY).isEmpty());
        waitFor(() -> deviceRegistered(id));

        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(email, User.get().getEmail());
        assertEquals("1234AB", User.get().getAddress_post_code());

        LoginActivity again = open(LoginActivity.class);
        AutoCompleteTextView etEmail = again.findViewById(R.id.etEmail);
        ListAdapter suggestions = etEmail.getAdapter();
        // Clicking the suggestion that matches the email must fill in that account's stored
        // password; the index is passed as both position and id.
        for (int i = 0; i < suggestions.getCount(); i++) {
            if (email.equals(suggestions.getItem(i))) {
                again.onItemClick(null, null, i, i);
            }
        }
        assertEquals(PASSWORD, text(again, R.id.etPassword));

        String old = accounts().peekAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE);
        String renewed = renewToken(account);
        // The renewed token must differ from the one it replaced and work for an authenticated API
        // call.
        assertNotEquals(old, renewed);
        assertTrue(api("GET", "account/settings", renewed, "userId", id).has("settings"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void facebookLoginFromWizardStartCreatesDeviceAccountAndOpensDashboard() throws Exception {
        signedOut();
        WizardStartActivity start = open(WizardStartActivity.class);
        start.findViewById(R.id.tvLogin).performClick();
        Intent toLogin = next(start);
        LoginActivity login = (LoginActivity) open(LoginActivity.class, toLogin);
        // nanoTime keeps the profile id new on each run, so no account left over from an earlier
        // test is found.
        String profileId = "fb" + System.nanoTime();
        AccessToken token = new AccessToken("token-" + profileId, FacebookSdk.getApplicationId(), profileId,
                null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        // Reflection reaches the private callback so the login can succeed without the SDK's
        // sign-in screen.
        Field callback = SocialLoginActivity.class.getDeclaredField("facebookCallback");
        callback.setAccessible(true);
        ((FacebookCallback<LoginResult>) callback.get(login)).onSuccess(new LoginResult(token, new HashSet<>(), new HashSet<>()));

        waitFor(login::isFinishing);
        // Hands the login screen's result code and intent back to the start screen, which must
        // then open the dashboard.
        shadowOf(start).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(DashboardActivity.class.getName(), next(start).getComponent().getClassName());
        // The device account is named after the profile id and marked with service "facebook".
        Account account = AMUtility.getAccount(profileId);
        assertEquals("facebook", accounts().getUserData(account, "service"));
        String userId = accounts().getUserData(account, "user_id");
        // Without a token, the authenticator signs the same account in again with the Facebook token.
        String renewed = renewToken(account);
        assertTrue(api("GET", "account/settings", renewed, "userId", userId).has("settings"));
    }

    @Test
    public void passwordChangeSignsInWithNewPasswordAndResetReachesServer() throws Exception {
        String email = uniqueEmail();
        long id = register(email, PASSWORD, true, "1234AB");
        signIn(email, PASSWORD);
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(R.id.llPassword).performClick();
        Activity change = openNext(settings);
        type(change, R.id.etPassword, PASSWORD);
        type(change, R.id.etNewPassword, "Changed456!");
        type(change, R.id.etNewPasswordRepeat, "Changed456!");
        change.findViewById(R.id.btnSave).performClick();

        waitFor(change::isFinishing);
        Account account = AMUtility.getAccount(email);
        // The stored password must now be the new one, and a token renewed from it must work on
        // the server.
        assertEquals(Base64Coder.encodeString("Changed456!"), accounts().getPassword(account));
        assertTrue(api("GET", "account/settings", renewToken(account), "userId", id).has("settings"));

        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        type(reset, R.id.etEmail, email);
        reset.findViewById(R.id.btnSave).performClick();
        waitFor(reset::isFinishing);
        // Server state is read under the server's lock, as every server read in this class is.
        synchronized (server) {
            assertTrue(server.passwordResetRequests.contains(email));
        }
    }

    @Test
    public void newPushTokenReachesServerForSignedInUser() {
        String email = uniqueEmail();
        long id = register(email, PASSWORD, false, "1234AB");
        signIn(email, PASSWORD);
        // A new push token must make the server list a device for this signed-in user.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token");
        waitFor(() -> deviceRegistered(id));
    }

    @Test
    public void syncOfActiveAccountStoresPrices() {
        String email = uniqueEmail();
        register(email, PASSWORD, true, "1234AB");
        signIn(email, PASSWORD);
        Context context = RuntimeEnvironment.getApplication();
        // Checks that the app's package has a service answering the sync adapter action.
        assertFalse(context.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()), 0).isEmpty());
        // Registered before the sync so the prices event is not missed, and unregistered in
        // finally so a failing wait leaves no subscriber on the shared default bus.
        PricesSubscriber subscriber = new PricesSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // onPerformSync runs on the test thread with no provider client; completion is then
            // awaited through the event.
            new SyncAdapter(context, true).onPerformSync(AMUtility.getAccount(email), Bundle.EMPTY,
                    SyncAdapter.AUTHORITY, null, new SyncResult());
            waitFor(() -> subscriber.loaded);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        List<Price> prices = App.get().getDaoSession().getPriceDao().loadAll();
        // Three stored prices are expected, with id 1 at 19.95; the delta absorbs float rounding.
        assertEquals(3, prices.size());
        assertEquals(19.95f, App.get().getDaoSession().getPriceDao().load(1L).getPrice(), 0.001f);
    }

    @Test
    public void logoutFromSideMenuSignsOut() {
        String email = uniqueEmail();
        register(email, PASSWORD, true, "1234AB");
        signIn(email, PASSWORD);
        assertNotNull(me());
        SettingsActivity settings = open(SettingsActivity.class);
        // The left button is clicked before the logout item in the side menu.
        settings.findViewById(R.id.btnLeft).performClick();
        settings.findViewById(R.id.tvMenuLogout).performClick();

        // The device account is removed asynchronously, so the test waits for it before checking
        // that no user is left.
        waitFor(() -> AMUtility.getAccount(email) == null);
        assertNull(me());
        assertEquals(SplashActivity.class.getName(), next(settings).getComponent().getClassName());
    }

    public static class PricesSubscriber {
        volatile boolean loaded;

        @Subscribe
        public void onPricesLoaded(Price.PricesLoadedEvent event) {
            // Follows the latest event, so a later unfinished event would set it back to false.
            loaded = event.isFinished();
        }
    }

    /** A new install: no active account is kept from an earlier run in this JVM. */
    private static void signedOut() {
        // The assertion fails the test early if a user is still active after the prefs are
        // cleared.
        SettingsManager.clearAllPrefs();
        assertNull(User.get());
    }

    private static AccountManager accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication());
    }

    /** Drops the account's token and asks the app's authenticator for a new one. */
    private static String renewToken(Account account) throws Exception {
        // The cached token is invalidated first so getAuthToken must fetch a new one instead of
        // returning it; the constructor is not public, hence the reflection.
        accounts().invalidateAuthToken(LoginActivity.ACCOUNT_TYPE, accounts().peekAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE));
        Constructor<AccountAuthenticator> constructor = AccountAuthenticator.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        // Called with no response or options; the new token is read from the returned bundle.
        Bundle result = constructor.newInstance(RuntimeEnvironment.getApplication())
                .getAuthToken(null, account, LoginActivity.AUTH_TOKEN_TYPE, null);
        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }

    private static boolean deviceRegistered(long userId) {
        synchronized (server) {
            // A match needs the stored userId to equal the id as a decimal string; a stored number
            // would not equal it.
            return server.devices.values().stream().anyMatch(device -> String.valueOf(userId).equals(device.get("userId")));
        }
    }

    /**
     * setText goes straight to the field without key events, but text watchers still run, which
     * lets the post code lookup react.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
