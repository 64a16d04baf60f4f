/*
 * Pins the behaviour of the DateUtils singleton: the calendar's month grid and day counts, parsing
 * and reformatting of server text, UTC and local conversion, and week arithmetic. Months are
 * zero-based as in Calendar, so month 1 is February. The conversion test changes the default time
 * zone and restores it in finally, so later tests keep the machine's zone.
 */
package com.obvalin.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvalin.model.DateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private final DateUtils dateUtils = DateUtils.getInstance();

    @Test
    public void monthGridOfTheCalendar() {
        // February 2024 (month 1): 29 days, starting on a Thursday, after a 31-day January.
        ArrayList<DateItem> days = dateUtils.getAllDatesInMonth(1, 2024);
        // The grid holds only the month's own days, 29 of them starting at day 1, with no padding
        // from neighbouring months.
        assertEquals(29, days.size());
        DateItem first = days.get(0);
        assertEquals(1, first.getDay());
        assertEquals(1, first.getMonth());
        assertEquals(2024, first.getYear());
        assertEquals(Calendar.THURSDAY, dateUtils.get(new GregorianCalendar(2024, 1, 1), Calendar.DAY_OF_WEEK));
        // getDaysCount also takes the zero-based month: 0 is January with 31 days, and February of
        // a non-leap year has 28.
        assertEquals(31, dateUtils.getDaysCount(0, 2024));
        assertEquals(28, dateUtils.getDaysCount(1, 2023));

        // A selected day is read back at midnight; its header shows month and day.
        Calendar selected = Calendar.getInstance();
        selected.setTime(dateUtils.getDate("2024-02-29 00:00:00"));
        assertEquals(29, selected.get(Calendar.DATE));
        assertEquals(1, selected.get(Calendar.MONTH));
        // A date-only text parses to the same instant as that day at midnight.
        assertEquals(dateUtils.getDate("2024-02-29 00:00:00"), dateUtils.getDate("2024-02-29"));
        assertEquals("February 29", dateUtils.parseDateAs("2024-02-29 00:00:00", "MMMM dd", Locale.ENGLISH));
    }

    @Test
    public void serverTextIsParsedAndConverted() {
        // Default parsing reads the 24-hour server timestamp, so 13:05 comes out as 01:05 PM. The
        // text N/A comes back as N/A instead of failing.
        assertEquals("01:05 PM", dateUtils.parseDateAs("2020-01-15 13:05:00", "hh:mm aa"));
        assertEquals("N/A", dateUtils.parseDateAs("N/A", "hh:mm aa"));
        // The three-argument form names the input pattern, so a 12-hour 01:05 pm, with a
        // lower-case marker, becomes 13:05.
        assertEquals("13:05", dateUtils.parseDateAs("01:05 pm", "hh:mm aa", "HH:mm"));

        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+05:30, so 10:00 local converts to 04:30 UTC and back. The trailing Z is
        // matched as literal text, and the three-argument convertToLocal drops it through its
        // output pattern.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("2020-01-15T04:30:00.000Z", dateUtils.convertToUTC("2020-01-15T10:00:00.000Z"));
            assertEquals("2020-01-15T10:00:00.000Z", dateUtils.convertToLocal("2020-01-15T04:30:00.000Z"));
            assertEquals("2020-01-15 10:00:00",
                    dateUtils.convertToLocal("2020-01-15T04:30:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void weeksAndPastDays() throws Exception {
        // getMondayDate gives that week's Monday at 12:00 AM from either a timestamp or a bare
        // date. A Thursday and the following Sunday map to the same Monday, so weeks run Monday to
        // Sunday.
        assertEquals("2024-01-29 12:00 AM", dateUtils.getMondayDate("2024-02-01 10:30 AM"));
        assertEquals("2024-01-29 12:00 AM", dateUtils.getMondayDate("2024-02-04"));
        // Seven days forward and back from a Monday give the next and previous Mondays, also at
        // 12:00 AM.
        assertEquals("2024-02-05 12:00 AM", dateUtils.getPostSevenDate("2024-01-29"));
        assertEquals("2024-01-22 12:00 AM", dateUtils.getPreSevenDate("2024-01-29"));
        assertEquals("Jan", dateUtils.getMonthByDate("2024-01-29"));
        assertEquals("2024", dateUtils.getYearByDate("2024-01-29"));

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        // isDateAfterCurrentDate returns true for today's date and false for tomorrow's, and the
        // assertions check exactly that.
        assertTrue(dateUtils.isDateAfterCurrentDate("yyyy-MM-dd", day.format(calendar.getTime())));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(dateUtils.isDateAfterCurrentDate("yyyy-MM-dd", day.format(calendar.getTime())));
    }
}
