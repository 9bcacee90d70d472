/*
 * Checks the dashboard list built from server data for a client and for a professional, and the
 * notification settings round trip. Each dashboard test first creates bookings, acceptances,
 * messages or reviews through the API with a second account's token, then loads the prices, opens
 * the screen and polls until the adapter's row view types form the expected sequence. types turns
 * the adapter into that sequence. clickEnabledRows taps each row that can be tapped and records
 * the screen and booking id that row starts. The settings test turns two checkboxes off, saves,
 * and reads the values back both from the server and from a newly opened screen.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevia.iemand.adapter.DashboardAdapter;
import com.zalmevia.iemand.bus.RefreshMessageCounterEvent;
import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.widget.RatingBar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Payments;

import static org.junit.Assert.assertEquals;

/**
 * The dashboard of a signed-in client and professional, built from what other devices did on the
 * server, and the notification settings screen.
 */
public class DashboardTest extends ServerTest {

    @Test
    public void clientDashboardShowsServerRowsAndOpensThem() {
        String proEmail = uniqueEmail();
        long pro = register(proEmail, PASSWORD, false, "5611AA");
        String proToken = login(proEmail);
        String email = uniqueEmail();
        long client = register(email, PASSWORD, true, "5611AB");
        String token = signIn(email, PASSWORD);
        // The ended and open bookings are accepted below, while the one named pending is left
        // unanswered.
        long ended = order(token, client, pro, day(-2), 1);
        long open = order(token, client, pro, day(3), 1);
        long pending = order(token, client, pro, day(4), 1);
        accept(proToken, pro, ended);
        accept(proToken, pro, open);
        // A message from the professional makes the client's unread counter expected at 1.
        api("POST", "message/sendMessage", proToken, "receiverId", client, "messagetext", "Hallo");
        // Prices are loaded before the screen opens, so booking rows have the frequency names they
        // show.
        loadPrices();

        DashboardActivity dashboard = open(DashboardActivity.class);
        ListView list = dashboard.findViewById(R.id.lvDashboard);
        DashboardAdapter adapter = (DashboardAdapter) list.getAdapter();
        // Payment prompt (unpaid), review prompt, pending bookings, accepted bookings, new booking, calendar.
        waitFor(() -> types(adapter).equals("6 5 0 2 0 1 1 8 4"));
        View pendingRow = adapter.getView(3, null, list);
        assertEquals(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(39.9f),
                ((TextView) pendingRow.findViewById(R.id.tvPrice)).getText().toString());
        // The bank screen gets no booking id extra, so it records the default of -1.
        assertEquals(Arrays.asList("SelectBankActivity -1", "AddReviewActivity " + ended,
                "BookingDetailsActivity " + pending, "BookingDetailsActivity " + ended, "BookingDetailsActivity " + open),
                clickEnabledRows(dashboard, list));

        TextView counter = dashboard.findViewById(R.id.tvMessageCounter);
        waitFor(() -> "1".contentEquals(counter.getText()) && counter.getVisibility() == View.VISIBLE);
        api("POST", "message/sendMessage", proToken, "receiverId", client, "messagetext", "Nog een");
        // Posting the event asks the dashboard to count again. Without it the second message would
        // not reach the counter.
        EventBus.getDefault().post(new RefreshMessageCounterEvent());
        waitFor(() -> "2".contentEquals(counter.getText()));
    }

