/*
 * Opens the day editor from the weekly schedule, changes quarter-hour slots or the whole-day
 * switch, and saves. Each test then checks the JSON the day was sent with, the fake server's state
 * and the schedule's redrawn grid. Sent slots are listed by quarter of the day, and an
 * available_status of 1 marks a slot unavailable. editDay stores the schedule that saved and shows
 * use, so it must be called first.
 */
package com.obvalin.activities;

import static com.obvalin.activities.AvailabilityNewTest.openSchedule;
import static com.obvalin.activities.AvailabilityNewTest.row;
import static com.obvalin.activities.AvailabilityNewTest.slot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class EditAvailabilityTest extends Hosted {

    private AvailabilityNew schedule;

    /** Opens the schedule and taps the heading of a day (0 today) to edit it. */
    private EditAvailability editDay(int day) {
        // Kept in a field so a later result can be handed back to it and its grid checked.
        schedule = openSchedule(backend);
        row((RecyclerView) schedule.findViewById(R.id.date_recycler_view), day).performClick();
        return (EditAvailability) Host.openStartedFor(schedule);
    }

    private static void tapSlot(EditAvailability edit, int quarter) {
        // A slot's row index is its quarter-hour of the day, counted from midnight.
        row((RecyclerView) edit.findViewById(R.id.availability_recycler_view), quarter).findViewById(R.id.rlChild).performClick();
    }

    /** Waits until the day is saved and the edit screen has handed its result back to the schedule. */
    private JsonArray saved(final EditAvailability edit, int call) {
        // The editor finishes once the server has answered. Its result must then be passed to the
        // schedule for the week to redraw. The given call's calendar JSON is parsed as an array.
        Host.waitFor("the day saved", () -> edit.isFinishing());
        Host.returnResult(schedule, edit);
        return JsonParser.parseString(backend.calls("/set_day_availablilty").get(call).get("calendar_information_json")).getAsJsonArray();
    }

    /** Waits until the schedule's grid shows a quarter-hour of a day as the drawable. */
    private void shows(int drawable, int day, int hour, int quarter) {
        // Polls, since the grid redraws only after the schedule reloads.
        Host.waitFor("the week redrawn", () -> slot(schedule, day, hour, quarter) == drawable);
    }

    private static int status(JsonArray slots, int quarter) {
        return slots.get(quarter).getAsJsonObject().get("available_status").getAsInt();
    }

    @Test
    public void slotsTappedAreSavedUnavailableAndTheWeekShowsThem() {
        EditAvailability edit = editDay(1);
        // Save and reset stay hidden until a slot is changed.
        assertEquals(View.GONE, edit.findViewById(R.id.llSaveReset).getVisibility());
        tapSlot(edit, 0);
        tapSlot(edit, 1);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llSaveReset).getVisibility());
        edit.findViewById(R.id.btnSave).performClick();

        JsonArray sent = saved(edit, 0);
        assertEquals(1, status(sent, 0));
        assertEquals(1, status(sent, 1));
        assertEquals(0, status(sent, 2));
        shows(R.drawable.unavailable_oval, 1, 0, 1);
        shows(R.drawable.available_oval, 1, 0, 2);
        // The server's record for tomorrow marks the second quarter unavailable.
        assertEquals(1, backend.state.availability.get(LocalDate.now().plusDays(1).toString())[1]);
    }

    @Test
    public void afterResetOnlyTheNewTapsAreSaved() {
        EditAvailability edit = editDay(1);
        tapSlot(edit, 0);
        // Reset drops every tap so far and hides save and reset again.
        edit.findViewById(R.id.btnReset).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.llSaveReset).getVisibility());
        tapSlot(edit, 4);
        edit.findViewById(R.id.btnSave).performClick();

        JsonArray sent = saved(edit, 0);
        // The slot tapped before the reset goes out available; only the later one is unavailable.
        assertEquals(0, status(sent, 0));
        assertEquals(1, status(sent, 4));
    }

    @Test
    public void turningOffADayWithAcceptedTasksWarnsFirstAndKeepsTheirSlotsBusy() {
        // Today has accepted tasks, so turning the day off asks first, and declining leaves the
        // switch on.
        EditAvailability edit = editDay(0);
        SwitchCompat whole = edit.findViewById(R.id.switchAvailablity);
        whole.performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(R.id.tvMessage)).getText().toString().contains("accepted"));
        warning.findViewById(R.id.btnNegative).performClick();
        assertTrue(whole.isChecked());

        whole.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        JsonArray sent = saved(edit, 0);
        // The list sent is two short of a full day's 96 quarters. In the grid, hour 9's first
        // quarter stays busy while the next one is unavailable.
        assertEquals(96 - 2, sent.size());
        assertEquals(1, status(sent, 0));
        shows(R.drawable.busy_oval, 0, 9, 0);
        shows(R.drawable.unavailable_oval, 0, 9, 1);
    }

    @Test
    public void aDayOffIsBlockedAndTurningItOnMakesItAvailableAtOnce() {
        // Turning the day off covers its slots with an overlay, and saving marks late-day quarters
        // unavailable in the grid.
        EditAvailability edit = editDay(2);
        ((SwitchCompat) edit.findViewById(R.id.switchAvailablity)).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rlOverlay).getVisibility());
        edit.findViewById(R.id.btnSave).performClick();
        saved(edit, 0);
        shows(R.drawable.unavailable_oval, 2, 15, 3);

        row((RecyclerView) schedule.findViewById(R.id.date_recycler_view), 2).performClick();
        edit = (EditAvailability) Host.openStartedFor(schedule);
        // When the day is reopened it shows as off, with the prompt to mark it available.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tvMarkAvailable).getVisibility());
        SwitchCompat whole = edit.findViewById(R.id.switchAvailablity);
        assertFalse(whole.isChecked());
        // Turning it on saves at once, as a second call with no save tap, and lifts the overlay
        // once the server has the day's slots available.
        whole.performClick();
        Host.waitFor("the day made available", () -> backend.calls("/set_day_availablilty").size() == 2);
        Host.waitFor("the answer", () -> backend.state.availability.get(LocalDate.now().plusDays(2).toString())[60] == 0);
        assertEquals(View.GONE, edit.findViewById(R.id.rlOverlay).getVisibility());
    }

    @Test
    public void aDayRepeatedOnOtherDaysIsCopiedThereAndTheWeekReloads() {
        EditAvailability edit = editDay(1);
        tapSlot(edit, 0);
        // The repeat dialog picks an extra day and the seven-day option, and the repeat text is
        // filled in.
        edit.findViewById(R.id.rlRepeat).performClick();
        Dialog repeat = ShadowDialog.getLatestDialog();
        repeat.findViewById(R.id.vDay2).performClick();
        repeat.findViewById(R.id.rb7Days).performClick();
        repeat.findViewById(R.id.btnDone).performClick();
        assertTrue(((TextView) edit.findViewById(R.id.tvRepeat)).getText().length() > 0);
        edit.findViewById(R.id.btnSave).performClick();

        saved(edit, 0);
        // A repeated day makes the schedule fetch the week again. The tapped slot then shows in
        // column 3 as well as 1, while column 2 stays available.
        Host.waitFor("the week reloaded", () -> backend.calls("/get_week_availablilty").size() == 2);
        shows(R.drawable.unavailable_oval, 3, 0, 0);
        shows(R.drawable.unavailable_oval, 1, 0, 0);
        shows(R.drawable.available_oval, 2, 0, 0);
    }
}
