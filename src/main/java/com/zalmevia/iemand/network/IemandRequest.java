package com.zalmevia.iemand.network;

import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestHandler;

/**
 * A request to the app's API. It starts at the default request URL, which App sets to
 * API.API_REQUEST_URL. Authenticated requests are made for the signed-in account and carry its
 * token (see IemandInternet). The type parameters are not used by the class itself.
 */
public class IemandRequest<P, R> extends Request {

    boolean authenticated;

    /**
     * An authenticated request.
     */
    public IemandRequest(RequestHandler requestHandler, Method method) {
        this(requestHandler, method, true);
    }

    public IemandRequest(RequestHandler requestHandler, Method method, boolean authenticated) {
        super(requestHandler, method);
        this.authenticated = authenticated;
    }

    /**
     * The fourth argument is false at both call sites and has no visible meaning; it is not used.
     */
    public IemandRequest(RequestHandler requestHandler, Method method, boolean authenticated, boolean unused) {
        this(requestHandler, method, authenticated);
    }
}
