/*
 * Shows a month calendar that marks booked days and lists the entries of the selected day, with a
 * button for adding availability. Bookings come through a DataLoader whose providers are an
 * in-memory cache and then a network request. Availability is fetched on each resume by a response
 * handler that lives only until the next pause. refresh() merges both maps into currentDates and
 * the color maps, which setCalendarDates hands to the Caldroid fragment. Selecting a day fills the
 * list adapter from currentDates, and a RefreshEvent on the bus reloads the bookings.
 */
package com.zalmevia.iemand;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.zalmevia.iemand.adapter.BookingAdapter;
import com.zalmevia.iemand.bus.RefreshEvent;
import com.zalmevia.iemand.model.BookingAvailability;
import com.zalmevia.iemand.model.NotAvailableCalendar;
import com.zalmevia.iemand.model.User;
import com.zalmevia.iemand.network.IemandRequest;
import com.zalmevia.iemand.network.IemandRequestHandler;
import com.zalmevia.iemand.network.NetworkDataProvider;
import com.zalmevia.iemand.utils.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.skynetsoftware.dataloader.AndroidDataLoader;
import org.skynetsoftware.dataloader.CacheDataProvider;
import org.skynetsoftware.dataloader.DataLoader;
import org.skynetsoftware.dataloader.MemCache;
import org.skynetsoftware.jutils.DateUtils;
import org.skynetsoftware.snet.Request;
import org.skynetsoftware.snet.RequestManager;
import org.skynetsoftware.snet.ResponseHandler;
import org.skynetsoftware.snet.ResponseParser;

public class CalendarActivity extends AbsActivity implements DataLoader.LoadListener<Map<Date, List<BookingAvailability>>>, AdapterView.OnItemClickListener {

    /**
     * Intent extra keys read by NewAvailabilityActivity; onItemClick sends them in edit mode and
     * newAvailability sends them in create mode.
     */
    public static final String AVAILABILITY_DATE = "availability_date";
    public static final String AVAILABILITY_EDIT = "availability_edit";
    public static final String AVAILABILITY_ID = "availability_id";

    private Button btnAvailability;

    private CaldroidFragment caldroidFragment;

    /**
     * selectedDate is the day last tapped, and null until the first tap; the availability handler
     * and newAvailability both depend on it.
     */
    private Date selectedDate;
    /**
     * Holds a marked day whose text color entry was removed while it was selected, so that entry
     * can be put back once another day is chosen.
     */
    private Date lastSelectedDate;
    /**
     * Compared in onChangeMonth so that only a change of year rebuilds the marks.
     */
    private int currentYear;

    private ProgressBar pbLoading;

    /**
     * Day-to-drawable and day-to-text-color maps, refilled by fillCurrentBooking and handed to
     * Caldroid by setCalendarDates.
     */
    private Map<Date, Drawable> caldroidSelectedDatesBackground = new HashMap<>();
    private Map<Date, Integer> caldroidSelectedDatesTextColors = new HashMap<>();
    /**
     * Merged per-day lists of bookings and availability that feed the list; it stays null until
     * the first refresh().
     */
    private Map<Date, List<BookingAvailability>> currentDates;

    /**
     * availabilityData comes from the resume request and bookingData from the DataLoader; either
     * may still be null when refresh() runs.
     */
    private Map<Date, List<BookingAvailability>> availabilityData;
    private Map<Date, List<BookingAvailability>> bookingData;
    DataLoader<Map<Date, List<BookingAvailability>>> dataLoader;

    private BookingAdapter mBookingAdapter;

    /** The availability handler of the current resume, removed again on pause. */
    private ResponseHandler availabilityHandler;

    private final CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            // Clears the old selection before setting the new one, so only one day is ever shown
            // as selected.
            caldroidFragment.clearSelectedDates();
            caldroidFragment.setSelectedDate(date);
            caldroidFragment.refreshView();
            selectedDate = date;

            // The list is emptied even when the day has no entries, so a day without data shows an
            // empty list.
            mBookingAdapter.clear();

