/*
 * Shows one booking and lets either side act on it. The booking id comes from the starting intent.
 * Each resume runs a DataLoader with a network provider and then a database provider for that id,
 * and each non-null result both fills the views and becomes the booking that the click handlers
 * act on. Accept and decline go out as POST requests through RequestManager. This activity stays
 * registered as a response handler from onCreate to onDestroy, so onResponse reloads after an
 * accept and closes the screen after a decline, posting a RefreshEvent in both cases.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevia.iemand.bus.RefreshEvent;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.BookingDao;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.DatabaseDataProvider;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.Constants;
import com.zalmevia.iemand.utils.LocaleManager;
import com.zalmevia.iemand.utils.Utils;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.NumberFormat;

import org.greenrobot.eventbus.EventBus;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

/**
 * Shows one booking, loaded from the network with the local database as fallback. A professional
 * accepts or declines a pending booking; a client asks for another cleaner or cancels. Either
 * side can message the other, and the address opens in a map.
 */
public class BookingDetailsActivity extends AbsActivity implements DataLoader.LoadListener<Booking>, ResponseHandler {

    /**
     * Also put by MyFirebaseMessagingService for booking notifications.
     */
    public static final String INTENT_EXTRA_BOOKING_ID = "booking_id";

    /**
     * Taken from the intent extra; it is -1 when the extra is missing, and is sent as is in every
     * request.
     */
    private long bookingId;
    /**
     * Null until the first non-null load result arrives; onClick ignores every tap while it is
     * null, and getAddress reads it.
     */
    private Booking booking;

