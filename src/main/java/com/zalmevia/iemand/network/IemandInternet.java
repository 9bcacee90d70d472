package com.zalmevia.iemand.network;

import android.app.Activity;
import android.content.Context;

import com.zalmevia.iemand.acm.AccountAuthenticator;

import java.util.HashMap;
import java.util.Map;

import org.skynetsoftware.snet.Internet;
import org.skynetsoftware.snet.Request;

/**
 * The app's Internet. Authenticated IemandRequests are sent with the header
 * "Authorization: Bearer <token>" of the signed-in account.
 */
public class IemandInternet extends Internet {

    public IemandInternet(Context context) {
        super(context);
    }

    /**
     * Blocks, and must run off the main thread: the token comes from
     * AccountAuthenticator.getAccessToken, which may ask the user to sign in through the given
     * activity (null is allowed). Without a token the request is sent without the header.
     */
    public Internet.Response executeHttpRequest(Activity activity, Request request) {
        Map<String, String> headers = new HashMap<>();
        if (request instanceof IemandRequest && ((IemandRequest) request).authenticated) {
            String token = AccountAuthenticator.getAccessToken(activity);
            if (token != null) {
                headers.put("Authorization", "Bearer " + token);
            }
        }
        return executeHttpRequest(request, headers);
    }
}
