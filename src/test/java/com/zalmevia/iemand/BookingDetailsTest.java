/*
 * Drives the booking details screen against the test server. Each test registers a professional
 * and a client, orders a booking through the API with a client token, then opens the screen for
 * that booking id as whichever side the app is signed in as. The details helper opens the screen
 * and blocks until the price text is filled, which the tests take as the sign that the booking has
 * loaded. After each tap, the tests poll the server through serverBooking or allCancelled until
 * the change shows. The replace and cancel flows share confirm and close, which must run in that
 * order: confirm fills step 1 and answers the step 2 dialog, and close waits for the step 3 dialog
 * that comes after the server call.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.utils.LocaleManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.skynetsoftware.jutils.DateUtils;

import java.text.NumberFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One booking's details, the professional's answers and the client's replace and cancel flows,
 * each checked on the server.
 */
public class BookingDetailsTest extends ServerTest {

    @Test
    public void professionalSeesDetailsAndAccepts() {
        String email = uniqueEmail();
        long pro = register(email, PASSWORD, false, "5633AA");
        String clientEmail = uniqueEmail();
        long client = register(clientEmail, PASSWORD, true, "5633AB");
        // The client acts only through its API token, while signIn below also signs the app in, so
        // the screen opens from the professional's side.
        String clientToken = login(clientEmail);
        signIn(email, PASSWORD);
        long start = day(5);
        long booking = order(clientToken, client, pro, start, 1);

        BookingDetailsActivity screen = details(booking);
        assertEquals("Test Client", text(screen, R.id.tvName));
        // The expected slot assumes the order helper books the chosen day from 10:00 to 12:00.
        assertEquals(DateUtils.formatDateString(Booking.DATE_FORMAT, start) + " 10:00 - 12:00", text(screen, R.id.tvDateTime));
        assertEquals("Dorpsstraat 1, 5633AB Amsterdam", text(screen, R.id.tvAddress));
        // The price is formatted with the app's currency locale, so the check does not depend on
        // the default locale of the machine running the test.
        assertEquals(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(25f),
                text(screen, R.id.tvPrice));
        // The client's action row must stay hidden for a professional; the reverse case is checked
        // in the replace test.
        assertEquals(View.GONE, screen.findViewById(R.id.llClientActions).getVisibility());

        screen.findViewById(R.id.btnAccept).performClick();
        // The professional's action row going away marks the end of the accept call, so the server
        // is asked only after the request has finished.
        waitFor(() -> screen.findViewById(R.id.llProfessionalActions).getVisibility() == View.GONE);
        assertEquals("accepted", serverBooking(clientToken, client, booking).optString("status"));
    }

    @Test
    public void professionalDeclinePassesBookingOn() {
        String email = uniqueEmail();
        long pro = register(email, PASSWORD, false, "5644AA");
        // A second professional with a postcode in the same area gives the decline somewhere to
        // pass the booking to.
        register(uniqueEmail(), PASSWORD, false, "5644AC");
        String clientEmail = uniqueEmail();
        long client = register(clientEmail, PASSWORD, true, "5644AB");
        String clientToken = login(clientEmail);
        signIn(email, PASSWORD);
        long booking = order(clientToken, client, pro, day(6), 1);

        BookingDetailsActivity screen = details(booking);
        screen.findViewById(R.id.btnDecline).performClick();
        // Declining closes the screen, so waiting for isFinishing is the sign that the decline
        // request has come back.
        waitFor(screen::isFinishing);
        JSONObject after = serverBooking(clientToken, client, booking);
        assertEquals("pending", after.optString("status"));
        // The booking stays pending but must now carry a professional other than the one who
        // declined.
        assertNotEquals(pro, after.optJSONObject("professional").optLong("id"));
    }

