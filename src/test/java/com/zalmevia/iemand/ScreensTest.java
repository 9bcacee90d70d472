/*
 * Robolectric tests that register accounts on the backend through ServerTest's helpers, sign one
 * in, and take each activity to resumed, checking that it stays open and holds the listed view ids
 * plus the AbsActivity frame. openEveryScreen orders a booking straight through the API, runs the
 * wizard start screen until prices are stored, then opens the dashboard as host. Screens that need
 * extras are opened from the intent that the app's own static starters send from host. The order
 * of calls matters: the details screen stores the booking and the other party before the
 * conversation and review screens run, and the clean request draft is saved before the wizard
 * screens open. Every controller is kept and torn down after each test.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalmevia.iemand.model.CleanRequest;
import com.zalmevia.iemand.utils.CleanRequestManager;
import com.zalmevia.iemand.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen of the manifest opens, with the extras it needs, for a signed-in client and for a
 * signed-in professional, and holds the views its code looks up; the side menu opens its screens.
 */
public class ScreensTest extends ServerTest {

    /** The frame of every AbsActivity screen. */
    private static final int[] ABS_IDS = {R.id.abs_root, R.id.content, R.id.appBar, R.id.toolbar, R.id.btnLeft,
            R.id.btnRight, R.id.ivLogo, R.id.tvTitle, R.id.pbHeaderProgress, R.id.rlMenu, R.id.tvMessageCounter,
            R.id.tvMenuDashboard, R.id.tvMenuCalendar, R.id.tvMenuInbox, R.id.tvMenuProfile, R.id.tvMenuSettings,
            R.id.tvMenuNewBooking, R.id.tvMenuLogout};

    /**
     * Each controller that screen builds is listed before its setup runs, so that closeScreens can
     * take it down even when a later assertion fails.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * The dashboard that openEveryScreen opens; started calls the app's starters on it, so it must
     * be set before the first started call.
     */
    private Activity host;

