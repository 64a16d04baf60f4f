/*
 * Checks that a status change made without a network is kept on the phone and later sent to the
 * server through /update_offline_data. failOffline fails task 2003 while offline and leaves the
 * change pending. The tests then restore the network and hand Home the details screen's result,
 * after which Home sends the queue. In one test the server applies the change. In the other the
 * server refuses it because the task changed meanwhile, and the change is retried from the error
 * dialog.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialog;
import static com.obvalin.Screen.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.backend.Backend;
import com.obvalin.database.RealmOperations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest extends Hosted {

    @Before
    public void cacheWithoutOffers() {
        // Offline changes are only queued when app_caching is set, and every test here depends on
        // such a queue.
        backend.state.fleet.addProperty("app_caching", 1);
        // No offers wait for the agent, so no offer screen opens over Home.
        withdrawOffers();
    }

    /** Signs in, opens task 2003 from Home's list, loses the network and fails the task there with a reason. */
    static Activity failOffline(Backend backend, Activity home) {
        TaskDetailsActivityTest.option(backend, 2003, "slider", "1", "0");
        TaskDetailsActivityTest.tapRow(home, "Lena Fischer");
        Activity details = Host.openStartedFor(home);
        // The network is cut only after the details screen is open, so the task itself loads
        // normally.
        Host.setOnline(false);
        // This slide brings up the reason dialog handled next.
        TaskDetailsActivityTest.slide(details, 2);
        AlertDialog reason = (AlertDialog) dialog();
        ((EditText) reason.findViewById(R.id.input)).setText("Nobody at home");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the details closing", details::isFinishing);
        // No status request is sent while offline; the change exists only in the local Realm
        // queue.
        assertTrue(backend.calls("/change_job_status").isEmpty());
        assertTrue(RealmOperations.isPending(home));
        return details;
    }

    @Test
    public void aChangeQueuedOfflineReachesTheServerWhenHomeLoadsOnline() {
        Activity home = Host.logIn(backend);
        Activity details = failOffline(backend, home);

        Host.setOnline(true);
        // The test returns to Home with the network back, then waits for Home to send the queue
        // and clear the pending state.
        Host.returnResult(home, details);
        Host.waitFor("the sync", () -> !backend.calls("/update_offline_data").isEmpty() && !RealmOperations.isPending(home));
        Backend.Request sync = backend.calls("/update_offline_data").get(0);
        assertEquals("2003", sync.get("job_id"));
        // The data field is JSON text whose statuses array holds the queued status changes. Here
        // there is exactly one, with status 3.
        JsonArray statuses = JsonParser.parseString(sync.get("data")).getAsJsonObject().getAsJsonArray("statuses");
        assertEquals(1, statuses.size());
        assertEquals(3, statuses.get(0).getAsJsonObject().get("job_status").getAsInt());
        JsonObject task = TaskDetailsActivityTest.serverTask(backend, 2003);
        assertEquals("3", task.get("job_status").getAsString());
        JsonArray history = task.getAsJsonArray("task_history");
        // The reason typed while offline ends up in extra_fields of the task's newest history
        // entry.
        assertEquals("Nobody at home", history.get(history.size() - 1).getAsJsonObject().get("extra_fields").getAsString());
    }

    @Test
    public void aQueuedChangeTheServerRefusesStaysQueuedAndCanBeRetried() {
        Activity home = Host.logIn(backend);
        Activity details = failOffline(backend, home);
        // Meanwhile the dispatcher completes the task.
        TaskDetailsActivityTest.serverTask(backend, 2003).addProperty("job_status", "2");

        Host.setOnline(true);
        Host.returnResult(home, details);
        // With the backend's copy moved to status 2, the sync fails with an error dialog, and the
        // change stays pending.
        Host.waitFor("the sync error", () -> dialogSaying(home.getString(R.string.sync_error)) != null);
        assertTrue(RealmOperations.isPending(home));
        assertEquals("2", TaskDetailsActivityTest.serverTask(backend, 2003).get("job_status").getAsString());

        dialogSaying(home.getString(R.string.sync_error)).findViewById(R.id.btnAction).performClick();
        // The dialog's action sends the queue again, producing a second sync request.
        Host.waitFor("the second try", () -> backend.calls("/update_offline_data").size() == 2);
    }

}
