/*
 * Builds the dashboard list from several independent GET loads that start on each resume. These
 * load the bookings filtered to pending and accepted, either the average rating (type 0) or the
 * pending reviews, and the unread message count. Each load has its own listener that keeps the
 * last result and passes it to onLoaded when loading ends. onLoaded stores the result in a field
 * and rebuilds every row from all fields, except the unread count, which only updates the menu
 * counter. Because the loads finish in any order, the list can be rebuilt several times, each time
 * from whatever has arrived so far.
 */
package com.zalmevia.iemand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalmevia.iemand.adapter.DashboardAdapter;
import com.zalmevia.iemand.bus.RefreshMessageCounterEvent;
import com.zalmevia.iemand.model.Booking;
import com.zalmevia.iemand.model.DashboardItem;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.NetworkDataProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.snet.Request;

/**
 * First screen of a signed-in user. Its rows are built from the user's bookings, the bookings
 * waiting for a review (clients), the average rating (professionals) and the payment info. It
 * also keeps the menu's unread counter current.
 */
public class DashboardActivity extends AbsActivity implements AdapterView.OnItemClickListener {

    /**
     * Passed to AddReviewActivity.start when a pending-review row is tapped.
     */
    private static final int REQUEST_CODE_ADD_REVIEW = 1001;

    private DashboardAdapter mDashboardAdapter;
    private ProgressBar pbLoading;

    /**
     * The last loaded results; fillDashboard treats a null list as empty, and averageRating stays
     * 0 until a rating arrives.
     */
    private List<Booking> bookings;
    private List<Booking> reviewsPending;
    private int averageRating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        pbLoading = findViewByIdC(R.id.pbLoading);

        ListView lvDashboard = findViewByIdC(R.id.lvDashboard);
        mDashboardAdapter = new DashboardAdapter(new WeakReference<Context>(this), new ArrayList<DashboardItem>());
        lvDashboard.setAdapter(mDashboardAdapter);
        lvDashboard.setOnItemClickListener(this);

        // Registration lets refreshMessageCounter receive events until onDestroy unregisters,
        // including while the screen is in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything is loaded again on each resume, so an answered, cancelled or reviewed booking
        // shows on return.
        load(NetworkDataProvider.REQUEST_CODE_BOOKINGS, "booking/overview", new String[]{"pending", "accepted"});
        // Type 0 is the professional side, as in fillDashboard, so only one of the two review
        // loads runs.
        if (User.get().getType() == 0) {
            load(NetworkDataProvider.REQUEST_CODE_AVERAGE_RATING, "review/average");
        } else {
            load(NetworkDataProvider.REQUEST_CODE_PENDING_NOTIFICATIONS, "review/pending");
        }
        load(NetworkDataProvider.REQUEST_CODE_UNREAD_MESSAGES_COUNT, "message/conversations");
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread, where load and its listener touch the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshMessageCounter(RefreshMessageCounterEvent event) {
        load(NetworkDataProvider.REQUEST_CODE_UNREAD_MESSAGES_COUNT, "message/conversations");
    }

