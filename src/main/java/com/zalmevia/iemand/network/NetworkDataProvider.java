/*
 * Loads one network result synchronously inside load() for a data loader. The request runs through
 * IemandInternet with the optional activity, and the JSONParser parse method is chosen by request
 * code, sometimes with values from optParams or the request's own parameters. On response status 0
 * the parsed object is kept for getResult and load returns true. Otherwise a toast with the server
 * message or a generic error is posted to the main thread through a Handler, and load returns
 * false. The codes share numbers with IemandRequestHandler's (1004 is REGISTER there and BOOKINGS
 * here) but are read only by this class.
 */
package com.zalmevia.iemand.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.R;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.SettingsManager;

import org.skynetsoftware.dataloader.DataProvider;
import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.SNet;
import org.skynetsoftware.snet.ToastUtility;

public class NetworkDataProvider<T> implements DataProvider<T> {

    public static final int REQUEST_CODE_USER = 402;
    public static final int REQUEST_CODE_PRICES = 403;
    public static final int REQUEST_CODE_BOOKINGS = 1004;
    public static final int REQUEST_CODE_SEARCH_PROFESSIONALS = 1005;
    public static final int REQUEST_CODE_BOOKINGS_GROUPED = 1006;
    public static final int REQUEST_CODE_CALCULATE_BOOKING_PRICE = 1007;
    public static final int REQUEST_CODE_REVIEWS = 1008;
    public static final int REQUEST_CODE_AVERAGE_RATING = 1009;
    public static final int REQUEST_CODE_CONVERSATIONS = 1010;
    public static final int REQUEST_CODE_MESSAGES = 1011;
    public static final int REQUEST_CODE_BANKS = 1012;
    public static final int REQUEST_CODE_PENDING_NOTIFICATIONS = 1013;
    public static final int REQUEST_CODE_GET_USER = 1014;
    public static final int REQUEST_CODE_BOOKING_DETAILS = 1015;
    public static final int REQUEST_CODE_UNREAD_MESSAGES_COUNT = 1016;


    /**
     * Bound to the main looper in the constructor, so error toasts from load() reach the UI thread
     * whichever thread load() runs on.
     */
    private Handler handler;
    private Request request;
    private boolean forceLoading = true;
    /**
     * Extra arguments whose meaning depends on requestCode: REQUEST_CODE_USER needs a Long at
     * index 0, and the bookings codes use the array only when its runtime type is String[].
     */
    private Object[] optParams;
    private int requestCode;
    private T resultData;
    private Activity activity;

