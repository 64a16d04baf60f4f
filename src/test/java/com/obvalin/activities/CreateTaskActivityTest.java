/*
 * Checks the form that creates tasks, opened from Home's side menu once the day's tasks were
 * requested. pick fills a date field through its date picker and then its time picker.
 * pickAlexanderplatz picks an address through the map picker and a place search, and save stores a
 * point so the form moves on to its review list. The tests create a pickup with a template and a
 * delivery, reopen a saved point, and check that a bad phone, a bad email and an end before the
 * start are refused. Each test then reads what /fleet_create_multiple_tasks received.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.addresses;
import static com.obvalin.Screen.rows;
import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.text;
import static com.obvalin.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateTaskActivityTest extends Hosted {

    /** Signs in and opens the form from Home's side menu. */
    private Activity[] homeAndForm() {
        Activity home = Host.logIn(backend);
        // The form is opened only after Home has asked for the day's tasks; the 600 ms idles let
        // the side menu slide.
        Host.waitFor("the day's tasks", () -> !backend.calls("/view_tasks_for_date").isEmpty());
        Host.idleFor(600);
        home.findViewById(R.id.llBurgerButton).performClick();
        Host.idleFor(600);
        home.findViewById(R.id.btnCreateTaskSideMenu).performClick();
        Activity form = Host.openStartedFor(home);
        assertTrue(form instanceof CreateTaskActivity);
        // The form gets a second to settle before fields are filled.
        Host.idleFor(1000);
        return new Activity[]{home, form};
    }

    /** Taps a date field and picks the day, then the time, in the pickers it opens. */
    private static void pick(Activity form, int field, LocalDate day, int hour, int minute) {
        form.findViewById(field).performClick();
        Host.idleFor(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, so a LocalDate month of 5 becomes 4.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker opens only after the date is confirmed, so it is read as the latest
        // dialog after the idle.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
    }

    /** Saves the point; the form slides away to the review list. */
    /** The map picker opens for a pickup address; the agent searches Alexanderplatz, the map moves there and the agent picks it. */
    private static void pickAlexanderplatz(Activity form) {
        form.findViewById(R.id.llAddress).performClick();
        Activity picker = Host.openStartedFor(form);
        assertTrue(picker instanceof GetAddress);
        assertEquals("Pickup address", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        View pickThis = picker.findViewById(R.id.btnPickThisLocation);
        // The pick button shows only once the map's address is known: first for the starting
        // position, then again after the search moves the map.
        Host.waitFor("the address where the map stands", () -> pickThis.getVisibility() == View.VISIBLE);
        TaxiActivityTest.searchPlace(picker, R.id.tvAddress, "Alexanderplatz");
        Host.waitFor("the address of the place found", () -> pickThis.getVisibility() == View.VISIBLE);
        pickThis.performClick();
        // The picked address reaches the form only once the picker's result is handed back.
        Host.returnResult(form, picker);
    }

    private static void save(Activity form) {
        form.findViewById(R.id.btnSaveDetails).performClick();
        // Two seconds let the form slide to the review list before it is read.
        Host.idleFor(2000);
    }

    @Test
    @Config(shadows = TaxiActivityTest.HostGeocoder.class)
    public void theAgentCreatesAPickupWithItsDeliveryAndHomeListsThem() {
        Activity[] screens = homeAndForm();
        Activity home = screens[0], form = screens[1];
        form.findViewById(R.id.btnPickup).performClick();
        Host.idleFor(1000);
        assertEquals("Add pickup point", text(form, R.id.tvHeading));

        type(form, R.id.metUserName, "Corner Bakery");
        type(form, R.id.metPhone, "+49 30 5550181");
        type(form, R.id.metEmail, "bakery@mail.example");
        type(form, R.id.metDescription, "Two crates of bread");
        pickAlexanderplatz(form);
        Host.waitFor("the picked address", () -> !text(form, R.id.metAddress).isEmpty());
        LocalDate today = LocalDate.now();
        // 23:59 today keeps the start late in the day.
        pick(form, R.id.llStartTime, today, 23, 59);

        form.findViewById(R.id.relTemplateParent).performClick();
        Activity templates = Host.openStartedFor(form);
        // The search "gro" must leave exactly one template, laid out at 1080 × 2000 so its row
        // exists to tap.
        type(templates, R.id.etSearch, "gro");
        RecyclerView found = templates.findViewById(R.id.rvTemplates);
        found.measure(0, 0);
        found.layout(0, 0, 1080, 2000);
        assertEquals(1, found.getChildCount());
        found.getChildAt(0).performClick();
        // The chosen template shows in the form only after the result is handed back.
        Host.returnResult(form, templates);
        assertEquals("Grocery", text(form, R.id.et_template));
        save(form);

        form.findViewById(R.id.llAddDeliveryPoint).performClick();
        Host.idleFor(1000);
        assertEquals("Add delivery point", text(form, R.id.tvHeading));
        type(form, R.id.metUserName, "Ben Hoffmann");
        pick(form, R.id.llStartTime, today, 23, 59);
        save(form);
        // The pickup, saved first, is listed first with its customer before the address.
        List<String> review = addresses((RecyclerView) form.findViewById(R.id.rvTasks));
        assertEquals(2, review.size());
        assertTrue(review.get(0), review.get(0).startsWith("Corner Bakery, "));

        form.findViewById(R.id.btnCreateOrder).performClick();
        Host.waitFor("the tasks to be created", form::isFinishing);
        // The pickups go to the server as a JSON string in the request and are parsed back to read
        // the first one.
        JsonObject pickup = JsonParser.parseString(backend.calls("/fleet_create_multiple_tasks").get(0).get("pickups"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Grocery", pickup.get("template_name").getAsString());
        assertEquals("+49 30 5550181", pickup.get("phone").getAsString());
        assertTrue(pickup.get("time").getAsString(), pickup.get("time").getAsString().startsWith(today + " 23:59"));
        // The coordinates are sent as text with four decimals, those of the place the picker
        // found.
        assertEquals("52.5219", pickup.get("latitude").getAsString());
        assertEquals("13.4132", pickup.get("longitude").getAsString());

        Host.returnResult(home, form);
        // The list reaching five rows marks the two new tasks as having arrived; both names are
        // then looked for.
        Host.waitFor("Home to list the new tasks", () -> addresses((RecyclerView) home.findViewById(R.id.recyclerview)).size() == 5);
        assertTrue(addresses((RecyclerView) home.findViewById(R.id.recyclerview)).stream().anyMatch(row -> row.startsWith("Corner Bakery, ")));
        assertTrue(addresses((RecyclerView) home.findViewById(R.id.recyclerview)).stream().anyMatch(row -> row.startsWith("Ben Hoffmann, ")));
    }

    @Test
    @Config(shadows = TaxiActivityTest.HostGeocoder.class)
    public void aPointOpenedAgainAndSavedKeepsItsTimeAndPlace() {
        Activity form = homeAndForm()[1];
        form.findViewById(R.id.btnPickup).performClick();
        Host.idleFor(1000);
        type(form, R.id.metUserName, "Corner Bakery");
        pickAlexanderplatz(form);
        LocalDate today = LocalDate.now();
        pick(form, R.id.llStartTime, today, 23, 59);
        save(form);

        // The agent opens the saved point again, corrects the name and saves it, leaving time and address as they were.
        rows((RecyclerView) form.findViewById(R.id.rvTasks)).get(0).findViewById(R.id.rlTask).performClick();
        // Reopening a point slides the form back for one second; only the name changes before the
        // second save.
        Host.idleFor(1000);
        type(form, R.id.metUserName, "Corner Bakery Mitte");
        save(form);
        form.findViewById(R.id.btnCreateOrder).performClick();
        Host.waitFor("the task to be created", form::isFinishing);
        JsonObject pickup = JsonParser.parseString(backend.calls("/fleet_create_multiple_tasks").get(0).get("pickups"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Corner Bakery Mitte", pickup.get("name").getAsString());
        // Time and coordinates must survive the reopening unchanged.
        assertTrue(pickup.get("time").getAsString(), pickup.get("time").getAsString().startsWith(today + " 23:59"));
        assertEquals("52.5219", pickup.get("latitude").getAsString());
        assertEquals("13.4132", pickup.get("longitude").getAsString());
    }

    @Test
    public void theFormRefusesABadPhoneABadEmailAndAnAppointmentEndingBeforeItStarts() {
        // Layout type "1" makes the form open as an appointment.
        backend.state.fleet.addProperty("layout_type", "1");
        Activity form = homeAndForm()[1];
        assertEquals("Add appointment", text(form, R.id.tvHeading));
        type(form, R.id.metUserName, "Paul Wagner");
        // The address is filled from where the phone is, so the test waits for it before saving.
        Host.waitFor("the address of where the phone is", () -> !text(form, R.id.metAddress).isEmpty());

        type(form, R.id.metPhone, "12-34");
        save(form);
        // The form stays open and puts the error on the phone field; the same holds for the email
        // below.
        assertEquals(form.getString(R.string.invalid_phone_number), String.valueOf(((EditText) form.findViewById(R.id.metPhone)).getError()));
        type(form, R.id.metPhone, "+15550144");
        type(form, R.id.metEmail, "paul@");
        save(form);
        assertEquals(form.getString(R.string.invalid_email), String.valueOf(((EditText) form.findViewById(R.id.metEmail)).getError()));
        type(form, R.id.metEmail, "paul@mail.example");

        LocalDate today = LocalDate.now();
        // Midnight today ends before the start, so the save is refused with a snackbar.
        pick(form, R.id.llEndTime, today, 0, 0);
        save(form);
        assertTrue(snackbars(form).contains(form.getString(R.string.invalid_end_date)));
        // After the refused save the details stay visible instead of moving on to the review list.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutEnterDetails).getVisibility());

        // Tomorrow at 23:00 is after the start, so this save goes through.
        pick(form, R.id.llEndTime, today.plusDays(1), 23, 0);
        save(form);
        form.findViewById(R.id.btnCreateOrder).performClick();
        Host.waitFor("the appointment to be created", form::isFinishing);
        JsonArray appointments = JsonParser.parseString(backend.calls("/fleet_create_multiple_tasks").get(0).get("appointments")).getAsJsonArray();
        assertEquals(1, appointments.size());
        assertTrue(appointments.get(0).getAsJsonObject().get("end_time").getAsString().startsWith(today.plusDays(1) + " 23:00"));
        // The server's stored tasks must carry the customer name typed earlier.
        assertTrue(backend.state.tasks.toString().contains("\"customer_username\":\"Paul Wagner\""));
    }
}
