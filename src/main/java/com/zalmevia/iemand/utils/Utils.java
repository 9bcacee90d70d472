/*
 * Static helpers with no shared state: clock-time strings from timestamps, comma-joined id strings
 * from lists and adapters, dp and pixel conversion based on the system display density, HTML to
 * styled text, and a cache key built from request parameters. The private constructor keeps the
 * class from being instantiated.
 */
package com.zalmevia.iemand.utils;

import android.content.res.Resources;
import android.text.Html;
import android.widget.ArrayAdapter;

import com.zalmevia.iemand.model.User;

import java.util.Calendar;
import java.util.List;

import org.skynetsoftware.jutils.RVArrayAdapter;
import org.skynetsoftware.jutils.StringUtils;
import org.skynetsoftware.snet.Request;

public class Utils {

    private Utils() {

    }

    public static String getHourFromTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int houreOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Hour and minute are printed as plain integers without padding, so 9:05 becomes "9:5".
        return String.format("%s:%s", houreOfDay, minute);
    }

    public static String getDurationHourFromTime(long timestamp, float duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // duration is in hours: the whole part is added as hours and the fraction times 60,
        // truncated, as minutes. For example, 1.5 from 09:00 gives "10:30", and Calendar.add rolls
        // past midnight, so 2.25 from 23:00 gives "01:15".
        int newDuration = (int) Math.floor(duration);
        calendar.add(Calendar.HOUR_OF_DAY, newDuration);
        calendar.add(Calendar.MINUTE, (int) ((duration - newDuration) * 60));

        int houreOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return String.format("%02d:%02d", houreOfDay, minute);
    }

    public static String idsListToCsvIds(List<Long> ids) {
        StringBuilder idsBuilder = new StringBuilder();
        // A comma goes before every item except the first, so [3, 7] gives "3,7" and an empty list
        // gives an empty string; the user and adapter overloads below build the same format from
        // each user's id.
        for (int i = 0; i < ids.size(); i++) {
            if (i != 0) {
                idsBuilder.append(",");
            }
            idsBuilder.append(ids.get(i));
        }
        return idsBuilder.toString();
    }

    public static String userIdsListToCsvIds(List<User> users) {
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            if (i != 0) {
                idsBuilder.append(",");
            }
            idsBuilder.append(users.get(i).getId());
        }
        return idsBuilder.toString();
    }

    public static String userIdsListToCsvIds(RVArrayAdapter<User> users) {
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < users.getItemCount(); i++) {
            if (i != 0) {
                idsBuilder.append(",");
            }
            idsBuilder.append(users.getItem(i).getId());
        }
        return idsBuilder.toString();
    }

    public static String userIdsListToCsvIds(ArrayAdapter<User> users) {
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < users.getCount(); i++) {
            if (i != 0) {
                idsBuilder.append(",");
            }
            idsBuilder.append(users.getItem(i).getId());
        }
        return idsBuilder.toString();
    }

    public static float convertPixelsToDp(float px) {
        // densityDpi / 160 is the scale factor, so at 480 dpi, 100 px gives 33.33, which is
        // rounded to 33. The metrics come from Resources.getSystem(), not from an activity's
        // resources.
        float dp = px/(Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
        return Math.round(dp);
    }

    public static float convertDpToPixel(float dp) {
        float px = dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f);
        return Math.round(px);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        // Empty input, as judged by StringUtils.isEmpty, yields null rather than empty styled
        // text. The single-argument Html.fromHtml is deprecated, which is why the warning is
        // suppressed.
        if (StringUtils.isEmpty(html)) {
            return null;
        }

        return Html.fromHtml(html);
    }

    public static String buildProfessionalsCacheKey(Request request) {
        // Appends the start, duration and frequencyId parameters to the URL, so requests to the
        // same URL that differ in any of them get different keys.
        return request.getRequestUrl()
                + "start:" + request.getParam("start")
                + "duration" + request.getParam("duration")
                + "fid" + request.getParam("frequencyId");
    }

}
