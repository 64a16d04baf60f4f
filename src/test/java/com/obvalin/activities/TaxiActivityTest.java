/*
 * Drives TaxiActivity through whole rides against the test backend. Each test books a ride, seeds
 * fleet and ride properties on backend.state, and works the screen by sliding, typing codes,
 * feeding location fixes or searching places. The helpers ride() and status() read the server's
 * copy of the ride, so assertions check what reached the server as well as what the screen shows.
 * Host.waitFor polls until the app's background work lands, which is why most checks follow a wait
 * rather than the action itself.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialogSaying;
import static com.obvalin.Screen.homeRow;
import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.HomeActivity;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.Screen;
import com.obvalin.backend.Backend;
import com.obvalin.backend.RideApi;
import com.obvalin.model.Extras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TaxiActivityTest extends Hosted {

    /**
     * Server id of the ride booked before each test; ride() looks it up again on every call, so it
     * always sees the server's current copy.
     */
    private long ride;

    @Before
    public void bookRide() {
        ride = RideApi.bookRide(backend);
        // Marks the fleet available, which lets sign-in come up on duty as openRideFromTheList
        // expects.
        backend.state.fleet.addProperty("is_available", "1");
    }

    /** The ride as the server has it. */
    private JsonObject ride() {
        // Returns the live server object, so addProperty on it changes what the app fetches next.
        return TaskDetailsActivityTest.serverTask(backend, ride);
    }

    private int status() {
        // Holds the lock on backend.state so the status is not read halfway through a change made
        // under the same lock.
        synchronized (backend.state) {
            return ride().get("job_status").getAsInt();
        }
    }

    /** Signs in on duty, lets the system run the tracker the app starts and taps the ride on Home's list. */
    private TaxiActivity openRideFromTheList() {
        // No offers wait for the agent, so no offer screen opens over Home.
        withdrawOffers();
        final Activity home = Host.logIn(backend);
        Host.runStartedServices();
        final View[] row = new View[1];
        // The one-slot array lets the polling lambda hand the found row out, since a lambda may
        // only capture effectively final locals.
        Host.waitFor("the ride on the list", () -> (row[0] = homeRow(home, "Invalidenstrasse 50")) != null);
        row[0].findViewById(R.id.rlTask).performClick();
        return (TaxiActivity) Host.openStarted();
    }

    /** The agent slides to the end; waits until the screen shows the ride's new status. */
    private void slideTo(TaxiActivity taxi, int progress, int status) {
        TaskDetailsActivityTest.slide(taxi, progress);
        // Requires both the server's status and the screen's label, so the test goes on only after
        // the app has applied the server's answer.
        Host.waitFor("status " + status, () -> status() == status && shown(taxi, status));
    }

    private static boolean shown(TaxiActivity taxi, int status) {
        // Pairs of {status, string id}: status 4 must show arrived_text and status 1 started_text.
        int[][] texts = {{4, R.string.arrived_text}, {1, R.string.started_text}};
        for (int[] text : texts) {
            if (text[0] == status) return text(taxi, R.id.tvTaskStatus).equals(taxi.getString(text[1]));
        }
        // Other statuses, such as 2 at the end of a ride, have no label here, so only the server's
        // status counts.
        return true;
    }

    @Test
    public void aRideRunsFromPickupToItsEndWithTheCustomersCodeAndTheMeter() {
        // Turns on customer codes for the fleet and marks one as generated for this ride, with
        // 4321 as the code the server expects.
        backend.state.fleet.addProperty("is_customer_otp_enabled", 1);
        ride().addProperty("is_otp_generated", 1);
        backend.state.customerOtps.put(String.valueOf(ride), "4321");
        TaxiActivity taxi = openRideFromTheList();
        assertEquals(taxi.getString(R.string.pick) + " Sam Richter", text(taxi, R.id.tvHeader));

        // The first slide takes the ride from pickup to status 4, shown as arrived.
        slideTo(taxi, 100, 4);

        TaskDetailsActivityTest.slide(taxi, 100);
        // The latest dialog may be a different one, so the wait also requires the first code box
        // to exist.
        Host.waitFor("the customer's code", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etOTP1) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        // For i = 0..3 this types 4, 3, 2, 1, spelling the seeded 4321; no submit tap follows, so
        // filling the last box is enough to send the code.
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(boxes[i])).setText(String.valueOf(4 - i));
        Host.waitFor("the started ride", () -> status() == 1 && shown(taxi, 1));
        assertEquals(taxi.getString(R.string.drop) + " Sam Richter", text(taxi, R.id.tvHeader));
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.frameRideStarted).getVisibility());

        // Three fixes at 52.5209, 52.5218 and 52.5227, each 0.0009 degrees of latitude (about 100
        // m) apart, with ten seconds of idle time after each.
        for (int step = 0; step <= 2; step++) {
            Host.feedFusedLocation(52.5209 + step * 0.0009, 13.4050);
            Host.idleFor(10000);
        }
        // Two legs of about 100 m give roughly 200 m, shown as 0.2 kms.
        assertEquals("0.2 kms", text(taxi, R.id.tvDistance));
        // The camera follows the last fix: 52.5209 + 2 × 0.0009 = 52.5227.
        assertEquals(52.5227, Screen.map(taxi, R.id.google_map).getCameraPosition().target.latitude, 1e-6);
        assertNotEquals("00:00:00", text(taxi, R.id.rideChronometer));

        slideTo(taxi, 100, 2);
        // Ending the ride may finish the screen or start the next one; either ends the wait, and
        // the started screen must be the earnings.
        Host.waitFor("the earnings", () -> taxi.isFinishing() || shadowOf(taxi).peekNextStartedActivity() != null);
        assertTrue(Host.openStarted() instanceof TaskEarningDetailsActivity);
    }

    @Test
    public void aLocationUploadTheServerRefusesOffersToTryTheRideAgain() {
        // With app_caching on, fixes taken while offline are held and uploaded once the app is
        // online again.
        backend.state.fleet.addProperty("app_caching", 1);
        TaxiActivity taxi = openRideFromTheList();
        Host.setOnline(false);
        Host.feedFusedLocation(52.5209, 13.4050);
        Host.idleFor(10000);
        Host.feedFusedLocation(52.5218, 13.4050);
        Host.setOnline(true);
        backend.on("/update_fleet_location", (Backend.Request request) -> Backend.Reply.error(Backend.SHOW_ERROR_MESSAGE, "Try again later."));

        TaskDetailsActivityTest.slide(taxi, 100);
        Host.waitFor("the retry", () -> dialogSaying(taxi.getString(R.string.remote_server_failed_error)) != null);
        // The held fixes go up in one refused call, and no status change is sent after the
        // refusal.
        assertEquals(1, backend.calls("/update_fleet_location").size());
        assertTrue(backend.calls("/change_job_status").isEmpty());
    }

    @Test
    public void aRideDeletedMeanwhileIsSaidSoAndItsSliderComesBack() {
        TaxiActivity taxi = openRideFromTheList();
        // Deletes the ride on the server while the screen still shows it.
        backend.state.tasks.remove(ride());
        TaskDetailsActivityTest.slide(taxi, 100);
        Host.waitFor("the message", () -> snackbars(taxi).contains("This task has been deleted."));
        // Gives the screen a moment after the message to bring the slider back.
        Host.idleFor(100);
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.slider).getVisibility());
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.llSlider).getVisibility());
    }

    /** The phone's geocoding service, which knows one street. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Any name other than Alexanderplatz, compared without case, finds nothing, which the
            // app reports as "No place found".
            if (!"Alexanderplatz".equalsIgnoreCase(name)) return Collections.emptyList();
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Alexanderplatz, 10178 Berlin");
            // These coordinates are the ones checked as destinationLatitude and
            // destinationLongitude.
            address.setLatitude(52.5219);
            address.setLongitude(13.4132);
            return Collections.singletonList(address);
        }
    }

    /** The agent taps the view that opens the place search, types a place, and the system hands its answer back to the screen. */
    static void searchPlace(Activity screen, int opener, String place) {
        screen.findViewById(opener).performClick();
        // The search screen is built as started for a result from screen, so its answer can be
        // returned to it.
        final Activity search = Host.openStartedFor(screen);
        // The content root's first child holds the text field at index 0 and the search button at
        // index 1.
        LinearLayout fields = (LinearLayout) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(place);
        ((Button) fields.getChildAt(1)).performClick();
        // The search screen finishes once it has an answer, found or not; returnResult then
        // delivers it to screen.
        Host.waitFor("the place search", search::isFinishing);
        Host.returnResult(screen, search);
        Host.idleFor(100);
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void aRideResumedAtSignInTakesItsDestinationAndEndsWithItsInvoice() {
        // With is_taxi_task on and the ride already started (job_status 1), signing in lands
        // straight on TaxiActivity, as the cast below needs.
        backend.state.fleet.addProperty("is_taxi_task", 1);
        // Earnings off and invoicing on make the ride's end open the invoice web view instead of
        // the earnings screen.
        backend.state.fleet.addProperty("is_earnings_enabled", 0);
        backend.state.fleet.addProperty("invoicing_module_status", 1);
        ride().addProperty("job_status", "1");
        // 600 s and 1500 m resume the chronometer at 00:10:00 and the distance at 1.5 kms;
        // startsWith "00:10:0" leaves room for a few seconds to tick.
        ride().addProperty("total_time", "600");
        ride().addProperty("total_distance_travelled", "1500");
        JsonObject estimate = new JsonObject();
        estimate.addProperty("invoice_html", "<p>Fare estimate</p>");
        // Seeds an estimate in the ride's extras; the invoice checked at the end is different from
        // it.
        ride().getAsJsonObject("fields").add("extras", estimate);

        final TaxiActivity taxi = (TaxiActivity) Host.logIn(backend);
        assertTrue(text(taxi, R.id.rideChronometer).startsWith("00:10:0"));
        assertEquals("1.5 kms", text(taxi, R.id.tvDistance));
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.llEnterAddress).getVisibility());

        searchPlace(taxi, R.id.llEnterAddress, "Nowhere Lane 99");
        assertTrue(snackbars(taxi).contains("No place found for \"Nowhere Lane 99\""));

        searchPlace(taxi, R.id.llEnterAddress, "Alexanderplatz");
        assertEquals("Alexanderplatz, 10178 Berlin", text(taxi, R.id.tvDestinationAddress));
        // Waits for three update_custom_fields calls, then idles so the server state settles
        // before the three fields are read.
        Host.waitFor("the destination on the server", () -> backend.calls("/update_custom_fields").size() == 3);
        Host.idleFor(100);
        assertEquals("Alexanderplatz, 10178 Berlin", customField("destinationAddress"));
        assertEquals("52.5219", customField("destinationLatitude"));
        assertEquals("13.4132", customField("destinationLongitude"));

        slideTo(taxi, 100, 2);
        Host.waitFor("the invoice", () -> shadowOf(taxi).peekNextStartedActivity() != null);
        Intent invoice = shadowOf(taxi).getNextStartedActivity();
        assertEquals(RideCompletedWebView.class.getName(), invoice.getComponent().getClassName());
        Extras extras = invoice.getExtras().getParcelable(Extras.class.getName());
        // The invoice names this ride's id, so it is not the seeded estimate.
        assertTrue(extras.getInvoice_html().contains("Invoice for task " + ride));
    }

    private String customField(String label) {
        for (JsonElement field : ride().getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            // Returns fleet_data of the first custom field with this label; null when none
            // matches.
            if (field.getAsJsonObject().get("label").getAsString().equals(label)) return field.getAsJsonObject().get("fleet_data").getAsString();
        }
        return null;
    }

    @Test
    public void aRideTheCustomerMissesFailsOnlyWithAReason() {
        backend.state.fleet.addProperty("is_taxi_task", 1);
        // The ride resumes at status 4, arrived.
        ride().addProperty("job_status", "4");
        TaxiActivity taxi = (TaxiActivity) Host.logIn(backend);

        // Sliding back to 0 opens a dialog asking for a reason instead of changing the status.
        TaskDetailsActivityTest.slide(taxi, 0);
        android.support.v7.app.AlertDialog reason = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty reason only sets an error on the field and sends nothing.
        reason.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        EditText input = reason.findViewById(R.id.input);
        assertEquals(taxi.getString(R.string.please_add_text_to_proceed_text), String.valueOf(input.getError()));
        assertTrue(backend.calls("/change_job_status").isEmpty());

        input.setText("The customer was not at the pickup.");
        reason.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for status 3 as the failed ride; the typed reason travels with that call.
        Host.waitFor("the failed ride", () -> status() == 3);
        assertEquals("The customer was not at the pickup.", backend.calls("/change_job_status").get(0).get("reason"));
        Host.waitFor("home", () -> shadowOf(taxi).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(taxi).getNextStartedActivity().getComponent().getClassName());
    }
}
