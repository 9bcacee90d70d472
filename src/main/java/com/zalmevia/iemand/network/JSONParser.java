/*
 * Turns one server response into app model objects, writes them to the local database and hands
 * the result back through the inherited parseObject field. Each constructor runs init right away:
 * init trims any text before the JSON, builds the root JSONObject and reads its "error" and
 * "message" fields. It clears the root when parsing failed, when "error" is nonzero, or when the
 * base response is not OK. The caller then invokes the one parse method that matches the endpoint.
 * Each parse method returns early on a cleared root, reads its fields, persists rows through App's
 * DAO session and sets parseObject, so parseObject stays unset on failure. getResponseStatus and
 * getResponseMessage merge the body's error flag and message with what the base ResponseParser
 * reports.
 */
package com.zalmevia.iemand.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalmevia.iemand.App;
import com.zalmevia.iemand.LoginActivity;
import com.zalmevia.iemand.model.Address;
import com.zalmevia.iemand.model.Bank;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.BookingAvailability;
import com.zalmevia.iemand.model.Conversation;
import com.zalmevia.iemand.model.Message;
import com.zalmevia.iemand.model.NotAvailableCalendar;
import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.RecursiveNotAvailableCalendar;
import com.zalmevia.iemand.model.Review;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.SettingsManager;
import com.zalmevia.iemand.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.ResponseParser;

/**
 * Each instance wraps exactly one response, and most parse methods here depend on the shared root
 * set up by init. Several methods also read the logged-in user through User.get(), so they need an
 * active user to exist.
 */
public class JSONParser extends ResponseParser {

    /**
     * Root of the body. It is null when the JSONObject constructor threw, when "error" was nonzero
     * or when the base response is not OK. Every parse method checks it first and does nothing
     * when it is null.
     */
    private JSONObject jsonObject;

    /**
     * Server message texts keyed by language code: "en" and "nl" when the message is an object, or
     * the current language when it is a plain value. Stays null when the body has no "message",
     * and getResponseMessage then falls back to the transport message.
     */
    private Map<String, String> responseMessage;

    /**
     * Starts at -1 and keeps that value only when init threw before checkErrors ran. Otherwise
     * checkErrors sets it to 0 when "error" is missing or 0, and to 2 for any other value.
     */
    private int responseStatusCode = -1;

    /**
     * Defaults to the debug setting. A message object's "show" flag replaces it, so the server can
     * turn messages on or off for each response.
     */
    private boolean showResponseMessage = SettingsManager.DEBUG();

    /**
     * init runs in the constructor, so the root, the status and the message are all ready before
     * any parse method or getter is called.
     */
    public JSONParser(String response) {
        super(response);
        init();
    }

    public JSONParser(Internet.Response response) {
        super(response);
        init();
    }

    /**
     * The order of steps matters: fixResponse has to strip leading text before the JSONObject
     * constructor sees it, and checkErrors has to run before the isResponseOk test. If a step
     * throws, the error is logged in debug builds and reported to Crashlytics, and any failure in
     * the constructor leaves jsonObject null.
     */
    private void init() {
        try {
            fixResponse();
            // org.json's JSONObject accepts only an object, so a body whose JSON starts with "["
            // throws here and ends up in the catch below.
            jsonObject = new JSONObject(serverResponse.responseDataString);
            checkErrors();
            if(!serverResponse.isResponseOk())
                jsonObject = null;
        } catch (Exception e) {
            if(SettingsManager.DEBUG())
                Log.e("iemand", "JSONUtility " + e.getMessage());
            if(SettingsManager.DEBUG())
                Log.e("iemand", "JSONUtility :: Failed to parse json");
            // The response message, body, code and request URL are attached as custom keys before
            // the exception is logged, so the crash report carries the response that caused it.
            Crashlytics.setString("response message", serverResponse.responseMessage);
            Crashlytics.setString("response data", serverResponse.responseDataString);
            Crashlytics.setInt("response code", serverResponse.code);
            Crashlytics.setString("request url", serverResponse.request);
            Crashlytics.logException(e);
        }
    }

    /**
     * Check for errors in server response
     */
    private void checkErrors() {
        // Guard for callers that reach this method without a root.
        if(jsonObject == null)
            return;

        // Folds any error value into two states. For example, {"error":0} or a body with no
        // "error" gives 0, while {"error":1} or {"error":5} gives 2.
        responseStatusCode = jsonObject.optInt("error", 0) == 0 ? 0 : 2;
        // "message" can be an object with one text per language or a plain value. Either way a map
        // is created, so getResponseMessage stops using the transport message.
        Object message = jsonObject.opt("message");
        if(message != null) {
            responseMessage = new HashMap<String, String>();
            if(message instanceof JSONObject) {
                JSONObject messageJsonObject = (JSONObject) message;
                // optBoolean returns false when "show" is absent, so a message object without
                // "show" hides its text even in debug builds.
                showResponseMessage = messageJsonObject.optBoolean("show");
                String en = messageJsonObject.optString("en",  null);
                String nl = messageJsonObject.optString("nl", null);
                // A language whose text fails StringUtils.isStringValid is left out. If both are
                // left out, the map stays empty and getLocalizedResponseMessage returns null.
                if(StringUtils.isStringValid(en))
                    responseMessage.put("en", en);
                if(StringUtils.isStringValid(nl))
                    responseMessage.put("nl", nl);
            } else {
                // A plain message such as "Wrong password" is stored under whatever language
                // SettingsManager reports at this moment.
                responseMessage.put(SettingsManager.getLanguage(), message.toString());
            }
        }
        // Clearing the root makes every parse method a no-op for an error response, while the
        // message stays available through getResponseMessage.
        if(responseStatusCode != 0)
            jsonObject = null;
    }

    /**
     * Strips whatever comes before the JSON. For example, a body of "abc{\"a\":1}" becomes
     * "{\"a\":1}". A body with neither "{" nor "[" is left as it is.
     */
    private void fixResponse() {
        if(serverResponse == null || serverResponse.responseData == null)
            return;

        // Bodies that already start with JSON are left alone.
        if(serverResponse.responseDataString.startsWith("{") || serverResponse.responseDataString.startsWith("["))
            return;

        // "{" is searched first and takes priority wherever it sits. "[" is used only when the
        // body has no "{" at all.
        int index = serverResponse.responseDataString.indexOf("{");
        if(index == -1) {
            index = serverResponse.responseDataString.indexOf("[");
            if(index != -1)
                serverResponse.responseData = serverResponse.responseDataString.substring(index, serverResponse.responseDataString.length());
        } else {
            serverResponse.responseData = serverResponse.responseDataString.substring(index, serverResponse.responseDataString.length());
        }
    }