            if (currentDates != null) {
                List<BookingAvailability> list = currentDates.get(date);

                if (list != null) {
                    mBookingAdapter.addAll(list);
                }
            }

            mBookingAdapter.notifyDataSetChanged();

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Caldroid counts months from 1 while Calendar.MONTH counts from 0, hence the -1. For
            // March, getMonth() is 3 and MONTH is 2, so the two match. Tapping a day of the
            // neighbouring month that shows in the grid moves the view to that month.
            if (caldroidFragment.getMonth() - 1 != c.get(Calendar.MONTH)) {
                caldroidFragment.moveToDate(date);
            }

            // For a marked day, its text color is removed so the selection style shows, and the
            // previously selected marked day gets its color back. Example: tap marked day A, then
            // marked day B, and A's color returns while B's is dropped. Tapping an unmarked day
            // restores A and clears lastSelectedDate.
            if (caldroidSelectedDatesTextColors.containsKey(date)) {
                caldroidSelectedDatesTextColors.remove(date);

                if (lastSelectedDate != null) {
                    caldroidSelectedDatesTextColors.put(lastSelectedDate, R.drawable.caldroid_cell_text_color_selected);
                }

                lastSelectedDate = date;
            } else if (lastSelectedDate != null) {
                if (selectedDate.getTime() != lastSelectedDate.getTime()) {
                    caldroidSelectedDatesTextColors.put(lastSelectedDate, R.drawable.caldroid_cell_text_color_selected);

                    lastSelectedDate = null;
                }
            }