    /**
     * Sends one GET request for the current user. A String[] in optParams filters the bookings by
     * status.
     */
    private <T> void load(final int requestCode, String urlPart, Object... optParams) {
        // Every dashboard load is a GET for the current user, with urlPart selecting the endpoint.
        IemandRequest request = new IemandRequest(null, Request.Method.GET, true);
        request.addUrlPart(urlPart);
        request.addParam("userId", User.get().getId());

        DataLoader<T> loader = new AndroidDataLoader<>();
        // optParams go to the provider unchanged; for bookings they are the status filter
        // {"pending", "accepted"}.
        loader.addProvider(new NetworkDataProvider<T>(request, requestCode, true, this, optParams));
        loader.setListener(new DataLoader.LoadListener<T>() {
            // Holds this load's last result; it stays null if onDataLoaded is never called.
            private T data;

            @Override
            public void onLoadStarted() {
                // Only the bookings load shows the spinner, and onLoaded hides it for the same
                // code, so it stays up until the bookings finish even if the other loads finish
                // first.
                if (requestCode == NetworkDataProvider.REQUEST_CODE_BOOKINGS) {
                    pbLoading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDataLoaded(DataLoader.Result<T> result) {
                data = result.data;
            }

            @Override
            public void onLoadingFinished(int status) {
                // The parsers give no result for an empty list, so a missing result reads as
                // none.
                onLoaded(requestCode, data);
            }
        });
        loader.loadData();
    }

    /**
     * Casts the result according to the request code, so each code's provider must parse into the
     * type cast here: a booking list, or an Integer for the rating and the count.
     */
    private void onLoaded(int requestCode, Object data) {
        switch (requestCode) {
            case NetworkDataProvider.REQUEST_CODE_BOOKINGS:
                pbLoading.setVisibility(View.GONE);
                bookings = (List<Booking>) data;
                break;
            case NetworkDataProvider.REQUEST_CODE_PENDING_NOTIFICATIONS:
                reviewsPending = (List<Booking>) data;
                break;
            case NetworkDataProvider.REQUEST_CODE_AVERAGE_RATING:
                averageRating = data == null ? 0 : (Integer) data;
                break;
            case NetworkDataProvider.REQUEST_CODE_UNREAD_MESSAGES_COUNT:
                // Returns early because the count does not change any row, so no rebuild is
                // needed.
                setMessageCounter(data == null ? 0 : (Integer) data);
                return;
        }
        // The whole list is rebuilt after each bookings, review or rating result.
        fillDashboard();
    }

    /**
     * Payment prompt and review prompts first, then the pending bookings (requests for a
     * professional), the open bookings, and the rating (professional) or new-booking button
     * (client) above the calendar link.
     */
    private void fillDashboard() {
        boolean professional = User.get().getType() == 0;
        List<DashboardItem> items = new ArrayList<>();

        // The payment prompt row (type 6) appears only while the user has no payment info.
        if (!User.get().getPaymentInfo()) {
            items.add(new DashboardItem(6));
        }
        if (reviewsPending != null) {
            for (Booking booking : reviewsPending) {
                items.add(new DashboardItem(5, booking));
            }
        }

        // Every booking that is not "pending" goes into the accepted list; with the status filter
        // of onResume these are the accepted bookings.
        List<Booking> pending = new ArrayList<>();
        List<Booking> accepted = new ArrayList<>();
        if (bookings != null) {
            for (Booking booking : bookings) {
                if ("pending".equals(booking.getStatus())) {
                    pending.add(booking);
                } else {
                    accepted.add(booking);
                }
            }
        }
        // The pending header is added only when there are pending bookings. For example, two
        // pending and no accepted bookings give the header, two type-2 rows, the open-bookings
        // header, one type-7 row, the rating or type-8 row, and a type-4 row.
        if (!pending.isEmpty()) {
            items.add(new DashboardItem(getString(professional ? R.string.dashboard_booking_requests : R.string.dashboard_pending_bookings)));
            for (Booking booking : pending) {
                items.add(new DashboardItem(2, booking));
            }
        }
        // The open-bookings header is always present, with a type-7 row under it when nothing is
        // accepted.
        items.add(new DashboardItem(getString(R.string.dashboard_open_bookings)));
        if (accepted.isEmpty()) {
            items.add(new DashboardItem(7));
        }
        for (Booking booking : accepted) {
            items.add(new DashboardItem(1, booking));
        }

        if (professional) {
            // Carries the loaded average, or 0 before any rating has arrived.
            items.add(new DashboardItem(3, averageRating));
        } else {
            items.add(new DashboardItem(8));
        }
        items.add(new DashboardItem(4));

        // Clearing first replaces the rows instead of appending to them on each rebuild.
        mDashboardAdapter.clear();
        mDashboardAdapter.addAll(items);
        mDashboardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Booking rows (types 1 and 2) open the details, type 5 opens the review screen and type 6
        // opens bank selection; every other type ignores the tap.
        DashboardItem item = mDashboardAdapter.getItem(position);
        switch (item.getViewType()) {
            case 1:
            case 2:
                BookingDetailsActivity.start(this, item.getBooking().getId());
                break;
            case 5:
                AddReviewActivity.start(this, item.getBooking().getId(), REQUEST_CODE_ADD_REVIEW);
                break;
            case 6:
                startActivity(new Intent(this, SelectBankActivity.class));
                break;
        }
    }

    @Override
    public void onLeftButtonPressed(View v) {
        showMenu();
    }

    @Override
    protected int getLeftButtonIcon() {
        return R.drawable.hamburger;
    }

    @Override
    protected int getSelectedMenuId() {
        return R.id.tvMenuDashboard;
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DashboardActivity.class));
    }
}
