/*
 * Runs the SNet requests the app issues by request code and shows a blocking progress dialog
 * around them. handleRequest performs the HTTP call synchronously, wraps the response in a
 * JSONParser, runs the parse routine chosen by the request code, and returns the parser itself as
 * the ResponseParser. handlePreRequest and handlePostRequest share the dialog field, so the pre
 * hook must run before the post hook of the same request. The dialog appears only when an activity
 * was supplied, dialogs were enabled at construction and the request is not silent.
 */
package com.zalmevia.iemand.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalmevia.iemand.R;

import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestHandler;
import org.skynetsoftware.snet.ResponseParser;
import org.skynetsoftware.snet.SNet;

public class IemandRequestHandler implements RequestHandler {

    /**
     * Callers pass these codes with a request to pick the parse step in handleRequest. Codes with
     * no case there, such as REQUEST_CODE_ACCEPT_BOOKING, still get a JSONParser over the response
     * but no specific parse method is called.
     */
    public static final int REQUEST_CODE_LOGIN = 1002;
    public static final int REQUEST_CODE_SOCIAL_LOGIN = 1003;
    public static final int REQUEST_CODE_REGISTER = 1004;
    public static final int REQUEST_CODE_BOOKING = 1005;
    public static final int REQUEST_CODE_ACCEPT_BOOKING = 1006;
    public static final int REQUEST_CODE_CANCEL_BOOKING = 1007;
    public static final int REQUEST_CODE_DECLINE_BOOKING = 1008;
    public static final int REQUEST_CODE_EDIT_PROFILE = 1009;
    public static final int REQUEST_CODE_FCM_REGISTER = 1010;
    public static final int REQUEST_CODE_CHANGE_PASSWORD = 1011;
    public static final int REQUEST_CODE_UPDATE_BOOKING = 1012;
    public static final int REQUEST_CODE_RESET_PASSWORD = 1013;
    public static final int REQUEST_CODE_GET_BOOKING_PAYMENT_URL = 1014;
    public static final int REQUEST_CODE_NOTIFICATION_SETTINGS = 1015;
    public static final int REQUEST_CODE_NOTIFICATION_SETTINGS_SAVE = 1016;
    public static final int REQUEST_CODE_SEND_MESSAGE = 1017;
    public static final int REQUEST_CODE_UPLOAD_PHOTO = 1018;
    public static final int REQUEST_CODE_UPLOAD_VOG = 1019;
    public static final int REQUEST_CODE_ADD_REVIEW = 1020;
    public static final int REQUEST_CODE_MARK_MESSGAES_AS_READ = 1021;


    public static final int REQUEST_CODE_ADDRESS = 1022;
    public static final int REQUEST_CODE_ADD_AVAILABILITY = 1023;
    public static final int REQUEST_CODE_AVAILABILITY = 1024;
    public static final int REQUEST_CODE_DELETE_AVAILABILITY = 1025;
    public static final int REQUEST_CODE_EDIT_AVAILABILITY = 1026;

    public static final int REQUEST_CODE_GET_PROFILE_PAIMENT_INFO = 1027;
    public static final int REQUEST_CODE_REPLACE_CLEANER = 1028;


    private Activity activity;
    private ProgressDialog dialog;
    private boolean showProgressDialog = true;

    /**
     * Dialogs are enabled by default. With a null activity no dialog is ever shown and the HTTP
     * call gets no activity.
     */
    public IemandRequestHandler(@Nullable Activity activity) {
        this(activity, true);
    }


    public IemandRequestHandler(@Nullable Activity activity, boolean showProgressDialog) {
        this.activity = activity;
        this.showProgressDialog = showProgressDialog;
    }


    @Override
    public void handleRequestCancelled(int requestCode, @NonNull ResponseParser response, boolean silent) {

    }

    @Override
    public ResponseParser handleRequest(int requestCode, @NonNull Request request, boolean silent) {
        Internet internet = SNet.getInstance().getInternet();
        // When the installed Internet is an IemandInternet, the activity is passed to its own
        // executeHttpRequest overload; any other Internet gets only the request.
        Internet.Response response = internet instanceof IemandInternet ? ((IemandInternet) internet).executeHttpRequest(activity, request) : internet.executeHttpRequest(request);

        JSONParser parser = new JSONParser(response);
        switch (requestCode) {
            // Normal and social login share one parse routine, both fed the "username" parameter
            // read back from the request.
            case REQUEST_CODE_LOGIN:
                parser.parseLoginResponse(request.getParam("username"));
                break;
            case REQUEST_CODE_SOCIAL_LOGIN:
                parser.parseLoginResponse(request.getParam("username"));
                break;
            case REQUEST_CODE_REGISTER:
                parser.parseRegisterResponse();
                break;
            case REQUEST_CODE_BOOKING:
                parser.parseBookingCreatedResponse();
                break;
            case REQUEST_CODE_GET_BOOKING_PAYMENT_URL:
                parser.parseGetBookingPaymentUrl();
                break;
            case REQUEST_CODE_NOTIFICATION_SETTINGS:
                parser.parseNotificationSettingsResponse();
                break;
            case REQUEST_CODE_SEND_MESSAGE:
                parser.parseSendMessageResponse();
                break;
            case REQUEST_CODE_ADDRESS:
                parser.parseAddress();
                break;
            case REQUEST_CODE_ADD_AVAILABILITY:
                parser.parseAvailabilityAdd();
                break;
            case REQUEST_CODE_AVAILABILITY:
                parser.parseAvailability();
                break;
            case REQUEST_CODE_DELETE_AVAILABILITY:
                parser.parseDeleteAvailability();
                break;
            case REQUEST_CODE_EDIT_AVAILABILITY:
                parser.parseEditAvailability();
                break;
            case REQUEST_CODE_GET_PROFILE_PAIMENT_INFO:
                parser.parseGetProfilePainmentInfo();
                break;
        }

        // The parser is returned whatever the switch did; parse results and response status stay
        // inside it for the caller.
        return parser;
    }

    @Override
    public void handlePreRequest(int requestCode, boolean silent) {
        // A new dialog is created on every qualifying call and replaces the field, so only the
        // latest one is reachable for dismissal.
        if (showProgressDialog && !silent && activity != null) {
            dialog = new ProgressDialog(activity);
            // Not cancelable, so the user cannot dismiss it with back while the request is still
            // running.
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.please_wait));
            dialog.show();
        }
    }

    @Override
    public void handlePostRequest(int requestCode, @NonNull Request request, ResponseParser response, boolean silent) {
        // Repeats the pre-request checks, adds dialog != null for the case where no dialog was
        // ever created, and skips activities already finishing. The field is not cleared after
        // dismissal.
        if (showProgressDialog && !silent && activity != null && dialog != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