    @Test
    public void clientReplacesTheCleanerOfOneBookingOfASeries() {
        long pro = register(uniqueEmail(), PASSWORD, false, "5655AA");
        register(uniqueEmail(), PASSWORD, false, "5655AC");
        String email = uniqueEmail();
        long client = register(email, PASSWORD, true, "5655AB");
        String token = signIn(email, PASSWORD);
        // The last argument 2 makes the order a series, and the check at the end of this test
        // relies on the overview holding several bookings.
        long booking = order(token, client, pro, day(7), 2);

        BookingDetailsActivity screen = details(booking);
        assertEquals("Test Cleaner", text(screen, R.id.tvName));
        assertEquals(View.GONE, screen.findViewById(R.id.llProfessionalActions).getVisibility());
        // A tap on the name opens the professional's profile.
        screen.findViewById(R.id.tvName).performClick();
        // openNext launches the profile screen that the tap started, and the wait gives it time to
        // load the name from the server.
        Activity profile = openNext(screen);
        assertEquals(pro, profile.getIntent().getLongExtra(UserProfileActivity.INTENT_EXTRA_USER_ID, -1));
        waitFor(() -> "Test Cleaner".equals(text(profile, R.id.tvName)));

        screen.findViewById(R.id.btnReplace).performClick();
        // next hands back the started intent without launching it, so its type extra can be
        // checked before open builds the step 1 screen from it.
        Intent intent = next(screen);
        assertEquals(ReplaceCleanerStep1Activity.REPLACE_CLEANER, intent.getIntExtra(ReplaceCleanerStep1Activity.TYPE, -1));
        ReplaceCleanerStep1Activity step1 = open(ReplaceCleanerStep1Activity.class, intent);

        // Without a reason the confirmation does not open.
        step1.findViewById(R.id.btnReplaceCleaner).performClick();
        // Running the main looper's queue lets the toast and any fragment transaction posted by
        // the click happen before the checks read them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step1.getString(R.string.errorNeedReason), ShadowToast.getTextOfLatestToast());
        assertNull(step1.getSupportFragmentManager().findFragmentByTag("step2"));

        // "This booking only" is the first choice.
        confirm(step1);
        // The ids are compared as strings. The wait ends once the server shows a different
        // professional on this one booking.
        waitFor(() -> !serverBooking(token, client, booking).optJSONObject("professional").optString("id").equals(String.valueOf(pro)));
        assertEquals("pending", serverBooking(token, client, booking).optString("status"));
        close(step1);
        // The loop starts at 1 because it relies on the overview listing the replaced booking
        // first. Every later booking of the series must still carry the original professional.
        JSONArray bookings = api("GET", "booking/overview", token, "userId", client).optJSONArray("bookings");
        for (int i = 1; i < bookings.length(); i++) {
            assertEquals(pro, bookings.optJSONObject(i).optJSONObject("professional").optLong("id"));
        }
    }

    @Test
    public void clientCancelsWholeSeries() {
        long pro = register(uniqueEmail(), PASSWORD, false, "5666AA");
        String email = uniqueEmail();
        long client = register(email, PASSWORD, true, "5666AB");
        String token = signIn(email, PASSWORD);
        long booking = order(token, client, pro, day(8), 2);

        BookingDetailsActivity screen = details(booking);
        screen.findViewById(R.id.btnCancelBooking).performClick();
        Intent intent = next(screen);
        assertEquals(ReplaceCleanerStep1Activity.CANCEL_BOOKING, intent.getIntExtra(ReplaceCleanerStep1Activity.TYPE, -1));
        ReplaceCleanerStep1Activity step1 = open(ReplaceCleanerStep1Activity.class, intent);
        // The choice is checked to be enabled first, because a tap on a disabled view would do
        // nothing and the test would then wait until it timed out.
        assertTrue(step1.findViewById(R.id.rb2).isEnabled());
        step1.findViewById(R.id.rb2).performClick();

        confirm(step1);
        waitFor(() -> allCancelled(token, client));
        close(step1);
    }

    private static BookingDetailsActivity details(long booking) {
        BookingDetailsActivity screen = open(BookingDetailsActivity.class,
                new Intent(App.get(), BookingDetailsActivity.class).putExtra(BookingDetailsActivity.INTENT_EXTRA_BOOKING_ID, booking));
        // The price text is filled only after the booking has loaded, so a non-empty price means
        // the other fields can be read.
        waitFor(() -> text(screen, R.id.tvPrice).length() > 0);
        return screen;
    }

    private static JSONObject serverBooking(String token, long user, long booking) {
        return api("GET", "booking/details", token, "userId", user, "bookingId", booking).optJSONObject("booking");
    }

    /**
     * True only when every booking in the client's overview is cancelled and there are at least
     * two. The length check keeps an empty or single-entry overview from passing, since the loop
     * alone would accept zero bookings.
     */
    private static boolean allCancelled(String token, long client) {
        JSONArray bookings = api("GET", "booking/overview", token, "userId", client).optJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            if (!"cancelled".equals(bookings.optJSONObject(i).optString("status"))) {
                return false;
            }
        }
        return bookings.length() > 1;
    }

    /** Picks the first reason option, types a reason, taps the button and says yes in step 2. */
    private static void confirm(ReplaceCleanerStep1Activity step1) {
        step1.findViewById(R.id.tvOptions).performClick();
        // clickOnItem(0) picks the first reason in the list dialog that the options field opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) step1.findViewById(R.id.etReason)).setText("Andere tijd nodig");
        step1.findViewById(R.id.btnReplaceCleaner).performClick();
        // The looper is idled so that the step 2 dialog fragment is committed and can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment step2 = (DialogFragment) step1.getSupportFragmentManager().findFragmentByTag("step2");
        ((AlertDialog) step2.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the closing dialog of step 3 and taps its button, which ends the screen with RESULT_OK. */
    private static void close(ReplaceCleanerStep1Activity step1) {
        // Step 3 appears only after the server has answered, so it is polled for. The looper is
        // then idled so its dialog is shown before the button is looked up.
        waitFor(() -> step1.getSupportFragmentManager().findFragmentByTag("step3") != null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment step3 = (DialogFragment) step1.getSupportFragmentManager().findFragmentByTag("step3");
        // Step 3 must not be cancelable, so its button is the only way out of it.
        assertFalse(step3.isCancelable());
        ((AlertDialog) step3.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step1.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(step1).getResultCode());
    }
}
