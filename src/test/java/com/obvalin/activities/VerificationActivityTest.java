/*
 * Tests the sign-up verification screen from its start page through the document template, its
 * submission, and the admin's approval or rejection. template() signs up and opens the template's
 * fields; fillAndSubmit fills the six fields by their position in llCustomFields plus the team
 * spinner, waiting for each upload before going on, then submits. The tests then set
 * registration_status and admin_action_message on backend.state and bring the change in by
 * refresh, a push or a fresh launch. rows() exists because a RecyclerView has no child views until
 * it is measured and laid out.
 */
package com.obvalin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.HomeActivity;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest extends Hosted {

    /** Signs up, verifies the code and opens the template's fields; returns the verification screen. */
    private Activity template() {
        // signUpAndVerify leaves the verification screen on its start page, which is checked
        // before tapping start.
        final Activity verification = OTPActivityTest.signUpAndVerify(backend);
        assertTrue(verification.findViewById(R.id.layoutStartVerification).isShown());
        verification.findViewById(R.id.btnStartVerification).performClick();
        Host.waitFor("the template's fields", () -> verification.findViewById(R.id.llCustomFields).isShown());
        return verification;
    }

    /** The template's field views, top down. */
    private static View field(Activity verification, int index) {
        // Fields are found by position, so fillAndSubmit depends on the template's order of
        // fields.
        return ((ViewGroup) verification.findViewById(R.id.llCustomFields)).getChildAt(index);
    }

    /** Lays the list out as the screen does and returns its rows. */
    private static List<View> rows(RecyclerView list) {
        // Width is fixed at 1080 px and height left open, then the list is laid out in a 1080 ×
        // 2000 box; without this the RecyclerView has no rows to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, 2000);
        List<View> rows = new ArrayList<>();
        // Only the rows created by that layout are returned.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Waits until the field's one file is uploaded: its row no longer shows progress. */
    private static void waitForUpload(final View field) {
        Host.waitFor("the upload", () -> {
            List<View> rows = rows((RecyclerView) field.findViewById(R.id.rvImages));
            // Needs exactly one row with its progress gone; a second row or visible progress keeps
            // the wait going.
            return rows.size() == 1 && rows.get(0).findViewById(R.id.rlProgress).getVisibility() == View.GONE;
        });
    }

    /** Fills every field of the sign-up template as the agent does, then submits it. */
    private static void fillAndSubmit(Activity verification) {
        ((EditText) field(verification, 0).findViewById(R.id.etCustomFieldValue)).setText("DL-2024");
        ((Spinner) field(verification, 1).findViewById(R.id.spnCustomFieldValues)).setSelection(2);
        // Tapping this field's row is what sends smartphone as "true".
        field(verification, 2).findViewById(R.id.rlParent).performClick();
        field(verification, 3).findViewById(R.id.rlCheckList).performClick();
        // Opens the checklist, lays it out, and ticks its first item, sent as Helmet with check
        // "true".
        rows((RecyclerView) field(verification, 3).findViewById(R.id.rvCheckList)).get(0).findViewById(R.id.cbCheckListItem).performClick();

        field(verification, 4).findViewById(R.id.rlAddImages).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // takePhoto answers the capture the first dialog item started, giving a file named IMG_
        // with digits.
        Host.takePhoto(verification);
        waitForUpload(field(verification, 4));

        field(verification, 5).findViewById(R.id.rlAddImages).performClick();
        // pickFile hands back licence.pdf, which is uploaded under the backend's uploads path.
        Host.pickFile(verification, "licence.pdf", "%PDF-1.4 licence");
        waitForUpload(field(verification, 5));

        ((Spinner) verification.findViewById(R.id.layoutTeams).findViewById(R.id.spnCustomFieldValues)).setSelection(1);
        // Lets the team selection reach the screen before the submit tap.
        Host.idleFor(100);
        verification.findViewById(R.id.btnUploadDocuments).performClick();
        // The pending page appears once the submission has gone through.
        Host.waitFor("the pending screen", () -> verification.findViewById(R.id.layoutVerificationPending).isShown());
    }

    private static String data(JsonArray fields, String label) {
        for (int i = 0; i < fields.size(); i++) {
            JsonObject field = fields.get(i).getAsJsonObject();
            // Returns the data of the first field with this label; null when none matches.
            if (field.get("label").getAsString().equals(label)) return field.get("data").getAsString();
        }
        return null;
    }

    @Test
    public void theTemplateListsMissingFieldsThenSendsEveryKindOfFieldAndAwaitsApproval() {
        Activity verification = template();
        // Submitting before filling anything opens a dialog of what is missing.
        verification.findViewById(R.id.btnUploadDocuments).performClick();
        Dialog missing = ShadowDialog.getLatestDialog();
        List<String> lines = new ArrayList<>();
        ViewGroup items = missing.findViewById(R.id.llItems);
        for (int i = 0; i < items.getChildCount(); i++) lines.add(((TextView) items.getChildAt(i)).getText().toString());
        // A heading, then four of the six fields; the tapped field and the licence scan are not
        // listed.
        assertEquals("[* Custom fields, - Licence number, - Vehicle, - Equipment, - Photo ID]", lines.toString());
        missing.findViewById(R.id.btnAction).performClick();
        // Closing that dialog sends nothing to the server.
        assertTrue(backend.calls("/submit_signup_template").isEmpty());

        fillAndSubmit(verification);
        Backend.Request sent = backend.calls("/submit_signup_template").get(0);
        JsonArray fields = JsonParser.parseString(sent.get("fields")).getAsJsonArray();
        assertEquals("DL-2024", data(fields, "licence_number"));
        assertEquals("Car", data(fields, "vehicle"));
        assertEquals("true", data(fields, "smartphone"));
        assertTrue(data(fields, "equipment"), data(fields, "equipment").contains("\"value\":\"Helmet\",\"check\":\"true\""));
        // A one-item JSON array holding a URL that ends in uploads/IMG_<digits>.jpg.
        assertTrue(data(fields, "photo_id"), data(fields, "photo_id").matches("\\[\".*/uploads/IMG_\\d+\\.jpg\"]"));
        assertEquals("[\"" + backend.url() + "uploads/licence.pdf\"]", data(fields, "licence_scan"));
        assertEquals("South", sent.get("team"));
        assertEquals("Driver documents", sent.get("template_name"));
        // Submission leaves the server at registration status 4; the later tests move it to 7 or 5
        // to give the admin's answer.
        assertEquals(4, backend.state.signup.get("registration_status").getAsInt());
    }

    @Test
    public void turningThePhoneOnTheStartScreenKeepsItOpen() {
        Activity verification = OTPActivityTest.signUpAndVerify(backend);
        // Rebuilds the activity as a rotation would; the new instance must still show the start
        // page.
        Activity turned = Host.rebuilt(verification);
        assertTrue(turned != verification && turned.findViewById(R.id.layoutStartVerification).isShown());
    }

    @Test
    public void refreshAndThePushShowTheAdminsAnswer() {
        final Activity verification = template();
        fillAndSubmit(verification);
        Host.idleFor(5000);
        verification.findViewById(R.id.btnRefresh).performClick();
        Host.waitFor("the refreshed status", () -> verification.findViewById(R.id.btnRefresh).isShown());
        // With the server still at 4, the refreshed screen keeps the pending page and its message.
        assertEquals("Your details are with the admin for approval.", ((TextView) verification.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(verification.findViewById(R.id.layoutVerificationPending).isShown());

        // The server is set to 7 before the push, so anything the app fetches on the push agrees
        // with it.
        backend.state.signup.addProperty("registration_status", 7);
        // The push carries its payload as a JSON string under "message", including the new
        // registration_status.
        Host.push(Collections.singletonMap("message", "{\"flag\":15,\"registration_status\":7}"));
        Host.waitFor("the approval", () -> verification.findViewById(R.id.layoutVerificationSuccessful).isShown());
    }

    @Test
    public void anApprovedAgentAcknowledgesAndEntersHome() {
        Activity verification = template();
        fillAndSubmit(verification);
        backend.state.signup.addProperty("registration_status", 7);

        // Relaunching signs in again and opens the verification screen on its approved page.
        Host.launch();
        Activity next = Host.waitForStarted("the screen after signing in");
        assertTrue(next.findViewById(R.id.layoutVerificationSuccessful).isShown());
        next.findViewById(R.id.btnContinue).performClick();
        next = Host.waitForStarted("home");
        assertTrue(next instanceof HomeActivity);
        // Continuing moves the server's registration status to 1.
        assertEquals(1, backend.state.signup.get("registration_status").getAsInt());
    }

    @Test
    public void aRejectedAgentCallsSupportOrLogsOut() {
        Activity verification = template();
        fillAndSubmit(verification);
        backend.state.signup.addProperty("registration_status", 5);
        backend.state.signup.addProperty("admin_action_message", "The licence scan is unreadable.");
        Host.idleFor(5000);
        verification.findViewById(R.id.btnRefresh).performClick();
        Host.waitFor("the rejection", () -> verification.findViewById(R.id.layoutVerificationFailed).isShown());
        // The admin's message from the server is shown as the reason.
        assertEquals("The licence scan is unreadable.", ((TextView) verification.findViewById(R.id.tvFailReason)).getText().toString());

        click(verification, verification.getString(R.string.call_support_text));
        // The dial intent is read from the application's shadow, since that is where the test
        // looks for it rather than the activity's.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + verification.getString(R.string.support_phone), dial.getDataString());

        click(verification, verification.getString(R.string.logout_text));
        // Logging out asks for confirmation first; the positive button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Activity next = Host.waitForStarted("the screen after logging out");
        assertTrue(next instanceof LauncherActivity);
        assertTrue(next.findViewById(R.id.btnSignIn).isShown());
    }

    /** Taps the shown view with this text. */
    private static void click(Activity activity, String text) {
        // Searches the whole window from the decor view, not only the content area.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Depth first in child order; only shown TextViews match, and since Button is a TextView,
        // buttons are found by their label. The first match wins.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
