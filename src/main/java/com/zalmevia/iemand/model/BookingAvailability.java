/*
 * Wraps either a Booking or a NotAvailableCalendar so one list can hold both; the constructor used
 * fixes type.
 */
package com.zalmevia.iemand.model;

/**
 * One calendar row: a booking (type 1) or a time marked not available (type 2).
 */
public class BookingAvailability {

    /**
     * 1 means read getBooking, 2 means read getAvailableCalendar; the other reference stays null.
     */
    private final int type;
    private Booking booking;
    private NotAvailableCalendar availableCalendar;

    public BookingAvailability(Booking booking) {
        this.type = 1;
        this.booking = booking;
    }

    public BookingAvailability(NotAvailableCalendar availableCalendar) {
        this.type = 2;
        this.availableCalendar = availableCalendar;
    }

    public int getType() {
        return type;
    }

    public Booking getBooking() {
        return booking;
    }

    public NotAvailableCalendar getAvailableCalendar() {
        return availableCalendar;
    }
}
