package com.obvalin.model.availability;

/**
 * A date heading of the availability grid ("dd\nEEE") and whether that day is blocked.
 */
public class DateData {

    private String date;
    private boolean isDayBlocked;

    public DateData(String date, boolean isDayBlocked) {
        this.date = date;
        this.isDayBlocked = isDayBlocked;
    }

    public String getDate() {
        return date;
    }
}