    /**
     * JUnit runs this before the superclass's forgetPreferences, so the screens are gone before
     * that method waits on loader threads and clears the preferences.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyScreenOpensForAClient() {
        // The flag only picks which account signs in; both the client and the professional are
        // registered either way.
        openEveryScreen(true);
    }

    @Test
    public void everyScreenOpensForAProfessional() {
        openEveryScreen(false);
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() {
        String email = uniqueEmail();
        register(email, PASSWORD, true, "1234AB");
        signIn(email, PASSWORD);
        // Settings hosts the menu here because its own menu entry must start nothing.
        Activity settings = screen(intent(SettingsActivity.class));
        settings.findViewById(R.id.btnLeft).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlMenu).getVisibility());

        Object[][] entries = {{R.id.tvMenuDashboard, DashboardActivity.class}, {R.id.tvMenuCalendar, CalendarActivity.class},
                {R.id.tvMenuInbox, InboxActivity.class}, {R.id.tvMenuProfile, EditProfileActivity.class},
                {R.id.tvMenuNewBooking, WizardFrequencyActivity.class}};
        for (Object[] entry : entries) {
            settings.findViewById((Integer) entry[0]).performClick();
            // next pops the latest started intent from the shadow, so each click is checked on its
            // own; screen then opens the target to check its views.
            Intent intent = next(settings);
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            screen(intent);
        }
        // the entry of the screen that is open starts nothing
        settings.findViewById(R.id.tvMenuSettings).performClick();
        assertNull(next(settings));

        settings.findViewById(R.id.tvMenuLogout).performClick();
        assertEquals(SplashActivity.class.getName(), next(settings).getComponent().getClassName());
        // me clears the DAO session before reading the user, so null here means that logout
        // removed the stored user.
        assertNull(me());
    }

    private void openEveryScreen(boolean client) {
        String clientEmail = uniqueEmail();
        String proEmail = uniqueEmail();
        long clientId = register(clientEmail, PASSWORD, true, "1234AB");
        long proId = register(proEmail, PASSWORD, false, "1234AC");
        // This token exists only for the direct API call; the device stays signed out until
        // signIn.
        String clientToken = login(clientEmail);
        // The start is two days ahead at 10:00, with seconds not reset; run at Monday 15:42:17, it
        // gives Wednesday 10:00:17.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        final long bookingId = api("POST", "booking/order", clientToken, "userId", clientId, "frequencyId", 1, "minutes", 180,
                "start", Constants.SERVER_TIME_FORMAT.format(start.getTime()), "professionalSelected", proId)
                .optJSONObject("booking").optLong("id");
        // a new install starts at the wizard, which stores the prices; then the user signs in
        screen(intent(WizardStartActivity.class), R.id.etPostcode);
        // waitFor idles the main looper every 10 ms and fails after 20 seconds if fewer than three
        // prices are stored.
        waitFor(() -> App.get().getDaoSession().getPriceDao().count() >= 3);
        signIn(client ? clientEmail : proEmail, PASSWORD);
        // The other party is the professional when the client signs in, and the client otherwise.
        final long otherId = client ? proId : clientId;

        host = screen(intent(DashboardActivity.class), R.id.lvDashboard, R.id.pbLoading);
        // The new booking entry in the menu shows only for a client.
        assertEquals(client ? View.VISIBLE : View.GONE, host.findViewById(R.id.tvMenuNewBooking).getVisibility());

        final Activity details = screen(started(h -> BookingDetailsActivity.start(h, bookingId)), R.id.tvName, R.id.tvDateTime,
                R.id.tvAddress, R.id.tvPrice, R.id.llProfessionalActions, R.id.llClientActions, R.id.btnReplace, R.id.btnMessage,
                R.id.pbLoading);
        // Waiting for the name means the booking has loaded and been stored, which the next two
        // screens depend on.
        waitFor(() -> ((TextView) details.findViewById(R.id.tvName)).length() > 0);
        // Only the action row of the signed-in side is checked for visibility.
        assertEquals(View.VISIBLE, details.findViewById(client ? R.id.llClientActions : R.id.llProfessionalActions).getVisibility());

        // these two need the booking and the other party stored by the details screen
        screen(started(h -> ConversationActivity.startNewConversation(h, otherId)), R.id.rvMessages, R.id.etMessage, R.id.pbLoading);
        screen(started(h -> AddReviewActivity.start(h, bookingId, 1)), R.id.ratingBar, R.id.etReview, R.id.tvNote);
        screen(started(h -> ReplaceCleanerStep1Activity.start(h, ReplaceCleanerStep1Activity.REPLACE_CLEANER, false, bookingId, -1)),
                R.id.radioGroup, R.id.rb1, R.id.rb2, R.id.etReason, R.id.tvOptions);
        screen(intent(UserProfileActivity.class).putExtra(UserProfileActivity.INTENT_EXTRA_USER_ID, proId),
                R.id.lvReviews, R.id.pbLoading, R.id.ivImage, R.id.tvName, R.id.tvReviewCount, R.id.tvDescription, R.id.ratingBar);
        screen(started(ReviewsActivity::start), R.id.viewPager, R.id.tvMyReviews, R.id.tvSentReviews);
        screen(intent(InboxActivity.class), R.id.rvConversations, R.id.pbLoading);
        screen(intent(CalendarActivity.class), R.id.lvBookings, R.id.flCaldroidContainer, R.id.pbLoading);
        // Today's date is passed under CalendarActivity's key, which NewAvailabilityActivity
        // reads.
        screen(intent(NewAvailabilityActivity.class).putExtra(CalendarActivity.AVAILABILITY_DATE, new Date()),
                R.id.tvDate, R.id.etTitle, R.id.etTimeFrom, R.id.etTimeTill, R.id.ivCheckMark, R.id.btnAvailability);
        screen(intent(AvailabilityActivity.class));
        screen(intent(MyHouseActivity.class));
        screen(intent(SettingsActivity.class), R.id.llPassword, R.id.llNotifications);
        screen(intent(ChangePasswordActivity.class), R.id.etPassword, R.id.etNewPassword, R.id.etNewPasswordRepeat);
        screen(intent(NotificationsActivity.class), R.id.llSettings, R.id.btnSave);
        screen(intent(EditProfileActivity.class), R.id.etEmail, R.id.ivPhotoPreview, R.id.tvVogFile, R.id.pbLoading);
        screen(intent(SelectBankActivity.class), R.id.spBanks, R.id.tvPleaseWait, R.id.llBankType);
        // the payment return link goes back to the screen that asked for the payment
        Activity finish = screen(intent(FinishVerificationActivity.class));
        // This screen finishes while opening, which is why screen skips its finishing check.
        assertTrue(finish.isFinishing());
        assertEquals(SelectBankActivity.class.getName(), next(finish).getComponent().getClassName());
        screen(intent(LoginActivity.class), R.id.etEmail, R.id.etPassword, R.id.tvNoAccount);
        screen(intent(ResetPasswordActivity.class), R.id.etEmail);
        screen(intent(SelectUserTypeActivity.class), R.id.btnClient, R.id.btnPro);

        // The wizard start from the dashboard sets up the current draft, which the following lines
        // fill.
        screen(started(WizardFrequencyActivity::startFromDashboard), R.id.tvOneTime, R.id.tvWeekly, R.id.tvTwoWeeke);
        CleanRequest draft = CleanRequestManager.getInstance().getCurrentRequest();
        // The draft gets price 1, the booking's start, a duration of 3 and the client postcode;
        // after save, the later wizard screens find a complete request.
        draft.setPrice_id(1L);
        draft.setTime(start.getTimeInMillis());
        draft.setDuration(3);
        draft.setPostcode("1234AB");
        CleanRequestManager.getInstance().save();
        screen(started(RegisterActivity::startForPro), R.id.tilPassword, R.id.tilConfirmPassword, R.id.ivPhotoPreview);
        screen(intent(WizardDateActivity.class), R.id.wheelDate, R.id.wheelHour, R.id.wheelMinutes, R.id.tvButtonPrice);
        screen(intent(WizardDurationActivity.class), R.id.etDuration, R.id.tvButtonPrice);
        screen(intent(WizardOptionsActivity.class), R.id.etNote, R.id.cbBookingForSomeone, R.id.pbLoading, R.id.tvButtonPrice);
        screen(intent(BookingAddressActivity.class), R.id.etPostcode, R.id.etStreet, R.id.tvButtonPrice);
        screen(intent(WizardProfessionalsActivity.class), R.id.viewPager, R.id.pbLoading, R.id.tvButtonPrice);
        screen(intent(WizardOverviewActivity.class), R.id.spBanks, R.id.tvPleaseWait, R.id.llSelectBanck, R.id.pbPriceLoading,
                R.id.tvButtonPrice);
        screen(intent(WizardFinishedActivity.class));

        // what the screens loaded on opening reaches them too
        for (int i = 0; i < 3; i++) {
            // Three rounds of a 500 ms sleep and an idle of the looper give about 1.5 seconds for
            // loads started by the open screens to answer and run their callbacks before teardown.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An explicit intent on the Robolectric application for the given activity class.
     */
    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The intent that the app's own starter builds, from the dashboard. */
    private Intent started(Consumer<Activity> starter) {
        // If the starter starts nothing on host, next returns null and screen fails on the missing
        // component.
        starter.accept(host);
        return next(host);
    }

    /** Opens the screen to resumed and checks the views that its code looks up. */
    private Activity screen(Intent intent, int... ids) {
        ActivityController<? extends Activity> controller;
        try {
            // The class comes from the intent's component, so intents from started need no class
            // of their own.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        opened.add(controller);
        // setup runs create, start, post-create, resume and makes the activity visible.
        Activity activity = controller.setup().get();
        String name = activity.getClass().getSimpleName();
        if (!(activity instanceof FinishVerificationActivity)) {
            assertFalse(name + " closed", activity.isFinishing());
        }
        for (int id : ids) {
            // The entry name makes the failure readable, as in "SettingsActivity lacks
            // llPassword".
            assertNotNull(name + " lacks " + activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        // Only AbsActivity subclasses must hold the shared frame ids.
        if (activity instanceof AbsActivity) {
            for (int id : ABS_IDS) {
                assertNotNull(name + " lacks " + activity.getResources().getResourceEntryName(id), activity.findViewById(id));
            }
        }
        return activity;
    }
}
