package com.zalmevia.iemand;

public class API {
    /**
     * Base for every request; App.onCreate installs it as the default request URL. The system
     * property "iemand.api" points it at another server.
     */
    public static final String API_REQUEST_URL = System.getProperty("iemand.api", "https://api.service.example/v1/");
}
