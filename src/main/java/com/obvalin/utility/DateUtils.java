package com.obvalin.utility;

import com.obvalin.appdata.Constants;
import com.obvalin.model.DateItem;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text of the server and of the screens: parsing, formatting, UTC and local time, and the
 * days, weeks and months the calendar and earnings screens walk through. Server text is read and
 * written in English; a locale is given only for what the agent reads.
 */
public class DateUtils {

    private static final String STANDARD = Constants.DateFormat.STANDARD_DATE_FORMAT;
    private static final String DAY = Constants.DateFormat.HISTORY_DATE_FORMAT;
    private static final String TZ = Constants.DateFormat.STANDARD_DATE_FORMAT_TZ;
    private static DateUtils instance;

    private DateUtils() {
    }

    public static DateUtils getInstance() {
        if (instance == null) instance = new DateUtils();
        return instance;
    }

    private static SimpleDateFormat format(String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale);
    }

    //region today
    /**
     * Now as "yyyy-MM-dd hh:mm aa", e.g. "2020-01-15 10:30 AM".
     */
    public String getTodaysDate() {
        return getTodaysDate(Constants.DateFormat.STANDARD_DATE_FORMAT_12);
    }

    public String getTodaysDate(String pattern) {
        return getTodaysDate(pattern, Locale.ENGLISH);
    }

    public String getTodaysDate(String pattern, Locale locale) {
        return getFormattedDate(new Date(), pattern, locale);
    }

    public int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The month, zero-based as in Calendar (January is 0).
     */
    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    /**
     * The month before the current one, zero-based: 11 in January.
     */
    public int getPreviousMonth() {
        return (getCurrentMonth() + 11) % 12;
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
    //endregion

    //region parse and format
    public String getFormattedDate(Date date, String pattern) {
        return getFormattedDate(date, pattern, Locale.ENGLISH);
    }

    public String getFormattedDate(Date date, String pattern, Locale locale) {
        return format(pattern, locale).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text as a date; null when it is neither.
     */
    public Date getDate(String date) {
        for (String pattern : new String[]{STANDARD, DAY}) {
            try {
                return format(pattern, Locale.ENGLISH).parse(date);
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * Server "yyyy-MM-dd HH:mm:ss" text in the given pattern; text that is not such a date (e.g.
     * "N/A") comes back as it is.
     */
    public String parseDateAs(String date, String outPattern) {
        return parseDateAs(date, STANDARD, outPattern, Locale.ENGLISH);
    }

    public String parseDateAs(String date, String outPattern, Locale locale) {
        return parseDateAs(date, STANDARD, outPattern, locale);
    }

    public String parseDateAs(String date, String inPattern, String outPattern) {
        return parseDateAs(date, inPattern, outPattern, Locale.ENGLISH);
    }

    public String parseDateAs(String date, String inPattern, String outPattern, Locale locale) {
        try {
            return format(outPattern, locale).format(format(inPattern, Locale.ENGLISH).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * "h:mm" of a day as 12-hour text, e.g. 13 and 0 give "01:00 PM".
     */
    public String getTimeIn12Hours(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        return getFormattedDate(calendar.getTime(), Constants.DateFormat.TIME_FORMAT_12);
    }
    //endregion

    //region UTC and local time
    /**
     * Local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" text as the same moment in UTC, in the same pattern.
     */
    public String convertToUTC(String localDate) {
        return convertZone(localDate, TZ, TimeZone.getDefault(), TZ, TimeZone.getTimeZone("UTC"));
    }

    /**
     * UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" text as local time, in the same pattern.
     */
    public String convertToLocal(String utcDate) {
        return convertToLocal(utcDate, TZ, TZ);
    }

    /**
     * UTC text in the given pattern as local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" text.
     */
    public String convertToLocal(String utcDate, String inPattern) {
        return convertToLocal(utcDate, inPattern, TZ);
    }

    public String convertToLocal(String utcDate, String inPattern, String outPattern) {
        return convertZone(utcDate, inPattern, TimeZone.getTimeZone("UTC"), outPattern, TimeZone.getDefault());
    }

    /**
     * Unreadable text comes back as it is.
     */
    private String convertZone(String date, String inPattern, TimeZone from, String outPattern, TimeZone to) {
        try {
            SimpleDateFormat in = format(inPattern, Locale.ENGLISH);
            in.setTimeZone(from);
            SimpleDateFormat out = format(outPattern, Locale.ENGLISH);
            out.setTimeZone(to);
            return out.format(in.parse(date));
        } catch (Exception e) {
            return date;
        }
    }
    //endregion

    //region days, weeks and months
    /**
     * True when the current date is on or after the given day, i.e. the day is not in the future.
     */
    public boolean isDateAfterCurrentDate(String pattern, String date) throws ParseException {
        Date day = format(pattern, Locale.ENGLISH).parse(date);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return !day.after(today.getTime());
    }

    public int get(Calendar calendar, int field) {
        return calendar.get(field);
    }

    /**
     * Days in the month (zero-based) of the year.
     */
    public int getDaysCount(int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Every day of the month (zero-based), in order.
     */
    public ArrayList<DateItem> getAllDatesInMonth(int month, int year) {
        ArrayList<DateItem> dates = new ArrayList<>();
        int days = getDaysCount(month, year);
        for (int day = 1; day <= days; day++) {
            dates.add(new DateItem(day, month, year));
        }
        return dates;
    }

    /**
     * The English month name, e.g. 0 gives "January".
     */
    public String getMonthForInt(int month) {
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month];
    }

    /**
     * The short English month of a "yyyy-MM-dd..." date, e.g. "Jan".
     */
    public String getMonthByDate(String date) {
        return getFormattedDate(getDay(date), "MMM");
    }

    public String getYearByDate(String date) {
        return getFormattedDate(getDay(date), "yyyy");
    }

    /**
     * The Monday of the week of a "yyyy-MM-dd..." date, at midnight as "yyyy-MM-dd hh:mm aa".
     */
    public String getMondayDate(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDay(date));
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return getFormattedDate(calendar.getTime(), Constants.DateFormat.STANDARD_DATE_FORMAT_12);
    }

    /**
     * Seven days before a "yyyy-MM-dd..." date, at midnight as "yyyy-MM-dd hh:mm aa".
     */
    public String getPreSevenDate(String date) {
        return addDays(date, -7);
    }

    /**
     * Seven days after a "yyyy-MM-dd..." date, at midnight as "yyyy-MM-dd hh:mm aa".
     */
    public String getPostSevenDate(String date) {
        return addDays(date, 7);
    }

    private String addDays(String date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return getFormattedDate(calendar.getTime(), Constants.DateFormat.STANDARD_DATE_FORMAT_12);
    }

    /**
     * The day of text that starts with "yyyy-MM-dd"; the rest is ignored.
     */
    private Date getDay(String date) {
        try {
            return format(DAY, Locale.ENGLISH).parse(date.substring(0, DAY.length()));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a yyyy-MM-dd date: " + date, e);
        }
    }
    //endregion
}
