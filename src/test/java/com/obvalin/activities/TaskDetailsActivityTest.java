/*
 * Drives the task details screen under Robolectric and checks what it shows and what the fake
 * server receives. Most tests first change the server's state, either with option and invoiced or
 * directly through backend.state, and then call open. open signs in and taps a task's row on Home.
 * The test then uses clicks, dialogs and the status slider, and reads the results from the views,
 * from backend.calls and from serverTask and serverHistory. The seed tasks are 2001 (Mia Becker, a
 * pickup), 2002 (Jonas Weber, its delivery) and 2003 (Lena Fischer). Status codes in the
 * assertions pair "1" with Started, "4" with Arrived, "3" with failure and "2" with completion.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialog;
import static com.obvalin.Screen.homeRow;
import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.text;
import static com.obvalin.Screen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.R;
import com.obvalin.Screen;
import com.obvalin.backend.Backend;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.TaskHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailsActivityTest extends Hosted {

    /** Signs in, taps the row of the task whose address line contains this text on Home's list and opens the details. */
    static TaskDetailsActivity open(Backend backend, String rowText) {
        // The cast and assertNotNull fail the test if tapping the row starts nothing or starts a
        // different screen.
        tapRow(Host.logIn(backend), rowText);
        TaskDetailsActivity details = (TaskDetailsActivity) Host.openStarted();
        assertNotNull(details);
        return details;
    }

    /** Waits until Home lists the task whose address line contains this text and taps its row. */
    static void tapRow(Activity home, String rowText) {
        // The one-element array lets the lambda store the row it finds, because a captured local
        // must be effectively final.
        final View[] row = new View[1];
        Host.waitFor("the row " + rowText, () -> (row[0] = homeRow(home, rowText)) != null);
        // Queued UI work runs for 600 ms before the click.
        Host.idleFor(600);
        row[0].findViewById(R.id.rlTask).performClick();
    }

    /** The task as the server holds it. */
    static JsonObject serverTask(Backend backend, long jobId) {
        for (JsonElement task : backend.state.tasks) {
            if (task.getAsJsonObject().get("job_id").getAsLong() == jobId) return task.getAsJsonObject();
        }
        return null;
    }

    /** The admin sets an option of a task (notes, signature, confirm, slider...): its value and whether it is required. */
    static void option(Backend backend, long jobId, String label, String value, String required) {
        // Removes the first option with this label and appends the new one, so the label ends up
        // once, at the end of app_optional_fields. The break stops the loop right after the
        // removal, so it never keeps iterating over the changed array. Both value and required are
        // strings, such as "1" or "0".
        JsonArray options = serverTask(backend, jobId).getAsJsonObject("fields").getAsJsonArray("app_optional_fields");
        for (JsonElement element : options) {
            if (element.getAsJsonObject().get("label").getAsString().equals(label)) {
                options.remove(element);
                break;
            }
        }
        JsonObject option = new JsonObject();
        option.addProperty("label", label);
        option.addProperty("value", value);
        option.addProperty("required", required);
        options.add(option);
    }

    /** The agent slides the status slider to an end and lets go. */
    static void slide(Activity details, int progress) {
        SeekBar slider = details.findViewById(R.id.slider);
        slider.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the shadow's listener is called
        // directly to act out the release that moves the task.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    private static String lastHistory(Backend backend, long jobId) {
        JsonArray history = serverTask(backend, jobId).getAsJsonArray("task_history");
        // Reads the newest entry, which is the last one in the array; an empty history would throw
        // here.
        return history.get(history.size() - 1).getAsJsonObject().get("description").getAsString();
    }

    @Test
    public void viewsATask() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        assertEquals("Lena Fischer", text(details, R.id.tvName));
        assertEquals("Kurfuerstendamm 21, 10719 Berlin", text(details, R.id.tvAddress));
        assertEquals("2003", text(details, R.id.tvTaskId));
        assertEquals("Arrived", text(details, R.id.tvTaskStatus));
        assertEquals("Order 2003", text(details, R.id.tvDescription));
        // The seed task 2003 carries two reference images and one note, and the next lines check
        // their counts and content.
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.rvRefrenceImages)).getAdapter().getItemCount());
        ViewGroup notes = details.findViewById(R.id.llNotes);
        assertEquals(1, notes.getChildCount());
        assertEquals("Ring twice, then wait.", ((TextView) notes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).getText().toString());
        ViewGroup fields = details.findViewById(R.id.llCustomFields);
        // Fifteen custom-field rows are shown, and the first row's label and value are checked.
        assertEquals(15, fields.getChildCount());
        assertEquals("Order size", ((TextView) fields.getChildAt(0).findViewById(R.id.tvCustomFieldLabel)).getText().toString());
        assertEquals("3 crates", ((TextView) fields.getChildAt(0).findViewById(R.id.etCustomFieldValue)).getText().toString());
        // The sheet slides down to show the map, with the task's marker.
        details.findViewById(R.id.rlSlide).performClick();
        // The 1000 ms idle lets the sheet's slide finish and the map draw, leaving one marker
        // titled with the task id.
        Host.idleFor(1000);
        assertEquals(Arrays.asList("2003"), Screen.markers(Screen.map(details, R.id.google_map)));
    }

    @Test
    public void movesATaskOnWithTheButtonAfterConfirming() {
        // With the confirm option on, each press of the action button asks for confirmation before
        // any status request.
        option(backend, 2001, "confirm", "1", "0");
        TaskDetailsActivity details = open(backend, "Mia Becker");
        // Task 2001 starts in a status whose next step is Start, and after starting, the button
        // moves on to Arrived.
        assertEquals("Start", text(details, R.id.tvPositiveAction));
        details.findViewById(R.id.rlPositiveAction).performClick();
        dialog().findViewById(R.id.btnConfirm).performClick();
        Host.waitFor("the start", () -> text(details, R.id.tvTaskStatus).equals("Started"));
        assertEquals("1", serverTask(backend, 2001).get("job_status").getAsString());
        assertEquals("Started at", lastHistory(backend, 2001));

        assertEquals("Arrived", text(details, R.id.tvPositiveAction));
        details.findViewById(R.id.rlPositiveAction).performClick();
        // Cancelling must send nothing, so the count stays at the one request from the start.
        dialog().findViewById(R.id.btnCancel).performClick();
        Host.idleFor(100);
        assertEquals(1, backend.calls("/change_job_status").size());
        details.findViewById(R.id.rlPositiveAction).performClick();
        dialog().findViewById(R.id.btnConfirm).performClick();
        Host.waitFor("the arrival", () -> text(details, R.id.tvTaskStatus).equals("Arrived"));
        assertEquals("4", serverTask(backend, 2001).get("job_status").getAsString());
    }

    @Test
    public void failingWithTheSliderNeedsAReason() {
        // Enables the slider, which replaces the action button for changing status.
        option(backend, 2003, "slider", "1", "0");
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // The test expects progress 2 to be the failing end, which asks for a reason before any
        // request.
        slide(details, 2);
        android.support.v7.app.AlertDialog reason = (android.support.v7.app.AlertDialog) dialog();
        // Confirming with an empty reason sets the error on the input and sends nothing.
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(details.getString(R.string.please_add_text_to_proceed_text), ((EditText) reason.findViewById(R.id.input)).getError().toString());
        assertTrue(backend.calls("/change_job_status").isEmpty());

        ((EditText) reason.findViewById(R.id.input)).setText("Nobody at home");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a failure the screen finishes, the server holds status "3" and the typed reason
        // was sent.
        Host.waitFor("the failure", () -> details.isFinishing());
        assertEquals("3", serverTask(backend, 2003).get("job_status").getAsString());
        assertEquals("Nobody at home", backend.calls("/change_job_status").get(0).get("reason"));
    }

    @Test
    public void completingNeedsTheMandatoryParts() {
        // Makes images, the signature and the parcel_weight custom field required, so completing
        // 2003 (Arrived) is blocked.
        option(backend, 2003, "signature", "1", "1");
        option(backend, 2003, "images", "1", "1");
        for (JsonElement field : serverTask(backend, 2003).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (field.getAsJsonObject().get("label").getAsString().equals("parcel_weight")) field.getAsJsonObject().addProperty("required", "1");
        }
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        details.findViewById(R.id.rlPositiveAction).performClick();
        Dialog missing = dialog();
        List<String> lines = new ArrayList<>();
        ViewGroup items = missing.findViewById(R.id.llItems);
        for (int i = 0; i < items.getChildCount(); i++) lines.add(((TextView) items.getChildAt(i)).getText().toString());
        // Lists the missing parts in a fixed order: images, signature, then the custom-fields
        // heading with each missing field beneath it, shown by its display label rather than its
        // key.
        assertEquals(Arrays.asList("* " + details.getString(R.string.add_images), "* " + details.getString(R.string.add_signature),
                "* " + details.getString(R.string.custom_fields_text), "- Parcel weight (kg)"), lines);
        // Closing the list must not move the task.
        missing.findViewById(R.id.btnAction).performClick();
        Host.idleFor(100);
        assertTrue(backend.calls("/change_job_status").isEmpty());
    }

    /** Starting task 2001 needs the customer's code 4321; the agent taps start. */
    private TaskDetailsActivity startWithTheCustomersCode() {
        // All three settings are needed: customer codes enabled for the fleet, a code generated
        // for the task, and the code 4321 the server holds for it.
        backend.state.fleet.addProperty("is_customer_otp_enabled", 1);
        serverTask(backend, 2001).addProperty("is_otp_generated", 1);
        backend.state.customerOtps.put("2001", "4321");
        TaskDetailsActivity details = open(backend, "Mia Becker");
        details.findViewById(R.id.rlPositiveAction).performClick();
        return details;
    }

    @Test
    public void startingNeedsTheCustomersCode() {
        TaskDetailsActivity details = startWithTheCustomersCode();
        Dialog otp = dialog();
        // Entering 1111 fills all four boxes, which submits a wrong code; the test expects the
        // boxes to be cleared and no status request sent.
        for (int id : new int[]{R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4}) ((EditText) otp.findViewById(id)).setText("1");
        Host.waitFor("the code refused", () -> ((EditText) otp.findViewById(R.id.etOTP1)).getText().length() == 0);
        assertTrue(backend.calls("/change_job_status").isEmpty());

        String code = "4321";
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        // Types one digit of 4321 into each box.
        for (int i = 0; i < 4; i++) ((EditText) otp.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        Host.waitFor("the start", () -> text(details, R.id.tvTaskStatus).equals("Started"));
        assertEquals("1", serverTask(backend, 2001).get("job_status").getAsString());
    }

    @Test
    public void aCodeWithTwoDigitsInItsLastBoxIsSentOnce() {
        // The server holds 4321, so with 4, 3 and 2 in the first boxes, the start succeeds only if
        // "71" in the last box adds the 1.
        TaskDetailsActivity details = startWithTheCustomersCode();
        Dialog otp = dialog();
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3};
        for (int i = 0; i < 3; i++) ((EditText) otp.findViewById(boxes[i])).setText("432".substring(i, i + 1));
        ((EditText) otp.findViewById(R.id.etOTP4)).setText("71");
        Host.waitFor("the start", () -> text(details, R.id.tvTaskStatus).equals("Started"));
        // Waits 500 ms more so that a duplicate request, if one were sent late, is counted before
        // the assertions.
        Host.idleFor(500);
        // Exactly one code check and one status change are expected despite the two-character
        // entry.
        assertEquals(1, backend.calls("/verify_task_otp").size());
        assertEquals(1, backend.calls("/change_job_status").size());
    }

    @Test
    public void aDeliveryWaitsForItsPickupAndADeletedTaskIsSaidSo() {
        TaskDetailsActivity details = open(backend, "Jonas Weber");
        // Starting the delivery 2002 while its pickup 2001 is not done opens a dialog, and 2002's
        // status stays "0".
        details.findViewById(R.id.rlPositiveAction).performClick();
        Dialog pickup = dialog();
        assertEquals("0", serverTask(backend, 2002).get("job_status").getAsString());
        // The dialog's positive button switches the screen to the pickup 2001.
        pickup.findViewById(R.id.btnPositive).performClick();
        Host.waitFor("the pickup", () -> text(details, R.id.tvName).equals("Mia Becker"));
        assertEquals("2001", text(details, R.id.tvTaskId));

        // Deletes 2001 on the server only, so the app still shows it and the next status change
        // gets the deleted answer.
        backend.state.tasks.remove(serverTask(backend, 2001));
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the message", () -> snackbars(details).contains("This task has been deleted."));
    }

    @Test
    public void offlineAStatusChangeWaitsInTheQueue() {
        // With app caching on, the app queues status changes it can't send.
        backend.state.fleet.addProperty("app_caching", 1);
        TaskDetailsActivity details = open(backend, "Mia Becker");
        Host.setOnline(false);
        // The test expects the screen to show Started at once while offline.
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the start", () -> text(details, R.id.tvTaskStatus).equals("Started"));
        assertTrue(backend.calls("/change_job_status").isEmpty());
        // The change waits in the local store, and the server keeps its old status "7".
        assertTrue(RealmOperations.isPending(details));
        assertEquals("7", serverTask(backend, 2001).get("job_status").getAsString());
    }

    /** The history entries of a type the server holds for a task, as their descriptions. */
    static List<String> serverHistory(Backend backend, long jobId, String type) {
        List<String> entries = new ArrayList<>();
        // Keeps the server's order, filtered to one history type.
        for (JsonElement entry : serverTask(backend, jobId).getAsJsonArray("task_history")) {
            if (entry.getAsJsonObject().get("type").getAsString().equals(type)) entries.add(entry.getAsJsonObject().get("description").getAsString());
        }
        return entries;
    }

    @Test
    public void addsEditsAndDeletesNotes() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        ViewGroup notes = details.findViewById(R.id.llNotes);
        // The first tap adds an empty note, and the second is refused while that note is empty,
        // which leaves the seed note plus one new note.
        details.findViewById(R.id.rlAddNote).performClick();
        details.findViewById(R.id.rlAddNote).performClick();
        Host.waitFor("the refusal", () -> snackbars(details).contains(details.getString(R.string.please_enter_note_value)));
        assertEquals(2, notes.getChildCount());

        // The new note sits at index 0, above the seed note.
        View note = notes.getChildAt(0);
        ((EditText) note.findViewById(R.id.etCustomFieldValue)).setText("Left at the door");
        note.findViewById(R.id.llSaveDelete).performClick();
        // Also waits for the progress view to hide, so the next click doesn't hit a note still
        // saving.
        Host.waitFor("the note saved", () -> serverHistory(backend, 2003, "text_added").contains("Left at the door")
                && note.findViewById(R.id.vProgress).getVisibility() == View.GONE);

        // llEdit makes the saved note editable again, and llSaveDelete then saves the change.
        note.findViewById(R.id.llEdit).performClick();
        ((EditText) note.findViewById(R.id.etCustomFieldValue)).setText("Left with the neighbour");
        note.findViewById(R.id.llSaveDelete).performClick();
        Host.waitFor("the note changed", () -> serverHistory(backend, 2003, "text_updated").contains("Left with the neighbour")
                && note.findViewById(R.id.vProgress).getVisibility() == View.GONE);

        // On the seed note, which is saved and not being edited, llSaveDelete deletes it.
        notes.getChildAt(1).findViewById(R.id.llSaveDelete).performClick();
        Host.waitFor("the note deleted", () -> serverHistory(backend, 2003, "text_added").isEmpty());
        assertEquals(1, notes.getChildCount());
        // The edit turned the new note's entry into text_updated, so deleting the seed note leaves
        // no text_added entry.
        assertEquals(Arrays.asList("Left with the neighbour"), serverHistory(backend, 2003, "text_updated"));
    }

    @Test
    public void addsAPhotoWithACaptionViewsAndDeletesIt() {
        // Captions are on and required for photos of 2003.
        option(backend, 2003, "images_caption", "1", "1");
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        View images = details.findViewById(R.id.layoutImages);
        images.findViewById(R.id.rlAddImages).performClick();
        ListView choices = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        // The first choice in the chooser leads to the camera, and Host.takePhoto supplies the
        // picture.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Host.takePhoto(details);
        Activity caption = Host.openStartedFor(details);
        // The send button stays hidden until a caption is typed.
        assertFalse(caption.findViewById(R.id.fabSend).isShown());
        ((EditText) caption.findViewById(R.id.etCaptions)).setText("Dented corner");
        caption.findViewById(R.id.fabSend).performClick();
        Host.returnResult(details, caption);
        Host.waitFor("the photo uploaded", () -> serverHistory(backend, 2003, "image_added").size() == 1);
        // The caption goes to the server in extra_fields.
        assertEquals("Dented corner", backend.calls("/add_task_details").get(0).get("extra_fields"));

        RecyclerView photos = images.findViewById(R.id.rvImages);
        // Robolectric does not lay the list out by itself, so measure and a 1080x300 layout are
        // needed before its children can be counted or clicked.
        photos.measure(0, 0);
        photos.layout(0, 0, 1080, 300);
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).findViewById(R.id.imgSnapshot).performClick();
        // Tapping the thumbnail opens a dialog that shows the photo's caption.
        assertEquals(Arrays.asList("Dented corner"), texts(dialog().getWindow().getDecorView(), R.id.tvCaptions));
        dialog().dismiss();

        photos.getChildAt(0).findViewById(R.id.llDeleteImage).performClick();
        // Deleting asks for confirmation first.
        dialog().findViewById(R.id.btnPositive).performClick();
        Host.waitFor("the photo deleted", () -> serverHistory(backend, 2003, "image_added").isEmpty());
        assertEquals(0, photos.getAdapter().getItemCount());
        photos.measure(0, 0);
        photos.layout(0, 0, 1080, 300);
        // The adapter is empty, and after a fresh layout no child view remains.
        assertEquals(0, photos.getChildCount());
    }

    @Test
    public void ofTwoPhotosUploadingAtOnceTheFirstFailsAndTheSecondIsKept() {
        option(backend, 2003, "images_caption", "0", "0");
        // The counter is shared between the fake server's handler and the test's loop, and tells
        // which upload each request is.
        final java.util.concurrent.atomic.AtomicInteger uploads = new java.util.concurrent.atomic.AtomicInteger();
        backend.on("/add_task_details", request -> {
            // The first upload is held for 2000 ms and then refused with a message the app should
            // show.
            if (uploads.incrementAndGet() == 1) {
                Host.hold(2000);
                return Backend.Reply.error(Backend.SHOW_ERROR_MESSAGE, "The photo could not be stored.");
            }
            // The second is stored only after the refusal of the first has reached the phone.
            Host.hold(1000);
            JsonObject data = new JsonObject();
            // The second upload succeeds, and its history entry gets the id 77.
            data.addProperty("insertedID", 77);
            return Backend.Reply.ok("Added.", data);
        });
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        View images = details.findViewById(R.id.layoutImages);
        // Each pass adds one photo. The loop does not take the next photo until the server has
        // counted this one's upload, so both uploads are pending together.
        for (int photo = 0; photo < 2; photo++) {
            images.findViewById(R.id.rlAddImages).performClick();
            // Chosen at once, without waiting for the server to answer the first photo.
            ListView choices = ((android.support.v7.app.AlertDialog) Screen.shownDialog()).getListView();
            choices.performItemClick(choices.getChildAt(0), 0, 0);
            Host.takePhoto(details);
            // The second photo is taken while the server still holds the first.
            while (uploads.get() == photo) Host.hold(10);
        }
        // Once the id is 77, the second photo has its server entry, and only that photo is left in
        // the list after the first one's refusal.
        List<TaskHistory> history = details.getCurrentTask().getTask_history();
        Host.waitFor("the second photo uploaded", () -> "77".equals(history.get(history.size() - 1).getId()));
        assertEquals(1, ((RecyclerView) images.findViewById(R.id.rvImages)).getAdapter().getItemCount());
    }

    @Test
    public void signsAndResigns() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Opens the signature pad, and the short idle lets it appear before drawing.
        details.findViewById(R.id.rlAddSignature).performClick();
        Host.idleFor(100);
        View pad = details.findViewById(R.id.spSignaturePad);
        draw(pad);
        details.findViewById(R.id.rlUploadSignature).performClick();
        Host.waitFor("the signature uploaded", () -> serverHistory(backend, 2003, "signature_image_added").size() == 1);
        // The signature is sent as a file named from the task id 2003.
        assertEquals("task_signature_2003.png", backend.calls("/add_task_details").get(0).files.get("image"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.rlSignatureImage).getVisibility());

        // Tapping the shown signature reopens the pad, tvReset clears it, and the new drawing
        // replaces the old one.
        details.findViewById(R.id.rlSignatureImage).performClick();
        Host.idleFor(100);
        details.findViewById(R.id.tvReset).performClick();
        draw(pad);
        details.findViewById(R.id.rlUploadSignature).performClick();
        Host.waitFor("the signature replaced", () -> serverHistory(backend, 2003, "signature_image_updated").size() == 1);
        // The replacement turns the entry into signature_image_updated, so no
        // signature_image_added entry remains.
        assertTrue(serverHistory(backend, 2003, "signature_image_added").isEmpty());
    }

    private static void draw(View pad) {
        // One stroke: all four events share the down time, are spaced 20 ms apart, and go from
        // (50,50) to (260,100).
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 200, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 260, 100, 0));
    }

    @Test
    public void typesAndScansBarcodes() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        ViewGroup barcodes = details.findViewById(R.id.llBarcode);
        // As with notes, the second tap is refused while the first empty barcode row is unsaved.
        details.findViewById(R.id.rlBarCode).performClick();
        details.findViewById(R.id.rlBarCode).performClick();
        Host.waitFor("the refusal", () -> snackbars(details).contains(details.getString(R.string.please_enter_barcode_value)));
        ((EditText) barcodes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).setText("PKG-1001");
        barcodes.getChildAt(0).findViewById(R.id.llSaveDelete).performClick();
        Host.waitFor("the typed code", () -> serverHistory(backend, 2003, "barcode_added").contains("PKG-1001"));

        // Adds an empty row at index 0. Pressing llSaveDelete on that empty row starts a scan, and
        // Host.scanBarcode answers it with "PKG-2002".
        details.findViewById(R.id.rlBarCode).performClick();
        barcodes.getChildAt(0).findViewById(R.id.llSaveDelete).performClick();
        Host.scanBarcode(details, "PKG-2002");
        Host.waitFor("the scanned code", () -> serverHistory(backend, 2003, "barcode_added").contains("PKG-2002"));
        // The scanned value fills the row's box as well as reaching the server.
        assertEquals("PKG-2002", ((EditText) barcodes.getChildAt(0).findViewById(R.id.etCustomFieldValue)).getText().toString());

        // The scanned row is saved now, so the same button deletes it, leaving the typed row.
        barcodes.getChildAt(0).findViewById(R.id.llSaveDelete).performClick();
        Host.waitFor("the scanned code deleted", () -> !serverHistory(backend, 2003, "barcode_added").contains("PKG-2002"));
        assertEquals(1, barcodes.getChildCount());
    }

    @Test
    public void callsTextsAndNavigatesToTheCustomer() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        details.findViewById(R.id.rlCall).performClick();
        // Without masking, call and message open the dialer and the SMS app with the customer's
        // number, and the address starts navigation to the task's coordinates.
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550133", dial.getDataString());
        details.findViewById(R.id.rlMessage).performClick();
        assertEquals("smsto:+15550133", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.rlAddress).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString().startsWith("google.navigation:q=52.503,13.332"));
    }

    @Test
    public void callsThroughTheMaskAndChats() {
        // With masking on, the call goes through the server instead of the dialer. The coordinates
        // "0","0" make navigation report no location.
        option(backend, 2003, "masking", "1", "0");
        serverTask(backend, 2003).addProperty("created_by", 4);
        serverTask(backend, 2003).addProperty("job_latitude", "0");
        serverTask(backend, 2003).addProperty("job_longitude", "0");
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        details.findViewById(R.id.rlCall).performClick();
        // The server records one masked call to the customer's number, and a dialog shows the
        // masked-call message.
        Host.waitFor("the masked call", () -> backend.state.maskedCalls.size() == 1);
        assertEquals("+15550133", backend.state.maskedCalls.get(0).getAsJsonObject().get("to").getAsString());
        assertEquals(details.getString(R.string.mask_call_message), ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString());
        assertNull(shadowOf(details).getNextStartedActivity());

        details.findViewById(R.id.rlMessage).performClick();
        // With masking, messaging starts no activity either.
        assertNull(shadowOf(details).getNextStartedActivity());
        details.findViewById(R.id.rlAddress).performClick();
        Host.waitFor("no location", () -> snackbars(details).contains(details.getString(R.string.no_location_found)));
    }

    @Test
    public void switchesBetweenThePickupAndItsDelivery() {
        TaskDetailsActivity details = open(backend, "Mia Becker");
        // Before any status change, switching between the pickup and its delivery uses the app's
        // copy, so no related-tasks request is sent.
        assertEquals(details.getString(R.string.go_to_delivery_text), text(details, R.id.tvRelatedTasks));
        details.findViewById(R.id.llRelatedTasks).performClick();
        Host.idleFor(400);
        assertEquals("Jonas Weber", text(details, R.id.tvName));
        assertEquals(details.getString(R.string.go_to_pickup_text), text(details, R.id.tvRelatedTasks));
        details.findViewById(R.id.llRelatedTasks).performClick();
        Host.idleFor(400);
        assertEquals("Mia Becker", text(details, R.id.tvName));
        assertTrue(backend.calls("/get_related_tasks_fleet").isEmpty());

        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the start", () -> text(details, R.id.tvTaskStatus).equals("Started"));
        // After a status change, the switch fetches the delivery from the server, once.
        details.findViewById(R.id.llRelatedTasks).performClick();
        Host.waitFor("the delivery from the server", () -> text(details, R.id.tvName).equals("Jonas Weber"));
        assertEquals(1, backend.calls("/get_related_tasks_fleet").size());
    }

    @Test
    public void showsTheEarningsOfACompletedTaskAndRatesTheCustomer() {
        // Rating comments are enabled for both the fleet and the task.
        backend.state.fleet.addProperty("is_rating_comment_enabled", 1);
        serverTask(backend, 2003).getAsJsonObject("fields").addProperty("is_rating_comment_enabled", 1);
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Completing 2003 opens an earnings screen. The waitFor peeks so the started intent stays
        // queued for Host.openStartedFor.
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the earnings", () -> shadowOf(details).peekNextStartedActivity() != null);
        Activity earnings = Host.openStartedFor(details);
        assertEquals("0.00 km", text(earnings, R.id.tvTotalDistance));
        // The earnings details screen lists the lines in the order checked.
        earnings.findViewById(R.id.tvShowEarningDetails).performClick();
        Activity lines = Host.openStarted();
        assertEquals(Arrays.asList("Base pay", "Distance pay"), texts(lines.findViewById(R.id.recyclerview), R.id.tvLabel));

        ((RatingBar) earnings.findViewById(R.id.rbUserRating)).setRating(4);
        earnings.findViewById(R.id.btnContinue).performClick();
        // The second tap while the rating is being sent only shows the please-wait snackbar.
        earnings.findViewById(R.id.btnContinue).performClick();
        Host.waitFor("the wait", () -> snackbars(earnings).contains(earnings.getString(R.string.please_wait_while_updating_data_text)));
        Host.waitFor("the rating", () -> earnings.isFinishing());
        // The screen finishes, the server holds the rating 4 and task 2003 is complete ("2").
        assertEquals(4f, serverTask(backend, 2003).get("customer_rating").getAsFloat(), 0);
        assertEquals("2", serverTask(backend, 2003).get("job_status").getAsString());
    }

    /** The fleet invoices instead of showing earnings, and the server holds a draft invoice for the task. */
    private void invoiced(long jobId) {
        // Earnings off, invoicing on, and a draft invoice in the task's extras.
        backend.state.fleet.addProperty("is_earnings_enabled", 0);
        backend.state.fleet.addProperty("invoicing_module_status", 1);
        JsonObject extras = new JsonObject();
        extras.addProperty("invoice_html", "<html>draft</html>");
        serverTask(backend, jobId).getAsJsonObject("fields").add("extras", extras);
    }

    @Test
    public void showsTheInvoiceOfACompletedTask() {
        invoiced(2003);
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the invoice", () -> shadowOf(details).peekNextStartedActivity() != null);
        Activity invoice = Host.openStartedFor(details);
        assertEquals(InvoiceWebView.class, invoice.getClass());
        String html = shadowOf((WebView) invoice.findViewById(R.id.webViewInvoice)).getLastLoadDataWithBaseURL().data;
        // The loaded page must hold the server's invoice text, not the draft stored in extras. The
        // page is also the failure message, so a mismatch shows what was loaded.
        assertTrue(html, html.contains("Invoice for task 2003") && html.contains("Delivery fee"));
    }

    @Test
    public void aPickupWhoseInvoiceDoesNotComeGoesOnToItsDelivery() {
        invoiced(2001);
        // Task 2001 starts at Arrived ("4"), so the action button completes it.
        serverTask(backend, 2001).addProperty("job_status", "4");
        TaskDetailsActivity details = open(backend, "Mia Becker");
        // Meanwhile the admin turns invoicing off, so the server sends no invoice.
        backend.state.fleet.addProperty("invoicing_module_status", 0);
        details.findViewById(R.id.rlPositiveAction).performClick();
        Host.waitFor("the delivery", () -> text(details, R.id.tvName).equals("Jonas Weber"));
        // The app asks /get_extras once and, when no invoice comes, moves on to the delivery, with
        // the pickup marked complete ("2") on the server.
        assertEquals(1, backend.calls("/get_extras").size());
        assertEquals("2", serverTask(backend, 2001).get("job_status").getAsString());
    }
}
