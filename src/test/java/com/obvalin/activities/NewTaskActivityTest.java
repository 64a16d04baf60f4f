/*
 * Checks the screen of offered tasks that Home opens on its first load: accepting, declining, and
 * offers running out of time. The tests act on rows found by their text in either of two lists.
 * They read each outcome from the job_status of the backend's copy of the task. A pickup and its
 * delivery are offered and answered as one group, so answering one row moves both tasks. Once
 * every offer is answered the screen closes and Home reloads its list.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.addresses;
import static com.obvalin.Screen.taskRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class NewTaskActivityTest extends Hosted {

    /** Home finds the offers on its first load and opens the new-task screen; returns it once it lists them. */
    private static Activity offers(Activity home) {
        // Home opens the offers screen by itself, so the test waits for that start instead of
        // tapping anything.
        Activity screen = Host.waitForStartedFor("the new-task screen", home);
        assertTrue(screen instanceof NewTaskActivity);
        Host.waitFor("the offers", () -> row(screen, "Ben Hoffmann") != null);
        return screen;
    }

    /** The row whose customer and address contain the text, in either list, or null. */
    private static View row(Activity screen, String text) {
        // rvNewTasks is searched first and the first matching row wins; null means neither list
        // shows the text yet.
        for (int id : new int[]{R.id.rvNewTasks, R.id.rvLatestTask}) {
            View row = taskRow(screen.findViewById(id), text);
            if (row != null) return row;
        }
        return null;
    }

    private int status(long jobId) {
        // Reads the status the backend now holds, so it reflects what the app sent rather than
        // what the screen shows.
        return TaskDetailsActivityTest.serverTask(backend, jobId).get("job_status").getAsInt();
    }

    /**
     * Runs the full answer flow: one group is accepted and the other offer declined, then Home is
     * checked for the result.
     */
    @Test
    public void homeOpensTheOffersAndTheAgentAcceptsOneAndDeclinesTheOther() {
        Activity home = Host.logIn(backend);
        Activity screen = offers(home);
        // The counter reads 2 although three customers' rows are shown. It drops to 1 in the
        // countdown test once the pickup and delivery pair leaves, so that pair counts as one
        // offer.
        assertEquals("2", ((TextView) screen.findViewById(R.id.tvNewTasks)).getText().toString());
        // A pickup offered with its delivery: the answer buttons sit under the group's last task.
        assertEquals(View.GONE, row(screen, "Corner Bakery").findViewById(R.id.llBottomButtons).getVisibility());
        assertEquals("Accept", ((TextView) row(screen, "Ben Hoffmann").findViewById(R.id.tvAccept)).getText().toString());

        // Accepting the delivery answers its whole group, so tasks 7001 and 7002 are both expected
        // at status 7 afterwards.
        row(screen, "Ben Hoffmann").findViewById(R.id.llAccept).performClick();
        Host.waitFor("the group to leave the list", () -> row(screen, "Ben Hoffmann") == null);
        assertEquals(7, status(7001));
        assertEquals(7, status(7002));

        row(screen, "Emma Schulz").findViewById(R.id.llDecline).performClick();
        // Declining the last remaining offer closes the screen instead of leaving an empty list.
        Host.waitFor("the screen to close with the last offer answered", screen::isFinishing);
        assertEquals(8, status(2005));
        // Index 1 is the second status request, the decline, and it carries no reason parameter.
        assertNull(backend.calls("/change_job_status").get(1).get("reason"));

        // After reloading, Home lists the accepted pickup and delivery, and does not list the
        // declined task.
        Host.waitFor("Home to reload", () -> addresses(home.findViewById(R.id.recyclerview)).contains("Ben Hoffmann, Boxhagener Strasse 70, 10245 Berlin"));
        assertTrue(addresses(home.findViewById(R.id.recyclerview)).contains("Corner Bakery, Warschauer Strasse 33, 10243 Berlin"));
        assertTrue(!addresses(home.findViewById(R.id.recyclerview)).contains("Emma Schulz, Oranienstrasse 10, 10997 Berlin"));
    }

    @Test
    public void anOfferDeclinedWhileAChangeWaitsToBeSyncedIsAnsweredToo() {
        // app_caching lets the app keep offline changes to send later, which failOffline relies on
        // to leave a change pending.
        backend.state.fleet.addProperty("app_caching", 1);
        Activity home = Host.logIn(backend);
        Activity screen = offers(home);
        // Task 2003 is failed without a network, leaving its change queued on the phone. The
        // network then returns before the decline.
        OfflineSyncTest.failOffline(backend, home);
        Host.setOnline(true);

        row(screen, "Emma Schulz").findViewById(R.id.llDecline).performClick();
        // Both the queued change and the decline must reach the backend; one waiting change does
        // not block the answer.
        Host.waitFor("the queued change synced", () -> !backend.calls("/update_offline_data").isEmpty());
        Host.waitFor("the offer declined", () -> status(2005) == 8);
    }

    @Test
    public void anOfferLeavesTheListWhenItsCountdownRunsOut() {
        Activity screen = offers(Host.logIn(backend));
        TextView timer = row(screen, "Ben Hoffmann").findViewById(R.id.tvTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer shows minutes and seconds, two digits each, below ten minutes, such as 09:58.
        // Only the timed offer shows a timer.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("0\\d:\\d\\d"));
        assertEquals(View.GONE, row(screen, "Emma Schulz").findViewById(R.id.tvTimer).getVisibility());

        // Ten minutes of simulated time let the countdown run out. The timed pair, delivery and
        // pickup, is removed, while the offer without a timer stays and the counter drops to 1.
        Host.idleFor(10 * 60 * 1000);
        assertNull(row(screen, "Ben Hoffmann"));
        assertNull(row(screen, "Corner Bakery"));
        assertNotNull(row(screen, "Emma Schulz"));
        assertEquals("1", ((TextView) screen.findViewById(R.id.tvNewTasks)).getText().toString());
    }
}
