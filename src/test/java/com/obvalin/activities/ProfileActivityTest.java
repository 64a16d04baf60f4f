/*
 * Tests the agent's profile screen, reached from Home's side menu. It covers showing and editing
 * the agent's details, the form's checks and the server's refusal of a wrong password, and setting
 * the photo from the gallery or the camera. It also covers opening the sign-up details and logging
 * out. Each test reads the backend's stored fleet record and recorded requests to see what the app
 * sent, and compares stored access tokens to follow the session. The last test queues a task
 * change offline and expects logout to send it first.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialog;
import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.text;
import static com.obvalin.Screen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.backend.Backend;
import com.obvalin.database.RealmOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends Hosted {

    /** Signs in and opens the profile from Home's side menu. */
    private ProfileActivity profile() {
        Activity home = Host.logIn(backend);
        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.llProfile).performClick();
        return (ProfileActivity) Host.openStartedFor(home);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error, so a test can tell a passing field from a failing
        // one.
        return error == null ? null : error.toString();
    }

    @Test
    public void theProfileShowsTheAgentAndSavesTheEditsWithANewSession() {
        final ProfileActivity profile = profile();
        // The fields start from the backend's fleet record for the signed-in agent.
        assertEquals("Alex Agent", text(profile, R.id.metName));
        assertEquals("+15550100", text(profile, R.id.metPhone));
        final Spinner teams = profile.findViewById(R.id.spnTeams);
        // The teams arrive separately, so the test waits until the spinner's adapter holds both
        // before reading the current team.
        Host.waitFor("the teams", () -> teams.getAdapter() != null && teams.getAdapter().getCount() == 2);
        assertEquals("North", text(profile, R.id.metTeam));
        // The session token before the edit, compared with the one after saving.
        String session = backend.state.accessToken;

        // The edit button switches the fields into edit mode.
        profile.findViewById(R.id.llEdit).performClick();
        type(profile, R.id.metName, "Alex Smith");
        type(profile, R.id.metPhone, "+1 555 0199");
        profile.findViewById(R.id.metTeam).performClick();
        // The team is chosen through the spinner; index 1, the second of the two teams, is South.
        teams.setSelection(1);
        Host.waitFor("the team picked", () -> text(profile, R.id.metTeam).equals("South"));
        profile.findViewById(R.id.btnDoneEditing).performClick();

        // The edit button reappears once saving has finished and edit mode has ended.
        Host.waitFor("the profile saved", () -> profile.findViewById(R.id.llEdit).getVisibility() == View.VISIBLE);
        Backend.Request sent = backend.calls("/edit_profile_information2").get(0);
        // The new full name is sent split, with its last word as last_name.
        assertEquals("Smith", sent.get("last_name"));
        // The typed "+1 555 0199" is stored as 15550199, digits only.
        assertEquals("15550199", backend.state.fleet.get("phone").getAsString());
        assertEquals("South", backend.state.fleet.get("team").getAsString());
        // Saving gives the agent a new session token, and the app stores that same new token.
        assertNotEquals(session, backend.state.accessToken);
        assertEquals(backend.state.accessToken, Dependencies.getAccessToken(profile));
    }

    @Test
    public void theFormsRulesStopBadEntriesAndTheServerRefusesAWrongPassword() {
        backend.state.fleet.addProperty("phone", "15550100");
        final ProfileActivity profile = profile();
        profile.findViewById(R.id.llEdit).performClick();
        type(profile, R.id.metPhone, "12ab");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        // A phone number containing letters is refused on the phone, with an error shown on the
        // field.
        assertEquals(profile.getString(R.string.invalid_phone_number), error(profile, R.id.metPhone));

        type(profile, R.id.metPhone, "15550100");
        // A name made only of a space counts as empty.
        type(profile, R.id.metName, " ");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        assertEquals(profile.getString(R.string.required), error(profile, R.id.metName));

        type(profile, R.id.metName, "Alex Agent");
        type(profile, R.id.metNewPassword, "newpass1");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        // A new password without the current one marks the current-password field as required.
        assertEquals(profile.getString(R.string.required), error(profile, R.id.metPassword));

        // Each row holds the current password, the new one, the retyped one, and the name of the
        // string expected as the error. The rows cover reusing the current password, a
        // three-letter password, and a retype that differs.
        String[][] passwords = {{"secret123", "secret123", "secret123", "use_another_password"},
                {"secret123", "abc", "abc", "password_too_short"}, {"secret123", "newpass1", "newpass2", "password_not_match"}};
        for (String[] entry : passwords) {
            type(profile, R.id.metPassword, entry[0]);
            type(profile, R.id.metNewPassword, entry[1]);
            type(profile, R.id.metRetypePassword, entry[2]);
            profile.findViewById(R.id.btnDoneEditing).performClick();
            // The expected message is looked up by resource name, so the table can hold names
            // instead of ids.
            int message = profile.getResources().getIdentifier(entry[3], "string", profile.getPackageName());
            assertEquals(profile.getString(message), error(profile, R.id.metRetypePassword));
        }
        // None of these entries reached the server; each check above stops on the phone.
        assertTrue(backend.calls("/edit_profile_information2").isEmpty());

        type(profile, R.id.metPassword, "wrong-one");
        // The loop's last row left the new password as newpass1 and the retype as newpass2.
        // Setting the retype to newpass1 makes them match, so only the wrong current password is
        // left for the server to judge.
        type(profile, R.id.metRetypePassword, "newpass1");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        Dialog refused = dialog();
        // The dialog text ends with the server's message.
        assertTrue(((TextView) refused.findViewById(R.id.tvMessage)).getText().toString().endsWith("Your current password is not correct."));
        refused.findViewById(R.id.btnNegative).performClick();
        // The refused request leaves the backend's password unchanged.
        assertEquals("secret123", backend.state.password);

        profile.findViewById(R.id.llEdit).performClick();
        // Saving again with nothing typed ends editing, and the request count stays at the one
        // refused attempt.
        profile.findViewById(R.id.btnDoneEditing).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llEdit).getVisibility());
        assertEquals(1, backend.calls("/edit_profile_information2").size());
    }

    @Test
    public void aPhotoFromTheGalleryBecomesTheProfilePhoto() {
        final ProfileActivity profile = profile();
        profile.findViewById(R.id.profileRl).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the chooser list is the gallery entry, whose result pickPhoto supplies.
        chooser.getListView().performItemClick(null, 1, 1);
        Host.pickPhoto(profile);

        // The upload counts as done only when the spinner has hidden and the backend holds
        // fleet_image.
        Host.waitFor("the photo uploaded", () -> profile.findViewById(R.id.loading_spinner).getVisibility() == View.GONE
                && backend.state.fleet.has("fleet_image"));
        // The photo is sent as a .jpg file part of the profile request.
        assertTrue(backend.calls("/edit_profile_information2").get(0).files.get("fleet_image").endsWith(".jpg"));
        // The stored image address starts with the test backend's own URL.
        assertTrue(backend.state.fleet.get("fleet_image").getAsString().startsWith(backend.url()));
    }

    @Test
    public void withTheFaceCheckOnThePhotoIsTakenWithTheCameraAndThenLocked() {
        // With face_authentication on, Home shows a dialog after login, and confirming it opens
        // the profile.
        backend.state.fleet.addProperty("face_authentication", 1);
        Activity home = Host.logIn(backend);
        dialog().findViewById(R.id.btnPositive).performClick();
        final ProfileActivity profile = (ProfileActivity) Host.openStartedFor(home);

        profile.findViewById(R.id.profileRl).performClick();
        // Here tapping the photo leads straight to the camera; no chooser is handled.
        Host.takePhoto(profile);
        Host.waitFor("the photo uploaded", () -> backend.state.fleet.has("fleet_image")
                && profile.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        profile.findViewById(R.id.profileRl).performClick();
        // Once the face photo is set, tapping it again shows the contact-admin notice and sends no
        // second upload.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvContactAdmin).getVisibility());
        assertEquals(1, backend.calls("/edit_profile_information2").size());
    }

    @Test
    public void theSignUpDetailsOpenFromTheProfileWhenThereAreAny() {
        // An empty sign-up template array still shows the row, and tapping it reports that no data
        // was found.
        backend.state.fleet.add("signup_template_data", new JsonArray());
        final ProfileActivity profile = profile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlSignupdetails).getVisibility());
        profile.findViewById(R.id.rlSignupdetails).performClick();
        Host.waitFor("the answer", () -> snackbars(profile).contains(profile.getString(R.string.no_data_found)));

        backend.state.fleet.add("signup_template_data", JsonParser.parseString(
                "[{label:'licence_number',display_name:'Licence number',data_type:'Text',data:'',fleet_data:'DL-4471',app_side:'1'}]"));
        // With one template entry, the verification screen opens with one custom field.
        profile.findViewById(R.id.rlSignupdetails).performClick();
        Activity details = Host.waitForStartedFor("the sign-up details", profile);
        assertTrue(details instanceof VerificationActivity);
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.llCustomFields)).getChildCount());
    }

    @Test
    public void loggingOutEndsTheSessionClearsThePhoneAndReturnsToTheLauncher() {
        final ProfileActivity profile = profile();
        profile.findViewById(R.id.tvLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        Host.waitFor("the logout", () -> profile.isFinishing());
        // Logout sends one logout request, clears the backend's session and leaves an empty token
        // stored on the phone.
        assertEquals(1, backend.calls("/fleet_logout").size());
        assertEquals(null, backend.state.accessToken);
        assertEquals("", Dependencies.getAccessToken(profile));
        Activity launcher = Host.openStarted();
        // The launcher is told the logout was manual, and it stays open.
        assertTrue(launcher.getIntent().getBooleanExtra("manual_logout", false));
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void changesKeptOfflineAreSentBeforeLoggingOut() {
        backend.state.fleet.addProperty("app_caching", 1);
        Activity home = Host.logIn(backend);
        final RecyclerView tasks = home.findViewById(R.id.recyclerview);
        Host.waitFor("the day's tasks", () -> tasks.getAdapter() != null && tasks.getAdapter().getItemCount() > 0);
        Host.idleFor(600);
        AvailabilityNewTest.row(tasks, 0).findViewById(R.id.rlTask).performClick();
        final TaskDetailsActivity details = (TaskDetailsActivity) Host.openStartedFor(home);
        ConnectivityManager connectivity = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection; the original network is
        // kept to restore later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Acting on the task while offline keeps the change on the phone, as the wait below
        // checks.
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the start kept on the phone", () -> RealmOperations.isPending(details));
        details.onBackPressed();
        Host.returnResult(home, details);

        home.findViewById(R.id.llBurgerButton).performClick();
        home.findViewById(R.id.llProfile).performClick();
        final ProfileActivity profile = (ProfileActivity) Host.openStartedFor(home);
        profile.findViewById(R.id.tvLogout).performClick();
        // Logging out without a network stops with a notice, and the queued change stays pending.
        Host.waitFor("the offline notice", () -> snackbars(profile).contains(profile.getString(R.string.not_connected_to_internet_text)));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(RealmOperations.isPending(profile));
        profile.findViewById(R.id.tvLogout).performClick();
        // Back online, the confirmed logout sends the queued change for task 2001 as well as the
        // logout request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        Host.waitFor("the logout", () -> profile.isFinishing());
        assertEquals("2001", backend.calls("/update_offline_data").get(0).get("job_id"));
        // The backend's first stored task holds status 1 after the sync.
        assertEquals("1", backend.state.tasks.get(0).getAsJsonObject().get("job_status").getAsString());
        assertEquals(1, backend.calls("/fleet_logout").size());
        // Nothing is left pending after logout, and the launcher opens.
        assertFalse(RealmOperations.isPending(profile));
        assertTrue(Host.openStarted() instanceof LauncherActivity);
    }
}