    /**
     * A null request or a request code of zero or less is rejected at once; the activity may be
     * null.
     */
    public NetworkDataProvider(Request request, int requestCode, boolean forceLoading, Activity activity, final Object... optParams) {
        if (request == null) {
            throw new IllegalArgumentException("RequestBuilder cannot be null");
        }
        if (requestCode <= 0) {
            throw new IllegalArgumentException("invalid request code");
        }

        this.activity = activity;
        this.forceLoading = forceLoading;
        this.optParams = optParams;
        this.request = request;
        this.requestCode = requestCode;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Forces loading and passes no activity to the HTTP call.
     */
    public NetworkDataProvider(Request request, int requestCode, final Object... optParams) {
        this(request, requestCode, true, null, optParams);
    }


    public NetworkDataProvider(Request request, int requestCode, Activity activity, final Object... optParams) {
        this(request,requestCode,true,activity,optParams);
    }

    @Override
    public boolean load() {
        // When offline, returns false right away with no request, no result and no toast.
        if(!SNet.getInstance().getNetwork().isNetworkAvailable()) {
            return false;
        }
        if (SettingsManager.DEBUG()) {
            Log.d(Constants.LOG_TAG, String.format("NetworkDataProvider::load()[requestCode=%s]", requestCode));
        }
        // The cast needs the installed Internet to be an IemandInternet; any other implementation
        // throws ClassCastException here.
        Internet.Response response = ((IemandInternet) SNet.getInstance().getInternet()).executeHttpRequest(activity, request);

        final JSONParser jsonParser = new JSONParser(response);

        switch (requestCode) {
            case REQUEST_CODE_USER:
                // A missing element 0 throws ArrayIndexOutOfBoundsException, and a non-Long value
                // throws ClassCastException.
                jsonParser.parseUserProfileResponse((Long) optParams[0]);
                break;
            case REQUEST_CODE_BOOKINGS:
                // The varargs array is a String[] only when the caller hands one in directly: new
                // String[]{"a"} passes through, while passing the Strings "a", "b" builds an
                // Object[] and null is passed instead.
                jsonParser.parseBookingsResponse(request, false, optParams != null && optParams.length > 0 && optParams instanceof String[] ? (String[]) optParams : null);
                break;
            case REQUEST_CODE_PRICES:
                jsonParser.parseGetPricesResponse();
                break;
            case REQUEST_CODE_SEARCH_PROFESSIONALS:
                jsonParser.parseSearchProfessionalsResponse(request);
                break;
            case REQUEST_CODE_BOOKINGS_GROUPED:
                jsonParser.parseBookingsResponse(request, true, optParams != null && optParams.length > 0 && optParams instanceof String[] ? (String[]) optParams : null);
                break;
            case REQUEST_CODE_CALCULATE_BOOKING_PRICE:
                jsonParser.parseCalcualteBookingPriceResponse();
                break;
            case REQUEST_CODE_REVIEWS:
                jsonParser.parseReviewsResponse();
                break;
            case REQUEST_CODE_AVERAGE_RATING:
                jsonParser.parseAverageRatingResponse();
                break;
            case REQUEST_CODE_CONVERSATIONS:
                jsonParser.parseConversationsResponse();
                break;
            case REQUEST_CODE_MESSAGES:
                // The request's "conversationId" parameter must be a decimal long; null or
                // non-numeric text throws NumberFormatException.
                jsonParser.parseMessagesResponse(Long.parseLong(request.getParam("conversationId")));
                break;
            case REQUEST_CODE_BANKS:
                jsonParser.parseBanksResponse();
                break;
            case REQUEST_CODE_PENDING_NOTIFICATIONS:
                // Pending notifications reuse the ungrouped bookings parse with no filter array
                // and the extra "reviewsPending" argument.
                jsonParser.parseBookingsResponse(request, false, null, "reviewsPending");
                break;
            case REQUEST_CODE_GET_USER:
                jsonParser.parseGetProfessionalResponse();
                break;
            case REQUEST_CODE_BOOKING_DETAILS:
                jsonParser.parseBookingDetails();
                break;
            case REQUEST_CODE_UNREAD_MESSAGES_COUNT:
                jsonParser.parseUnreadMessagesCountResponse();
                break;
        }

        return handleResponse(jsonParser);
    }

    /**
     * Status 0 counts as success and stores the parsed object; any other status keeps the previous
     * resultData and schedules a toast.
     */
    private boolean handleResponse(final JSONParser jsonParser) {
        if (jsonParser.getResponseStatus() == 0) {
            resultData = jsonParser.getParseObject();
            return true;
        } else {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The server message is preferred. Without one, the generic error
                                 // shows only when the raw response itself failed, so a non-zero
                                 // status on an OK response with no message shows nothing.
                                 if (jsonParser.getResponseMessage() != null) {
                                     ToastUtility.showToast(App.get(), jsonParser.getResponseMessage());
                                 } else {
                                     if (!jsonParser.getServerResponse().isResponseOk()) {
                                         ToastUtility.showToast(App.get(), App.get().getString(R.string.unknown_error));
                                     }
                                 }
                             }
                         }

            );
            return false;
        }
    }

    @Override
    public boolean forceLoading() {
        return forceLoading;
    }

    @Override
    public T getResult() {
        return resultData;
    }

    @Override
    public Object getMetadata() {
        return null;
    }
}