    private ProgressBar pbLoading;
    private TextView tvName;
    private TextView tvDateTime;
    private TextView tvAddress;
    private TextView tvPrice;
    private View llProfessionalActions;
    private View llClientActions;
    private View btnReplace;
    private View btnMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);

        // -1 is the fallback when the starting intent carries no booking id.
        bookingId = getIntent().getLongExtra(INTENT_EXTRA_BOOKING_ID, -1);

        pbLoading = findViewByIdC(R.id.pbLoading);
        tvName = findViewByIdC(R.id.tvName);
        tvDateTime = findViewByIdC(R.id.tvDateTime);
        tvAddress = findViewByIdC(R.id.tvAddress);
        tvPrice = findViewByIdC(R.id.tvPrice);
        llProfessionalActions = findViewById(R.id.llProfessionalActions);
        llClientActions = findViewById(R.id.llClientActions);
        btnReplace = findViewById(R.id.btnReplace);
        btnMessage = findViewById(R.id.btnMessage);

        // Registered here and removed only in onDestroy, so answers to sendAnswer reach onResponse
        // even while another screen is on top.
        RequestManager.getInstance().addResponseHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on each resume, so a replacement or cancellation shows on return.
        load();
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance().removeResponseHandler(this);
        super.onDestroy();
    }

    /**
     * Builds a GET booking/details request with the user and booking ids. The network provider is
     * added before a database query on the same id, and both use REQUEST_CODE_BOOKING_DETAILS, so
     * results from either end in onDataLoaded.
     */
    private void load() {
        IemandRequest request = new IemandRequest(null, Request.Method.GET, true);
        request.addUrlPart("booking/details");
        request.addParam("userId", User.get().getId());
        request.addParam("bookingId", bookingId);
        // The empty array passes no extra parse parameters, unlike the dashboard's status filter.
        NetworkDataProvider<Booking> networkProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_BOOKING_DETAILS, this, new Object[0]);

        QueryBuilder<Booking> queryBuilder = App.get().getDaoSession().getBookingDao().queryBuilder();
        // Matching on the primary key, the query yields at most one booking.
        queryBuilder.where(BookingDao.Properties.Id.eq(bookingId));
        DatabaseDataProvider<Booking, Booking> databaseProvider = new DatabaseDataProvider<>(NetworkDataProvider.REQUEST_CODE_BOOKING_DETAILS, queryBuilder);

        DataLoader<Booking> loader = new AndroidDataLoader<>();
        loader.addProvider(networkProvider);
        loader.addProvider(databaseProvider);
        loader.setListener(this);
        loader.loadData();
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    /**
     * A null result leaves the booking and the views as they were, so a reload without data keeps
     * showing the last booking.
     */
    @Override
    public void onDataLoaded(DataLoader.Result<Booking> result) {
        if (result.data != null) {
            setView(result.data);
        }
    }

    @Override
    public void onLoadingFinished(int status) {
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Stores the booking for onClick and getAddress. A user of type 0 counts as the professional
     * side.
     */
    private void setView(Booking booking) {
        this.booking = booking;
        User otherUser = booking.getOtherUser();
        String status = booking.getStatus();
        boolean professional = User.get().getType() == 0;

        // A booking with no other user shows an empty name.
        tvName.setText(otherUser == null ? null : otherUser.getFullName());
        // The date and the time both come from the start value, each in Booking's own format. The
        // third value is derived from the start and the total hours by
        // Utils.getDurationHourFromTime.
        tvDateTime.setText(getString(R.string.booking_template, DateUtils.formatDateString(Booking.DATE_FORMAT, booking.getStart()), DateUtils.formatDateString(Booking.TIME_FORMAT, booking.getStart()), Utils.getDurationHourFromTime(booking.getStart(), booking.getTotalHours())));
        tvAddress.setText(getAddress());
        // Formats the price as currency in LocaleManager's CURRENCY_LOCALE, whatever the device
        // locale is.
        tvPrice.setText(NumberFormat.getCurrencyInstance(LocaleManager.getInstance().CURRENCY_LOCALE).format(booking.getPrice()));

        // Only a pending booking can be answered, and only a pending or accepted one can be
        // replaced or cancelled.
        llProfessionalActions.setVisibility(professional && "pending".equals(status) ? View.VISIBLE : View.GONE);
        llClientActions.setVisibility(!professional && ("pending".equals(status) || "accepted".equals(status)) ? View.VISIBLE : View.GONE);
        // Both buttons act on the other user, so they are hidden when the booking has none.
        btnReplace.setVisibility(otherUser != null ? View.VISIBLE : View.GONE);
        btnMessage.setVisibility(otherUser != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the address as "street, postcode city". For example, address "A", postcode "P" and
     * city "C" give "A, P C". It reads the stored booking, so it needs setView to have run first.
     */
    private String getAddress() {
        return booking.getAddress() + ", " + booking.getPostcode() + " " + booking.getCity();
    }

    public void onClick(View v) {
        if (booking == null) {
            return;
        }
        // -1 means the booking is not part of a series.
        long bookingSeriesId = booking.getBookingSeriesId() == null ? -1 : booking.getBookingSeriesId();
        switch (v.getId()) {
            case R.id.btnAccept:
                sendAnswer("booking/accept", IemandRequestHandler.REQUEST_CODE_ACCEPT_BOOKING);
                break;
            case R.id.btnDecline:
                sendAnswer("booking/decline", IemandRequestHandler.REQUEST_CODE_DECLINE_BOOKING);
                break;
            case R.id.btnReplace:
                // The series flag is true only when the booking has a series id, and both ids are
                // passed so the next screen can act on either.
                ReplaceCleanerStep1Activity.start(this, ReplaceCleanerStep1Activity.REPLACE_CLEANER, bookingSeriesId != -1, bookingId, bookingSeriesId);
                break;
            case R.id.btnCancelBooking:
                ReplaceCleanerStep1Activity.start(this, ReplaceCleanerStep1Activity.CANCEL_BOOKING, bookingSeriesId != -1, bookingId, bookingSeriesId);
                break;
            case R.id.btnMessage:
                ConversationActivity.startNewConversation(this, booking.getOtherUser().getId());
                break;
            case R.id.tvName:
                UserProfileActivity.start(this, booking.getOtherUser());
                break;
            case R.id.tvAddress:
                // URI-encodes the full address, appends it to Constants.MAP_URL and opens it with
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MAP_URL + Uri.encode(getAddress()))));
                break;
        }
    }

    /**
     * Sends a POST with the user and booking ids. The request code chosen by the caller comes back
     * in onResponse, where it decides between reloading and closing.
     */
    private void sendAnswer(String urlPart, int requestCode) {
        Request request = new IemandRequest(new IemandRequestHandler(this), Request.Method.POST, true);
        request.addUrlPart(urlPart);
        request.addParam("userId", User.get().getId());
        request.addParam("bookingId", bookingId);
        RequestManager.getInstance().executeAsync(request, requestCode);
    }

    @Override
    public void onResponse(int requestCode, int status, ResponseParser response) {
        // Any status other than 0 leaves the screen unchanged, so nothing is refreshed or closed.
        if (status != 0) {
            return;
        }
        switch (requestCode) {
            case IemandRequestHandler.REQUEST_CODE_ACCEPT_BOOKING:
                // The calendar reloads its bookings on this event.
                EventBus.getDefault().post(new RefreshEvent());
                // Reloading picks up the new status, which hides the professional actions once the
                // booking is no longer pending.
                load();
                break;
            case IemandRequestHandler.REQUEST_CODE_DECLINE_BOOKING:
                // A declined booking goes to another professional, so it is no longer this
                // user's.
                EventBus.getDefault().post(new RefreshEvent());
                finish();
                break;
        }
    }

    /**
     * Opens the details for the given booking id through the same extra that onCreate reads.
     */
    public static void start(Activity activity, long bookingId) {
        activity.startActivity(new Intent(activity, BookingDetailsActivity.class).putExtra(INTENT_EXTRA_BOOKING_ID, bookingId));
    }
}
