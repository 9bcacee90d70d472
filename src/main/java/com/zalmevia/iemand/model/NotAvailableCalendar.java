package com.zalmevia.iemand.model;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "NOT_AVAILABLE_CALENDAR".
 */
public class NotAvailableCalendar {

    private Long id;
    private String start;
    private String end;
    private String title;
    private Long recursiveNotAvailableCalendar_id;


    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public NotAvailableCalendar() {
    }

    public NotAvailableCalendar(Long id, String start, String end, String title, Long recursiveNotAvailableCalendar_id) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.title = title;
        this.recursiveNotAvailableCalendar_id = recursiveNotAvailableCalendar_id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getRecursiveNotAvailableCalendar_id() {
        return recursiveNotAvailableCalendar_id;
    }

    public void setRecursiveNotAvailableCalendar_id(Long recursiveNotAvailableCalendar_id) {
        this.recursiveNotAvailableCalendar_id = recursiveNotAvailableCalendar_id;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
