/*
 * Most tests hand JSONParser a response built by reply and then check the parsed objects, the
 * current user, the Dao session and the MemCache entries that parsing leaves behind. Others build
 * activities with Robolectric and check the field errors, or run a DataLoader against the live
 * server and against a closed port. Parsing a login reply sets the current user, which later
 * parsing relies on, so signInLocally runs first wherever roles matter. The live-server tests also
 * check over the API that rejected forms changed nothing.
 */
package com.zalmevia.iemand;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalmevia.iemand.model.Bank;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.Review;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.JSONParser;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.SettingsManager;
import com.zalmevia.iemand.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that the jobs rest on: the reply envelope, the parsers' branches, the password checks
 * of registration, the wizard's id lists and the data loader with its providers.
 */
public class RulesTest extends ServerTest {

    @Test
    public void envelopeErrorsMessagesAndBodies() {
        // The error field is set even though a token and user id are present, so this checks that
        // an error reply signs no one in.
        JSONParser error = reply(200, "{'error':1,'authToken':'t','userId':5,"
                + "'message':{'show':true,'en':'Wrong password','nl':'Fout wachtwoord'}}");
        error.parseLoginResponse("a@example.com");
        // An error value of 1 gives status 2, and the parser builds no object.
        assertEquals(2, error.getResponseStatus());
        assertNull(error.getParseObject());
        assertNull(me());
        assertEquals("Wrong password", error.getResponseMessage());
        SettingsManager.setDefaultLanguageSelection("nl");
        // The message is picked when it is asked for, so changing the language after parsing
        // switches to the Dutch text.
        assertEquals("Fout wachtwoord", error.getResponseMessage());

        JSONParser quiet = reply(200, "{'message':{'show':false,'en':'Saved'}}");
        // With no error key the status is 0, and show false hides the message.
        assertEquals(0, quiet.getResponseStatus());
        assertNull(quiet.getResponseMessage());
        // a plain text message is shown only in debug mode
        assertNull(reply(200, "{'message':'trace'}").getResponseMessage());

        // A JSON array at the top level instead of an object gives status -1.
        assertEquals(-1, reply(200, "[{'error':0}]").getResponseStatus());
        JSONParser notOk = reply(500, "{'bankInfo':[{'id':1}]}");
        notOk.parseBanksResponse();
        // For a response that is not 200 the status is the HTTP code, and parsing the banks
        // produces nothing even though the body holds data.
        assertEquals(500, notOk.getResponseStatus());
        assertNull(notOk.getParseObject());
    }

