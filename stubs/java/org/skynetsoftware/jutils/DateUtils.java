// Stand-in for the jutils library's DateUtils: parsing and formatting with a SimpleDateFormat.
package org.skynetsoftware.jutils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Returns the time in milliseconds, or -1 when the text is null, empty or does not parse.
     */
    public static long parseDateString(SimpleDateFormat format, String text) {
        Date date = parse(format, text);
        return date == null ? -1 : date.getTime();
    }

    /**
     * Reformats the text from one format to another; returns the fallback when it does not parse.
     */
    public static String parseAndFormatDateString(SimpleDateFormat from, SimpleDateFormat to, String text, String fallback) {
        Date date = parse(from, text);
        return date == null ? fallback : formatDateString(to, date.getTime());
    }

    public static String formatDateString(SimpleDateFormat format, long time) {
        // SimpleDateFormat is not thread safe and the app shares static instances.
        synchronized (format) {
            return format.format(new Date(time));
        }
    }

    private static Date parse(SimpleDateFormat format, String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        synchronized (format) {
            try {
                return format.parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