    @Override
    public int getResponseStatus() {
        // Tracing the result: error flag 0 with base status 3 gives 3, error flag 0 with base
        // status 0 gives 0, and error flag 2 gives 2 whatever the base reports. When init threw
        // before checkErrors ran, the flag is still -1, so -1 is returned.
        int status = super.getResponseStatus();
        return responseStatusCode == 0 ?
                status != 0 ? status : responseStatusCode
                :
                responseStatusCode;
    }

    @Override
    public String getResponseMessage() {
        // When "show" was false, or the debug default is off and there was no message object, no
        // message reaches the caller, not even the transport one.
        if(!showResponseMessage)
            return null;
        return responseMessage == null ? serverResponse.responseMessage : getLocalizedResponseMessage();
    }

    /**
     * Picks the text for the current language. Failing that, it takes the first entry in HashMap
     * order, which is not defined when both "en" and "nl" are present. It returns null for an
     * empty map.
     */
    private String getLocalizedResponseMessage() {
        String message = responseMessage.get(SettingsManager.getLanguage());
        if(message != null) {
            return message;
        } else if(!responseMessage.isEmpty()) {
            return responseMessage.entrySet().iterator().next().getValue();
        }
        return null;
    }

    /**
     * Parses the "profile" object for userId. When userId is the logged-in user, the cached User
     * is updated in place, so any field this response leaves out keeps its earlier value. Any
     * other id gets a fresh User whose email stays unset.
     */
    public void parseUserProfileResponse(long userId) {
        if(jsonObject == null)
            return;
        JSONObject profile = jsonObject.optJSONObject("profile");
        if(profile != null) {
            NonNullJSONObject jsonProfile = new NonNullJSONObject(profile);
            User user = userId == User.get().getId() ?
                    User.get()
                    :
                    new User();
            user.setId(userId);
            if(userId == User.get().getId())
                user.setEmail(User.get().getEmail());
            user.setFirst_name(jsonProfile.optString("name"));
            user.setLast_name(jsonProfile.optString("surName"));
            user.setAddress_street(jsonProfile.optString("addressStreet"));
            user.setAddress_number(jsonProfile.optString("addressNumber"));
            // The date of birth uses the app's Constants.BIRTHDAY_FORMAT, not the ISO pattern used
            // for bookings.
            user.setDateOfBirth(DateUtils.parseDateString(Constants.BIRTHDAY_FORMAT, jsonProfile.optString("dateOfBirth")));
            user.setAdditionNumber(jsonProfile.optString("addressNumberAddition"));
            user.setAcceptRecurring(jsonProfile.optBoolean("acceptRecurring"));

            // The postcode is built with the number first and the letters after, so 1234 and "AB"
            // give "1234AB". It is skipped when the letters are missing or the number is 0 or
            // less, and the earlier postcode is then kept.
            String postcodeLetters = jsonProfile.optString("postalCodeLetters", null);
            int postcodeNumber = jsonProfile.optInt("postalCodeNumber", 0);
            if(postcodeLetters != null && postcodeNumber > 0) {
                user.setAddress_post_code(postcodeNumber + postcodeLetters);
            }

            user.setAddress_city(jsonProfile.optString("city"));
            user.setPhone_number(jsonProfile.optString("phoneNumber"));
            user.setIban(jsonProfile.optString("bankAccount"));
            user.setPets(jsonProfile.optBoolean("pets"));
            user.setPhoto(jsonProfile.optString("imageUrl"));
            // paymentInfo is read from the root object, while vog and remarks come from the raw
            // profile rather than from the NonNullJSONObject wrapper.
            user.setPaymentInfo(jsonObject.optBoolean("paymentInfo"));
            user.setVog(profile.optBoolean("vog"));
            user.setRemarks(profile.optString("remarks"));

            // The row is inserted or replaced by id, and then the DAO session is cleared, as most
            // writing methods here do after they persist.
            App.get().getDaoSession().getUserDao().insertOrReplace(user);
            App.get().getDaoSession().clear();
            parseObject = user;
        }
    }

    /**
     * Parses a registration result. The id and email come from "user", but "type" and "profile"
     * are read from the root. The cached user is reused only when a user is logged in and has the
     * same id.
     */
    public void parseRegisterResponse() {
        if(jsonObject == null)
            return;

        JSONObject jsonUser = jsonObject.optJSONObject("user");
        if(jsonUser != null) {
            long id = jsonUser.optLong("id");
            User user = User.get() != null && User.get().getId() == id ?
                    User.get()
                    :
                    new User();
            user.setId(id);
            user.setEmail(jsonUser.optString("email"));
            // The account type "Client" is stored as 1 and any other name as 0. When "type" is
            // missing, the type is left as it was.
            JSONObject type = jsonObject.optJSONObject("type");
            if(type != null) {
                if("Client".equals(type.optString("name"))) {
                    user.setType(1);
                } else {
                    user.setType(0);
                }
            }
            JSONObject profile = jsonObject.optJSONObject("profile");
            if(profile != null) {
                user.setFirst_name(profile.optString("name"));
                user.setLast_name(profile.optString("surName"));
                user.setAddress_street(profile.optString("addressStreet"));
                user.setAddress_number(profile.optString("addressNumber"));

                String postcodeLetters = profile.optString("postalCodeLetters", null);
                int postcodeNumber = profile.optInt("postalCodeNumber", 0);
                if(postcodeLetters != null && postcodeNumber > 0) {
                    user.setAddress_post_code(postcodeNumber + postcodeLetters);
                }

                user.setAddress_city(profile.optString("city"));
                user.setPhone_number(profile.optString("phoneNumber"));
                user.setIban(profile.optString("bankAccount"));
                user.setPets(profile.optBoolean("pets"));
            }
            // paymentInfo here comes from the "user" object, whereas the profile and login parsers
            // read it from the root.
            user.setPaymentInfo(jsonUser.optBoolean("paymentInfo"));
            App.get().getDaoSession().getUserDao().insertOrReplace(user);
            App.get().getDaoSession().clear();
            parseObject = user;
        }
    }