    @Test
    public void loginReplySignsTheUserIn() {
        JSONParser parser = reply(200, "{'authToken':'tok','userId':77,'accountType':{'name':'Client'},'paymentInfo':true,"
                + "'profile':{'name':'Ann','surName':'Smit','dateOfBirth':'01-02-1990','postalCodeNumber':1234,'postalCodeLetters':'AB'}}");
        parser.parseLoginResponse("ann@example.com");
        // The login result comes back as an Intent in AccountManager's extras, plus a user_id
        // extra.
        Intent result = parser.getParseObject(Intent.class);
        assertEquals("tok", result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ann@example.com", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(77, result.getLongExtra("user_id", -1));
        User user = me();
        assertEquals(77, (long) user.getId());
        // The account type name Client becomes type 1.
        assertEquals(1, user.getType());
        // The postcode is joined from its number and its letters.
        assertEquals("1234AB", user.getAddress_post_code());
        // The birthday is parsed with BIRTHDAY_FORMAT, and formatting it again gives back the
        // original string.
        assertEquals("01-02-1990", Constants.BIRTHDAY_FORMAT.format(user.getDateOfBirth()));
        assertEquals(true, user.getPaymentInfo());
    }

    @Test
    public void bookingsTakeTheRolesOfTheirParties() {
        // The current user is professional 500, which decides the role of each party in the
        // bookings below.
        signInLocally(500, "Professional");
        // Each booking lasts 180 minutes, and its price of 5985 is in cents.
        String times = ",'startTime':'2030-03-01T10:00:00.000+0100','endTime':'2030-03-01T13:00:00.000+0100',"
                + "'totalMinutes':180,'latitude':0,'longitude':0,'priceClient':5985,'nameReceiver':'','email':'other@example.com'";
        JSONParser parser = reply(200, "{'bookings':["
                + "{'id':1,'status':'pending'" + times + ",'professional':{'id':500},"
                + "'client':{'id':7,'type':{'name':'Client'},'profile':{'name':'Cor','postalCodeNumber':1234,'postalCodeLetters':'AC'}}},"
                + "{'id':2,'status':'accepted'" + times + ",'professional':{'id':8,'name':'Piet'},'client':{'id':500}},"
                + "{'id':3,'status':'accepted'" + times + ",'client':{'id':9,'name':'Kees'}},"
                + "{'id':4,'status':'declined'" + times + ",'professional':{'id':500},'client':{'id':7}},"
                + "{'id':5,'status':'pending'" + times + "}]}");
        Request request = new IemandRequest(null, Request.Method.GET, true);
        request.addUrlPart("booking/overview");
        // Only pending and accepted bookings are wanted. Four of the five have such a status, yet
        // the list below holds only three.
        parser.parseBookingsResponse(request, false, new String[]{"pending", "accepted"});

        List<Booking> bookings = parser.getParseObject();
        assertEquals(3, bookings.size());
        // Clearing the session drops the cached entities, so the loads that follow read back what
        // was written to the database.
        App.get().getDaoSession().clear();
        Booking asProfessional = App.get().getDaoSession().getBookingDao().loadDeep(1L);
        assertEquals(500, (long) asProfessional.getProfessional_id());
        assertEquals("Cor", asProfessional.getClient().getFirst_name());
        assertEquals("1234AC", asProfessional.getClient().getAddress_post_code());
        // The top-level email ends up on the client, the other party of a booking where the user
        // is the professional.
        assertEquals("other@example.com", asProfessional.getClient().getEmail());
        assertEquals(3f, asProfessional.getHours(), 0.001);
        // 180 minutes give 3 hours, and 5985 cents give 59.85.
        assertEquals(59.85f, asProfessional.getPrice_client(), 0.001);
        Booking asClient = App.get().getDaoSession().getBookingDao().loadDeep(2L);
        assertEquals(500, (long) asClient.getClient_id());
        assertEquals("Piet", asClient.getProfessional().getFirst_name());
        Booking clientOnly = App.get().getDaoSession().getBookingDao().loadDeep(3L);
        // This booking names only a client, so the current user 500 is filled in as its
        // professional.
        assertEquals(500, (long) clientOnly.getProfessional_id());
        assertEquals(9, (long) clientOnly.getClient_id());
        // The parsed list itself is cached under the request URL.
        assertSame(bookings, Cache.getInstance(MemCache.class).getFromCache(request.getRequestUrl()));

        // Details that name only the professional still give the booking.
        JSONParser details = reply(200, "{'booking':{'id':6,'status':'accepted'" + times + ",'professional':{'id':8,'name':'Piet'}}}");
        details.parseBookingDetails();
        // A details reply that names only the professional still yields a booking with that
        // professional filled in.
        assertEquals("Piet", details.getParseObject(Booking.class).getProfessional().getFirst_name());
    }

    @Test
    public void searchStoresProfessionalsWithTheirRating() {
        // The current user is client 600.
        signInLocally(600, "Client");
        Request request = new IemandRequest(null, Request.Method.POST, false);
        request.addUrlPart("booking/searchProfessionals");
        request.addParam("start", "2030-03-01T10:00:00.000+0100");
        request.addParam("duration", 180);
        request.addParam("frequencyId", 1);
        JSONParser parser = reply(200, "{'professionals':[{'id':11,'name':'Anna','surName':'Smit','rating':4.5,"
                + "'numberOfReviews':1,'remarks':'Tidy','imageUrl':'','lastReviews':[{'id':21,'professionalId':11,"
                + "'clientId':12,'professionalName':'Anna','clientName':'Bob','rating':4,'reviewText':'Good','duration':150}]}]}");
        parser.parseSearchProfessionalsResponse(request);

        List<User> found = parser.getParseObject();
        assertEquals(4.5f, found.get(0).getRating(), 0.001);
        // Cleared so that the loads below come from the database and not from the session.
        App.get().getDaoSession().clear();
        User stored = App.get().getDaoSession().getUserDao().load(11L);
        assertEquals(4.5f, stored.getRating(), 0.001);
        assertEquals("Anna Smit", stored.getFullName());
        Review review = App.get().getDaoSession().getReviewDao().load(21L);
        // The review's duration of 150 minutes is stored as 2, so the half hour of 2.5 hours is
        // dropped.
        assertEquals(2, review.getDuration());
        // Search results are cached under a key built from the request, not under its URL.
        assertSame(found, Cache.getInstance(MemCache.class).getFromCache(Utils.buildProfessionalsCacheKey(request)));
    }

    @Test
    public void registrationChecksPasswordRulesAndRepeat() {
        CleanRequestManager.getInstance().newRequest();
        Activity host = Robolectric.buildActivity(Activity.class).get();
        RegisterActivity.startForPro(host);
        // next(host) is the intent that startForPro launched, so the screen is built in the mode
        // that intent asks for.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next(host)).setup().get();
        String email = uniqueEmail();
        int[] fields = {R.id.tilFirstName, R.id.tilLastName, R.id.tilHouseNumber, R.id.tilPostcode, R.id.tilDateOfBirth,
                R.id.tilStreet, R.id.tilCity, R.id.tilMobileNumber, R.id.tilEmail, R.id.tilEmailRepeat};
        // Every field other than the two passwords gets a valid value, so any error comes from the
        // password rules alone.
        String[] values = {"Anna", "Smit", "1", "1234AB", "01-02-1990", "Dorpsstraat", "Amsterdam", "0612345678", email, email};
        for (int i = 0; i < fields.length; i++) {
            ((TextInputLayout) register.findViewById(fields[i])).getEditText().setText(values[i]);
        }
        TextInputLayout password = (TextInputLayout) register.findViewById(R.id.tilPassword);
        TextInputLayout repeat = (TextInputLayout) register.findViewById(R.id.tilConfirmPassword);

        // only the symbols $ @ ! % * # ? & count
        password.getEditText().setText("Secret12-");
        repeat.getEditText().setText("Secret12-");
        register.findViewById(R.id.btnCreateAccount).performClick();
        // The message is formatted with the field's hint and 1 as arguments.
        assertEquals(register.getString(R.string.error_password_symbol, password.getHint(), 1), String.valueOf(password.getError()));

        password.getEditText().setText("Secret12!");
        // The two entries differ only in the last symbol. The mismatch error appears on the
        // password field, not on the repeat field.
        repeat.getEditText().setText("Secret12?");
        register.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals(register.getString(R.string.error_not_equal, password.getHint(), repeat.getHint()), String.valueOf(password.getError()));
    }

    @Test
    public void formsRefuseInvalidFieldsAndSendNothing() throws Exception {
        String email = uniqueEmail();
        register(email, PASSWORD, true, "1234AB");
        String token = signIn(email, PASSWORD);
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        String current = change.getString(R.string.hint_current_password);
        String fresh = change.getString(R.string.hint_new_password);
        // Each case holds the current, new and repeat entries, the id of the field that should
        // carry the error, and that error's text.
        Object[][] cases = {
                {"12345", "Changed456!", "Changed456!", R.id.etPassword, change.getString(R.string.error_length, current, 6, 24)},
                {PASSWORD, "Changed456!Changed456!123", "Changed456!Changed456!123", R.id.etNewPassword,
                        change.getString(R.string.error_length, fresh, 6, 24)},
                {PASSWORD, "Changed456!", "Changed456?", R.id.etNewPassword,
                        change.getString(R.string.error_not_equal, fresh, change.getString(R.string.hint_new_password_repeat))}};
        for (Object[] values : cases) {
            ((TextView) change.findViewById(R.id.etPassword)).setText((String) values[0]);
            ((TextView) change.findViewById(R.id.etNewPassword)).setText((String) values[1]);
            ((TextView) change.findViewById(R.id.etNewPasswordRepeat)).setText((String) values[2]);
            change.findViewById(R.id.btnSave).performClick();
            // The field that should show the error is taken from the case, since it differs from
            // case to case.
            assertEquals(values[4], String.valueOf(((TextView) change.findViewById((Integer) values[3])).getError()));
        }

        Activity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TextView firstName = edit.findViewById(R.id.etFirstName);
        TextView postcode = edit.findViewById(R.id.etPostcode);
        String invalidName = edit.getString(R.string.invalid_field, edit.getString(R.string.hint_first_name));
        // a leading space makes a field invalid
        firstName.setText(" Anna");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(invalidName, String.valueOf(firstName.getError()));
        firstName.setText("Anna");
        // A leading space gives the same invalid-field error as this malformed postcode.
        postcode.setText("12AB");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.invalid_field, edit.getString(R.string.hint_postcode)), String.valueOf(postcode.getError()));

