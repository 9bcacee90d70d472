/*
 * Drives the professional's calendar screen through adding, listing, editing and deleting
 * unavailability entries against the test server, checking both the list under the calendar and
 * what the server stores. The fields caldroid and lvBookings are set inside the test once the
 * screen is built. The helpers rows, openEntry and addUnavailability use these fields, so they can
 * only run after that setup. Each helper selects a day by calling the calendar's listener
 * directly, as a tap on a date would.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.zalmevia.iemand.utils.Constants;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CalendarTest extends ServerTest {

    /**
     * The calendar fragment's listener; calling onSelectDate on it selects a day without touching
     * the grid.
     */
    private CaldroidListener caldroid;
    /**
     * The list under the calendar. rows reads from position 1 onward and openEntry taps position
     * 1, so position 0 is never counted as an entry.
     */
    private ListView lvBookings;

    @Test
    public void professionalAddsUpdatesAndDeletesUnavailability() throws Exception {
        String proEmail = uniqueEmail();
        long proId = register(proEmail, PASSWORD, false, "1234AB");
        String clientEmail = uniqueEmail();
        long clientId = register(clientEmail, PASSWORD, true, "1234AB");
        String clientToken = login(clientEmail);
        // Days are taken at midnight, so selecting one of them picks the whole day. The booking
        // below is placed on the same day as bookingDay.
        long bookingDay = time(2, 0);
        long oneOffDay = time(3, 0);
        long weeklyDay = time(4, 0);
        long bookingId = order(clientToken, clientId, proId, day(2), 1);
        String proToken = signIn(proEmail, PASSWORD);
        accept(proToken, proId, bookingId);

        ActivityController<CalendarActivity> controller = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity calendar = controller.get();
        caldroid = ((CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.flCaldroidContainer)).getCaldroidListener();
        lvBookings = calendar.findViewById(R.id.lvBookings);
        View btnAvailability = calendar.findViewById(R.id.btnAvailability);
        waitFor(() -> btnAvailability.getVisibility() == View.VISIBLE);
        assertTrue(rows(bookingDay).startsWith("[Test Client"));
        // The text that an all-day entry shows: the template filled with 08:00, an empty middle
        // and 19:30.
        String allDay = calendar.getString(R.string.booking_template, "08:00", "", "19:30");

        // A one-off and a weekly unavailability, each over the whole day.
        addUnavailability(calendar, oneOffDay, "Dentist", false);
        addUnavailability(calendar, weeklyDay, "Course", true);
        JSONArray stored = api("GET", "account/availability", proToken).getJSONArray("notAvailableCalendars");
        // One one-off entry plus 52 weekly ones.
        assertEquals(1 + 52, stored.length());
        assertEquals("Dentist", stored.getJSONObject(0).getString("title"));
        // Entries come back in order of start. Index 0 is the one-off on day 3 at 08:00, index 1
        // the first weekly on day 4, and index 2 the next weekly a week later on day 11.
        assertEquals(Constants.SERVER_TIME_FORMAT.format(time(3, 8)), stored.getJSONObject(0).getString("start"));
        assertEquals(Constants.SERVER_TIME_FORMAT.format(time(11, 8)), stored.getJSONObject(2).getString("start"));

        // Back on the calendar, the selected day without bookings lists its new entry.
        controller.pause().resume();
        waitFor(() -> lvBookings.getCount() == 2);
        waitFor(() -> rows(oneOffDay).equals("[Dentist" + allDay + "]"));
        assertEquals("[Course" + allDay + "]", rows(time(11, 0)));

        // Editing the one-off entry renames it; deleting a weekly entry removes the whole series.
        openEntry(calendar, oneOffDay);
        Activity edit = openNext(calendar);
        ((EditText) edit.findViewById(R.id.etTitle)).setText("Doctor");
        edit.findViewById(R.id.btnEdit).performClick();
        waitFor(edit::isFinishing);
        openEntry(calendar, weeklyDay);
        Activity delete = openNext(calendar);
        delete.findViewById(R.id.btnDelete).performClick();
        waitFor(delete::isFinishing);
        stored = api("GET", "account/availability", proToken).getJSONArray("notAvailableCalendars");
        // Deleting one weekly entry removed the whole series, so only the renamed one-off is left
        // of the 53.
        assertEquals(1, stored.length());
        assertEquals("Doctor", stored.getJSONObject(0).getString("title"));

        controller.pause().resume();
        waitFor(() -> rows(oneOffDay).equals("[Doctor" + allDay + "]"));
        // "[]" means the day lists nothing from position 1 onward.
        assertEquals("[]", rows(weeklyDay));
    }

    /** The hour of the day so many days from today, in the device's time zone. */
    private static long time(int days, int hour) {
        // The minutes, seconds and milliseconds are cleared, so time(3, 8) is 08:00 exactly three
        // days from today.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private void addUnavailability(CalendarActivity calendar, long day, String title, boolean weekly) {
        caldroid.onSelectDate(new Date(day), null);
        calendar.findViewById(R.id.btnAvailability).performClick();
        // The screen is turned once, which recreates it, before it is filled in.
        Activity screen = Robolectric.buildActivity(NewAvailabilityActivity.class, next(calendar)).setup().recreate().get();
        ((EditText) screen.findViewById(R.id.etTitle)).setText(title);
        if (weekly) {
            screen.findViewById(R.id.llRecursive).performClick();
        }
        screen.findViewById(R.id.llAllDay).performClick();
        screen.findViewById(R.id.btnAvailability).performClick();
        waitFor(screen::isFinishing);
    }

    private void openEntry(CalendarActivity calendar, long day) {
        caldroid.onSelectDate(new Date(day), null);
        lvBookings.performItemClick(null, 1, 0);
    }

    /** Selects the day as a tap on the calendar would and returns the texts of the listed entries. */
    private String rows(long day) {
        caldroid.onSelectDate(new Date(day), null);
        StringBuilder rows = new StringBuilder("[");
        for (int i = 1; i < lvBookings.getCount(); i++) {
            // Each row's texts are joined, with a bar between rows and none before the first.
            rows.append(i > 1 ? "|" : "").append(texts(lvBookings.getAdapter().getView(i, null, lvBookings)));
        }
        return rows.append(']').toString();
    }
}
