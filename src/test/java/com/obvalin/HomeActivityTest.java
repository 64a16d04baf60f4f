/*
 * Exercises Home's task list against the in-process backend. Each test first edits the backend's
 * fleet or task JSON, then signs in through home(). It then taps, pulls and types into real views,
 * and checks the rows, map markers, snackbars and the requests the backend recorded. The static
 * helpers are shared with the side-menu tests. home() waits for the first rows, rows() and
 * addresses() read the list back as text, tap() and pullDown() stand in for the agent's finger,
 * and waitForSnackbar() steps the main looper one task at a time. Edits made to backend.state
 * after sign-in are seen only after a reload or a picked day makes the app ask again.
 */
package com.obvalin;

import static com.obvalin.Screen.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The home screen's list side: the day's tasks, on-demand start, the list's map controls, the calendar, filters, opening a task, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends Hosted {

    /** Signs in and waits until Home lists the day's tasks. */
    static HomeActivity home(Backend backend) {
        final HomeActivity home = (HomeActivity) Host.logIn(backend);
        // Waiting for rows also waits for the list to be shown, because rowViews() returns nothing
        // while the list view is hidden.
        Host.waitFor("the day's tasks", () -> !rows(home).isEmpty());
        Host.idleFor(1000);
        return home;
    }

    /** The rows the list shows, each as its time line and its name and address line. */
    static List<String> rows(Activity home) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(home)) {
            // Each row reads as "time and type | name and address line". For example, a row headed
            // "09:00 AM - Pickup" becomes "09:00 AM - Pickup | <address line>", which address()
            // later splits at " | ".
            rows.add(((TextView) row.findViewById(R.id.tvTimeAndType)).getText() + " | " + ((TextView) row.findViewById(R.id.tvAddress)).getText());
        }
        return rows;
    }

    static List<View> rowViews(Activity home) {
        RecyclerView list = home.findViewById(R.id.recyclerview);
        // A list that isn't shown counts as empty, so leftover children of a hidden list never
        // read as rows.
        return list.isShown() ? Screen.rows(list) : new ArrayList<>();
    }

    static void layOut(View view) {
        // Measures at an exact 1080 px width and an unconstrained height, so children take their
        // natural heights.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Lays out at least 4000 px tall, so children still get bounds when the measured height is
        // small: a view measured at 900 px is laid out 4000 px tall.
        view.layout(0, 0, 1080, Math.max(view.getMeasuredHeight(), 4000));
    }

    /**
     * Waits until a snackbar beginning with the text shows. It runs the main thread's tasks one at
     * a time: idling it whole would run a snackbar's time on screen out at once.
     */
    static void waitForSnackbar(Activity activity, String text) {
        // The 15 s deadline is wall-clock time, because the looper's own clock only moves when a
        // task runs.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Matches by prefix, so callers can pass only the start of a message, such as a text
            // followed by "\n".
            for (String shown : snackbars(activity)) if (shown.startsWith(text)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("No snackbar \"" + text + "\"; showing: " + snackbars(activity));
            // A zero time to the next task means none is queued. The loop then only sleeps and
            // checks again until work arrives or the deadline passes.
            if (!shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) shadowOf(Looper.getMainLooper()).runOneTask();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a view the agent sees, a while after the last tap, and lets its animations run. */
    static void tap(View view) {
        // Fails with the view named when it isn't shown, because performClick() would otherwise
        // still fire on a hidden view.
        assertTrue("not shown: " + view, view.isShown());
        Host.idleFor(600);
        view.performClick();
        Host.idleFor(1000);
    }

    /** Pulls the view down with a finger, as the agent does to refresh. */
    static void pullDown(ViewGroup view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The finger lands 50 px right of and 10 px below the view's top-left corner, in window
        // coordinates.
        float x = at[0] + 50, y = at[1] + 10;
        long down = SystemClock.uptimeMillis();
        // Real view animations are on only for the gesture, so the pull runs with them. They are
        // switched back off afterwards, so later views animate as Robolectric normally does.
        ShadowView.setUseRealViewAnimations(true);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, each 10 ms later and 80 px lower, so the last move is at y + 800 after
            // 100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + step * 80, 0));
        }
        // Releases 20 ms after the last move, at the same 800 px depth.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y + 800, 0));
        ShadowView.setUseRealViewAnimations(false);
        // The spinner's animation ends as frames are drawn, which Robolectric doesn't draw: end it as the view system does.
        Host.idleFor(300);
        try {
            // onAnimationEnd is a protected View method, hence the reflection and setAccessible().
            Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            onAnimationEnd.setAccessible(true);
            for (int i = 0; i < view.getChildCount(); i++) {
                // Only children still holding an animation get the call; the rest are left as they
                // are.
                if (view.getChildAt(i).getAnimation() != null) onAnimationEnd.invoke(view.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private JsonObject task(int index) {
        // The task at this index in the backend's state, as live JSON: editing it changes what the
        // backend answers from then on.
        return backend.state.tasks.get(index).getAsJsonObject();
    }

    /** Pulls the list and waits for the server's answer to show. */
    private void reload(HomeActivity home) {
        // Counting the requests before the pull lets the wait below tell the reload's request from
        // earlier ones.
        int calls = backend.calls("/view_tasks_for_date").size();
        pullDown(home.findViewById(R.id.swipeRefreshLayout));
        // A new request alone doesn't show that its answer reached the list, so the wait also
        // needs the layout to stop refreshing.
        Host.waitFor("the reloaded list", () -> backend.calls("/view_tasks_for_date").size() > calls
                && !((android.support.v4.widget.SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        Host.idleFor(1000);
    }

    private static String address(String row) {
        // Skips the three characters of " | ": "09:00 AM - Pickup | Name, Street" gives "Name,
        // Street".
        return row.substring(row.indexOf(" | ") + 3);
    }

    private static List<String> addresses(Activity home) {
        List<String> addresses = new ArrayList<>();
        // Keeps the text before the first comma of each address line. In these tests that is the
        // customer's name, so renaming a customer in the backend shows here.
        for (String row : rows(home)) addresses.add(address(row).split(",")[0]);
        return addresses;
    }

    @Test
    public void theDaysTasksShowAndAPullReloadsThem() {
        HomeActivity home = home(backend);
        assertEquals(Arrays.asList("Mia Becker", "Jonas Weber", "Lena Fischer"), addresses(home));
        assertTrue(rows(home).get(0), rows(home).get(0).startsWith("09:00 AM - Pickup"));
        // The first list request asks for today as yyyy-MM-dd, the form LocalDate.toString()
        // gives.
        assertEquals(LocalDate.now().toString(), backend.calls("/view_tasks_for_date").get(0).get("date"));

        // Renames the third task's customer only in the backend; the list shows the new name after
        // the pull below fetches again.
        task(2).addProperty("customer_username", "Lena Koch");
        reload(home);
        assertEquals(Arrays.asList("Mia Becker", "Jonas Weber", "Lena Koch"), addresses(home));
    }

    @Test
    public void offlineTheTasksKeptOnThePhoneShow() {
        // app_caching has the fetched tasks kept on the phone, which the offline pull below falls
        // back to.
        backend.state.fleet.addProperty("app_caching", 1);
        HomeActivity home = home(backend);
        Host.setOnline(false);
        // The rename happens after going offline, so seeing the old name below shows the rows came
        // from the phone.
        task(2).addProperty("customer_username", "Lena Koch");

        pullDown(home.findViewById(R.id.swipeRefreshLayout));
        // The expected text is the not-connected message followed by a newline.
        waitForSnackbar(home, home.getString(R.string.not_connected_to_internet_text) + "\n");

        assertEquals(Arrays.asList("Mia Becker", "Jonas Weber", "Lena Fischer"), addresses(home));
        // Still one request: the offline pull never reached the backend.
        assertEquals(1, backend.calls("/view_tasks_for_date").size());
    }

    @Test
    public void onDemandTheFirstAcceptedTaskStartsByItselfAndIsKeptSo() {
        // With these settings and job statuses, the third task (job 2003) is the one expected to
        // start by itself.
        backend.state.fleet.addProperty("is_on_demand", 1);
        backend.state.fleet.addProperty("app_caching", 1);
        task(0).addProperty("job_status", "0");
        task(2).addProperty("job_status", "7");
        HomeActivity home = home(backend);
        // The start shows up as a /change_job_status request sent without any tap.
        Host.waitFor("the task's start", () -> !backend.calls("/change_job_status").isEmpty());
        Backend.Request start = backend.calls("/change_job_status").get(0);
        assertEquals("2003", start.get("job_id"));
        assertEquals("1", start.get("job_status"));
        // The backend also stored the new status "1" on the task.
        assertEquals("1", task(2).get("job_status").getAsString());
        Host.idleFor(1000);
        String started = home.getString(R.string.started_text);
        assertTrue(rows(home).get(2), rows(home).get(2).contains(started));

        // Offline, a pull must keep the started label from the phone's copy and send no second
        // start request.
        Host.setOnline(false);
        pullDown(home.findViewById(R.id.swipeRefreshLayout));
        waitForSnackbar(home, home.getString(R.string.not_connected_to_internet_text));
        assertTrue(rows(home).get(2), rows(home).get(2).contains(started));
        assertEquals(1, backend.calls("/change_job_status").size());
    }

    /** Where the map's camera looks, to four places. */
    private static String camera(GoogleMap map) {
        LatLng target = map.getCameraPosition().target;
        // Locale.ROOT keeps a dot as the decimal mark whatever the device locale, and four places
        // turn 52.52191 into "52.5219".
        return String.format(Locale.ROOT, "%.4f,%.4f", target.latitude, target.longitude);
    }

    @Test
    public void theMapMarksTheTasksTheArrowsMoveToThemAndNavigationLeadsToTheOneShown() {
        // A task at latitude and longitude 0 gets no marker, so only jobs 2001 and 2003 are marked
        // below.
        task(1).addProperty("job_latitude", "0");
        task(1).addProperty("job_longitude", "0");
        HomeActivity home = home(backend);
        GoogleMap map = Screen.map(home, R.id.google_map);
        assertEquals(Arrays.asList("2001", "2003"), Screen.markers(map));
        // The camera starts on the first task.
        assertEquals("52.5219,13.4132", camera(map));
        tap(home.findViewById(R.id.rlSlide));
        View next = home.findViewById(R.id.imgNextTask), previous = home.findViewById(R.id.imgPreviousTask);
        // On the first task the previous arrow is hidden.
        assertEquals(View.GONE, previous.getVisibility());

        tap(next);
        assertEquals(View.VISIBLE, previous.getVisibility());
        // The second task is the one at 0,0, so navigating to it gives the no-location snackbar
        // instead of starting navigation.
        tap(home.findViewById(R.id.fabNavigation));
        waitForSnackbar(home, home.getString(R.string.no_location_found));

        tap(next);
        // On the last task the next arrow hides and the camera moves to that task.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals("52.5030,13.3320", camera(map));
        tap(home.findViewById(R.id.fabNavigation));
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The navigation URI prints the coordinates without trailing zeros, so 52.5030 appears as
        // 52.503, and more parameters follow the "&".
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("google.navigation:q=52.503,13.332&"));

        tap(previous);
        // Two steps back go from the third task to the first, where the previous arrow hides
        // again.
        tap(previous);
        assertEquals(View.GONE, previous.getVisibility());
        assertEquals("52.5219,13.4132", camera(map));

        tap(home.findViewById(R.id.fabCurrentLocation));
        // The current-location button moves the camera to the host's fixed location, formatted the
        // same way as camera().
        assertEquals(String.format(Locale.ROOT, "%.4f,%.4f", Host.LATITUDE, Host.LONGITUDE), camera(map));
    }

    @Test
    public void offlineTheCachedTasksShownBeforeTheMapIsReadyAreMarkedOnIt() {
        backend.state.fleet.addProperty("app_caching", 1);
        HomeActivity home = home(backend);
        Host.setOnline(false);
        // Turning the phone rebuilds the screen: the cached tasks show in onCreate, before the map is ready.
        HomeActivity rebuilt = Host.rebuilt(home);
        // A distinct instance shows the activity really was recreated, so its markers come from
        // the cached tasks and not from the first instance's map.
        assertTrue(rebuilt != home);
        // All three jobs are marked, although the cached rows were shown before the map was ready.
        assertEquals(Arrays.asList("2001", "2002", "2003"), Screen.markers(Screen.map(rebuilt, R.id.google_map)));
    }

    /** The calendar's cell of a day of the shown month. */
    static View dayCell(HomeActivity home, int day) {
        ViewGroup grid = home.findViewById(R.id.gvCalendar);
        // A grid adapter view creates and places its cell views only during layout, so it is laid
        // out before its children are read.
        layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Only clickable cells count. The text is compared without padding, so day 5 matches
            // "5" but not "05".
            if (cell.isClickable() && ((TextView) cell.findViewById(R.id.tvDay)).getText().toString().equals(String.valueOf(day))) return cell;
        }
        throw new AssertionError("no cell for day " + day);
    }

    @Test
    public void theCalendarCountsTheMonthsTasksAndShowsAPickedDay() {
        // other is always a different day of the same month: the 1st, or the 2nd when today is the
        // 1st.
        LocalDate today = LocalDate.now(), other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.withDayOfMonth(1);
        // A copy of the third task moved to the other day, with its own job_id 2010 and
        // pickup_delivery_relationship set to the same value.
        JsonObject moved = task(2).deepCopy();
        moved.addProperty("job_id", 2010);
        moved.addProperty("pickup_delivery_relationship", "2010");
        moved.addProperty("job_delivery_datetime", other + " 11:00:00");
        moved.addProperty("customer_username", "Otto Lang");
        backend.state.tasks.add(moved);
        HomeActivity home = home(backend);

        tap(home.findViewById(R.id.tvDate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_calendar_view).getVisibility());
        // Today's cell counts only today's three tasks, not the copy moved to the other day.
        Host.waitFor("the month's counts", () -> "3".equals(((TextView) dayCell(home, today.getDayOfMonth()).findViewById(R.id.tvTaskCount)).getText().toString()));
        // The latest /view_tasks request carries the month as a plain number, such as "7" for
        // July.
        Backend.Request month = backend.calls("/view_tasks").get(backend.calls("/view_tasks").size() - 1);
        assertEquals(String.valueOf(today.getMonthValue()), month.get("month"));
        tap(dayCell(home, today.getDayOfMonth()));
        assertEquals("4", ((TextView) home.findViewById(R.id.tvTotalTasksValue)).getText().toString());
        assertEquals("3", ((TextView) home.findViewById(R.id.tvPendingTasksValue)).getText().toString());

        tap(dayCell(home, other.getDayOfMonth()));
        tap(home.findViewById(R.id.btnViewTasks));
        // Only the moved copy's row remains after viewing the picked day.
        Host.waitFor("the picked day's tasks", () -> addresses(home).equals(Arrays.asList("Otto Lang")));
        // The list was fetched for the picked day.
        assertEquals(other.toString(), backend.calls("/view_tasks_for_date").get(backend.calls("/view_tasks_for_date").size() - 1).get("date"));
        assertEquals(View.GONE, home.findViewById(R.id.layout_calendar_view).getVisibility());

        tap(home.findViewById(R.id.tvDate));
        tap(home.findViewById(R.id.btnNext));
        // The expected month comes from plusMonths(1), so a December run expects "1".
        Host.waitFor("the next month's counts", () -> backend.calls("/view_tasks").get(backend.calls("/view_tasks").size() - 1)
                .get("month").equals(String.valueOf(today.plusMonths(1).getMonthValue())));
        tap(home.findViewById(R.id.llToday));
        Host.waitFor("today's tasks", () -> addresses(home).equals(Arrays.asList("Mia Becker", "Jonas Weber", "Lena Fischer")));

        // Offline, the date label no longer opens the calendar and a not-connected snackbar shows
        // instead.
        Host.setOnline(false);
        tap(home.findViewById(R.id.tvDate));
        assertEquals(View.GONE, home.findViewById(R.id.layout_calendar_view).getVisibility());
        waitForSnackbar(home, home.getString(R.string.not_connected_to_internet_text));
    }

    /** Opens the filter panel, picks what the steps pick and applies it. */
    private static void filter(HomeActivity home, int... ids) {
        tap(home.findViewById(R.id.llFilterIcon));
        for (int id : ids) {
            View view = home.findViewById(id);
            // A hidden option is revealed by first tapping its bar: the sorting bar for the three
            // sorting ids, the status bar for any other id.
            if (!view.isShown()) tap(home.findViewById(id == R.id.rlSortingTime || id == R.id.rlSortingDistance || id == R.id.rlClearSorting ? R.id.llSortingBar : R.id.llStatusBar));
            tap(view);
        }
        // Applies all the picks at once.
        tap(home.findViewById(R.id.btnApplyFilter));
    }

    @Test
    public void filtersNarrowAndSortTheList() {
        // Places the third task 0.001 degrees of longitude east of the host's location, so it is
        // the nearest and leads the distance sort below.
        task(2).addProperty("job_latitude", String.valueOf(Host.LATITUDE));
        task(2).addProperty("job_longitude", String.valueOf(Host.LONGITUDE + 0.001));
        HomeActivity home = home(backend);

        // Picking two statuses keeps the rows with either status, here the first and third tasks.
        filter(home, R.id.rlFilterAccepted, R.id.rlFilterArrived);
        assertEquals(Arrays.asList("Mia Becker", "Lena Fischer"), addresses(home));
        assertEquals("1", ((TextView) home.findViewById(R.id.tvAssignedCount)).getText().toString());

        // Clearing the status filter brings all three rows back, now sorted by distance with the
        // nearby third task first.
        filter(home, R.id.rlClearStatus, R.id.rlSortingDistance);
        assertEquals(Arrays.asList("Lena Fischer", "Mia Becker", "Jonas Weber"), addresses(home));

        tap(home.findViewById(R.id.llFilterIcon));
        tap(home.findViewById(R.id.llTemplateHeader));
        ViewGroup templates = home.findViewById(R.id.llTemplateParent);
        // The template list holds two entries, the first named "Grocery".
        assertEquals(2, templates.getChildCount());
        assertEquals("Grocery", ((TextView) templates.getChildAt(0).findViewById(R.id.tvTemplate)).getText().toString());
        tap(templates.getChildAt(0));
        tap(home.findViewById(R.id.btnApplyFilter));
        // Picking the first template leaves two rows.
        assertEquals(Arrays.asList("Mia Becker", "Jonas Weber"), addresses(home));

        tap(home.findViewById(R.id.llFilterIcon));
        tap(home.findViewById(R.id.rlClearTemplate));
        ((EditText) home.findViewById(R.id.etSearch)).setText("torstrasse");
        tap(home.findViewById(R.id.btnApplyFilter));
        assertEquals(Arrays.asList("Jonas Weber"), addresses(home));

        tap(home.findViewById(R.id.llFilterIcon));
        ((EditText) home.findViewById(R.id.etSearch)).setText("nowhere");
        tap(home.findViewById(R.id.btnApplyFilter));
        // A keyword that matches nothing empties the list and puts the no-result text in the
        // all-clear label.
        assertTrue(rows(home).isEmpty());
        assertEquals(home.getString(R.string.no_result_found), ((TextView) home.findViewById(R.id.tvAllClear)).getText().toString());

        tap(home.findViewById(R.id.llFilterIcon));
        tap(home.findViewById(R.id.rlClearKeyword));
        tap(home.findViewById(R.id.llCloseFilters));
        // Clearing the keyword and closing the panel restores all three rows in distance order.
        assertEquals(Arrays.asList("Lena Fischer", "Mia Becker", "Jonas Weber"), addresses(home));
        // The stored filters' keyword becomes empty, not null.
        assertEquals("", Dependencies.getFilters(home).getKeyword());
    }

    @Test
    public void aTappedTaskOpensItsDetailsOrItsRide() {
        // These edits set up the three taps below: the third task opens a ride, and the second
        // lacks the data its details need.
        task(2).addProperty("vertical", "1");
        task(1).remove("fields");
        HomeActivity home = home(backend);

        tap(rowViews(home).get(0).findViewById(R.id.rlTask));
        // Opening a task hands the task bundle the tapped task and its parent list, here jobs 2001
        // and 2002.
        assertEquals("2001", Dependencies.getTaskBundle(home).getCurrentTask().getJob_id());
        assertEquals(Arrays.asList("2001", "2002"), jobIds(Dependencies.getTaskBundle(home).getParentTaskList()));
        Activity details = Host.openStartedFor(home);
        assertTrue(details instanceof TaskDetailsActivity);
        // Starting a pickup that has a delivery there asks Home to reload its list on return.
        tap(details.findViewById(R.id.rlPositiveAction));
        // The positive action on the details screen starts the first task in the backend.
        Host.waitFor("the start", () -> "1".equals(task(0).get("job_status").getAsString()));
        Host.idleFor(1000);
        details.onBackPressed();
        // Hands the details screen's result back to Home, which reloads: a second list request and
        // a started label on the first row.
        Host.returnResult(home, details);
        Host.waitFor("the reloaded list", () -> backend.calls("/view_tasks_for_date").size() == 2 && rows(home).get(0).contains(home.getString(R.string.started_text)));

        tap(rowViews(home).get(1).findViewById(R.id.rlTask));
        // The snackbar reads "this", then " task ", then the insufficient-data text.
        waitForSnackbar(home, home.getString(R.string.this_text) + " task " + home.getString(R.string.has_insufficient_data));

        tap(rowViews(home).get(2).findViewById(R.id.rlTask));
        // While the agent is off duty, the ride task only shows a snackbar. Going on duty through
        // the menu's switch lets the same tap start the ride screen.
        waitForSnackbar(home, home.getString(R.string.switch_to_on_duty));
        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.vFleetStatus));
        Host.waitFor("the agent on duty", () -> !backend.calls("/change_fleet_status").isEmpty());
        Host.idleFor(1000);
        tap(home.findViewById(R.id.llCloseMenu));
        tap(rowViews(home).get(2).findViewById(R.id.rlTask));
        Intent ride = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TaxiActivity.class.getName(), ride.getComponent().getClassName());
    }

    private static List<String> jobIds(List<com.obvalin.model.Task> tasks) {
        List<String> ids = new ArrayList<>();
        // Collects job ids in list order, so task lists can be compared as strings.
        for (com.obvalin.model.Task task : tasks) ids.add(task.getJob_id());
        return ids;
    }

    @Test
    public void theTutorialShowsOnTheFirstRunAndAgainFromTheMenu() {
        HomeActivity home = home(backend);
        View tutorial = home.findViewById(R.id.rlTutorialsParent);
        // On the first run the tutorial shows, starting at its menu step.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvTutorialMenu).getVisibility());
        tap(home.findViewById(R.id.tvTutorialsNext));
        // The extra idle lets the step change finish before its views are checked.
        Host.idleFor(2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvTutorialCalender).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tvTutorialMenu).getVisibility());
        tap(home.findViewById(R.id.tvTutorialSkip));
        // Skip hides the whole tutorial.
        assertEquals(View.GONE, tutorial.getVisibility());

        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.tvTutorialSideMenu));
        Host.idleFor(2000);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // Opening the tutorial from the side menu shows it again and closes the menu.
        assertEquals(View.GONE, home.findViewById(R.id.layout_side_menu).getVisibility());
    }
}
