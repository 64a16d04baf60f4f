/*
 * Exercises video calls with a task's customer. It covers the agent calling from task details, a
 * customer's call arriving as a push and being answered or rejected, and the customer hanging up.
 * Robolectric's media player is given the app's call sounds before each test. call() reads the
 * newest call record the test backend keeps, so the assertions follow status and recordings on the
 * server side. ringingCall stores the incoming push in ring and customerEnds reuses its job_id, so
 * ringingCall must run first in any test that ends a call from the customer's side.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.Screen;
import com.obvalin.backend.RideApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OpenTokActivityTest extends Hosted {

    @Before
    public void playCallSounds() {
        // The phone can play the app's call sounds.
        for (int sound : new int[]{R.raw.call_beep, R.raw.call_ringing, R.raw.notification}) {
            // Each sound is registered under its android.resource URI with a 3000 ms duration and
            // no preparation delay, giving the shadow player media info for these sources.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    private JsonObject call() {
        // The newest entry in the backend's videoCalls, so each check sees the call the current
        // test made.
        return backend.state.videoCalls.get(backend.state.videoCalls.size() - 1).getAsJsonObject();
    }

    @Test
    public void theAgentVideoCallsTheCustomerOfATaskRecordsAndHangsUp() {
        // Video calling is switched on for the agent before the details screen loads.
        backend.state.fleet.addProperty("is_video_call_enabled", 1);
        // The customer booked task 2003 in the customer app.
        TaskDetailsActivityTest.serverTask(backend, 2003).addProperty("created_by", 4);
        TaskDetailsActivity details = TaskDetailsActivityTest.open(backend, "Lena Fischer");
        details.findViewById(R.id.rlVideoCall).performClick();
        final Activity call = Host.openStarted();
        assertTrue(call instanceof OpenTokActivity);
        assertEquals("Lena Fischer", ((TextView) call.findViewById(R.id.tvName)).getText().toString());

        // The test treats the option frame becoming visible as the sign that the customer
        // answered.
        Host.waitFor("the customer's answer", () -> call.findViewById(R.id.llVideoCallOptionFrame).getVisibility() == View.VISIBLE);
        assertEquals("2003", call().get("job_id").getAsString());
        assertEquals(View.GONE, call.findViewById(R.id.flOnGoing).getVisibility());

        // The record button toggles: the first tap starts a recording and the second saves it.
        // Each step is confirmed by a snackbar and by the recording flag on the call's first
        // recording entry.
        call.findViewById(R.id.ivRecord).performClick();
        Host.waitFor("the recording", () -> Screen.snackbars(call).contains(call.getString(R.string.text_recording_started)));
        assertTrue(call().getAsJsonArray("recordings").get(0).getAsJsonObject().get("recording").getAsBoolean());
        call.findViewById(R.id.ivRecord).performClick();
        Host.waitFor("the saved recording", () -> Screen.snackbars(call).contains(call.getString(R.string.text_recording_saved)));
        assertTrue(!call().getAsJsonArray("recordings").get(0).getAsJsonObject().get("recording").getAsBoolean());

        call.findViewById(R.id.ivCallDisconnect).performClick();
        // Hanging up marks the call as ended on the backend, and the record gains a call_duration.
        Host.waitFor("the hang-up", () -> "ended".equals(call().get("status").getAsString()));
        assertTrue(call().has("call_duration"));
        // The screen closes a moment after the hang-up, so one second of idle time passes before
        // the check.
        Host.idleFor(1000);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCustomersCallRingsIsAnsweredAndEndsWhenTheCustomerHangsUp() {
        final Activity call = ringingCall();
        // A ringing call shows the incoming text and an accept button.
        assertEquals(call.getString(R.string.text_incomming), ((TextView) call.findViewById(R.id.tvCallStatus)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ivCallAccept).getVisibility());

        call.findViewById(R.id.ivCallAccept).performClick();
        Host.waitFor("the answered call", () -> "answered".equals(call().get("status").getAsString())
                && call.findViewById(R.id.llVideoCallOptionFrame).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, call.findViewById(R.id.flVideoCall).getVisibility());

        // The customer's push ends the answered call, and the screen has closed by the time
        // customerEnds returns.
        customerEnds(23);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCallRejectedWhileTheServerCannotBeReachedStillCloses() {
        final Activity call = ringingCall();

        // With the backend stopped the reject request cannot succeed, yet the screen must still
        // close and show the call as ended.
        backend.stop();
        call.findViewById(R.id.ivCallReject).performClick();
        Host.waitFor("the closed call screen", () -> call.isFinishing());
        assertEquals(call.getString(R.string.text_call_ended), ((TextView) call.findViewById(R.id.tvCallStatus)).getText().toString());
    }

    @Test
    public void aCallTheCustomerEndsBeforeItIsAnsweredCloses() {
        final Activity call = ringingCall();

        customerEnds(22);
        assertTrue(call.isFinishing());
    }

    /**
     * Set by ringingCall and read by customerEnds.
     */
    private JsonObject ring;

    /** Logs in and lets a customer's call ring; returns the call screen. */
    private Activity ringingCall() {
        Host.logIn(backend);
        ring = RideApi.callAgent(backend, "2003");
        // The call reaches the app as a push whose message is the call's JSON text.
        Host.push(Collections.singletonMap("message", ring.toString()));
        Host.idleFor(100);
        Activity call = Host.openStarted();
        assertTrue(call instanceof OpenTokActivity);
        return call;
    }

    /** The customer's side ends the ringing call's session with the given push flag. */
    private void customerEnds(int flag) {
        JsonObject end = new JsonObject();
        end.addProperty("flag", flag);
        end.addProperty("message", "The customer ended the call.");
        // The date is the current UTC time formatted to milliseconds, with a literal Z suffix.
        end.addProperty("date", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        end.add("job_id", ring.get("job_id"));
        end.addProperty("status", 8);
        Host.push(Collections.singletonMap("message", end.toString()));
        // 1100 ms of idle time lets the screen react to the push and close before the caller
        // asserts.
        Host.idleFor(1100);
    }
}
