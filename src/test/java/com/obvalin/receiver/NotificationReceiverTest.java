/*
 * Tests the actions on the tray notification of a new-task offer while the app is in the
 * background. offer pushes an offer built by NewTasksApi and returns its job id. tap finds the
 * action with the given title on the single tray notification and sends its PendingIntent. status
 * reads that task's job_status from the backend. Accept and Decline must change the status and
 * empty the tray; View must empty the tray, start HomeActivity and leave the status at 0.
 */
package com.obvalin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvalin.HomeActivity;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.backend.NewTasksApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest extends Hosted {


    private static List<Notification> tray() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The dispatcher offers the agent a task; Firebase brings the server's push. Returns the task's id. */
    private long offer() {
        Map<String, String> push = NewTasksApi.offerTask(backend, 1, 0);
        Host.push(push);
        Host.idleFor(100);
        // The id is read back from the pushed message's JSON, so the test follows whatever job id
        // NewTasksApi gave the offer.
        return JsonParser.parseString(push.get("message")).getAsJsonObject().get("job_id").getAsLong();
    }

    /** The agent taps the action of the tray's notification that has this title; the system sends its broadcast. */
    private static void tap(String title) {
        // Exactly one notification must be in the tray, so the previous offer's notification must
        // already be gone.
        assertEquals(1, tray().size());
        for (Notification.Action action : tray().get(0).actions) {
            if (action.title.toString().equals(title)) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent is rethrown unchecked so the test fails here.
                    throw new IllegalStateException(e);
                }
                Host.idleFor(100);
                return;
            }
        }
        // Reached only when no action on the notification has that title.
        throw new AssertionError("No action " + title);
    }

    private int status(long jobId) {
        for (JsonElement task : backend.state.tasks) {
            if (task.getAsJsonObject().get("job_id").getAsLong() == jobId) return task.getAsJsonObject().get("job_status").getAsInt();
        }
        // -1 means the task is not on the backend, a value none of the awaited statuses match.
        return -1;
    }

    @Test
    public void theTrayNotificationOfANewTaskAcceptsDeclinesOrOpensIt() {
        Activity home = Host.logIn(backend);
        Host.waitFor("the day's tasks", () -> !backend.calls("/view_tasks_for_date").isEmpty());
        // The app goes to the background only after the day's tasks have loaded, and each offer
        // then arrives as the tray notification that tap expects.
        Host.leaveApp(home, true);

        long accepted = offer();
        tap("Accept");
        // Accept must set the task's status to 7 on the backend, and Decline must set it to 8.
        Host.waitFor("the acceptance", () -> status(accepted) == 7);
        assertTrue(tray().isEmpty());

        long declined = offer();
        tap("Decline");
        Host.waitFor("the refusal", () -> status(declined) == 8);
        assertTrue(tray().isEmpty());

        long viewed = offer();
        tap("View");
        assertTrue(tray().isEmpty());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Viewing opens HomeActivity but leaves the offer unanswered at status 0.
        assertEquals(0, status(viewed));
    }
}
