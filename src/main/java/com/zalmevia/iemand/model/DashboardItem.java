package com.zalmevia.iemand.model;

/**
 * One row of the dashboard list. The view type (0..8) picks the row kind in DashboardAdapter: 0
 * title, 1 open booking, 2 booking request or pending booking, 3 reviews summary, 4 calendar, 5
 * write-a-review prompt, 6 payment verification, 7 no open bookings, 8 new booking.
 */
public class DashboardItem {

    private int viewType;
    private Booking booking;
    private String title;
    private int rating;

    public DashboardItem(int viewType) {
        this.viewType = viewType;
    }

    public DashboardItem(int viewType, Booking booking) {
        this(viewType);
        this.booking = booking;
    }

    public DashboardItem(int viewType, int rating) {
        this(viewType);
        this.rating = rating;
    }

    /**
     * A title row, type 0.
     */
    public DashboardItem(String title) {
        this(0);
        this.title = title;
    }

    public int getViewType() {
        return viewType;
    }

    public Booking getBooking() {
        return booking;
    }

    public String getTitle() {
        return title;
    }

    public int getRating() {
        return rating;
    }
}
