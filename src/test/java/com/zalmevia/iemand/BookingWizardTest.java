/*
 * Walks the cleaning wizard screen by screen as a user would, with taps, typed text and wheel
 * turns, against the test server, and then checks what the server received in its last booking
 * order or payment request. toProfessionals drives the shared path from the start screen to the
 * professionals step and taps next there, so each caller carries on from whichever screen that tap
 * starts. openStart, pick and tap are the small input helpers below it, and assertStep checks the
 * header bar that marks each step out of nine. Further tests cover the start screen's postcode
 * check, the date step's limits, the saved draft after a restart and the route through payment.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.model.Price;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.utils.CleanRequestManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.skynetsoftware.dataloader.Cache;
import org.skynetsoftware.dataloader.MemCache;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Books cleanings through the wizard's own screens, from the post code to the finished screen,
 * against the backend replacement.
 */
public class BookingWizardTest extends ServerTest {

    @Test
    public void paidClientBooksACleaningWithADiscountCode() throws Exception {
        String proEmail = uniqueEmail();
        long professional = register(proEmail, PASSWORD, false, "1234AC");
        long client = signInClient(true);
        // The client reviewed an earlier cleaning of this professional.
        String clientToken = login(me().getEmail());
        // An accepted booking three days in the past, reviewed with a rating of 4, gives this
        // professional an ended cleaning and a review before the search.
        long ended = order(clientToken, client, professional, day(-3), 1);
        accept(login(proEmail), professional, ended);
        api("POST", "review/add", clientToken, "userId", client, "bookingId", ended, "professionalId", professional,
                "rating", 4, "reviewText", "Goed");

        // Because the booking is not for someone else, the professionals step's next button leads
        // straight to the overview, which is step 7.
        Activity overview = openNext(toProfessionals("Please bring a ladder", false));
        assertEquals(WizardOverviewActivity.class, overview.getClass());
        assertStep(overview, 7);

        // A second search, past the cache, keeps the names: the profile shows the professional's once.
        Cache.getInstance(MemCache.class).flushCache();
        Activity again = open(WizardProfessionalsActivity.class);
        ViewPager pager = again.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter().getCount() > 0);
        // The adapter's items are searched for the registered professional, and that page's view
        // is clicked, as a tap on the card would be.
        List<User> found = ((WizardProfessionalsActivity.ProfessionalsAdapter) pager.getAdapter()).getItems();
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i).getId() == professional) {
                ((View) pager.getAdapter().instantiateItem(pager, i)).performClick();
            }
        }
        assertEquals("Test Cleaner", text(openNext(again), R.id.tvName));
        // The signed-in user's own name must be unchanged after a search that loaded other users'
        // data.
        assertEquals("Test Client", me().getFullName());

        TextView price = overview.findViewById(R.id.tvDurationPrice);
        // Prices are matched on their text with a decimal comma, as the screen shows them. The
        // wait covers the price being fetched after the overview opens.
        waitFor(() -> price.getText().toString().contains("49,88"));
        // An unknown code shows the server's message and keeps the price.
        ((EditText) overview.findViewById(R.id.etDiscountCode)).setText("WRONG");
        overview.findViewById(R.id.btnSubmitDiscount).performClick();
        waitFor(() -> "This discount code is unknown.".equals(ShadowToast.getTextOfLatestToast()));
        // The submit button is enabled again once the code request has finished, so the price is
        // checked only after any answer could have changed it.
        waitFor(() -> overview.findViewById(R.id.btnSubmitDiscount).isEnabled());
        assertTrue(price.getText().toString().contains("49,88"));
        EditText code = overview.findViewById(R.id.etDiscountCode);
        code.setText("WELKOM10");
        overview.findViewById(R.id.btnSubmitDiscount).performClick();
        waitFor(() -> price.getText().toString().contains("44,90"));
        // Editing a submitted code drops it, and with it the discount.
        code.setText("WELKOM1");
        waitFor(() -> price.getText().toString().contains("49,88"));
        code.setText("WELKOM10");
        overview.findViewById(R.id.btnSubmitDiscount).performClick();
        waitFor(() -> price.getText().toString().contains("44,90"));

        overview.findViewById(R.id.btnNext).performClick();
        // The booking order is sent asynchronously, so the finished screen is waited for rather
        // than read at once.
        assertEquals(WizardFinishedActivity.class, awaitNext(overview).getClass());

        Map<String, String> order = server.lastBookingOrder;
        assertEquals(String.valueOf(client), order.get("userId"));
        // A frequency id of 1 must go with the one-time choice made in toProfessionals.
        assertEquals("1", order.get("frequencyId"));
        // The duration of 2,5 hours picked in toProfessionals is sent as minutes: 2.5 × 60 = 150.
        assertEquals("150", order.get("minutes"));
        assertEquals("Please bring a ladder", order.get("remarks"));
        assertEquals("WELKOM10", order.get("code"));
        // professionalSelected is a comma-separated list of ids, so it is split and searched
        // rather than compared whole.
        assertTrue(Arrays.asList(order.get("professionalSelected").split(",")).contains(String.valueOf(professional)));
        Calendar start = Calendar.getInstance();
        // The start carries a zone offset, and parsing it into a local calendar lets the hour and
        // minute be compared with the 10:30 set on the wheels.
        start.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(order.get("start")));
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        // The start must lie more than two days ahead: 2 × 24 × 3600 × 1000 = 172,800,000 ms.
        assertTrue(start.getTimeInMillis() > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
    }

    @Test
    public void bookingForSomeoneElseSendsTheirAddress() {
        register(uniqueEmail(), PASSWORD, false, "1234AB");
        signInClient(true);

        // With the box for booking for someone else ticked, the professionals step leads to the
        // address screen instead of the overview.
        Activity address = openNext(toProfessionals("", true));
        assertEquals(BookingAddressActivity.class, address.getClass());
        ((EditText) address.findViewById(R.id.etFirstName)).setText("Anna");
        ((EditText) address.findViewById(R.id.etLastName)).setText("Jansen");
        ((EditText) address.findViewById(R.id.etPostcode)).setText("1234AC");
        ((EditText) address.findViewById(R.id.etMobileNumber)).setText("0687654321");
        ((EditText) address.findViewById(R.id.etHouseNumber)).setText("2");
        // The lookup fills street and city from the server's address file.
        waitFor(() -> "Kerkweg".equals(text(address, R.id.etStreet)) && "Voorbeeldorp".equals(text(address, R.id.etCity)));
        address.findViewById(R.id.btnNext).performClick();

        Activity overview = openNext(address);
        assertEquals(WizardOverviewActivity.class, overview.getClass());
        overview.findViewById(R.id.btnNext).performClick();
        assertEquals(WizardFinishedActivity.class, awaitNext(overview).getClass());

        Map<String, String> order = server.lastBookingOrder;
        assertEquals("1234AC", order.get("postalCodeReceiver"));
        // The receiver's address is sent as the house number followed by the street.
        assertEquals("2 Kerkweg", order.get("addressReceiver"));
        assertEquals("Voorbeeldorp", order.get("cityReceiver"));
        assertEquals("Anna Jansen", order.get("nameReceiver"));
    }

    @Test
    public void unpaidClientIsSentToPaymentVerificationAndStaysUnpaid() throws Exception {
        register(uniqueEmail(), PASSWORD, false, "1234AB");
        long client = signInClient(false);
        // The last order is kept from before the run, so the equality check later proves that an
        // unpaid client sends no booking order.
        Map<String, String> orderBefore = server.lastBookingOrder;

        Activity overview = openNext(toProfessionals("", false));
        overview.findViewById(R.id.btnNext).performClick();
        // Starting the payment is asynchronous, so the test waits until some screen has been
        // started.
        waitFor(() -> shadowOf(overview).peekNextStartedActivity() != null);

        Intent payment = next(overview);
        // The payment page opens as a view intent on a link, outside the app's own screens.
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        assertTrue(payment.getDataString().contains("payment/"));
        Map<String, String> request = server.paymentRequests.get(server.paymentRequests.size() - 1);
        assertEquals(String.valueOf(client), request.get("userId"));
        assertEquals("IDEAL", request.get("paymentMethod"));
        // Opening the payment page alone must not mark the client as paid.
        assertFalse(me().getPaymentInfo());
        assertEquals(orderBefore, server.lastBookingOrder);

        // The payment page sends the browser to the return link, which the app takes back to the overview.
        HttpURLConnection page = (HttpURLConnection) new URL(payment.getDataString()).openConnection();
        // Redirects are not followed, so the Location header of the first answer, the return link,
        // can be read.
        page.setInstanceFollowRedirects(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // The package manager resolves the return link as the system would, which checks that the
        // manifest routes it to FinishVerificationActivity.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(FinishVerificationActivity.class.getName(), handler.activityInfo.name);
        Activity finish = open(FinishVerificationActivity.class, link);
        assertEquals(WizardOverviewActivity.class.getName(), next(finish).getComponent().getClassName());
    }

    @Test
    public void pricesLoadAndTheDraftSurvivesARestart() {
        WizardStartActivity start = openStart();
        // Opening the start screen stores the fetched prices in the local database, and exactly
        // three are expected.
        List<Price> prices = App.get().getDaoSession().getPriceDao().loadAll();
        assertEquals(3, prices.size());
        assertEquals(19.95f, prices.get(0).getPrice(), 0.001f);

        ((EditText) start.findViewById(R.id.etPostcode)).setText("1234AB");
        start.findViewById(R.id.btnMake).performClick();
        Activity frequency = openNext(start);
        frequency.findViewById(R.id.flWeekly).performClick();

        ((App) RuntimeEnvironment.getApplication()).onCreate();
        CleanRequest draft = App.get().getDaoSession().getCleanRequestDao().load(1L);
        assertEquals("1234AB", draft.getPostcode());
        assertEquals("Weekly", draft.getPrice().getEng());
        // The price count must stay at three after the restart, so prices are not stored twice.
        assertEquals(3, App.get().getDaoSession().getPriceDao().count());
    }

    @Test
    public void startScreenRefusesAnInvalidPostCode() {
        WizardStartActivity start = openStart();
        EditText postcode = start.findViewById(R.id.etPostcode);
        // Each invalid postcode must set the field's error and start no screen.
        for (String invalid : new String[]{"1234 ABC", "AB1234"}) {
            postcode.setText(invalid);
            start.findViewById(R.id.btnMake).performClick();
            assertEquals(start.getString(R.string.invalid_postcode), String.valueOf(postcode.getError()));
            assertNull(next(start));
        }
    }

    @Test
    public void dateStepRefusesAPastDateAndATimeOutOfRange() {
        CleanRequestManager.getInstance().newRequest();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 10);
        // The draft's time is set to yesterday at 10:00, so the date step opens on a past date and
        // must refuse it.
        CleanRequestManager.getInstance().getCurrentRequest().setTime(yesterday.getTimeInMillis());

        Activity date = open(WizardDateActivity.class);
        date.findViewById(R.id.btnNext).performClick();
        assertEquals(date.getString(R.string.date_is_in_past), ShadowToast.getTextOfLatestToast());
        assertNull(next(date));

        // The minute wheel is set first, then the date and then the hour, so the hour of 20 is the
        // change that triggers the range check.
        pick(date, R.id.wheelMinutes, 30);
        pick(date, R.id.wheelDate, 1);
        pick(date, R.id.wheelHour, 20);
        assertEquals("", text(date, R.id.etTime));
        assertEquals(date.getString(R.string.time_not_in_range),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        date.findViewById(R.id.btnNext).performClick();
        assertNull(next(date));

        pick(date, R.id.wheelHour, 19);
        // Position 19 on the hour wheel, with the minute at position 30, shows as 19:30 and is
        // accepted.
        assertEquals("19:30", text(date, R.id.etTime));
        date.findViewById(R.id.btnNext).performClick();
        assertEquals(WizardDurationActivity.class.getName(), next(date).getComponent().getClassName());

        // Opened for a result, the step hands the chosen time back and closes.
        ActivityController<WizardDateActivity> forResult = Robolectric.buildActivity(WizardDateActivity.class);
        shadowOf(forResult.get()).setCallingActivity(new ComponentName(date, WizardOverviewActivity.class));
        Activity again = forResult.setup().get();
        pick(again, R.id.wheelMinutes, 30);
        pick(again, R.id.wheelDate, 2);
        pick(again, R.id.wheelHour, 9);
        again.findViewById(R.id.btnNext).performClick();
        // When opened for a result, the step starts no next screen and instead finishes with
        // RESULT_OK and the chosen time in its extra.
        assertNull(next(again));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(shadowOf(again).getResultIntent().getLongExtra(WizardDateActivity.INTENT_EXTRA_TIME, 0));
        assertEquals(9, chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, chosen.get(Calendar.MINUTE));
    }

    /** Registers a client in the 12xx area, paid or not, and signs it in. Returns its id. */
    private static long signInClient(boolean paid) {
        String email = uniqueEmail();
        long id = register(email, PASSWORD, true, "1234AB");
        // The paid state is set straight on the test server rather than through the app.
        Payments.setPaid(server, id, paid);
        signIn(email, PASSWORD);
        return id;
    }

    /** Opens the wizard start and waits until its prices have loaded. */
    private static WizardStartActivity openStart() {
        WizardStartActivity start = open(WizardStartActivity.class);
        // Right after the start screen opens, its latest dialog is the price loader, and its
        // closing marks the prices as loaded.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertNotNull(loader);
        waitFor(() -> !loader.isShowing());
        return start;
    }

    /**
     * Goes from the start screen through frequency (one-time), date, duration (2,5 hours)
     * (10:30) and options, to the professionals step, and taps its next button.
     */
    private static Activity toProfessionals(String note, boolean forSomeone) {
        WizardStartActivity start = openStart();
        ((EditText) start.findViewById(R.id.etPostcode)).setText("1234AB");
        start.findViewById(R.id.btnMake).performClick();

        Activity frequency = openNext(start);
        assertStep(frequency, 2);
        frequency.findViewById(R.id.flOneTime).performClick();

        Activity date = openNext(frequency);
        assertStep(date, 3);
        pick(date, R.id.wheelDate, 1);
        pick(date, R.id.wheelMinutes, 30);
        pick(date, R.id.wheelHour, 10);
        date.findViewById(R.id.btnNext).performClick();

        Activity duration = openNext(date);
        assertStep(duration, 4);
        // A tap on the duration field opens a list of hours. Its first item must read 2,5 hours,
        // which the next lines choose.
        tap(duration.findViewById(R.id.etDuration), 5);
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(duration.getString(R.string.n_hours, "2,5"), hours.getListView().getItemAtPosition(0).toString());
        hours.getListView().performItemClick(null, 0, 0);
        duration.findViewById(R.id.btnNext).performClick();

        Activity options = openNext(duration);
        assertStep(options, 5);
        ((EditText) options.findViewById(R.id.etNote)).setText(note);
        ((CheckBox) options.findViewById(R.id.cbBookingForSomeone)).setChecked(forSomeone);
        options.findViewById(R.id.btnNext).performClick();

        Activity professionals = awaitNext(options);
        assertEquals(WizardProfessionalsActivity.class, professionals.getClass());
        assertStep(professionals, 6);
        ViewPager pager = professionals.findViewById(R.id.viewPager);
        // The next tap waits until the list holds professionals and the price button is enabled.
        // Without this wait the tap could come before the step is ready.
        waitFor(() -> pager.getAdapter().getCount() > 0 && professionals.findViewById(R.id.tvButtonPrice).isEnabled());
        professionals.findViewById(R.id.btnNext).performClick();
        return professionals;
    }

    private static void assertStep(Activity activity, int step) {
        // The header bar must be visible and hold this step out of a maximum of nine.
        ProgressBar bar = ((AbsActivity) activity).getHeaderProgressBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(9, bar.getMax());
        assertEquals(step, bar.getProgress());
    }

    /** Waits for the screen that the activity starts and opens it. */
    private static Activity awaitNext(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return openNext(activity);
    }

    /** Turns a wheel to the position as a user would: from the row above, a tap below the middle. */
    private static void pick(Activity activity, int wheelId, int position) {
        WheelPicker wheel = activity.findViewById(wheelId);
        // The wheel is placed one row before the target. A tap one pixel above its bottom edge
        // lands below the middle, which moves it down one row onto the target. For example, target
        // 30 is placed at 29 and the tap brings it to 30.
        wheel.setSelectedItemPosition(position - 1);
        tap(wheel, wheel.getHeight() - 1);
        assertEquals(position, wheel.getCurrentItemPosition());
    }

    private static void tap(View view, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place, five pixels from the left edge, make one
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }
}
