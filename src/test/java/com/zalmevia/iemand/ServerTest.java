package com.zalmevia.iemand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.JSONParser;
import com.zalmevia.iemand.acm.AccountAuthenticator;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend replacement, started once on a free port
 * and named to the app through the "iemand.api" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /** The password of every account the tests register. */
    protected static final String PASSWORD = "Secret123!";

    protected static BackendServer server;
    private static final AtomicInteger counter = new AtomicInteger();

    /** Runs before Robolectric creates the App, which reads the setting. */
    @BeforeClass
    public static void startServer() {
        if (System.getProperty("iemand.api") == null) {
            server = new BackendServer(0);
            server.start();
            System.setProperty("iemand.api", "http://127.0.0.1:" + server.getPort() + "/v1/");
        }
    }

    @Before
    public void setUpHost() {
        // What the host would do: no Facebook network calls, and Firebase set up as its provider would.
        FacebookSdk.setExecutor(command -> { });
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        Cache.getInstance(MemCache.class).flushCache();
    }

    /**
     * The app's preferences outlive each test's App in this JVM: the next test starts as a new install.
     * The app's loads of this test end first, so that none answers into the next test.
     */
    @After
    public void forgetPreferences() {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getState() == Thread.State.RUNNABLE
                && thread.getName().matches("data-loader|snet-request|AsyncTask.*")));
        SettingsManager.clearAllPrefs();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String uniqueEmail() {
        return "user" + System.nanoTime() + "-" + counter.incrementAndGet() + "@example.com";
    }

    /** Calls the backend replacement directly, as a second device would; returns the reply. */
    protected static JSONObject api(String method, String path, String token, Object... params) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            String url = API.API_REQUEST_URL + path + ("GET".equals(method) ? "?" + form : "");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if ("POST".equals(method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers an account on the server; type "Client" or "Professional". Returns its id. */
    protected static long register(String email, String password, boolean client, String postcode) {
        JSONObject reply = api("POST", client ? "account/createClient" : "account/createProfessional", null,
                "email", email, "password", password, "name", "Test", "surName", client ? "Client" : "Cleaner",
                "dateOfBirth", "1980-01-01T00:00:00.000+0100", "addressStreet", "Dorpsstraat", "addressNumber", "1",
                "postalCode", postcode, "city", "Amsterdam", "phoneNumber", "0612345678", "pets", "false",
                "emailUpdates", "true", "acceptRecurring", "true");
        return reply.optJSONObject("user").optLong("id");
    }

    /** Logs in through the app's own login request and stores the device account, as LoginActivity does. Returns the token. */
    protected static String signIn(String email, String password) {
        Request request = AccountAuthenticator.createTokenRequestBuilder(email, password);
        request.setRequestHandler(new IemandRequestHandler(null));
        JSONParser parser = (JSONParser) RequestManager.getInstance().executeSync(request, IemandRequestHandler.REQUEST_CODE_LOGIN);
        Intent result = parser.getParseObject(Intent.class);
        String token = result.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(email, LoginActivity.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, LoginActivity.AUTH_TOKEN_TYPE, token);
        SettingsManager.setActiveAccount(email);
        return token;
    }

    /** A new account of the given kind, signed in on the device. Returns its token. */
    protected static String signInNew(boolean client) {
        String email = uniqueEmail();
        register(email, PASSWORD, client, "1234AB");
        return signIn(email, PASSWORD);
    }

    /** Logs in on the server directly, as a second device would. Returns the token. */
    protected static String login(String email) {
        return api("POST", "login", null, "username", email, "password", PASSWORD).optString("authToken");
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the activity started last. */
    @SuppressWarnings("unchecked")
    protected static Activity openNext(Activity activity) {
        Intent intent = next(activity);
        try {
            return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the view and of the views within it, in order. */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Clicks the first view, in order, that shows the text. */
    protected static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    protected static User me() {
        App.get().getDaoSession().clear();
        return User.get();
    }

    protected static void accept(String proToken, long pro, long booking) {
        assertFalse(api("POST", "booking/accept", proToken, "userId", pro, "bookingId", booking).has("message"));
    }

    /** 10:00 on the day that many days from today. */
    protected static long day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The client orders a two-hour cleaning from the professional, with the params the booking
     * wizard sends. Returns the booking's id, for a series that of its first booking.
     */
    protected static long order(String token, long client, long pro, long start, int frequencyId) {
        JSONObject reply = api("POST", "booking/order", token, "userId", client, "type", "Cleaning",
                "start", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(start)),
                "frequencyId", frequencyId, "pets", false, "minutes", 120, "remarks", "",
                "professionalSelected", pro, "professionalDeselected", "");
        if (reply.has("booking")) {
            return reply.optJSONObject("booking").optLong("id");
        }
        long series = reply.optJSONObject("bookingSeries").optLong("id");
        JSONArray bookings = api("GET", "booking/overview", token, "userId", client).optJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.optJSONObject(i);
            if (booking.has("bookingSeries") && booking.optJSONObject("bookingSeries").optLong("id") == series) {
                return booking.optLong("id");
            }
        }
        throw new AssertionError(reply.toString());
    }
}
