/*
 * App-wide constants: date formats for server timestamps and birthdays, the log tag, a feature
 * flag and fixed web URLs.
 */
package com.zalmevia.iemand.utils;

import java.text.SimpleDateFormat;

public class Constants {

    private Constants() {

    }

    /**
     * SimpleDateFormat instances are not thread-safe, so these shared formats must not be used
     * from several threads at once. Z parses offsets written like +0100.
     */
    public static final SimpleDateFormat SERVER_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static final SimpleDateFormat BIRTHDAY_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    public static final String LOG_TAG = "iemand";

    public static final boolean MY_HOUSE_ENABLED = false;

    public static final String MAP_URL = "http://maps.google.com/maps?q=";

    public static final String TC_ULR = "https://webapp.example/static/algemene-voorwaarden.pdf";

    public static final String AVAILABILITY_LINK = "http://webapp.example/account/dashboard/kalender.html";


}
