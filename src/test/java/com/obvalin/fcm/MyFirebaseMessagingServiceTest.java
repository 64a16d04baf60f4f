/*
 * Drives the app's handling of server pushes while signed in. push builds a message as JSON with a
 * flag, job id 2001 and text, hands it to Host as the "message" entry of the data map, then calls
 * Host.idleFor(100) before the test looks at the result. Each test signs in against the backend
 * field it inherits from Hosted. Each then checks what a flag does: a dialog, the notification
 * badge, reloads counted from the backend's recorded calls, the duty switch, a started service or
 * activity, or the verification screen.
 */
package com.obvalin.fcm;

import static com.obvalin.Screen.dialogMessage;
import static com.obvalin.Screen.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.backend.NewTasksApi;
import com.obvalin.metering.MeteringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends Hosted {

    /** A push from the server, its "message" as the app reads it. */
    private static void push(int flag, String text, String... more) {
        JsonObject message = new JsonObject();
        message.addProperty("flag", flag);
        message.addProperty("job_id", 2001);
        message.addProperty("message", text);
        // Extra fields come as key, value pairs, and each value is added as a string; an odd count
        // reads past the end of more and throws.
        for (int i = 0; i < more.length; i += 2) message.addProperty(more[i], more[i + 1]);
        Host.push(Collections.singletonMap("message", message.toString()));
        Host.idleFor(100);
    }

    @Test
    public void onTheHomeScreenEachFlagActs() {
        final HomeActivity home = (HomeActivity) Host.logIn(backend);
        Host.waitFor("the day's tasks", () -> !backend.calls("/view_tasks_for_date").isEmpty());
        // loads counts the day loads made during sign-in, so each later wait expects exactly one
        // more /view_tasks_for_date call per reloading push.
        final int loads = backend.calls("/view_tasks_for_date").size();

        // A flag 2 push shows its text in a dialog, raises the badge to 1 and reloads the day
        // once.
        push(2, "The dispatcher moved task 2001 to 11:00.");
        assertEquals("The dispatcher moved task 2001 to 11:00.", dialogMessage());
        TextView badge = home.findViewById(R.id.tvNotificationsCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        Host.waitFor("the reloaded day", () -> backend.calls("/view_tasks_for_date").size() == loads + 1);

        // A flag 8 push with empty text reloads the day a second time without touching the badge,
        // which stays at 1.
        push(8, "");
        Host.waitFor("the silent reload", () -> backend.calls("/view_tasks_for_date").size() == loads + 2);
        assertEquals("1", badge.getText().toString());

        // The backend's fleet record is put on duty first, so it matches the is_available value
        // the flag 7 push carries. That push must then check the duty switch, show its text in a
        // snackbar and start MeteringService.
        backend.state.fleet.addProperty("is_available", "1");
        push(7, "The dispatcher put you on duty.", "is_available", "1");
        assertTrue(((SwitchCompat) home.findViewById(R.id.vFleetStatus)).isChecked());
        assertTrue(snackbars(home).contains("The dispatcher put you on duty."));
        assertEquals(MeteringService.class.getName(), Host.runStartedServices().getClass().getName());

        // A new-task offer built by NewTasksApi, pushed while the home screen is open, must open
        // NewTaskActivity.
        Host.push(NewTasksApi.offerTask(backend, 1, 0));
        Host.idleFor(100);
        assertTrue(Host.openStarted() instanceof NewTaskActivity);
    }

    @Test
    public void inTheBackgroundAMessageGoesToTheTrayAndShowsOnReturn() {
        HomeActivity home = (HomeActivity) Host.logIn(backend);
        // The app is sent to the background first (true), so the flag 4 push must land in the tray
        // and show no dialog.
        Host.leaveApp(home, true);

        push(4, "Task 2003 was cancelled by the customer.");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> tray = shadowOf(manager).getAllNotifications();
        assertEquals(1, tray.size());
        assertEquals("Task 2003 was cancelled by the customer.", tray.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(null, dialogMessage());

        // Returning (false) must show the held message as a dialog and clear the tray.
        Host.leaveApp(home, false);
        assertEquals("Task 2003 was cancelled by the customer.", dialogMessage());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aVerificationVerdictRedrawsTheVerificationScreen() {
        // With registration_status 4, sign-in lands on VerificationActivity showing the pending
        // layout. The flag 15 push with status 5 must switch to the failed layout and show the
        // admin message as the reason.
        backend.state.fleet.addProperty("registration_status", 4);
        Activity verification = Host.logIn(backend);
        assertTrue(verification instanceof VerificationActivity);
        assertEquals(View.VISIBLE, verification.findViewById(R.id.layoutVerificationPending).getVisibility());

        push(15, "Your documents were checked.", "registration_status", "5", "admin_action_message", "The licence photo is unreadable.");
        assertEquals(View.VISIBLE, verification.findViewById(R.id.layoutVerificationFailed).getVisibility());
        assertEquals("The licence photo is unreadable.", ((TextView) verification.findViewById(R.id.tvFailReason)).getText().toString());
    }
}
