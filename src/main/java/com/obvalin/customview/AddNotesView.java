package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * A single note row. Its button tag, "done" or "delete", decides what a click does; a saved note
 * can also be opened again with edit. New notes go to the server as "text_added", edits as
 * "text_updated" and removals as "text_deleted"; with caching on they are kept in the task history
 * with an "offline" id for the next sync.
 */
public class AddNotesView implements View.OnClickListener, TextWatcher {
    private TaskDetailsActivity activity;
    private View view;
    private AddNoteItem item;
    private EditText etCustomFieldValue;
    private LinearLayout llSaveDelete;
    private LinearLayout llEdit;
    private ImageView imgSaveDelete;
    private ProgressBar vProgress;
    /**
     * The note as last saved, so an edit that changes nothing sends nothing.
     */
    private String lastData;

    public AddNotesView(Context context) {
        activity = (TaskDetailsActivity) context;

        if (activity == null)
            return;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_add_notes_field, null);
        etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
        llSaveDelete = (LinearLayout) view.findViewById(R.id.llSaveDelete);
        llSaveDelete.setOnClickListener(this);
        llEdit = (LinearLayout) view.findViewById(R.id.llEdit);
        llEdit.setOnClickListener(this);
        imgSaveDelete = (ImageView) view.findViewById(R.id.imgSaveDelete);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
    }

    public View render(AddNoteItem item) {
        this.item = item;
        lastData = item.getNote();
        etCustomFieldValue.setText(item.getNote());

        // An empty note is a new row: it starts editable with the keyboard shown, and its button
        // removes the row until something is typed. A saved note is locked until edit is tapped.
        if (item.getNote().isEmpty()) {
            enableEditing(true);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else {
            enableEditing(false);
        }

        // For a completed task, the buttons are hidden and the note stays locked.
        if (activity.getCurrentTask().isCompleted()) {
            llSaveDelete.setVisibility(View.GONE);
            llEdit.setVisibility(View.GONE);
            etCustomFieldValue.setEnabled(false);
        }

        // Added after setText, so filling in a saved note does not switch the button to save.
        etCustomFieldValue.addTextChangedListener(this);
        return view;
    }

    /**
     * true opens the note for typing, with the button set by its text; false locks it with the
     * delete button and edit offered.
     */
    private void enableEditing(boolean enable) {
        etCustomFieldValue.setEnabled(enable);
        llEdit.setVisibility(enable ? View.GONE : View.VISIBLE);
        if (enable) {
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
            showSaveButton(etCustomFieldValue.getText().length() > 0);
        } else {
            showSaveButton(false);
        }
    }

    private void showSaveButton(boolean save) {
        llSaveDelete.setTag(save ? "done" : "delete");
        imgSaveDelete.setBackgroundResource(save ? R.drawable.ic_done_small : R.drawable.ic_remove);
    }

    /**
     * While a request runs the row is locked and a spinner replaces its button.
     */
    private void showProgress(boolean show) {
        vProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        imgSaveDelete.setVisibility(show ? View.GONE : View.VISIBLE);
        llSaveDelete.setEnabled(!show);
        llEdit.setEnabled(!show);
    }

    private void addNote(final AddNoteItem item) {
        final Task task = activity.getCurrentTask();

        // When caching is on, the entry is saved only locally. An id prefixed with "offline" marks
        // it as not yet known to the server.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            saveNewNoteOffline(task, item);
            return;
        }

        showProgress(true);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_added")
                .add("job_id", task.getJob_id())
                .add("text", item.getNote())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).addTaskDetails(multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        showProgress(false);
                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                        item.setId(universalPojo.getInsertedID());
                        item.setUploaded(true);
                        task.getTask_history().add(item.toTaskHistory());
                        lastData = item.getNote();
                        RealmOperations.updateTaskIfExist(activity, task);
                        activity.itemAdded("text_added");
                    }

                    @Override
                    public void failure(APIError error) {
                        showProgress(false);
                        // A failure status that allows caching falls back to local storage just
                        // like offline mode. Otherwise the note is opened again so it can be
                        // saved once more.
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            saveNewNoteOffline(task, item);
                        } else {
                            item.setInformation("Retry");
                            enableEditing(true);
                        }
                    }
                });
    }

    private void saveNewNoteOffline(Task task, AddNoteItem item) {
        item.setUploaded(true);
        item.setId("offline" + System.currentTimeMillis());
        task.getTask_history().add(item.toTaskHistory());
        lastData = item.getNote();
        RealmOperations.updateRealmDatabase(activity, task);
        activity.itemAdded("text_added");
    }

    /**
     * Sends the edited text of a saved note and updates its history entry in place, so the
     * history keeps one entry per note.
     */
    private void updateNote(final AddNoteItem item) {
        final Task task = activity.getCurrentTask();
        final TaskHistory taskHistory = findHistory(item.getId());

        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateNoteOffline(task, taskHistory, item);
            return;
        }

        showProgress(true);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_updated")
                .add("job_id", task.getJob_id())
                .add("id", item.getId())
                .add("text", item.getNote())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateTaskDetail(multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        showProgress(false);
                        if (taskHistory != null) {
                            taskHistory.setDescription(item.getNote());
                            taskHistory.setType("text_updated");
                        }
                        lastData = item.getNote();
                        RealmOperations.updateTaskIfExist(activity, task);
                        activity.itemAdded("text_updated");
                    }

                    @Override
                    public void failure(APIError error) {
                        showProgress(false);
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            updateNoteOffline(task, taskHistory, item);
                        } else {
                            item.setInformation("Retry");
                            enableEditing(true);
                        }
                    }
                });
    }

    /**
     * A note the server knows becomes "text_updated" with an "offline" prefixed id, which the sync
     * sends as an update of the original id. A note that was itself added offline just gets the
     * new text, as it will be sent as new.
     */
    private void updateNoteOffline(Task task, TaskHistory taskHistory, AddNoteItem item) {
        if (taskHistory != null) {
            taskHistory.setDescription(item.getNote());
            if (!taskHistory.getId().contains("offline")) {
                taskHistory.setType("text_updated");
                taskHistory.setId("offline" + taskHistory.getId());
                item.setId(taskHistory.getId());
            }
        }
        lastData = item.getNote();
        RealmOperations.updateRealmDatabase(activity, task);
        activity.itemAdded("text_updated");
    }

    /**
     * Removes the note from the task history, then tells the server unless caching is on.
     */
    private void deleteNote(final AddNoteItem item) {
        final ArrayList<TaskHistory> list = activity.getCurrentTask().getTask_history();
        final TaskHistory taskHistory = findHistory(item.getId());
        String serverId = item.getId();

        if (taskHistory != null) {
            if (AppManager.getInstance().isCachingRequired(activity)) {
                // A note added offline was never sent, so it is simply dropped. Any other note is
                // kept as "text_deleted" with an "offline" id, so the sync deletes it on the
                // server.
                if (taskHistory.getType().equals("text_added") && taskHistory.getId().contains("offline")) {
                    list.remove(taskHistory);
                } else {
                    taskHistory.setType("text_deleted");
                    if (!taskHistory.getId().contains("offline")) {
                        taskHistory.setId("offline" + taskHistory.getId());
                    }
                }
                RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                activity.itemAdded("text_deleted");
                return;
            }
            list.remove(taskHistory);
        }

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_deleted")
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", serverId)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        RealmOperations.updateTaskIfExist(activity, activity.getCurrentTask());
                        activity.itemAdded("text_deleted");
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure status that allows caching keeps the removal for the next
                        // sync, just like offline mode.
                        if (taskHistory != null
                                && AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            if (!(taskHistory.getType().equals("text_added") && taskHistory.getId().contains("offline"))) {
                                taskHistory.setType("text_deleted");
                                if (!taskHistory.getId().contains("offline")) {
                                    taskHistory.setId("offline" + taskHistory.getId());
                                }
                                list.add(taskHistory);
                            }
                            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                            activity.itemAdded("text_deleted");
                        }
                    }
                });
    }

    /**
     * The history entry of a saved note, found by its id, or null for a note not saved yet.
     */
    private TaskHistory findHistory(String id) {
        if (id == null) {
            return null;
        }
        for (TaskHistory taskHistory : activity.getCurrentTask().getTask_history()) {
            if ((taskHistory.getType().equals("text_added") || taskHistory.getType().equals("text_updated"))
                    && id.equals(taskHistory.getId())) {
                return taskHistory;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llEdit) {
            enableEditing(true);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else if (v.getId() == R.id.llSaveDelete) {
            switch (llSaveDelete.getTag().toString()) {
                case "done":
                    String note = Utils.get(etCustomFieldValue).trim();
                    enableEditing(false);
                    Utils.hideSoftKeyboard(activity, etCustomFieldValue);
                    if (note.equals(lastData)) {
                        break;
                    }
                    item.setNote(note);
                    if (item.getId() == null) {
                        addNote(item);
                    } else {
                        updateNote(item);
                    }
                    break;

                case "delete":
                    Utils.hideSoftKeyboard(activity, etCustomFieldValue);
                    activity.removeNotes(this.view);
                    // A row that was never saved only leaves the screen.
                    if (item.getId() != null) {
                        deleteNote(item);
                    } else {
                        activity.itemAdded("text_deleted");
                    }
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the note is open, any text switches the button to save; clearing the field
        // switches it back to delete.
        if (etCustomFieldValue.isEnabled()) {
            showSaveButton(s.toString().trim().length() > 0);
        }
    }
}
