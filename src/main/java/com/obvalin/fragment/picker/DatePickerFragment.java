/*
 * A DialogFragment that opens a DatePickerDialog on a preset year, month and day, falling back to
 * today's value for each part that is unset. It keeps these presets and the optional min/max
 * bounds in the saved state, so a recreated fragment opens on the same presets. The listener is
 * not saved; when none is set it is found from the target fragment or the activity.
 */
package com.obvalin.fragment.picker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog that opens on the preset day (today when none is set), limited to the given
 * minimum and maximum dates, and reports the pick to its listener.
 */
public class DatePickerFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;
    /**
     * A value of -1 marks a part as unset; each part falls back to the current date on its own.
     */
    private int year = -1, month = -1, day = -1;
    /**
     * Bounds are milliseconds since the epoch, as DatePicker expects; a negative value leaves that
     * side unbounded.
     */
    private long minDate = -1, maxDate = -1;

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_MIN_DATE = "minDate";
    private static final String KEY_MAX_DATE = "maxDate";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt(KEY_YEAR, -1);
            month = savedInstanceState.getInt(KEY_MONTH, -1);
            day = savedInstanceState.getInt(KEY_DAY, -1);
            minDate = savedInstanceState.getLong(KEY_MIN_DATE, -1);
            maxDate = savedInstanceState.getLong(KEY_MAX_DATE, -1);
        }
        // Checked after restoring state because a recreated fragment has lost its listener; the
        // target fragment wins over the activity, and if neither implements the interface the
        // picker still opens but reports the pick to no one.
        if (listener == null) {
            if (getTargetFragment() instanceof DatePickerDialog.OnDateSetListener) {
                listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
            } else if (getActivity() instanceof DatePickerDialog.OnDateSetListener) {
                listener = (DatePickerDialog.OnDateSetListener) getActivity();
            }
        }
        Calendar calendar = Calendar.getInstance();
        // For example, with only the year set, the month and day come from today; the year and
        // month count as set from 0 up, but the day must be above 0.
        int initialYear = year >= 0 ? year : calendar.get(Calendar.YEAR);
        int initialMonth = month >= 0 ? month : calendar.get(Calendar.MONTH);
        int initialDay = day > 0 ? day : calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, initialYear, initialMonth, initialDay);
        // A bound of 0 is applied as the epoch itself, since only negative values count as unset.
        if (minDate >= 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (maxDate >= 0) {
            dialog.getDatePicker().setMaxDate(maxDate);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves all five values, including unset -1s, so a recreated fragment falls back to today
        // exactly as the first one did.
        outState.putInt(KEY_YEAR, year);
        outState.putInt(KEY_MONTH, month);
        outState.putInt(KEY_DAY, day);
        outState.putLong(KEY_MIN_DATE, minDate);
        outState.putLong(KEY_MAX_DATE, maxDate);
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * @param month zero-based, as the picker reports it
     */
    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }
}
