/*
 * Drives the custom fields on the details screen of task 2003 against the fake backend inherited
 * from Hosted. It covers validated text, checkbox, date and time, dropdown, photo and document
 * uploads, voice clips, checklists and tables. Each test acts through the views, then polls what
 * the server stored for the field. Helpers find a field's row by its shown label, but read the
 * server value by the field's server-side label. Tests that change server state or replies, such
 * as the Items table or caching, must do so before opening the screen, because opening loads the
 * task.
 */
package com.obvalin.activities;

import static com.obvalin.Screen.dialog;
import static com.obvalin.Screen.snackbars;
import static com.obvalin.Screen.texts;
import static com.obvalin.activities.TaskDetailsActivityTest.open;
import static com.obvalin.activities.TaskDetailsActivityTest.serverTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvalin.Host;
import com.obvalin.Hosted;
import com.obvalin.Microphone;
import com.obvalin.R;
import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The custom fields of a task, its checklist and its table, on the arrived delivery 2003. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest extends Hosted {

    /** The view of the custom field showing this name. */
    private static View field(Activity details, String name) {
        // Scans the field rows in order and returns the first whose label matches. The
        // AssertionError makes a missing label fail with the name, not with a null view later.
        ViewGroup fields = details.findViewById(R.id.llCustomFields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView label = fields.getChildAt(i).findViewById(R.id.tvCustomFieldLabel);
            if (label.getText().toString().equals(name)) return fields.getChildAt(i);
        }
        throw new AssertionError("No field " + name);
    }

    /** The value the server holds for a field of task 2003. */
    private String saved(String label) {
        // Reads task 2003 from the server state on each call, so polling it sees updates as they
        // land. It matches the server label, such as "parcel_weight", not the shown name.
        for (com.google.gson.JsonElement field : serverTask(backend, 2003).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            JsonObject object = field.getAsJsonObject();
            // A field without fleet_data yields null, which keeps never saved apart from saved
            // empty; the voice note delete test relies on the latter being "".
            if (object.get("label").getAsString().equals(label)) return object.has("fleet_data") ? object.get("fleet_data").getAsString() : null;
        }
        throw new AssertionError("No field " + label);
    }

    /** Types a value into a text field and saves it. */
    private static void type(View field, String value) {
        // Taps the edit control only while the value box is disabled, so the helper works whether
        // or not the field is already in edit mode.
        if (!field.findViewById(R.id.etCustomFieldValue).isEnabled()) field.findViewById(R.id.rlEdit).performClick();
        ((EditText) field.findViewById(R.id.etCustomFieldValue)).setText(value);
        // The save tap runs the field's check; only a value that passes is sent to the server.
        field.findViewById(R.id.llEditSave).performClick();
    }

    @Test
    public void textFieldsCheckTheirValuesAndSave() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Each row holds the shown label, a value the check refuses, a value it accepts, the
        // server label and the expected message.
        String[][] cases = {{"Parcel weight (kg)", "heavy", "12.5", "parcel_weight", details.getString(R.string.enter_numeric_values_only)},
                {"Receiver email", "lena@", "lena@mail.example", "receiver_email", details.getString(R.string.please_enter_valid_email_text)},
                {"Tracking page", "not a link", "https://track.example/2003", "tracking_page", details.getString(R.string.url_is_not_valid)},
                {"Receiver phone", "12", "+15550199", "receiver_phone", details.getString(R.string.invalid_phone_number)}};
        for (String[] c : cases) {
            View field = field(details, c[0]);
            type(field, c[1]);
            // The refused value must raise its snackbar before the valid one is tried. The valid
            // value is then typed straight into the box and saved again.
            Host.waitFor(c[4], () -> snackbars(details).contains(c[4]));
            ((EditText) field.findViewById(R.id.etCustomFieldValue)).setText(c[2]);
            field.findViewById(R.id.llEditSave).performClick();
            // Polls the server until it holds the accepted value for this field.
            Host.waitFor(c[0] + " saved", () -> c[2].equals(saved(c[3])));
        }
        // One update per case: four calls mean no refused value ever reached the server.
        assertEquals(4, backend.calls("/update_custom_fields").size());
    }

    @Test
    public void checkboxDateAndDropdownSave() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Tapping the checkbox's container toggles it; the server stores the state as the string
        // "true".
        field(details, "Fragile").findViewById(R.id.rlCheckbox).performClick();
        Host.waitFor("the box checked", () -> "true".equals(saved("fragile")));

        field(details, "Delivery date").findViewById(R.id.rootCustomFieldCalendar).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog();
        // updateDate takes a zero-based month, so 4 is the fifth month, which the field saves and
        // shows as a two-digit month in year/month/day order.
        date.updateDate(2030, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the date", () -> "2030/05/17".equals(saved("delivery_date")));
        assertEquals("2030/05/17", ((TextView) field(details, "Delivery date").findViewById(R.id.tvCustomFieldValue)).getText().toString());

        // This field asks for a date and then a time. Accepting the date as offered and picking
        // midnight gives a moment already past, so it is refused and the server value stays null.
        field(details, "Next visit").findViewById(R.id.rootCustomFieldCalendar).performClick();
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the past time refused", () -> snackbars(details).contains(details.getString(R.string.please_select_future_date_time)));
        assertEquals(null, saved("next_visit"));

        ((Spinner) field(details, "Handed over to").findViewById(R.id.spnCustomFieldValues)).setSelection(2);
        Host.waitFor("the choice", () -> "Neighbour".equals(saved("handover")));
    }

    @Test
    public void imageAndDocumentFieldsUpload() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Adding images first offers a list of sources; the second entry is chosen, and a photo is
        // then supplied to the screen.
        field(details, "Damage photos").findViewById(R.id.rlAddImages).performClick();
        ListView choices = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Host.pickPhoto(details);
        // The photo opens a caption screen; its result reaches the details screen only once
        // returnResult hands it back.
        Activity caption = Host.openStartedFor(details);
        ((EditText) caption.findViewById(R.id.etCaptions)).setText("Scratch");
        caption.findViewById(R.id.fabSend).performClick();
        Host.returnResult(details, caption);
        // String.valueOf turns a still-missing value into "null", so the poll keeps waiting
        // instead of throwing.
        Host.waitFor("the photo", () -> String.valueOf(saved("damage_photos")).contains("/uploads/IMG_"));
        // The caption goes out with the first update call, next to the uploaded path.
        assertEquals("Scratch", backend.calls("/update_custom_fields").get(0).get("captions"));

        field(details, "Delivery papers").findViewById(R.id.rlAddImages).performClick();
        // A file with an unknown extension and content is refused with a message dialog, which
        // must be dismissed before the next try.
        Host.pickFile(details, "papers.xyz", "?");
        assertEquals(details.getString(R.string.unsupported_documented_added), ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString());
        dialog().dismiss();
        field(details, "Delivery papers").findViewById(R.id.rlAddImages).performClick();
        // A .pdf name with a PDF header is accepted and uploaded.
        Host.pickFile(details, "papers.pdf", "%PDF-1.4");
        Host.waitFor("the document", () -> String.valueOf(saved("delivery_papers")).contains("/uploads/papers.pdf"));
        RecyclerView papers = field(details, "Delivery papers").findViewById(R.id.rvImages);
        // One item only: the refused file was never added to the field's list.
        assertEquals(1, papers.getAdapter().getItemCount());
    }

    /** The agent holds the record button for a while and lets go. */
    private static void record(View audio, long millis) {
        // Sends a touch down, lets the clock run for the given time, then sends a touch up stamped
        // that much later, as a held press.
        View button = audio.findViewById(R.id.recordBtn);
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.idleFor(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void recordsAClipDeletesItAndRefusesOneTooLarge() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        View audio = field(details, "Voice note");
        record(audio, 1500);
        // The uploaded clip's name is built from the field's server label and the task id.
        Host.waitFor("the clip", () -> String.valueOf(saved("voice_note")).endsWith("/uploads/voice_note_2003.mp3"));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.rlAudioPlayer).getVisibility());

        // Deleting asks for confirmation. After it, the server holds an empty string and the
        // recorder view returns.
        audio.findViewById(R.id.ivDeleteAudio).performClick();
        dialog().findViewById(R.id.btnPositive).performClick();
        Host.waitFor("the clip deleted", () -> "".equals(saved("voice_note")));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.rlAudioRecorder).getVisibility());

        // soundBytes sets how big a recorded clip is. 4600 KiB is refused as too large. The static
        // value is reset in finally, so a failure here cannot leak the size into other tests.
        Microphone.soundBytes = 4600 * 1024;
        try {
            record(audio, 1500);
            // Reads snackbar texts from the window's view tree by the snackbar text id.
            Host.waitFor("too large", () -> texts(details.getWindow().getDecorView(), R.id.snackbar_text)
                    .contains(details.getString(R.string.file_size_is_too_large)));
        } finally {
            Microphone.soundBytes = 24 * 1024;
        }
        // Two updates, the upload and the delete; the oversized clip was never sent.
        assertEquals(2, backend.calls("/update_custom_fields").size());
    }

    /** Opens the checklist or table screen of a field. */
    private static Activity openList(TaskDetailsActivity details, String name) {
        // Tapping the field opens its list screen as a new activity.
        field(details, name).findViewById(R.id.rlCheckList).performClick();
        return Host.openStartedFor(details);
    }

    /** The list of a checklist or table screen, laid out as shown. */
    private static RecyclerView laidOut(Activity list) {
        // RecyclerView only creates its row views when laid out. Measuring and laying it out at a
        // fixed size gives getChildAt rows to return.
        RecyclerView rows = list.findViewById(R.id.rvCheckList);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
        return rows;
    }

    @Test
    public void ticksAChecklist() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        Activity checklist = openList(details, "Packing list");
        RecyclerView items = laidOut(checklist);
        // Ticks the second item.
        items.getChildAt(1).findViewById(R.id.cbCheckListItem).performClick();
        // The checklist is saved as JSON text; the ticked item carries a "check" of "true" next to
        // its value.
        Host.waitFor("the tick", () -> saved("packing_list") != null && saved("packing_list").contains("\"value\":\"Label attached\",\"check\":\"true\""));
        checklist.onBackPressed();
        Host.returnResult(details, checklist);
        // After going back, the details screen's own copy of the task holds the tick too. Index 12
        // is this field's place in the seeded task's field list.
        assertTrue(details.getCurrentTask().getFields().getCustom_field().get(12).getData().contains("\"check\":\"true\""));
    }

    @Test
    public void aClipRecordedOfflineWithoutCachingStillEndsTheRecording() {
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        // Offline and without caching, releasing the button must still end the recording. The clip
        // is written in full, at soundBytes bytes, and no update is sent.
        Host.setOnline(false);
        record(field(details, "Voice note"), 1500);
        assertEquals(Microphone.soundBytes, new java.io.File(com.obvalin.utility.Utils.getDirectory(com.obvalin.appdata.Constants.FileType.AUDIO_FILE), "voice_note_2003.mp3").length());
        assertTrue(backend.calls("/update_custom_fields").isEmpty());
    }

    @Test
    public void aTickKeptOnThePhoneStillHoldsTheChecklistWhileTheNextTickIsSaving() {
        // Turns on caching in the fleet settings before the screen loads them.
        backend.state.fleet.addProperty("app_caching", 1);
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        Activity checklist = openList(details, "Packing list");
        RecyclerView items = laidOut(checklist);
        View first = items.getChildAt(0).findViewById(R.id.cbCheckListItem), second = items.getChildAt(1).findViewById(R.id.cbCheckListItem);
        // With the backend stopped, the first tick cannot reach the server and is kept on the
        // phone. Its box is enabled again once that is done.
        backend.stop();
        first.performClick();
        Host.waitFor("the tick kept on the phone", first::isEnabled);
        backend.resume();
        // From now on each update is answered only after two seconds, so the second tick is still
        // saving when back is pressed.
        backend.on("/update_custom_fields", request -> {
            Host.hold(2000);
            return Backend.Reply.ok("Saved.");
        });
        second.performClick();
        checklist.onBackPressed();
        // Going back while a save is in flight shows the wait message, and the screen stays open
        // until the tick is saved.
        Host.waitFor("the wait", () -> snackbars(checklist).contains(checklist.getString(R.string.please_wait_while_updating_data_text)));
        assertFalse(checklist.isFinishing());
        Host.waitFor("the second tick saved", second::isEnabled);
    }

    /** The server holds this table for the task's Items field. */
    private void items(String table) {
        // Replaces the data of the server's "items" field with the parsed table. It must run
        // before the task is opened.
        for (com.google.gson.JsonElement field : serverTask(backend, 2003).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (field.getAsJsonObject().get("label").getAsString().equals("items")) field.getAsJsonObject().add("data", com.google.gson.JsonParser.parseString(table));
        }
    }

    @Test
    public void aTableRowStatusTappedTwiceQuicklyIsSaved() {
        // One row whose "Done" column is a required, editable status starting at "0".
        items("{\"head\":[{\"label\":\"Item\",\"type\":\"text\",\"required\":0,\"editable\":0},{\"label\":\"Done\",\"type\":\"status\",\"required\":1,\"editable\":1}],"
                + "\"body\":[[{\"val\":\"Chair\",\"head\":\"Item\"},{\"val\":\"0\",\"head\":\"Done\"}]]}");
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        Activity table = openList(details, "Items");
        RecyclerView rows = laidOut(table);
        View complete = rows.getChildAt(0).findViewById(R.id.btnComplete);
        // Two taps in a row must still leave the row completed, with a single table update.
        complete.performClick();
        complete.performClick();
        Host.waitFor("the row completed", () -> saved("items") != null && saved("items").contains("{\"val\":\"1\",\"head\":\"Done\"}"));
        assertEquals(1, backend.calls("/update_tb_custom_field").size());
    }

    /** The value box of a table's cell. */
    private static EditText cell(RecyclerView rows, int row, int column) {
        // Column is the cell's index inside the row's item layout; the value box is an EditText.
        return ((ViewGroup) rows.getChildAt(row).findViewById(R.id.llTablesItems)).getChildAt(column).findViewById(R.id.tvTableValue);
    }

    @Test
    public void fillsATableAndItsMandatoryCells() {
        // Uses the seeded Items table. Its second column is a mandatory "Count" and it has at
        // least two rows.
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        Activity table = openList(details, "Items");
        table.findViewById(R.id.llEdit).performClick();
        RecyclerView rows = laidOut(table);
        // Filling only the first row's count leaves a mandatory cell empty, so save is refused and
        // nothing is sent.
        cell(rows, 0, 1).setText("2");
        table.findViewById(R.id.llSave).performClick();
        Host.waitFor("the refusal", () -> snackbars(table).contains(table.getString(R.string.please_fill_all_mandatory_fields)));
        assertTrue(backend.calls("/update_tb_custom_field").isEmpty());
        // Cancel leaves the table as it was, the first row's count included.
        table.findViewById(R.id.llCancel).performClick();
        // Lays the list out again so the rows are rebound after cancel.
        laidOut(table);
        assertEquals("", cell(rows, 0, 1).getText().toString());

        table.findViewById(R.id.llEdit).performClick();
        laidOut(table);
        // Both rows' counts filled: the save passes, and each row is sent with its own count.
        cell(rows, 0, 1).setText("2");
        cell(rows, 1, 1).setText("1");
        table.findViewById(R.id.llSave).performClick();
        Host.waitFor("the table saved", () -> saved("items") != null && saved("items").contains("{\"val\":\"2\",\"head\":\"Count\"}")
                && saved("items").contains("{\"val\":\"1\",\"head\":\"Count\"}"));
    }

    @Test
    public void aTableSavedWithItsLocationCellUntouchedKeepsThePlace() {
        // A location cell's value is an object of address and coordinates, not a string.
        items("{\"head\":[{\"label\":\"Drop\",\"type\":\"location\",\"required\":0,\"editable\":1}],"
                + "\"body\":[[{\"val\":{\"add\":\"Alexanderplatz 1\",\"lat\":52.52,\"lng\":13.41},\"head\":\"Drop\"}]]}");
        TaskDetailsActivity details = open(backend, "Lena Fischer");
        Activity table = openList(details, "Items");
        table.findViewById(R.id.llEdit).performClick();
        RecyclerView rows = laidOut(table);
        // The cell shows only the address.
        assertEquals("Alexanderplatz 1", cell(rows, 0, 0).getText().toString());
        table.findViewById(R.id.llSave).performClick();
        Host.waitFor("the table saved", () -> saved("items") != null);
        // Saving without touching the cell must send the whole object back, coordinates included.
        assertTrue(saved("items"), saved("items").contains("{\"add\":\"Alexanderplatz 1\",\"lat\":52.52,\"lng\":13.41}"));
    }
}