            // Pushes the changed text color map to the fragment; without this, restored or removed
            // colors would not show.
            setCalendarDates();
        }

        @Override
        public void onChangeMonth(int month, int year) {
            // refresh() only rebuilds the marks from data already held and sends no request.
            if (currentYear != year) {
                currentYear = year;

                refresh();
            }
        }

        @Override
        public void onLongClickDate(Date date, View view) {

        }

        @Override
        public void onCaldroidViewCreated() {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Registered here for refresh(RefreshEvent) and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // The button stays hidden until onLoadingFinished shows it, and only for type 0 users.
        btnAvailability = findViewByIdC(R.id.btnAvailability);
        btnAvailability.setVisibility(View.GONE);

        if (User.get().getType() == 1) {
            btnAvailability.setVisibility(View.GONE);
        }

        ListView listView = findViewByIdC(R.id.lvBookings);
        // The header is added as not selectable and takes list position 0, which is why
        // onItemClick reads position - 1.
        listView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.layout_calendar_list_header, listView, false), null, false);

        // Init the calendar
        caldroidFragment = new CaldroidFragment();

        Bundle args = new Bundle();
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);

        args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidIemand);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

        // Dates Caldroid marks as disabled do not fire onSelectDate.
        args.putBoolean(CaldroidFragment.ENABLE_CLICK_ON_DISABLED_DATES, false);

        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(listener);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.flCaldroidContainer, caldroidFragment);
        t.commit();

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        mBookingAdapter = new BookingAdapter(this, new ArrayList<BookingAvailability>());
        listView.setAdapter(mBookingAdapter);

        dataLoader = new AndroidDataLoader<>();

        // Requests the current user's bookings with status accepted from booking/overview.
        IemandRequest request = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET, true);
        request.addUrlPart("booking/overview");
        request.addParam("status", "accepted");
        request.addParam("userId", User.get().getId());

        // The network provider also gets the status strings pending and accepted and the grouped
        // request code.
        NetworkDataProvider<Map<Date, List<BookingAvailability>>> networkDataProvider = new NetworkDataProvider<>(request, NetworkDataProvider.REQUEST_CODE_BOOKINGS_GROUPED, true, this, new String[]{"pending", "accepted"});
        // The cache key is the request URL plus ":grouped", so it is tied to the same userId and
        // status parameters.
        CacheDataProvider<Map<Date, List<BookingAvailability>>> cacheDataProvider = new CacheDataProvider<>(request.getRequestUrl() + ":grouped", MemCache.class);

        // The cache provider is listed before the network provider.
        List providers = new ArrayList<>();
        providers.add(cacheDataProvider);
        providers.add(networkDataProvider);

        dataLoader.setProviders(providers);
        dataLoader.setListener(this);
        // Results arrive through onLoadStarted, onDataLoaded and onLoadingFinished.
        dataLoader.loadData();

        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Availability is fetched on every resume so edits made in NewAvailabilityActivity show on
        // return. Only type 0 users send it, but the handler is registered for all, until the
        // next pause.
        IemandRequest requestAvailability = new IemandRequest(new IemandRequestHandler(this), Request.Method.GET, true);
        requestAvailability.addUrlPart("account/availability");
        requestAvailability.addParam("userId", User.get().getId());

        if (User.get().getType() == 0) {
            RequestManager.getInstance().executeAsync(requestAvailability, IemandRequestHandler.REQUEST_CODE_AVAILABILITY);
        }

        // A new handler is built on each resume and stored in the field, so onPause can remove
        // exactly this one.
        availabilityHandler = new ResponseHandler() {

            @Override
            public void onResponse(int requestCode, int status, ResponseParser response) {
                // Other request codes and non-zero status are ignored, and the handler stays
                // registered for them.
                if (status == 0 && requestCode == IemandRequestHandler.REQUEST_CODE_AVAILABILITY) {

                    if (response.getParseObject() != null) {

                        if (availabilityData != null) {
                            // The previous map is emptied before the new one replaces it.
                            availabilityData.clear();
                        }

                        availabilityData = (Map<Date, List<BookingAvailability>>) response.getParseObject();

                        // Rebuilds currentDates, so the block below reads the merged data.
                        refresh();

                        // Only refills the list when a day is selected; it reads currentDates,
                        // which refresh() has just rebuilt.
                        if (selectedDate != null) {
                            mBookingAdapter.clear();

                            if (currentDates != null) {
                                List<BookingAvailability> list = currentDates.get(selectedDate);
                                if (list != null) {
                                    mBookingAdapter.addAll(list);
                                }
                            }

                            mBookingAdapter.notifyDataSetChanged();
                        }
                    }

                    // The handler removes itself after its first matching response, even when that
                    // response carried no object.
                    RequestManager.getInstance().removeResponseHandler(this);
                }
            }
        };
        RequestManager.getInstance().addResponseHandler(availabilityHandler);
    }

    @Override
    protected void onPause() {
        // Removing the handler here stops a paused screen from reacting to availability responses;
        // onResume adds a fresh one.
        RequestManager.getInstance().removeResponseHandler(availabilityHandler);
        super.onPause();
    }

    @Override
    public void onLoadingFinished(int status) {
        // Shows the availability button only for type 0 users, the same users who send the
        // availability request.
        if (User.get().getType() == 0) {
            btnAvailability.setVisibility(View.VISIBLE);
        }

        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded(DataLoader.Result<Map<Date, List<BookingAvailability>>> result) {

        // A null result keeps the previous bookingData and leaves the calendar as it was.
        if (result.data != null) {
            bookingData = result.data;

            refresh();
        }

    }

    /**
     * Runs on the main thread and only reloads bookings; availability waits for the next resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshEvent refreshEvent) {
        dataLoader.loadData();
    }

    /**
     * Order matters: clearCalendar reads the old currentDates keys before fillCurrentBooking
     * replaces them. Otherwise days no longer in the data would keep their old background and
     * color.
     */
    private void refresh() {
        clearCalendar();
        fillCurrentBooking(bookingData, availabilityData, currentYear);
        setCalendarDates();
    }

    private void setCalendarDates() {
        caldroidFragment.setBackgroundDrawableForDates(caldroidSelectedDatesBackground);
        caldroidFragment.setTextColorForDates(caldroidSelectedDatesTextColors);

        caldroidFragment.refreshView();
    }

    /**
     * Builds currentDates from bookings and availability. It also refills
     * the background and text color maps. Either map may be null and is then skipped.
     */
    private void fillCurrentBooking(Map<Date, List<BookingAvailability>> bookings, Map<Date, List<BookingAvailability>> availability, int year) {
        Map<Date, List<BookingAvailability>> dates = new HashMap<>();

        // Both maps start empty, so the marks reflect only the maps passed in.
        caldroidSelectedDatesBackground.clear();
        caldroidSelectedDatesTextColors.clear();

        if (bookings != null) {
            for (Date day : bookings.keySet()) {

                List<BookingAvailability> values = bookings.get(day);
                // Each type 1 entry copies the day's whole list again, so a day with two type 1
                // entries is still stored once. For example, a day holding [type 1, type 2] keeps
                // both entries. A day holding only type 2 entries gets no list and no mark from
                // bookings.
                for (BookingAvailability bookingAvailability : values) {

                    List<BookingAvailability> v = new ArrayList<>();

                    // Type 1 entries mark the day with the booking background and store the whole
                    // day's list. Entries of other types store nothing, so they do not replace
                    // that list.
                    if (bookingAvailability.getType() == 1) {

                        caldroidSelectedDatesBackground.put(day, getResources().getDrawable(R.drawable.caldroid_date_booking));
                        caldroidSelectedDatesTextColors.put(day, R.drawable.caldroid_cell_text_color_selected);

                        v.addAll(bookings.get(day));

                        dates.put(day, v);
                    }
                }
            }
        }

        // Availability days are added unmarked. When a day already has a booking list, the booking
        // entries come first: bookings [b1] with availability [a1, a2] give [b1, a1, a2].
        if (availability != null) {
            for (Date day : availability.keySet()) {

                if (!dates.containsKey(day)) {
                    List<BookingAvailability> v = new ArrayList<>();
                    v.addAll(availability.get(day));

                    dates.put(day, v);
                } else {
                    List<BookingAvailability> combined = new ArrayList<>();
                    combined.addAll(dates.get(day));
                    combined.addAll(availability.get(day));
                    dates.put(day, combined);
                }
            }
        }

        currentDates = dates;
    }

    private void clearCalendar() {
        if (currentDates != null) {
            // Uses the keys of the current currentDates, so days marked in an earlier rebuild but
            // no longer present there are not cleared.
            ArrayList<Date> dates = new ArrayList(currentDates.keySet());
            caldroidFragment.clearBackgroundDrawableForDates(dates);
            caldroidFragment.clearTextColorForDates(dates);
        }
    }

    @Override
    public void onLoadStarted() {
        pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getSelectedMenuId() {
        return R.id.tvMenuCalendar;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A type 1 entry opens the booking details for its booking id.
        if (mBookingAdapter.getItem(position - 1).getType() == 1) {
            BookingDetailsActivity.start(this, mBookingAdapter.getItem(position - 1).getBooking().getId());
        }

        // A type 2 entry opens NewAvailabilityActivity in edit mode. Its date comes from parsing
        // the entry's start string with the server time format, and its id comes from the entry's
        // calendar.
        if (mBookingAdapter.getItem(position - 1).getType() == 2) {

            NotAvailableCalendar availableCalendar = mBookingAdapter.getItem(position - 1).getAvailableCalendar();

            Intent intent = new Intent(this, NewAvailabilityActivity.class);
            intent.putExtra(AVAILABILITY_DATE, new Date(DateUtils.parseDateString(Constants.SERVER_TIME_FORMAT, mBookingAdapter.getItem(position - 1).getAvailableCalendar().getStart())));
            intent.putExtra(AVAILABILITY_EDIT, true);
            intent.putExtra(AVAILABILITY_ID, availableCalendar.getId());

            startActivity(intent);
        }

    }

    /**
     * Does nothing until a day has been tapped, then opens NewAvailabilityActivity in create mode
     * for that day.
     */
    public void newAvailability(View view) {
        if (selectedDate != null) {
            Intent intent = new Intent(this, NewAvailabilityActivity.class);
            intent.putExtra(AVAILABILITY_DATE, selectedDate);
            intent.putExtra(AVAILABILITY_EDIT, false);

            startActivity(intent);

        }
    }

}
