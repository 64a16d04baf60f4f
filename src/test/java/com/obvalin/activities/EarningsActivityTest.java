/*
 * Signs in and checks the earnings screen: the week's bars, the tasks of one day, a task's earning
 * details and the previous week. Every load of the screen's data is a call to the weekly job
 * report. The first is the week itself, and each bar tap or week change adds one, so the tests
 * read calls by their index. The seeded data gives task 2004 a base pay of 4.00, earned today.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.text;
import static com.obvalin.activities.AvailabilityNewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class EarningsActivityTest extends Hosted {

    /**
     * Both arrays are indexed from Monday as 0 to Sunday as 6, matching TODAY.
     */
    private static final int[] BARS = {R.id.llBar0, R.id.llBar1, R.id.llBar2, R.id.llBar3, R.id.llBar4, R.id.llBar5, R.id.llBar6};
    private static final int[] VALUES = {R.id.tvBarValue0, R.id.tvBarValue1, R.id.tvBarValue2, R.id.tvBarValue3,
            R.id.tvBarValue4, R.id.tvBarValue5, R.id.tvBarValue6};
    /** Today's bar: the week starts on Monday. */
    private static final int TODAY = LocalDate.now().getDayOfWeek().getValue() - 1;

    /** Signs in, opens the earnings from the side menu and waits for this week's: one successful task, at the base pay. */
    private EarningsActivity earnings() {
        Activity home = Host.logIn(backend);
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.llEarnings).performClick();
        final EarningsActivity earnings = (EarningsActivity) Host.openStartedFor(home);
        // Waits until the first load shows the week's total.
        Host.waitFor("the week's earnings", () -> "4.00".equals(text(earnings, R.id.tvTotalEarnings)));
        return earnings;
    }

    private static int rows(Activity earnings) {
        return ((RecyclerView) earnings.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void theWeekShowsEachDaysEarningsAndATaskOpensItsDetails() {
        final EarningsActivity earnings = earnings();
        // Today's bar shows "4.0" while the total and the task row show "4.00".
        assertEquals("4.0", text(earnings, VALUES[TODAY]));
        // The next day's bar has no value shown. The modulo wraps Sunday, 6, to Monday, 0.
        assertEquals(View.INVISIBLE, earnings.findViewById(VALUES[(TODAY + 1) % 7]).getVisibility());
        View task = row((RecyclerView) earnings.findViewById(R.id.recyclerview), 0);
        assertEquals("4.00", text(task, R.id.tvMoneyEarned));
        task.findViewById(R.id.rlTask).performClick();

        final EarningDetailsActivity details = (EarningDetailsActivity) Host.openStartedFor(earnings);
        assertEquals("2004", text(details, R.id.tvTaskId));
        final RecyclerView fields = details.findViewById(R.id.recyclerview);
        // The adapter may still be null until the details arrive; two entries are expected, the
        // first being base pay.
        Host.waitFor("the task's earning details", () -> fields.getAdapter() != null && fields.getAdapter().getItemCount() == 2);
        assertEquals("Base pay", text(row(fields, 0), R.id.tvLabel));
        assertEquals("4.00", text(row(fields, 0), R.id.tvValue));
    }

    @Test
    public void aBarShowsThatDaysTasksAndAnotherWeekItsOwn() {
        final EarningsActivity earnings = earnings();
        int other = (TODAY + 1) % 7;
        earnings.findViewById(BARS[other]).performClick();
        // A bar tap fetches that one day, the second call. The chosen day has no tasks, so the
        // list empties.
        Host.waitFor("the day's tasks", () -> backend.calls("/fetch_fleet_weekly_job_report").size() == 2 && rows(earnings) == 0);
        Backend.Request day = backend.calls("/fetch_fleet_weekly_job_report").get(1);
        assertEquals("1", day.get("num_of_days"));
        LocalDate monday = LocalDate.now().minusDays(TODAY);
        // The day's start date starts with the ISO date of Monday plus the bar index. For TODAY 6,
        // other is 0 and this week's Monday is expected.
        assertTrue(day.get("start_date"), day.get("start_date").startsWith(monday.plusDays(other).toString()));

        // Tapping the selected bar again brings back the whole week: a third call, and the task
        // row returns.
        earnings.findViewById(BARS[other]).performClick();
        Host.waitFor("the whole week again", () -> backend.calls("/fetch_fleet_weekly_job_report").size() == 3 && rows(earnings) == 1);

        // The previous week is the fourth call, starting seven days before this Monday. It has no
        // earnings, so the empty view shows.
        earnings.findViewById(R.id.tvPreWeek).performClick();
        Host.waitFor("last week", () -> "0.00".equals(text(earnings, R.id.tvTotalEarnings)));
        assertEquals(View.VISIBLE, earnings.findViewById(R.id.frameNoTask).getVisibility());
        assertTrue(backend.calls("/fetch_fleet_weekly_job_report").get(3).get("start_date").startsWith(monday.minusDays(7).toString()));
    }

    @Test
    public void aBarTappedAgainAfterAnotherShowsItsDayAgain() {
        final EarningsActivity earnings = earnings();
        // Tapping first, then second, then first again must fetch the first day anew as the fourth
        // call, not go back to the week.
        int first = (TODAY + 1) % 7, second = (TODAY + 2) % 7;
        earnings.findViewById(BARS[first]).performClick();
        Host.waitFor("the first day's tasks", () -> backend.calls("/fetch_fleet_weekly_job_report").size() == 2);
        earnings.findViewById(BARS[second]).performClick();
        Host.waitFor("the second day's tasks", () -> backend.calls("/fetch_fleet_weekly_job_report").size() == 3);

        earnings.findViewById(BARS[first]).performClick();
        Host.waitFor("the first day's tasks again", () -> backend.calls("/fetch_fleet_weekly_job_report").size() == 4);
        Backend.Request day = backend.calls("/fetch_fleet_weekly_job_report").get(3);
        assertEquals("1", day.get("num_of_days"));
        LocalDate monday = LocalDate.now().minusDays(TODAY);
        assertTrue(day.get("start_date"), day.get("start_date").startsWith(monday.plusDays(first).toString()));
        // The day has no tasks, so no row is shown.
        assertEquals(0, rows(earnings));
    }
}
