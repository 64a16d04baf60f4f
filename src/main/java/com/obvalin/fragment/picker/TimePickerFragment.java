/*
 * A DialogFragment that opens a TimePickerDialog on a preset hour and minute, falling back to the
 * current time for each part that is unset (-1). The presets survive recreation through the saved
 * state, while the listener is found again from the target fragment or the activity.
 */
package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Time picker dialog that opens on the preset time (now when none is set), in the device's 12/24
 * hour format, and reports the pick to its listener.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    private int hour = -1, minute = -1;

    private static final String STATE_HOUR = "hour";
    private static final String STATE_MINUTE = "minute";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_HOUR, hour);
        outState.putInt(STATE_MINUTE, minute);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The field values are the defaults, so a bundle missing a key keeps whatever the
            // fragment already holds.
            hour = savedInstanceState.getInt(STATE_HOUR, hour);
            minute = savedInstanceState.getInt(STATE_MINUTE, minute);
        }
        if (listener == null) {
            if (getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener) {
                listener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
            } else if (getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
                listener = (TimePickerDialog.OnTimeSetListener) getActivity();
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Zero counts as set, so setHour(0) opens on midnight and not on the current hour.
        int initialHour = hour >= 0 ? hour : calendar.get(Calendar.HOUR_OF_DAY);
        int initialMinute = minute >= 0 ? minute : calendar.get(Calendar.MINUTE);
        // The 12- or 24-hour clock follows the device's own setting, read from the activity each
        // time the dialog is created.
        return new TimePickerDialog(getActivity(), listener, initialHour, initialMinute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    /**
     * @param hour of the day, 0-23
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
