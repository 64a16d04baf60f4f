/*
 * Checks the weekly schedule screen and holds list helpers shared with other tests. schedule opens
 * the screen from Home's side menu and openSchedule signs in first, then waits until the grid has
 * 7 × 24 cells and the date strip has its adapter. row lays a list out at 1080 × 6000 so the
 * wanted row has a view. slot reads which drawable one quarter-hour circle shows. The tests check
 * busy and free slots, opening a day for editing, and the screen closing when the manager hides
 * the schedule.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityNewTest extends Hosted {

    /** Opens the schedule from Home's side menu. */
    static AvailabilityNew schedule(Activity home) {
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.tvSchedules).performClick();
        return (AvailabilityNew) Host.openStartedFor(home);
    }

    /** Signs in, opens the schedule and waits for the week's grid. */
    static AvailabilityNew openSchedule(Backend backend) {
        final AvailabilityNew schedule = schedule(Host.logIn(backend));
        // 168 cells, one per day and hour, must be in the grid, and the date strip must have an
        // adapter, before the screen is read.
        Host.waitFor("the week's availability", () -> grid(schedule).getAdapter().getItemCount() == 7 * 24
                && ((RecyclerView) schedule.findViewById(R.id.date_recycler_view)).getAdapter() != null);
        return schedule;
    }

    static RecyclerView grid(Activity schedule) {
        return schedule.findViewById(R.id.availability_recycler_view);
    }

    /** The view of a row of a list, laid out as the screen shows it. */
    public static View row(RecyclerView list, int position) {
        // Exact specs of 1080 by 6000 pixels make the list create views for its rows; a position
        // still not laid out has no view holder and the line below fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The drawable a quarter-hour circle of the grid shows: the hour's cell of a day, quarter 0 to 3. */
    static int slot(Activity schedule, int day, int hour, int quarter) {
        int[] ids = {R.id.vStatus, R.id.vStatus2, R.id.vStatus3, R.id.vStatus4};
        // Cells go hour by hour, seven days to each hour, so day 1 at hour 9 is position 9 × 7 + 1
        // = 64.
        View cell = row(grid(schedule), hour * 7 + day);
        // The shadow tells which drawable resource the circle's background was made from.
        return shadowOf(cell.findViewById(ids[quarter]).getBackground()).getCreatedFromResId();
    }

    @Test
    public void theWeekShowsTheSlotsOfAcceptedTasksAsBusy() {
        AvailabilityNew schedule = openSchedule(backend);
        TextView today = (TextView) row((RecyclerView) schedule.findViewById(R.id.date_recycler_view), 0);
        assertEquals(new SimpleDateFormat("dd\nEEE", Locale.getDefault()).format(new Date()), today.getText().toString());
        assertEquals(R.drawable.busy_oval, slot(schedule, 0, 9, 0));
        assertEquals(R.drawable.available_oval, slot(schedule, 0, 9, 1));
        assertEquals(R.drawable.busy_oval, slot(schedule, 0, 12, 0));
        assertEquals(R.drawable.available_oval, slot(schedule, 1, 9, 0));

        // Position 64 is tomorrow's 9 o'clock cell, and tapping it opens that day for editing.
        row(grid(schedule), 9 * 7 + 1).performClick();
        EditAvailability day = (EditAvailability) Host.openStartedFor(schedule);
        // 86400000 ms is 24 hours, so the title must show tomorrow as "MMM dd".
        assertEquals(new SimpleDateFormat("MMM dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 86400000L)),
                ((TextView) day.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void whenTheManagerHidesTheScheduleTheScreenSaysSoAndTheMenuDropsIt() {
        Activity home = Host.logIn(backend);
        // The schedule's view status is set to 0 after signing in and before the screen opens.
        backend.state.fleet.addProperty("fleet_calendar__view_status", 0);
        final AvailabilityNew schedule = schedule(home);
        Dialog message = dialog();
        assertEquals("Your manager no longer shows you your schedule.", ((TextView) message.findViewById(R.id.tvMessage)).getText().toString());
        message.findViewById(R.id.btnAction).performClick();

        assertTrue(schedule.isFinishing());
        Host.returnResult(home, schedule);
        // After the screen closes and Home gets its result, the side menu no longer offers the
        // schedule.
        assertEquals(View.GONE, home.findViewById(R.id.tvSchedules).getVisibility());
    }
}
