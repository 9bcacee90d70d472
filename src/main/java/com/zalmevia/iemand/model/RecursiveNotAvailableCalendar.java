package com.zalmevia.iemand.model;

/**
 * The recurring series a NotAvailableCalendar belongs to. Not stored: only its id is kept, on the
 * calendar.
 */
public class RecursiveNotAvailableCalendar {

    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