    /**
     * Parses the price list. When "frequencies" is missing or empty, nothing is written and
     * parseObject stays unset.
     */
    public void parseGetPricesResponse() {
        if(jsonObject == null)
            return;

        JSONArray jsonFrequencies = jsonObject.optJSONArray("frequencies");
        if(jsonFrequencies != null && jsonFrequencies.length() > 0) {
            List<Price> prices = new ArrayList<>();
            for(int i = 0; i < jsonFrequencies.length(); i++) {
                JSONObject frequency = jsonFrequencies.optJSONObject(i);
                // The server sends prices in cents, so a priceClient of 2450 becomes 24.5.
                float price = frequency.optInt("priceClient") / 100f;
                Price cPrice = new Price();
                cPrice.setId(frequency.optLong("id"));
                cPrice.setEng(frequency.optString("eng"));
                cPrice.setNl(frequency.optString("nl"));
                cPrice.setPrice(price);
                prices.add(cPrice);
            }
            // All prices are written in one transaction, replacing rows with the same id.
            App.get().getDaoSession().getPriceDao().insertOrReplaceInTx(prices);
            App.get().getDaoSession().clear();
            parseObject = prices;
        }
    }

    /**
     * Refreshes only the logged-in user's paymentInfo flag and persists it. The result is that
     * Boolean, read back from the same cached User.
     */
    public void parseGetProfilePainmentInfo() {
        if(jsonObject == null)
            return;

        User user = User.get();
        user.setPaymentInfo(jsonObject.optBoolean("paymentInfo"));

        App.get().getDaoSession().getUserDao().insertOrReplace(user);
        App.get().getDaoSession().clear();
        parseObject = User.get().getPaymentInfo();
    }

