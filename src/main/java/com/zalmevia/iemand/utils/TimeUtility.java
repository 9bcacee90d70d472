/*
 * Turns millisecond timestamps into whole counts of minutes, hours, days, weeks and years by
 * truncating integer division, and builds a relative label from those counts. Two-argument
 * overloads measure finish minus start, while one-argument overloads convert a count of the next
 * smaller unit. getTime feeds the current time into that chain and picks a localized string
 * through App's resources. The Calendar helpers zero either the date part or the time-of-day part
 * in the device's default time zone.
 */
package com.zalmevia.iemand.utils;

import com.zalmevia.iemand.App;
import com.zalmevia.iemand.R;

import java.util.Calendar;

public class TimeUtility {

    /**
     * Whole minutes of finish minus start, truncated toward zero: 119,999 ms gives 1, and a finish
     * earlier than start gives a negative count.
     */
    public static int getMinutes(long start, long finish) {
        return (int)((finish - start)/1000L/60L);
    }

    public static int getMinutes(long timeMiliseconds) {
        return (int) (timeMiliseconds/1000L/60L);
    }

    private static int getHours(long start, long finish) {
        return getMinutes(start, finish)/60;
    }

    /**
     * Takes minutes, not milliseconds; each single-argument overload expects the next smaller
     * unit, which is why getTime chains them from minutes to hours to days.
     */
    public static int getHours(long timeMinutes) {
        return (int) (timeMinutes/60L);
    }

    private static int getDays(long start, long finish) {
        return getHours(start, finish)/24;
    }

    public static int getDays(long timeHours) {
        return (int) (timeHours/24L);
    }

    public static int getWeeks(long start, long finish) {
        return getDays(start, finish)/7;
    }

    public static int getWeeks(long timeDays) {
        return (int) (timeDays/7L);
    }

    /**
     * A year is counted as 365 days, so leap days are not adjusted for.
     */
    public static int getYears(long start, long finish) {
        return getDays(start, finish)/365;
    }

    public static int getYears(long timeDays) {
        return (int) (timeDays/365L);
    }

    /**
     * Relative label for a moment measured from now. Units cascade from minutes, e.g. 150 minutes
     * gives hour 2 and the hours string; 24 to 47 hours gives "tomorrow"; from 365 days the years
     * string is used.
     */
    public static String getTime(long timeMiliseconds) {
        // The later units are derived from this unclamped count, so for a past moment they are
        // zero or negative; the clamp below then sends every past moment to the minutes label with
        // 0.
        int minute = getMinutes(System.currentTimeMillis(), timeMiliseconds);
        int hour = getHours(minute);
        int day = getDays(hour);
        int week = getWeeks(day);
        int year = getYears(day);

        if (minute <= 0) {
            minute = 0;
        }

        if (minute < 60) {
            return App.get().getString(R.string._minutes, minute);
        } else if (hour < 24) {
            return App.get().getString(R.string._hours, hour);
        } else if (hour < 48) {
            return App.get().getString(R.string.tomorrow);
        } else if (day < 7) {
            return App.get().getString(R.string._days, day);
        } else if (year < 1) {
            return App.get().getString(R.string._weeks, week);
        }

        return App.get().getString(R.string._years, year);
    }

    public static long stripDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Keeps the time of day but moves the date to 1 January 1970 in the default time zone, so
        // two stripped values compare by clock time alone.
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    public static long stripTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static int getDaysBetween(long date, long appointmentDate) {
        // Divides by 86,400,000 ms and truncates, so moments 36 hours apart give 1, and a date
        // earlier than appointmentDate gives a negative count.
        return (int) ((date - appointmentDate) / (1000 * 60 * 60 * 24));
    }

}
