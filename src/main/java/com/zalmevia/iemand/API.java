package com.zalmevia.iemand;

public class API {
    /**
     * Base for every request; App.onCreate installs it as the default request URL.
     */
    public static final String API_REQUEST_URL = "https://api.service.example/v1/";
}
