// Stand-in for the snet library's ResponseParser: holds an HTTP exchange and the object parsed from it.
package org.skynetsoftware.snet;

import java.net.HttpURLConnection;

public class ResponseParser {

    protected Internet.Response serverResponse;
    protected Object parseObject;

    /**
     * Wraps a body that was received as it is, as a successful exchange.
     */
    public ResponseParser(String response) {
        serverResponse = new Internet.Response();
        serverResponse.code = HttpURLConnection.HTTP_OK;
        serverResponse.responseDataString = response;
        serverResponse.responseData = response;
    }

    public ResponseParser(Internet.Response response) {
        serverResponse = response;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParseObject() {
        return (T) parseObject;
    }

    public <T> T getParseObject(Class<T> type) {
        return type.cast(parseObject);
    }

    /**
     * 0 for a successful exchange, else its HTTP code, or -1 when none came back.
     */
    public int getResponseStatus() {
        if (serverResponse.isResponseOk()) {
            return 0;
        }
        return serverResponse.code != 0 ? serverResponse.code : -1;
    }

    public String getResponseMessage() {
        return serverResponse.responseMessage;
    }

    public Internet.Response getServerResponse() {
        return serverResponse;
    }
}
