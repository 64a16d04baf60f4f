package com.obvalin.model;

/**
 * One day cell of the month calendar. Month is zero-based, as in {@link java.util.Calendar}.
 */
public class DateItem {

    private int day;
    private int month;
    private int year;

    public DateItem(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    /**
     * A padding cell from the month before or after, which knows only its day number.
     */
    public static DateItem create(int day) {
        return new DateItem(day, -1, -1);
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