        // Waits and runs any pending main-looper work, so that any request that had been sent
        // would have reached the server by now.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test", api("GET", "account/profile", token).getJSONObject("profile").getString("name"));
        // The name is still Test and the old password still signs in, so no rejected form reached
        // the server.
        assertTrue(api("POST", "login", null, "username", email, "password", PASSWORD).has("authToken"));
    }

    @Test
    public void endTimeAddsFractionalHoursAndWrapsAtMidnight() {
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.MARCH, 1, 10, 0, 0);
        // 10:00 plus 2.5 hours is 12:30.
        assertEquals("12:30", Utils.getDurationHourFromTime(start.getTimeInMillis(), 2.5f));
        start.set(Calendar.HOUR_OF_DAY, 23);
        // 23:00 plus 1.25 hours passes midnight and gives 00:15.
        assertEquals("00:15", Utils.getDurationHourFromTime(start.getTimeInMillis(), 1.25f));
    }

    @Test
    public void wizardIdListsAreCommaSeparated() {
        assertEquals("3,7", Utils.idsListToCsvIds(Arrays.asList(3L, 7L)));
        // An empty list gives an empty string.
        assertEquals("", Utils.idsListToCsvIds(Collections.<Long>emptyList()));
        assertEquals("11,12", Utils.userIdsListToCsvIds(Arrays.asList(new User(11L), new User(12L))));
    }

    @Test
    public void dataLoaderDeliversOnTheMainThreadAndFallsBackToTheDatabase() throws Exception {
        // On the first run the network answers and supplies the four banks.
        List<String> seen = loadBanks(API.API_REQUEST_URL);
        assertEquals(Arrays.asList("started main", "data 1001 4 main", "finished 1001 main"), seen);

        int closedPort;
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        seen = loadBanks("http://127.0.0.1:" + closedPort + "/v1/");
        // The second run gets the same four banks in the same callback order, with everything on
        // the main thread. The network fails, so the database provider supplies the data.
        assertEquals(Arrays.asList("started main", "data 1001 4 main", "finished 1001 main"), seen);
        // The network failure is still reported to the user as a toast.
        assertEquals(App.get().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedBookingAndConversationsShowWhileOffline() throws Exception {
        String proEmail = uniqueEmail();
        long pro = register(proEmail, PASSWORD, false, "1234AC");
        String token = signInNew(true);
        long booking = order(token, me().getId(), pro, day(3), 1);
        String proToken = login(proEmail);
        // The professional writes to the client so that the client has one conversation to list.
        api("POST", "message/sendMessage", proToken, "receiverId", me().getId(), "messagetext", "Hallo");
        Intent details = new Intent(App.get(), BookingDetailsActivity.class).putExtra(BookingDetailsActivity.INTENT_EXTRA_BOOKING_ID, booking);
        for (boolean online : new boolean[]{true, false}) {
            if (!online) {
                // The second pass removes the active network and empties the memory cache, so the
                // screens can only fill from the database.
                shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                Cache.getInstance(MemCache.class).flushCache();
            }
            TextView name = Robolectric.buildActivity(BookingDetailsActivity.class, details).setup().get().findViewById(R.id.tvName);
            // The details screen shows the professional's name, as registered, as the other party.
            waitFor(() -> "Test Cleaner".contentEquals(name.getText()));
            RecyclerView conversations = Robolectric.buildActivity(InboxActivity.class).setup().get().findViewById(R.id.rvConversations);
            waitFor(() -> conversations.getAdapter().getItemCount() == 1);
        }
    }

    /** Loads the bank list as the payment screens do: network first, then the database. */
    private static List<String> loadBanks(String baseUrl) {
        final List<String> seen = new ArrayList<>();
        // The URL is set from baseUrl, so a caller can aim the same request at a closed port.
        Request request = new IemandRequest(null, Request.Method.GET, false);
        request.setRequestUrl(baseUrl);
        request.addUrlPart("payment/bankInfo");
        DataLoader<List<Bank>> loader = new AndroidDataLoader<>();
        loader.addProvider(new NetworkDataProvider<List<Bank>>(request, NetworkDataProvider.REQUEST_CODE_BANKS));
        // Providers are added network first and database second, and this order is the fallback
        // order.
        loader.addProvider(new DatabaseDataProvider<List<Bank>, Bank>(NetworkDataProvider.REQUEST_CODE_BANKS));
        // Each callback records what it received and which thread it ran on, so the test can check
        // both order and thread.
        loader.setListener(new DataLoader.LoadListener<List<Bank>>() {
            @Override
            public void onLoadStarted() {
                seen.add("started" + thread());
            }

            @Override
            public void onDataLoaded(DataLoader.Result<List<Bank>> result) {
                seen.add("data " + result.status + " " + result.data.size() + thread());
            }

            @Override
            public void onLoadingFinished(int status) {
                seen.add("finished " + status + thread());
            }
        });
        loader.loadData();
        // The loader reports each stage as a callback, so the test waits for all three entries.
        waitFor(() -> seen.size() == 3);
        return seen;
    }

    private static String thread() {
        // Tags each entry with " main" or " background" by comparing the current looper with the
        // main one.
        return Looper.myLooper() == Looper.getMainLooper() ? " main" : " background";
    }

    /** The current user, signed in by a login reply as the app stores it. */
    private static void signInLocally(long id, String type) {
        // Parsing a login reply stores the current user with this id and account type without
        // contacting the server.
        reply(200, "{'authToken':'t','userId':" + id + ",'accountType':{'name':'" + type + "'}}").parseLoginResponse(id + "@example.com");
    }

    /** A finished exchange with this HTTP code and body; ' stands for ". */
    private static JSONParser reply(int code, String body) {
        Internet.Response response = new Internet.Response();
        response.code = code;
        response.responseMessage = code == 200 ? "OK" : "Internal Server Error";
        // Every apostrophe becomes a double quote, so a body cannot contain a literal apostrophe.
        response.responseDataString = body.replace('\'', '"');
        response.responseData = response.responseDataString;
        // The request field holds the API base URL.
        response.request = API.API_REQUEST_URL;
        return new JSONParser(response);
    }
}
