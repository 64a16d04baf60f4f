/*
 * Checks the notifications screen against messages the server pushes to the agent. Each test signs
 * in through Host first and keeps Home in a field. push builds one server message as JSON, hands
 * it to Host.push under the key "message" and idles 100 ms. notifications opens the list from
 * Home's side menu. The tests then read the rows, clear the list through its confirm dialog or
 * close it, and reopen it to see what was kept.
 */
package com.obvalin;

import static com.obvalin.Screen.text;
import static com.obvalin.activities.AvailabilityNewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.obvalin.database.NotificationOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends Hosted {

    private Activity home;

    @Before
    public void logIn() {
        home = Host.logIn(backend);
    }

    /** The server tells the agent that a delivery changed (flag 2) or was deleted (flag 4). */
    private static void push(int flag, int jobId, String customer, String address) {
        JsonObject message = new JsonObject();
        message.addProperty("flag", flag);
        message.addProperty("job_id", jobId);
        message.addProperty("job_type", "1");
        // Flag 4 gives a text such as "Task 2003 was deleted."; any other flag, 2 here, gives
        // "Task 2002 was changed.".
        message.addProperty("message", "Task " + jobId + (flag == 4 ? " was deleted." : " was changed."));
        // LocalDate.toString is ISO, so the start time reads like "yyyy-MM-dd 10:30:00" for today.
        message.addProperty("start_time", LocalDate.now() + " 10:30:00");
        message.addProperty("cust_name", customer);
        message.addProperty("end_address", address);
        Host.push(Collections.singletonMap("message", message.toString()));
        // The 100 ms idle gives the app time to handle the push before the test reads Home or
        // opens the list.
        Host.idleFor(100);
    }

    private NotificationsActivity notifications() {
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.rlNotifications).performClick();
        // The cast fails if the side menu started some screen other than the notifications list.
        return (NotificationsActivity) Host.openStartedFor(home);
    }

    @Test
    public void theServersMessagesAreListedNewestFirstAndCanBeCleared() {
        push(2, 2002, "Jonas Weber", "Torstrasse 50, 10119 Berlin");
        // Lena's message arrives second, so with newest first it is row 0 and shows as deleted,
        // while Jonas's flag 2 message is row 1 and shows as updated.
        push(4, 2003, "Lena Fischer", "Kurfuerstendamm 21, 10719 Berlin");
        NotificationsActivity notifications = notifications();
        RecyclerView list = notifications.findViewById(R.id.rvNotificationsList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lena Fischer, Kurfuerstendamm 21, 10719 Berlin", text(row(list, 0), R.id.tvAddress));
        assertEquals(notifications.getString(R.string.deleted), text(row(list, 0), R.id.tvTaskStatus));
        assertEquals(notifications.getString(R.string.updated_text), text(row(list, 1), R.id.tvTaskStatus));

        notifications.findViewById(R.id.tvClearNotifications).performClick();
        // Clearing needs the positive button of the confirm dialog; the dialog alone changes
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(0, ((RecyclerView) notifications.findViewById(R.id.rvNotificationsList)).getAdapter().getItemCount());
        assertEquals(notifications.getString(R.string.no_notifications_for_now), text(notifications.getWindow().getDecorView(), R.id.tvMessage));
        // Clearing must also empty the stored notifications, not just the adapter.
        assertTrue(new NotificationOperations(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void closingTheListClearsWhatWasSeen() {
        push(2, 2002, "Jonas Weber", "Torstrasse 50, 10119 Berlin");
        // An unread push shows the count badge on Home, and opening the list hides it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNotificationsCount).getVisibility());
        NotificationsActivity notifications = notifications();
        assertEquals(View.GONE, home.findViewById(R.id.tvNotificationsCount).getVisibility());
        notifications.findViewById(R.id.llCloseMenu).performClick();
        assertTrue(notifications.isFinishing());
        // Home gets the finished screen's result back before the list is opened again from its
        // menu.
        Host.returnResult(home, notifications);

        notifications = notifications();
        // The message seen before closing is no longer listed.
        assertEquals(0, ((RecyclerView) notifications.findViewById(R.id.rvNotificationsList)).getAdapter().getItemCount());
    }
}