    @Test
    public void professionalDashboardShowsRequestsBookingsAndRating() {
        String email = uniqueEmail();
        long pro = register(email, PASSWORD, false, "5622AA");
        // The professional is marked paid on the server, so no payment prompt row is expected.
        Payments.setPaid(server, pro, true);
        String clientEmail = uniqueEmail();
        long client = register(clientEmail, PASSWORD, true, "5622AB");
        String clientToken = login(clientEmail);
        String proToken = signIn(email, PASSWORD);
        long ended = order(clientToken, client, pro, day(-3), 1);
        long open = order(clientToken, client, pro, day(2), 1);
        long request = order(clientToken, client, pro, day(5), 1);
        accept(proToken, pro, ended);
        accept(proToken, pro, open);
        api("POST", "review/add", clientToken, "userId", client, "bookingId", ended, "professionalId", pro,
                "rating", 4, "reviewText", "Goed");
        loadPrices();

        DashboardActivity dashboard = open(DashboardActivity.class);
        ListView list = dashboard.findViewById(R.id.lvDashboard);
        DashboardAdapter adapter = (DashboardAdapter) list.getAdapter();
        // Paid, so no payment row; requests, open bookings, rating, calendar.
        waitFor(() -> types(adapter).equals("0 2 0 1 1 3 4") && adapter.getItem(5).getRating() == 4);
        assertEquals(dashboard.getString(R.string.dashboard_booking_requests), adapter.getItem(0).getTitle());
        View requestRow = adapter.getView(1, null, list);
        assertEquals("Test Client", ((TextView) requestRow.findViewById(R.id.tvName)).getText().toString());
        assertEquals(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(25f),
                ((TextView) requestRow.findViewById(R.id.tvPrice)).getText().toString());
        View ratingRow = adapter.getView(5, null, list);
        assertEquals(4, ((RatingBar) ratingRow.findViewById(R.id.ratingBar)).getRating());
        assertEquals(Arrays.asList("BookingDetailsActivity " + request, "BookingDetailsActivity " + ended,
                "BookingDetailsActivity " + open), clickEnabledRows(dashboard, list));
        // The rating row is missing from the tapped list rows, but a click on its own view opens
        // the reviews screen.
        ratingRow.performClick();
        assertEquals(ReviewsActivity.class.getName(), next(dashboard).getComponent().getClassName());
    }

    @Test
    public void notificationSettingsComeBackAsSaved() {
        String token = signInNew(true);
        NotificationsActivity screen = open(NotificationsActivity.class);
        Button save = screen.findViewById(R.id.btnSave);
        waitFor(save::isEnabled);
        List<String> off = Arrays.asList("emailGeneral", "notificationMessages");
        // Each checkbox is found by a tag equal to its setting's key.
        for (String key : off) {
            ((CheckBox) screen.findViewById(R.id.llSettings).findViewWithTag(key)).setChecked(false);
        }
        save.performClick();
        waitFor(screen::isFinishing);

        JSONObject settings = api("GET", "account/settings", token, "userId", me().getId()).optJSONObject("settings");
        NotificationsActivity again = open(NotificationsActivity.class);
        waitFor(again.findViewById(R.id.btnSave)::isEnabled);
        for (String key : Arrays.asList("emailGeneral", "emailReminders", "emailUpdates", "notificationMessages",
                "notificationUpdates", "notificationPaymentReceived")) {
            // Every key other than the two turned off must be true, both on the server and on the
            // reopened screen. The key is the failure message.
            assertEquals(key, !off.contains(key), settings.optBoolean(key));
            assertEquals(key, !off.contains(key), ((CheckBox) again.findViewById(R.id.llSettings).findViewWithTag(key)).isChecked());
        }
    }

    private static String types(DashboardAdapter adapter) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.append(i > 0 ? " " : "").append(adapter.getItem(i).getViewType());
        }
        return types.toString();
    }

    /** Taps every row that the list lets the user tap; returns the screen and booking id each opened. */
    private static List<String> clickEnabledRows(DashboardActivity dashboard, ListView list) {
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only rows the adapter reports as enabled are tapped, so headers and the rating row
            // are skipped.
            if (list.getAdapter().isEnabled(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent intent = next(dashboard);
                // The greedy pattern strips everything up to the last dot, so ".DashboardActivity"
                // becomes "DashboardActivity".
                String name = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
                // The review screen reads its own extra key and every other screen the details
                // key. A missing extra gives -1.
                long id = intent.getLongExtra(name.startsWith("Add") ? AddReviewActivity.INTENT_EXTRA_BOOKING_ID
                        : BookingDetailsActivity.INTENT_EXTRA_BOOKING_ID, -1);
                opened.add(name + " " + id);
            }
        }
        return opened;
    }

    /** The frequency names that booking rows show, fetched as the account's sync does. */
    private static void loadPrices() {
        Price.loadPrices();
        // The wait ends once at least three prices are in the local database.
        waitFor(() -> App.get().getDaoSession().getPriceDao().count() >= 3);
    }
}
