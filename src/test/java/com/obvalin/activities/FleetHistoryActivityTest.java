/*
 * Drives the fleet history screen end to end under Robolectric. Each test signs in, opens history
 * from Home's side menu, and checks the today, yesterday and calendar tabs against the requests
 * the test backend recorded. The helpers walk from the activity to a tab's fragment, then to its
 * RecyclerView, then to a row. They return null or false while a page is not built yet, so the
 * waiting conditions can poll them. The test ends by opening a day from the calendar and then a
 * task from that day, which lands on the task details screen.
 */
package com.obvalin.activities;

import static com.obvalin.activities.AvailabilityNewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.Screen;
import com.obvalin.fragment.FleetHistoryFragment;
import com.obvalin.fragment.FleetHistoryPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class FleetHistoryActivityTest extends Hosted {

    /** The page of a tab (0 today, 1 yesterday, 2 the calendar), or the day opened from the calendar (3). */
    private static View page(FleetHistoryActivity history, int position) {
        // The tab pages are children of the pager fragment, which is found using its class name as
        // the tag. A day opened from the calendar lives in the activity's own fragment manager
        // instead, which is why position 3 searches a different list.
        Fragment pager = history.getSupportFragmentManager().findFragmentByTag(FleetHistoryPagerFragment.class.getName());
        for (Fragment page : position == 3 ? history.getSupportFragmentManager().getFragments() : pager.getChildFragmentManager().getFragments()) {
            if (page instanceof FleetHistoryFragment && page.getArguments().getInt("category_position") == position) return page.getView();
        }
        // Null while no matching fragment exists yet, for example before the pager has built that
        // tab.
        return null;
    }

    private static RecyclerView list(FleetHistoryActivity history, int position) {
        View page = page(history, position);
        return page == null ? null : (RecyclerView) page.findViewById(R.id.rv_fleet_history);
    }

    private static boolean listed(FleetHistoryActivity history, int position) {
        RecyclerView list = list(history, position);
        // Returns false instead of throwing while the page, its adapter or its first item is
        // missing, so it can serve as a polling condition.
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    /** The row of a list whose address starts with the text. */
    private static View rowOf(RecyclerView list, String address) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.tvAddress)).getText().toString().startsWith(address)) return row;
        }
        // Throwing here makes a missing address fail the test at the lookup, not at a later null
        // access.
        throw new AssertionError("No row for " + address);
    }

    @Test
    public void theTabsShowTodayYesterdayAndTheCalendarAndATaskOpens() {
        Activity home = Host.logIn(backend);
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.llHistory).performClick();
        final FleetHistoryActivity history = (FleetHistoryActivity) Host.openStartedFor(home);

        Host.waitFor("today's tasks", () -> listed(history, 0));
        // Only the latest request to this endpoint is checked, and it must carry show_history set
        // to 1.
        assertTrue(backend.calls("/view_tasks_for_date").get(backend.calls("/view_tasks_for_date").size() - 1).get("show_history").equals("1"));
        rowOf(list(history, 0), "Paul Wagner, Friedrichstrasse 100");
        // Yesterday has no tasks in the backend data, so its page shows the empty layout instead
        // of a list.
        Host.waitFor("an empty yesterday", () -> page(history, 1).findViewById(R.id.no_order_layout).getVisibility() == View.VISIBLE);

        ((ViewPager) history.findViewById(R.id.viewPager)).setCurrentItem(2);
        Host.waitFor("the days", () -> listed(history, 2));
        // Tapping the first listed day opens that day's tasks as a separate fragment, which is
        // reached through position 3.
        row(list(history, 2), 0).performClick();
        Host.waitFor("the day's tasks", () -> listed(history, 3));
        // The date is sent as ISO text, so the string form of today's LocalDate must match the
        // latest request exactly.
        assertEquals(LocalDate.now().toString(), backend.calls("/view_tasks_for_date").get(backend.calls("/view_tasks_for_date").size() - 1).get("date"));

        rowOf(list(history, 3), "Paul Wagner, Friedrichstrasse 100").findViewById(R.id.rlTask).performClick();
        Activity details = Host.openStarted();
        assertTrue(details instanceof TaskDetailsActivity);
        // The task opened from the day's list is expected to be task 2004.
        assertEquals("2004", Screen.text(details, R.id.tvTaskId));
    }
}
