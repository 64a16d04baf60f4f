/*
 * Checks Home's side menu and the flows it reaches against the in-process backend. Each test seeds
 * the backend's fleet, task or path JSON, signs in through HomeActivityTest.home(), opens the menu
 * and taps as the agent would. Outcomes are read from the backend's recorded requests and changed
 * state, from Robolectric's queues of started activities, and from the views and dialogs shown.
 * Tap, pull and wait helpers come from HomeActivityTest, so timing matches the list tests.
 */
package com.obvalin;

import static com.obvalin.HomeActivityTest.dayCell;
import static com.obvalin.HomeActivityTest.home;
import static com.obvalin.HomeActivityTest.pullDown;
import static com.obvalin.HomeActivityTest.tap;
import static com.obvalin.HomeActivityTest.waitForSnackbar;
import static com.obvalin.Screen.shownDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fugu.FuguConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvalin.activities.AvailabilityNew;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.FleetHistoryActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The home screen's side menu and what hangs on it: duty, new tasks, travel summary, support mail and chat, web pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeSideMenuTest extends Hosted {

    /** The screen the app started last for a result, and the request code it used. */
    private static String startedForResult(Activity home) {
        // Takes the next entry off Robolectric's queue of activities started for a result, so each
        // call sees a different start.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Gives, for example, "com.obvalin.activities.ProfileActivity 530".
        return started.intent.getComponent().getClassName() + " " + started.requestCode;
    }

    private static String text(Dialog dialog, int id) {
        // Reads a text view inside the dialog as a plain string.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theMenuOpensTheAgentsScreensAndCloses() {
        HomeActivity home = home(backend);
        View menu = home.findViewById(R.id.layout_side_menu);
        tap(home.findViewById(R.id.llBurgerButton));
        assertEquals(View.VISIBLE, menu.getVisibility());

        // The three arrays run in parallel: entry i must start screens[i] with request code
        // requests[i]. The profile and history entries both expect 530.
        int[] entries = {R.id.llProfile, R.id.tvSettings, R.id.rlNotifications, R.id.tvSchedules, R.id.llEarnings,
                R.id.btnCreateTaskSideMenu, R.id.llHistory};
        Class<?>[] screens = {ProfileActivity.class, SettingsActivity.class, NotificationsActivity.class, AvailabilityNew.class,
                EarningsActivity.class, CreateTaskActivity.class, FleetHistoryActivity.class};
        int[] requests = {530, 508, 510, 529, 534, 519, 530};
        for (int i = 0; i < entries.length; i++) {
            tap(home.findViewById(entries[i]));
            // Each start is taken off the queue, so each step checks only the start its own tap
            // caused.
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(requests[i], started.requestCode);
        }

        // Back closes the open menu, which the check below confirms.
        home.onBackPressed();
        Host.idleFor(1000);
        assertEquals(View.GONE, menu.getVisibility());
        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.llCloseMenu));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void theSwitchTakesTheAgentOnAndOffDuty() {
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.llBurgerButton));
        TextView status = home.findViewById(R.id.tvOnlineStatus);
        // The agent starts off duty.
        assertEquals(home.getString(R.string.off_duty_text), status.getText().toString());

        tap(home.findViewById(R.id.vFleetStatus));
        // Waits on the app's stored duty flag rather than on the label.
        Host.waitFor("the agent on duty", () -> AppManager.getInstance().getFleetStatus(home));
        // The request asks for availability "1", and the backend's fleet state stores it.
        assertEquals("1", backend.calls("/change_fleet_status").get(0).get("is_available"));
        assertEquals("1", backend.state.fleet.get("is_available").getAsString());
        assertEquals(home.getString(R.string.on_duty_text), status.getText().toString());

        tap(home.findViewById(R.id.vFleetStatus));
        Host.waitFor("the agent off duty", () -> !AppManager.getInstance().getFleetStatus(home));
        assertEquals("0", backend.state.fleet.get("is_available").getAsString());
        assertEquals(home.getString(R.string.off_duty_text), status.getText().toString());
    }

    @Test
    public void goingOnDutyWithFaceCheckTakesAPhotoFirst() {
        // Turns the face check on, with a profile photo on file.
        backend.state.fleet.addProperty("face_authentication", 1);
        backend.state.fleet.addProperty("is_face_profile_image", 1);
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.llBurgerButton));

        tap(home.findViewById(R.id.vFleetStatus));
        waitForSnackbar(home, home.getString(R.string.redirecting_to_camera));
        // Before the photo, no duty request has been sent.
        assertTrue(backend.calls("/change_fleet_status").isEmpty());
        // Idles past the redirect snackbar before the photo is taken.
        Host.idleFor(2500);
        Host.takePhoto(home);
        Host.waitFor("the agent on duty", () -> AppManager.getInstance().getFleetStatus(home));
        // The photo is sent as a file named "fleet_image" with the face request.
        assertTrue(backend.calls("/authenticate_face_image").get(0).files.containsKey("fleet_image"));
        assertEquals(home.getString(R.string.on_duty_text), ((TextView) home.findViewById(R.id.tvOnlineStatus)).getText().toString());

        tap(home.findViewById(R.id.vFleetStatus));
        Host.waitFor("the agent off duty", () -> !AppManager.getInstance().getFleetStatus(home));
        // From here on, the backend's face check fails.
        backend.state.faceMatches = false;
        tap(home.findViewById(R.id.vFleetStatus));
        Host.idleFor(2500);
        Host.takePhoto(home);
        // Waits for a dialog that has a positive button, not just any dialog.
        Host.waitFor("the offer to chat with the admin", () -> shownDialog() != null && shownDialog().findViewById(R.id.btnPositive) != null);
        assertTrue(text(shownDialog(), R.id.tvMessage).startsWith("Your photo does not match"));
        // A failed match leaves the agent off duty.
        assertFalse(AppManager.getInstance().getFleetStatus(home));
        tap(shownDialog().findViewById(R.id.btnPositive));
        // The positive button asks the chat library for the support conversations, which its last
        // recorded request shows.
        assertEquals("conversations:" + home.getString(R.string.support), FuguConfig.getInstance().getLastRequest());
    }

    @Test
    public void withoutAProfilePhotoTheFaceCheckSendsTheAgentToTheProfile() {
        backend.state.fleet.addProperty("face_authentication", 1);
        HomeActivity home = home(backend);
        // With the face check on and no profile photo, Home shows the profile-photo error dialog
        // right after sign-in.
        Dialog dialog = shownDialog();
        assertTrue(text(dialog, R.id.tvMessage).startsWith(home.getString(R.string.profile_image_error_1)));
        tap(dialog.findViewById(R.id.btnNegative));

        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.vFleetStatus));
        // The switch stays unchecked, and tapping it brings up the same dialog again.
        assertFalse(((android.widget.CompoundButton) home.findViewById(R.id.vFleetStatus)).isChecked());
        tap(shownDialog().findViewById(R.id.btnPositive));
        // Its positive button opens the profile for a result with code 530, and no face request is
        // sent.
        assertEquals(ProfileActivity.class.getName() + " 530", startedForResult(home));
        assertTrue(backend.calls("/authenticate_face_image").isEmpty());
    }

    @Test
    public void theNewTasksButtonCountsTheOffersAndOpensThem() {
        withdrawOffers();
        HomeActivity home = home(backend);
        Button button = home.findViewById(R.id.btnNewOrder);
        // A single offer labels the button with the one-new text and a singular "Task".
        assertEquals(home.getString(R.string.one_new) + " Task", button.getText().toString());
        // Home already started the new-task screen for a result at sign-in, with no tap. Taking
        // that start off the queue lets the tap below be checked on its own.
        assertEquals(NewTaskActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Copies the fifth task as a second offer, job 2006, with its relationship pointing at
        // itself.
        JsonObject offer = backend.state.tasks.get(4).getAsJsonObject().deepCopy();
        offer.addProperty("job_id", 2006);
        offer.addProperty("pickup_delivery_relationship", "2006");
        backend.state.tasks.add(offer);
        pullDown(home.findViewById(R.id.swipeRefreshLayout));
        // With two offers the label becomes the count, the new text in upper case and a plural
        // "Tasks".
        Host.waitFor("two offers", () -> button.getText().toString().equals("2 " + home.getString(R.string.new_text).toUpperCase(Locale.ROOT) + " Tasks"));
        tap(button);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NewTaskActivity.class.getName(), started.intent.getComponent().getClassName());
        // The tap starts the new-task screen with request code 540.
        assertEquals(540, started.requestCode);
    }

    @Test
    public void theTravelSummaryShowsThePickedDaysPath() {
        LocalDate today = LocalDate.now(), other = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.withDayOfMonth(1);
        // That day the agent went 20 km north and back in two and a half hours, and finished two tasks.
        String[][] fixes = {{"52.40", "08:00"}, {"52.58", "09:15"}, {"52.40", "10:30"}};
        // Each fix lies at longitude 13.40, with its own latitude and a time on the other day.
        for (String[] at : fixes) {
            JsonObject fix = new JsonObject();
            fix.addProperty("lat", Double.parseDouble(at[0]));
            fix.addProperty("lng", 13.40);
            fix.addProperty("time", other + " " + at[1] + ":00");
            backend.state.path.add(fix);
        }
        // Two copies of the fourth task, jobs 2101 and 2102, dated that day, are what the summary
        // counts as two tasks.
        for (int id : new int[]{2101, 2102}) {
            JsonObject done = backend.state.tasks.get(3).getAsJsonObject().deepCopy();
            done.addProperty("job_id", id);
            done.addProperty("job_pickup_datetime", other + " 14:00:00");
            backend.state.tasks.add(done);
        }
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.tvDate));
        Host.waitFor("the month's counts", () -> !backend.calls("/view_tasks").isEmpty());
        Host.idleFor(500);
        // The calendar's month counts must arrive before the other day's cell is picked.
        tap(dayCell(home, other.getDayOfMonth()));
        tap(home.findViewById(R.id.btnTravelSummary));

        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_travel_summary).getVisibility());
        Host.waitFor("the path", () -> !backend.calls("/get_fleet_history").isEmpty());
        Backend.Request path = backend.calls("/get_fleet_history").get(0);
        // The path request carries the picked day and the agent's fleet id.
        assertEquals(other.toString(), path.get("date"));
        assertEquals("101", path.get("fleet_id"));
        // The date label switches to the picked day: the full English month name and a two-digit
        // day.
        assertEquals(other.format(DateTimeFormatter.ofPattern("MMMM dd", Locale.ENGLISH)), ((TextView) home.findViewById(R.id.tvDate)).getText().toString());
        // The kilometre label shows that the summary's unit has been set before its numbers are
        // read.
        Host.waitFor("the summary's unit", () -> ((TextView) home.findViewById(R.id.tvDistanceLabel)).getText().toString().equals(home.getString(R.string.km_covered_text)));
        Host.idleFor(2000);
        // 0.18 degrees of latitude is about 20 km, so out and back makes 40.
        assertEquals("40", Screen.text(home, R.id.tvDistanceCovered));
        // From 08:00 to 10:30 is 2.5 hours.
        assertEquals("2.5", Screen.text(home, R.id.tvHours));
        assertEquals("2", Screen.text(home, R.id.tvTasks));
        GoogleMap map = Screen.map(home, R.id.google_map);
        assertEquals(1, map.polylines.size());
        // A single line passes through all three fixes.
        assertEquals(fixes.length, map.polylines.get(0).getPoints().size());
        // The camera centres on the path: 52.49 is halfway between 52.40 and 52.58.
        assertEquals(52.49, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void aDayWhosePathHoldsNoFixShowsItsSummaryWithoutALine() {
        while (backend.state.path.size() > 0) backend.state.path.remove(0);
        for (String at : new String[]{"08:00", "09:15"}) {
            JsonObject fix = new JsonObject();
            // Both fixes lie at 0,0 and fall on today.
            fix.addProperty("lat", 0.0);
            fix.addProperty("lng", 0.0);
            fix.addProperty("time", LocalDate.now() + " " + at + ":00");
            backend.state.path.add(fix);
        }
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.tvDate));
        Host.waitFor("the month's counts", () -> !backend.calls("/view_tasks").isEmpty());
        Host.idleFor(500);
        tap(dayCell(home, LocalDate.now().getDayOfMonth()));
        tap(home.findViewById(R.id.btnTravelSummary));
        GoogleMap map = Screen.map(home, R.id.google_map);
        Host.waitFor("the day's path", () -> map.polylines.size() == 1);
        // The line is still drawn but holds no points, since the fixes at 0,0 are left out.
        assertTrue(map.polylines.get(0).getPoints().isEmpty());
    }

    @Test
    public void supportIsMailedAtTheAddressTheServerGives() {
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.tvSupport));
        Host.waitFor("the mail", () -> !backend.calls("/get_support_email").isEmpty());
        Host.idleFor(500);
        Intent mail = shadowOf(home).getNextStartedActivity();
        // The mail is a SENDTO intent with the server's address, fleet id 101 in the subject, and
        // a body that starts with the agent id.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"help@obvalin.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Support Request [101]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Agent ID: 101\n"));

        // With no address from the server, the app falls back to the support_email string
        // resource.
        backend.state.supportEmail = null;
        tap(home.findViewById(R.id.tvSupport));
        Host.waitFor("the mail", () -> backend.calls("/get_support_email").size() == 2);
        Host.idleFor(500);
        assertArrayEquals(new String[]{home.getString(R.string.support_email)}, shadowOf(home).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With checkActivities on, Robolectric refuses to start an intent that no known activity
        // handles. The mail then can't open, and a snackbar says no app was found.
        shadowOf(home.getApplication()).checkActivities(true);
        tap(home.findViewById(R.id.tvSupport));
        waitForSnackbar(home, home.getString(R.string.no_app_found_to_open_the_link));
    }

    @Test
    public void chatWithSupportOpensTheConversations() {
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.llBurgerButton));
        tap(home.findViewById(R.id.llFuguChat));
        // The chat entry asks for the support conversations, just as the failed face check's
        // dialog does.
        assertEquals("conversations:" + home.getString(R.string.support), FuguConfig.getInstance().getLastRequest());
    }

    @Test
    public void theAdminsWebPagesShowInTheMenu() {
        JsonArray pages = new JsonArray();
        JsonObject page = new JsonObject();
        page.addProperty("name", "Safety rules");
        page.addProperty("url", "http://127.0.0.1/rules");
        pages.add(page);
        // The admin's pages arrive inside the fleet JSON as an array of objects, each with a name
        // and a url.
        backend.state.fleet.add("app_web_view_token", pages);
        HomeActivity home = home(backend);
        tap(home.findViewById(R.id.llBurgerButton));
        ViewGroup options = home.findViewById(R.id.llDynamicMenuOptions);
        // One page gives one menu row, labelled with its name.
        assertEquals(1, options.getChildCount());
        assertEquals("Safety rules", ((TextView) options.getChildAt(0).findViewById(R.id.tvLabel)).getText().toString());

        tap(options.getChildAt(0).findViewById(R.id.llDynamicMenuOptions));
        Activity web = Host.openStartedFor(home);
        assertTrue(web instanceof DynamicSideMenuWebView);
        assertEquals("Safety rules", ((TextView) web.findViewById(R.id.tvLabel)).getText().toString());
        // The page screen shows the page's name and loads its url in its web view.
        assertEquals("http://127.0.0.1/rules", shadowOf((WebView) web.findViewById(R.id.webViewInvoice)).getLastLoadedUrl());

        web.onBackPressed();
        Host.returnResult(home, web);
        Host.idleFor(1000);
        // Coming back from the page returns to Home with the menu closed.
        assertEquals(View.GONE, home.findViewById(R.id.layout_side_menu).getVisibility());
    }
}