    /**
     * Builds the Intent that carries the login result: the account type and auth token now, then
     * the account name (the email passed in) and the user id once the user is stored. The Intent
     * becomes parseObject.
     */
    public void parseLoginResponse(String email) {
        if(jsonObject == null)
            return;

        final Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, LoginActivity.ACCOUNT_TYPE);
        res.putExtra(AccountManager.KEY_AUTHTOKEN, jsonObject.optString("authToken"));
        long id = jsonObject.optLong("userId");
        User user = User.createUser(id);
        user.setEmail(email);
        // Same type mapping as at registration: "Client" gives 1 and any other name gives 0.
        JSONObject type = jsonObject.optJSONObject("accountType");
        if(type != null) {
            if("Client".equals(type.optString("name"))) {
                user.setType(1);
            } else {
                user.setType(0);
            }
        }
        JSONObject jsonProfile = jsonObject.optJSONObject("profile");
        if(jsonProfile != null) {
            NonNullJSONObject profile = new NonNullJSONObject(jsonProfile);
            user.setFirst_name(profile.optString("name"));
            user.setLast_name(profile.optString("surName"));
            user.setAddress_street(profile.optString("addressStreet"));
            user.setAddress_number(profile.optString("addressNumber"));
            user.setDateOfBirth(DateUtils.parseDateString(Constants.BIRTHDAY_FORMAT, profile.optString("dateOfBirth")));

            String postcodeLetters = profile.optString("postalCodeLetters", null);
            int postcodeNumber = profile.optInt("postalCodeNumber", 0);
            if(postcodeLetters != null && postcodeNumber > 0) {
                user.setAddress_post_code(postcodeNumber + postcodeLetters);
            }

            user.setAddress_city(profile.optString("city"));
            user.setPhone_number(profile.optString("phoneNumber"));
            user.setIban(profile.optString("bankAccount"));
            user.setPets(profile.optBoolean("pets"));
            user.setPhoto(profile.optString("imageUrl"));
            user.setPaymentInfo(jsonObject.optBoolean("paymentInfo"));
            user.setVog(jsonProfile.optBoolean("vog"));
            user.setRemarks(jsonProfile.optString("remarks"));
        }
        // The active account id is set before the user row is written, so later calls to
        // User.get() can find this user.
        SettingsManager.setActiveAccountId(id);
        App.get().getDaoSession().getUserDao().insertOrReplace(user);
        App.get().getDaoSession().clear();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, user.getEmail());
        res.putExtra("user_id", user.getId());
        parseObject = res;
    }

    /**
     * Saves a new refresh token in the account's user data, and only when it passes isStringValid.
     * The access token becomes the result. When it is missing or invalid, parseObject stays unset,
     * so callers can tell the refresh failed.
     */
    public void parseRefreshTokenResponse(AccountManager accountManager, Account account) {
        if(jsonObject == null)
            return;

        String refresh_token = jsonObject.optString("refresh_token", null);
        if(StringUtils.isStringValid(refresh_token))
            accountManager.setUserData(account, "refresh_token", refresh_token);

        String access_token = jsonObject.optString("access_token", null);
        if(StringUtils.isStringValid(access_token))
            parseObject = access_token;
    }

    /**
     * Handles two shapes of entry: one with a nested "profile" object, and a flat one that carries
     * name, rating and review count at its own level. The reviews, and the users they mention, are
     * collected across all professionals and written in batches afterwards.
     */
    public void parseSearchProfessionalsResponse(Request request) {
        if(jsonObject == null)
            return;

        JSONArray professionalsJSONArray = jsonObject.optJSONArray("professionals");
        if(professionalsJSONArray != null && professionalsJSONArray.length() > 0) {
            List<User> professionals = new ArrayList<>();
            List<User> reviewUsers = new ArrayList<>();
            List<Review> reviews = new ArrayList<>();
            for(int i = 0; i < professionalsJSONArray.length(); i++) {
                JSONObject jsonProfessional = professionalsJSONArray.optJSONObject(i);
                User user = User.createUser(jsonProfessional.optLong("id"));
                // Every listed entry is stored as type 0, the value used for non-"Client"
                // accounts.
                user.setType(0);
                JSONObject profile = jsonProfessional.optJSONObject("profile");
                if(profile != null) {
                    user.setFirst_name(profile.optString("name"));
                    user.setLast_name(profile.optString("surName"));
                    user.setAddress_street(profile.optString("addressStreet"));
                    user.setAddress_number(profile.optString("addressNumber"));
                    user.setNumber_of_ratings(profile.optInt("numberOfReviews"));
                    user.setRemarks(profile.optString("remarks"));

                    String postcodeLetters = profile.optString("postalCodeLetters", null);
                    int postcodeNumber = profile.optInt("postalCodeNumber", 0);
                    if(postcodeLetters != null && postcodeNumber > 0) {
                        user.setAddress_post_code(postcodeNumber + postcodeLetters);
                    }

                    user.setAddress_city(profile.optString("city"));
                    user.setPhone_number(profile.optString("phoneNumber"));
                    user.setIban(profile.optString("bankAccount"));
                    user.setPets(profile.optBoolean("pets"));
                } else {
                    user.setFirst_name(jsonProfessional.optString("name"));
                    user.setLast_name(jsonProfessional.optString("surName"));
                    // The rating is set only for flat entries. A missing or negative rating uses
                    // the -1 default and is then raised to 0.
                    user.setRating((float) jsonProfessional.optDouble("rating", -1));
                    if(user.getRating() < 0)
                        user.setRating(0);
                    user.setNumber_of_ratings(jsonProfessional.optInt("numberOfReviews"));
                    user.setRemarks(jsonProfessional.optString("remarks"));
                    user.setPhoto(jsonProfessional.optString("imageUrl"));
                }
                // Overwrites the photo for both shapes, so nested-profile entries also take their
                // "imageUrl" from the entry itself.
                user.setPhoto(jsonProfessional.optString("imageUrl"));
                JSONArray jsonReviews = jsonProfessional.optJSONArray("lastReviews");
                if(jsonReviews != null) {
                    ArrayList<Review> reviewList = new ArrayList<>(jsonReviews.length());
                    for(int j = 0; j < jsonReviews.length(); j++) {
                        JSONObject jsonReview = jsonReviews.optJSONObject(j);
                        Review review = new Review();
                        review.setId(jsonReview.optLong("id"));
                        review.setRating(jsonReview.optInt("rating"));
                        review.setReview(jsonReview.optString("reviewText"));
                        // The duration is divided by 60 with integer division, so 150 becomes 2
                        // and 59 becomes 0.
                        review.setDuration(jsonReview.optInt("duration") / 60);
                        review.setClient_id(jsonReview.optLong("clientId"));
                        review.setProfessional_id(jsonReview.optLong("professionalId"));
                        review.setClientName(jsonReview.optString("clientName"));
                        JSONObject jsonBooking = jsonReview.optJSONObject("booking");
                        User client = null;
                        User professional = null;
                        // The two users come from the embedded booking when it is there. Otherwise
                        // the fallbacks below build them from the review's ids and names.
                        if(jsonBooking != null) {
                            JSONObject jsonClient = jsonBooking.optJSONObject("client");
                            JSONObject jsonBookingProfessional = jsonBooking.optJSONObject("professional");
                            if(jsonClient != null) {
                                client = User.createUser(jsonClient.optLong("id"));
                                client.setEmail(jsonClient.optString("email"));
                                client.setPhoto(jsonClient.optString("pictureUrl"));
                                client.setFirst_name(jsonClient.optString("name"));
                            }
                            if(jsonBookingProfessional != null) {
                                professional = User.createUser(jsonBookingProfessional.optLong("id"));
                                professional.setId(jsonBookingProfessional.optLong("id"));
                                professional.setEmail(jsonBookingProfessional.optString("email"));
                                professional.setPhoto(jsonBookingProfessional.optString("pictureUrl"));
                                professional.setFirst_name(jsonBookingProfessional.optString("name"));
                            }
                        }
                        if(client == null) {
                            client = User.createUser(review.getClient_id());
                            client.setFirst_name(jsonReview.optString("clientName"));
                        }
                        if(professional == null) {
                            professional = User.createUser(review.getProfessional_id());
                            professional.setFirst_name(jsonReview.optString("professionalName"));
                        }
                        // Every review adds two users, so reviewUsers can hold the same id several
                        // times. Since rows are inserted or replaced, the last entry for an id
                        // wins.
                        reviewUsers.add(client);
                        reviewUsers.add(professional);
                        reviewList.add(review);
                        reviews.add(review);
                    }
                    user.setReviews(reviewList);
                }
                professionals.add(user);
            }
            // Order matters here. Review users are written before the professionals, so for an id
            // present in both lists the listed professional, with its rating, is the stored row.
            App.get().getDaoSession().getUserDao().insertOrReplaceInTx(reviewUsers);
            App.get().getDaoSession().getUserDao().insertOrReplaceInTx(professionals);
            App.get().getDaoSession().getReviewDao().insertOrReplaceInTx(reviews);
            App.get().getDaoSession().clear();
            // Only the professionals list is cached, for 60000 ms (one minute), under a key built
            // from the request.
            Cache.getInstance(MemCache.class).addToCache(Utils.buildProfessionalsCacheKey(request), professionals, 60000L);
            parseObject = professionals;
        }
    }

    /**
     * Converts the array to a List for the general overload and reads the "bookings" array. A null
     * array means no status filter.
     */
    public void parseBookingsResponse(Request request, boolean group, String[] includedStatuses) {
        parseBookingsResponse(request, group, includedStatuses == null ? null : Arrays.asList(includedStatuses), "bookings");
    }

    /**
     * key names the array to read, so other endpoints with the same booking shape can reuse this
     * method. The result is a List of Booking, or, when group is true, a Map from day to
     * BookingAvailability lists.
     */
    public void parseBookingsResponse(Request request, boolean group, List<String> includedStatuses, String key) {
        if(jsonObject == null)
            return;

        JSONArray bookings = jsonObject.optJSONArray(key);
        if(bookings != null && bookings.length() > 0) {
            List<Booking> parsedBookings = new ArrayList<>();
            List<User> users = new ArrayList<>();
            for(int i = 0; i < bookings.length(); i++) {
                JSONObject jsonBooking = bookings.optJSONObject(i);
                String status = jsonBooking.optString("status");
                // A booking with an empty status is always skipped. With a filter such as
                // ["open"], any status not in the list is skipped too.
                if(!StringUtils.isStringValid(status) || (includedStatuses != null && !includedStatuses.contains(status))) {
                    continue;
                }
                JSONObject professional = jsonBooking.optJSONObject("professional");
                // client ends up holding the other party of the booking
                JSONObject client = jsonBooking.optJSONObject("client");
                // The role is worked out from the ids. If the professional is the current user,
                // the current user is the professional. If it is someone else, the current user is
                // the client and that professional is the other party. With no professional, an
                // entry without a client is skipped. A client who is someone else makes the
                // current user the professional, and a client who is the current user leaves no
                // other party.
                boolean isProfessional;
                if(professional != null) {
                    if(professional.optLong("id") == User.get().getId()) {
                        isProfessional = true;
                    } else {
                        client = professional;
                        isProfessional = false;
                    }
                } else {
                    if(client == null) {
                        continue;
                    }
                    if(client.optLong("id") != User.get().getId()) {
                        isProfessional = true;
                    } else {
                        client = null;
                        isProfessional = false;
                    }
                }
                Booking booking = new Booking();
                booking.setId(jsonBooking.optLong("id"));
                booking.setStatus(status);
                // The start time goes through DateUtils, while the end time is parsed directly
                // below. There, any parse failure is caught and leaves the end unset instead of
                // dropping the booking.
                String start = jsonBooking.optString("startTime", null);
                if(start != null) {
                    Crashlytics.setString("start_time", start);
                    Log.i("TEMP_TIME", start);
                    // The pattern's Z expects a numeric offset such as +0100 after the
                    // milliseconds.
                    booking.setStart(DateUtils.parseDateString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), start));
                }
                String end = jsonBooking.optString("endTime", null);
                if(end != null) {
                    Log.i("TEMP_TIME", end);
                    try {
                        booking.setEnd(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(end).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }
                // totalMinutes is turned into fractional hours, so 90 becomes 1.5f and a missing
                // value becomes 0.
                booking.setHours((float) (jsonBooking.optInt("totalMinutes", 0) / 60D));
                booking.setReplacement(jsonBooking.optBoolean("replacement"));
                booking.setLatitude(jsonBooking.optDouble("latitude"));
                booking.setLongitude(jsonBooking.optDouble("longitude"));
                booking.setRemarks(jsonBooking.optString("remarks"));
                booking.setCity(jsonBooking.optString("cityReceiver"));
                booking.setPostcode(jsonBooking.optString("postalCodeReceiver"));
                booking.setAddress(jsonBooking.optString("addressReceiver"));
                booking.setNameReceiver(jsonBooking.optString("nameReceiver"));
                booking.setPaid_client(jsonBooking.optBoolean("paidClient"));
                booking.setPaid_service(jsonBooking.optBoolean("paidService"));
                // Both prices arrive in cents and are divided by 100, so a priceClient of 1999
                // becomes 19.99.
                booking.setPrice_client(jsonBooking.optInt("priceClient") / 100f);
                booking.setPrice_professional(jsonBooking.optLong("priceProfessional") / 100f);
                booking.setPets(jsonBooking.optBoolean("pets"));
                JSONObject frequency = jsonBooking.optJSONObject("frequency");
                if(frequency != null) {
                    booking.setFrequencyId(frequency.optLong("id"));
                }
                JSONObject bookingSeries = jsonBooking.optJSONObject("bookingSeries");
                if(bookingSeries != null) {
                    // org.json can return the id as an Integer or a Long, depending on its size,
                    // so both are accepted. Any other type, such as a string, leaves the series id
                    // unset.
                    Object id = bookingSeries.opt("id");
                    if(id instanceof Long) {
                        booking.setBookingSeriesId((Long)id);
                    } else if(id instanceof Integer) {
                        booking.setBookingSeriesId(((Integer)id).longValue());
                    }
                }

                User bookingConnectedUser = null;
                if(client != null) {
                    bookingConnectedUser = User.createUser(client.optLong("id"));
                    // The other party's email is read from the booking object itself, not from the
                    // party's JSON.
                    bookingConnectedUser.setEmail(jsonBooking.optString("email"));
                    JSONObject type = client.optJSONObject("type");
                    if(type != null) {
                        if("Client".equals(type.optString("name"))) {
                            bookingConnectedUser.setType(1);
                        } else {
                            bookingConnectedUser.setType(0);
                        }
                    }
                    JSONObject profile = client.optJSONObject("profile");
                    if(profile != null) {
                        bookingConnectedUser.setFirst_name(profile.optString("name"));
                        bookingConnectedUser.setLast_name(profile.optString("surName"));
                        bookingConnectedUser.setAddress_street(profile.optString("addressStreet"));
                        bookingConnectedUser.setAddress_number(profile.optString("addressNumber"));

                        String postcodeLetters = profile.optString("postalCodeLetters", null);
                        int postcodeNumber = profile.optInt("postalCodeNumber", 0);
                        if(postcodeLetters != null && postcodeNumber > 0) {
                            bookingConnectedUser.setAddress_post_code(postcodeNumber + postcodeLetters);
                        }

                        bookingConnectedUser.setAddress_city(profile.optString("city"));
                        bookingConnectedUser.setPhone_number(profile.optString("phoneNumber"));
                        bookingConnectedUser.setIban(profile.optString("bankAccount"));
                        bookingConnectedUser.setPets(profile.optBoolean("pets"));
                    } else {
                        bookingConnectedUser.setFirst_name(client.optString("name"));
                    }
                    users.add(bookingConnectedUser);
                }
                // The current user fills whichever role was worked out above, and the other party,
                // which may be null, fills the remaining role.
                if(isProfessional) {
                    booking.setProfessional(User.get());
                    booking.setClient(bookingConnectedUser);
                } else {
                    booking.setClient(User.get());
                    booking.setProfessional(bookingConnectedUser);
                }
                parsedBookings.add(booking);
            }
            // Users are written before the bookings that refer to them. Both writes are batched in
            // transactions.
            App.get().getDaoSession().getUserDao().insertOrReplaceInTx(users);
            App.get().getDaoSession().getBookingDao().insertOrReplaceInTx(parsedBookings);
            App.get().getDaoSession().clear();
            // Grouping keys each booking by its start time with hour, minute and second set to 0
            // in the device's time zone. The grouped map and the flat list are cached under
            // different keys for 60 seconds, so both forms can coexist for one URL.
            if(group) {
                Map<Date, List<BookingAvailability>> map = new HashMap<>();
                for(Booking booking : parsedBookings) {
                    Calendar dayCalendar = Calendar.getInstance();
                    dayCalendar.setTimeInMillis(booking.getStart());
                    dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    dayCalendar.set(Calendar.MINUTE, 0);
                    dayCalendar.set(Calendar.SECOND, 0);
                    Date day = dayCalendar.getTime();
                    List<BookingAvailability> bookingsList = map.get(day);
                    if(bookingsList == null) {
                        bookingsList = new ArrayList<>();
                    }
                    bookingsList.add(new BookingAvailability(booking));
                    map.put(day, bookingsList);
                }
                parseObject = map;
                Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl() + ":grouped", map, 60000L);
            } else {
                parseObject = parsedBookings;
                Cache.getInstance(MemCache.class).addToCache(request.getRequestUrl(), parsedBookings, 60000L);
            }
        }
    }

    /**
     * Parses a single "booking" object with the same roles as the list parser. A booking with
     * neither a professional nor a client returns without a result.
     */
    public void parseBookingDetails() {
        if(jsonObject == null)
            return;

        JSONObject jsonBooking = jsonObject.optJSONObject("booking");
        if(jsonBooking != null) {
            String status = jsonBooking.optString("status");
            // professional ends up holding the other party of the booking
            JSONObject professional = jsonBooking.optJSONObject("professional");
            JSONObject client = jsonBooking.optJSONObject("client");
            // Traced: a professional who is the current user swaps in the client as the other
            // party, and isProfessional becomes true. A professional who is someone else stays the
            // other party, with false. With no professional, a client who is someone else becomes
            // the other party, with true. A client who is the current user leaves no other party.
            boolean isProfessional = false;
            if(professional != null) {
                if(professional.optLong("id") == User.get().getId()) {
                    professional = client;
                    isProfessional = true;
                }
            } else if(client != null) {
                if(client.optLong("id") != User.get().getId()) {
                    professional = client;
                    isProfessional = true;
                }
            } else {
                return;
            }
            Booking booking = new Booking();
            booking.setId(jsonBooking.optLong("id"));
            booking.setStatus(status);
            String start = jsonBooking.optString("startTime", null);
            if(start != null) {
                booking.setStart(DateUtils.parseDateString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), start));
            }
            String end = jsonBooking.optString("endTime", null);
            if(end != null) {
                // Unlike the list parser, the end time also goes through DateUtils, with the same
                // pattern.
                booking.setEnd(DateUtils.parseDateString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), end));
            }
            booking.setHours((float) (jsonBooking.optInt("totalMinutes", 0) / 60D));
            booking.setReplacement(jsonBooking.optBoolean("replacement"));
            booking.setLatitude(jsonBooking.optDouble("latitude"));
            booking.setLongitude(jsonBooking.optDouble("longitude"));
            booking.setRemarks(jsonBooking.optString("remarks"));
            booking.setCity(jsonBooking.optString("cityReceiver"));
            booking.setPostcode(jsonBooking.optString("postalCodeReceiver"));
            booking.setAddress(jsonBooking.optString("addressReceiver"));
            booking.setNameReceiver(jsonBooking.optString("nameReceiver"));
            booking.setPaid_client(jsonBooking.optBoolean("paidClient"));
            booking.setPaid_service(jsonBooking.optBoolean("paidService"));
            booking.setPrice_client(jsonBooking.optInt("priceClient") / 100f);
            booking.setPrice_professional(jsonBooking.optLong("priceProfessional") / 100f);
            booking.setPets(jsonBooking.optBoolean("pets"));
            // The phone number is taken from the client object whichever role the current user
            // holds, so it may be the current user's own number.
            if(client != null) {
                booking.setPhoneNumber(client.optString("phoneNumber"));
            }
            JSONObject frequency = jsonBooking.optJSONObject("frequency");
            if(frequency != null) {
                booking.setFrequencyId(frequency.optLong("id"));
            }
            JSONObject bookingSeries = jsonBooking.optJSONObject("bookingSeries");
            if(bookingSeries != null) {
                Object id = bookingSeries.opt("id");
                if(id instanceof Long) {
                    booking.setBookingSeriesId((Long)id);
                } else if(id instanceof Integer) {
                    booking.setBookingSeriesId(((Integer)id).longValue());
                }
            }

            User user = null;
            if(professional != null) {
                user = User.createUser(professional.optLong("id"));
                user.setEmail(jsonBooking.optString("email"));
                JSONObject type = professional.optJSONObject("type");
                if(type != null) {
                    if("Client".equals(type.optString("name"))) {
                        user.setType(1);
                    } else {
                        user.setType(0);
                    }
                }
                JSONObject profile = professional.optJSONObject("profile");
                if(profile != null) {
                    user.setFirst_name(profile.optString("name"));
                    user.setLast_name(profile.optString("surName"));
                    user.setAddress_street(profile.optString("addressStreet"));
                    user.setAddress_number(profile.optString("addressNumber"));

                    String postcodeLetters = profile.optString("postalCodeLetters", null);
                    int postcodeNumber = profile.optInt("postalCodeNumber", 0);
                    if(postcodeLetters != null && postcodeNumber > 0) {
                        user.setAddress_post_code(postcodeNumber + postcodeLetters);
                    }

                    user.setAddress_city(profile.optString("city"));
                    user.setPhone_number(profile.optString("phoneNumber"));
                    user.setIban(profile.optString("bankAccount"));
                    user.setPets(profile.optBoolean("pets"));
                } else {
                    user.setFirst_name(professional.optString("name"));
                }
            }
            if(isProfessional) {
                booking.setProfessional(User.get());
                booking.setClient(user);
            } else {
                booking.setClient(User.get());
                booking.setProfessional(user);
            }
            // The other party is stored only when one was found. The booking is always written.
            if(user != null)
                App.get().getDaoSession().getUserDao().insertOrReplace(user);
            App.get().getDaoSession().getBookingDao().insertOrReplace(booking);
            App.get().getDaoSession().clear();
            parseObject = booking;
        }
    }

    /**
     * Returns the price in currency units as a float. priceAfterReduction defaults to -1, which
     * becomes -0.01 and falls through to priceClient, so 1999 cents gives 19.99. A reduced price
     * of 0 is kept as 0.
     */
    public void parseCalcualteBookingPriceResponse() {
        if(jsonObject == null)
            return;

        JSONObject price = jsonObject.optJSONObject("price");
        if(price != null) {
            float reducedPrice = (float)(price.optDouble("priceAfterReduction", -1) / 100D);
            if(reducedPrice < 0) {
                parseObject = (float) (price.optDouble("priceClient") / 100D);
            } else {
                parseObject = reducedPrice;
            }
        }
    }

    public void parseAverageRatingResponse() {
        if(jsonObject == null)
            return;
        // optInt truncates a fractional rating, so 4.7 is returned as 4.
        parseObject = jsonObject.optInt("rating");
    }

    /**
     * Parses a review list. An empty array still gives an empty list. Each professional is looked
     * up in the local database first, and only unknown ids get a new user row, named from
     * "professionalName". This method does not clear the session after writing.
     */
    public void parseReviewsResponse() {
        if(jsonObject == null)
            return;

        JSONArray reviewsJSONArray = jsonObject.optJSONArray("reviews");
        if(reviewsJSONArray != null) {
            List<Review> reviews = new ArrayList<>();
            List<User> users = new ArrayList<>();
            for(int i = 0; i < reviewsJSONArray.length(); i++) {
                JSONObject jsonReview = reviewsJSONArray.optJSONObject(i);
                long professionalId = jsonReview.optLong("professionalId");
                long clientId = jsonReview.optLong("clientId");
                User professional =  App.get().getDaoSession().getUserDao().load(professionalId);
                if(professional == null) {
                    professional = User.createUser(professionalId);
                    professional.setFirst_name(jsonReview.optString("professionalName"));
                    users.add(professional);
                }
                Review review = new Review();
                review.setId(jsonReview.optLong("id"));
                review.setRating(jsonReview.optInt("rating"));
                review.setReview(jsonReview.optString("reviewText"));
                // The duration is divided by 60 with integer division, as in the search parser, so
                // 150 becomes 2.
                review.setDuration(jsonReview.optInt("duration") / 60);
                review.setClientName(jsonReview.optString("clientName"));
                review.setClient_id(clientId);
                review.setProfessional_id(professionalId);
                reviews.add(review);
            }
            App.get().getDaoSession().getUserDao().insertOrReplaceInTx(users);
            App.get().getDaoSession().getReviewDao().insertOrReplaceInTx(reviews);
            parseObject = reviews;
        }
    }

    /**
     * The result is the id of the created booking. When the response has no "booking", the id of
     * "bookingSeries" is used instead, for responses that create a series.
     */
    public void parseBookingCreatedResponse() {
        if(jsonObject == null)
            return;

        JSONObject booking = jsonObject.optJSONObject("booking");
        if(booking != null) {
            parseObject = booking.optLong("id");
        } else {
            JSONObject bookingSeries = jsonObject.optJSONObject("bookingSeries");
            parseObject = bookingSeries.optLong("id");
        }
    }

    /**
     * The result is the payment URL string, and it stays unset when "payment" is missing.
     */
    public void parseGetBookingPaymentUrl() {
        if(jsonObject == null)
            return;

        JSONObject payment = jsonObject.optJSONObject("payment");
        if(payment != null)
            parseObject = payment.optString("paymentURL");
    }

    /**
     * Copies every settings entry into a map as it is, except "defaultPaymentMethod". That entry
     * becomes the nested object's integer id, or the constant 10 when the value is not an object.
     */
    public void parseNotificationSettingsResponse() {
        if(jsonObject == null)
            return;

        JSONObject jsonSettings = jsonObject.optJSONObject("settings");
        if(jsonSettings != null) {
            Map<String, Object> settings = new HashMap<>(jsonSettings.length());
            for(Iterator<String> iterator = jsonSettings.keys(); iterator.hasNext();) {
                String key = iterator.next();
                Object object = jsonSettings.opt(key);
                if(key.equals("defaultPaymentMethod")) {
                    if(object instanceof JSONObject) {
                        object = ((JSONObject) object).optInt("id");
                    } else {
                        object = 10;
                    }
                }
                settings.put(key, object);
            }
            parseObject = settings;
        }
    }

    /**
     * Each conversation is tied to the logged-in user. The receiver's user row is created, with
     * name and photo, only when it is unknown locally. A known receiver gets "imageUrl" only when
     * its stored photo already passes isStringValid; otherwise it is left untouched and not
     * rewritten.
     */
    public void parseConversationsResponse() {
        if(jsonObject == null)
            return;

        JSONArray jsonConversations = jsonObject.optJSONArray("conversations");
        if(jsonConversations != null) {
            List<User> users = new ArrayList<>(jsonConversations.length());
            List<Conversation> conversations = new ArrayList<>(jsonConversations.length());
            for(int i = 0; i < jsonConversations.length(); i++) {
                JSONObject conversation = jsonConversations.optJSONObject(i);
                Conversation con = new Conversation();
                con.setId(conversation.optLong("id"));
                con.setUser_id(User.get().getId());
                con.setReceiver_id(conversation.optLong("receiverId"));
                con.setReceiverName(conversation.optString("receiver"));
                con.setLastMessage(conversation.optString("lastMessage"));
                con.setMessagesCount(conversation.optInt("nrOfMessages"));
                con.setUnreadCount(conversation.optInt("nrOfUnread"));
                User user = App.get().getDaoSession().getUserDao().load(con.getReceiver_id());
                if(user == null) {
                    user = User.createUser(con.getReceiver_id());
                    user.setFirst_name(con.getReceiverName());
                    user.setPhoto(conversation.optString("imageUrl"));
                    users.add(user);
                } else {
                    if(StringUtils.isStringValid(user.getPhoto())) {
                        user.setPhoto(conversation.optString("imageUrl"));
                        users.add(user);
                    }
                }
                conversations.add(con);
            }
            // Conversations are written before users, and the session is not cleared afterwards.
            App.get().getDaoSession().getConversationDao().insertOrReplaceInTx(conversations);
            App.get().getDaoSession().getUserDao().insertOrReplaceInTx(users);
            parseObject = conversations;
        }
    }

    /**
     * Adds up "nrOfUnread" across all conversations, so counts of 2, 0 and 3 give 5, and an empty
     * array gives 0.
     */
    public void parseUnreadMessagesCountResponse() {
        if(jsonObject == null)
            return;

        JSONArray jsonConversations = jsonObject.optJSONArray("conversations");
        if(jsonConversations != null) {
            int count = 0;
            for(int i = 0; i < jsonConversations.length(); i++) {
                JSONObject conversation = jsonConversations.optJSONObject(i);
                count += conversation.optInt("nrOfUnread");
            }
            parseObject = count;
        }
    }

    /**
     * Needs the conversation row for conversationId to be stored already, for example by
     * parseConversationsResponse, because its receiver id fills the other end of every message.
     */
    public void parseMessagesResponse(long conversationId) {
        if(jsonObject == null)
            return;

        JSONArray jsonMessages = jsonObject.optJSONArray("messages");
        if(jsonMessages != null) {
            Conversation conversation = App.get().getDaoSession().getConversationDao().load(conversationId);
            List<Message> messages = new ArrayList<>(jsonMessages.length());
            for(int i = 0; i < jsonMessages.length(); i++) {
                JSONObject jsonMessage = jsonMessages.optJSONObject(i);
                // "sender" true means the current user sent the message to the receiver. False
                // means the message went the other way.
                boolean isSender = jsonMessage.optBoolean("sender");
                Message message = new Message();
                message.setId(jsonMessage.optLong("id"));
                message.setText(jsonMessage.optString("text"));
                message.setRead(jsonMessage.optBoolean("alreadyRead"));
                message.setTime(DateUtils.parseDateString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), jsonMessage.optString("dateSent")));
                if(isSender) {
                    message.setSender_id(User.get().getId());
                    message.setReceiver_id(conversation.getReceiver_id());
                } else {
                    message.setReceiver_id(User.get().getId());
                    message.setSender_id(conversation.getReceiver_id());
                }
                messages.add(message);
            }
            App.get().getDaoSession().getMessageDao().insertOrReplaceInTx(messages);
            App.get().getDaoSession().clear();
            parseObject = messages;
        }
    }

    public void parseSendMessageResponse() {
        if(jsonObject == null)
            return;

        // Each id defaults to -1. The pair is returned when either id is positive, so a messageId
        // of 42 with no conversationId gives {42, -1}.
        long messageId = jsonObject.optLong("messageId", -1);
        long conversationId = jsonObject.optLong("conversationId", -1);
        long[] ids = new long[] {messageId, conversationId};
        if(messageId > 0 || conversationId > 0)
            parseObject = ids;
    }

    /**
     * Stores every "bankInfo" entry in one transaction and returns the list.
     */
    public void parseBanksResponse() {
        if(jsonObject == null)
            return;

        JSONArray jsonBanks = jsonObject.optJSONArray("bankInfo");
        if(jsonBanks != null) {
            List<Bank> banks = new ArrayList<>(jsonBanks.length());
            for(int i = 0; i < jsonBanks.length(); i++) {
                JSONObject jsonBank = jsonBanks.optJSONObject(i);
                Bank bank = new Bank();
                bank.setId(jsonBank.optLong("id"));
                bank.setBankId(jsonBank.optString("bankId"));
                bank.setBic(jsonBank.optString("bic"));
                bank.setName(jsonBank.optString("name"));
                bank.setIcon(jsonBank.optString("icon"));
                banks.add(bank);
            }
            App.get().getDaoSession().getBankDao().insertOrReplaceInTx(banks);
            parseObject = banks;
        }
    }

    /**
     * Parses one professional together with its latest reviews. The rating goes through optInt, so
     * it is truncated to a whole number. These reviews carry no duration and are not written to
     * the review table here, only attached to the user.
     */
    public void parseGetProfessionalResponse() {
        if(jsonObject == null)
            return;

        JSONObject jsonProfessional = jsonObject.optJSONObject("professional");

        if(jsonProfessional != null) {
            User professional = User.createUser(jsonProfessional.optLong("id"));
            professional.setFirst_name(jsonProfessional.optString("name"));
            professional.setRating(jsonProfessional.optInt("rating"));
            professional.setNumber_of_ratings(jsonProfessional.optInt("numberOfReviews"));
            JSONArray jsonReviews = jsonProfessional.optJSONArray("lastReviews");
            if(jsonReviews != null) {
                List<Review> reviews = new ArrayList<>(jsonReviews.length());
                for(int i = 0; i < jsonReviews.length(); i++) {
                    JSONObject jsonReview = jsonReviews.optJSONObject(i);
                    Review review = new Review();
                    review.setId(jsonReview.optLong("id"));
                    review.setReview(jsonReview.optString("reviewText"));
                    review.setRating(jsonReview.optInt("rating"));
                    review.setClientName(jsonReview.optString("clientName"));
                    review.setClient_id(jsonReview.optLong("clientId"));
                    review.setProfessional_id(jsonReview.optLong("professionalId"));
                    reviews.add(review);
                }
                professional.setReviews(reviews);
            }
            App.get().getDaoSession().getUserDao().insertOrReplace(professional);
            parseObject = professional;
        }
    }

    /**
     * The result is an Address with city, house number and street. Nothing is persisted.
     */
    public void parseAddress() {
        if(jsonObject == null)
            return;

        JSONObject jsonAddress = jsonObject.optJSONObject("address");
        if(jsonAddress != null) {
            Address address = new Address();
            address.setCity(jsonAddress.optString("city"));
            address.setHouseNumber(jsonAddress.optString("houseNumber"));
            address.setStreet(jsonAddress.optString("street"));
            parseObject = address;
        }
    }

    /**
     * Each calendar is written, and the session cleared, inside the loop, so every entry triggers
     * its own write. Only the id of a recurring rule is kept, as a link on the calendar. The
     * result groups the calendars by the local day of their start string, parsed with the same ISO
     * pattern as bookings.
     */
    public void parseAvailability() {
        if(jsonObject == null)
            return;

        JSONArray jsonAvailability = jsonObject.optJSONArray("notAvailableCalendars");
        if(jsonAvailability != null) {
            List<NotAvailableCalendar> calendars = new ArrayList<>();
            for(int i = 0; i < jsonAvailability.length(); i++) {
                JSONObject jsonCalendar = jsonAvailability.optJSONObject(i);
                NotAvailableCalendar calendar = new NotAvailableCalendar();
                calendar.setId(jsonCalendar.optLong("id"));
                calendar.setStart(jsonCalendar.optString("start"));
                calendar.setEnd(jsonCalendar.optString("end"));
                calendar.setTitle(jsonCalendar.optString("title"));

                JSONObject recurring = jsonCalendar.optJSONObject("recursiveNotAvailableCalendar");
                if(recurring != null) {
                    RecursiveNotAvailableCalendar recursiveNotAvailableCalendar = new RecursiveNotAvailableCalendar();
                    recursiveNotAvailableCalendar.setId(recurring.optLong("id"));
                    calendar.setRecursiveNotAvailableCalendar_id(recurring.optLong("id"));
                }
                calendars.add(calendar);
                App.get().getDaoSession().getNotAvailableCalendarDao().insertOrReplace(calendar);
                App.get().getDaoSession().clear();
            }

            Map<Date, List<BookingAvailability>> map = new HashMap<>();
            for(NotAvailableCalendar calendar : calendars) {
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.setTimeInMillis(DateUtils.parseDateString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"), calendar.getStart()));
                dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dayCalendar.set(Calendar.MINUTE, 0);
                dayCalendar.set(Calendar.SECOND, 0);
                Date day = dayCalendar.getTime();
                List<BookingAvailability> bookings = map.get(day);
                if(bookings == null) {
                    bookings = new ArrayList<>();
                }
                bookings.add(new BookingAvailability(calendar));
                map.put(day, bookings);
            }
            parseObject = map;
        }
    }

    /**
     * The result is the id of the newly created unavailable period.
     */
    public void parseAvailabilityAdd() {
        if(jsonObject == null)
            return;

        JSONObject notAvailableCalendar = jsonObject.optJSONObject("notAvailableCalendar");
        if(notAvailableCalendar != null) {
            parseObject = notAvailableCalendar.optLong("id");
        }
    }

    /**
     * Sets no result. Callers get the outcome only through getResponseStatus and
     * getResponseMessage.
     */
    public void parseDeleteAvailability() {
        if(jsonObject == null)
            return;
    }

    public void parseEditAvailability() {
        if(jsonObject == null)
            return;
    }
}
