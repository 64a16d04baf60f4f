/*
 * Shows one barcode entry row on the task details screen and keeps it in step with the task's
 * history. The view is inflated once, and render binds an item to it. The action button's tag
 * drives the row: "camera" opens the scanner while the field is empty, "done" saves typed text,
 * and "delete" removes a saved barcode. A save or delete either goes to the server or, when
 * caching is required, is written into the task history with an id starting with "offline" and
 * stored in Realm. Server failures whose status allows caching fall back to that same offline
 * path.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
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
 * The row acts as both the click handler for the action button and the text watcher for the field.
 */
public class AddBarcodeView implements View.OnClickListener, TextWatcher {
    private final String TAG = getClass().getSimpleName();
    private TaskDetailsActivity activity;
    private View view;
    private Task task;
    private AddBarcodeItem item;
    private TextView tvCustomFieldLabel;
    private EditText etCustomFieldValue;
    private LinearLayout llSaveDelete;
    private ImageView imgSaveDelete;
    private ProgressBar vProgress;

    private View vCustomFieldIcon;
    private View vSeparator;
    private View vSave;
    private View vEdit;
    private TextView tvCustomFieldValue;
    private RelativeLayout rlEditSave;
    private RelativeLayout rlEdit;
    private ImageView imgLock;
    private Constants.ActionEvent event;
    private String dataType;
    private String lastData;

    /**
     * The context must be a TaskDetailsActivity, or the cast throws. A null context returns early
     * and leaves every view field unset.
     */
    public AddBarcodeView(Context context) {
        activity = (TaskDetailsActivity) context;

        if (activity == null)
            return;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_add_barcode_field, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        etCustomFieldValue = (EditText) view.findViewById(R.id.etCustomFieldValue);
        llSaveDelete = (LinearLayout) view.findViewById(R.id.llSaveDelete);
        llSaveDelete.setOnClickListener(this);
        imgSaveDelete = (ImageView) view.findViewById(R.id.imgSaveDelete);
    }

    /**
     * The action depends on the note. An empty note gets focus, the keyboard and the camera
     * action. A saved note is locked and gets the delete action. For a completed task the button
     * is hidden and the field is locked in every case.
     */
    public View render(AddBarcodeItem item) {
        this.item = item;

        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.setVisibility(View.VISIBLE);
        tvCustomFieldLabel.setText(activity.getString(R.string.barcode));
        etCustomFieldValue.setText(item.getNote());

        if (item.getNote().isEmpty()) {
            etCustomFieldValue.requestFocus();
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
            llSaveDelete.setTag("camera");
            etCustomFieldValue.setEnabled(true);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);

        } else {
            llSaveDelete.setTag("delete");
            etCustomFieldValue.setEnabled(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
        }

        if (activity.getCurrentTask().isCompleted()) {
            llSaveDelete.setVisibility(View.GONE);
            etCustomFieldValue.setEnabled(false);
        }

        // Added after setText so that filling in a saved note does not flip the tag from "delete"
        // to "done".
        etCustomFieldValue.addTextChangedListener(this);
        return view;
    }

    private void enableControls(boolean enable) {
        etCustomFieldValue.setEnabled(enable);
        vProgress.setVisibility(View.GONE);
    }

    /**
     * The task comes from the activity, so the history entry is appended to that activity's
     * current task.
     */
    public void addNote(final AddBarcodeItem item) {
        final Task task = activity.getCurrentTask();

        // Offline mode: the entry is marked uploaded and gets an id of "offline" followed by the
        // current millis, then the whole task is written to Realm.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            item.setUploaded(true);
            item.setId("offline" + System.currentTimeMillis());
            task.getTask_history().add(item.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, task);

        } else {
            // Sent as a barcode_added detail with the typed text and the current location.
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("type", "barcode_added")
                    .add("job_id", task.getJob_id())
                    .add("text", item.getNote())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();

            RestClient.getApiInterface(activity).addTaskDetails(multipartParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                            // The server-assigned id replaces any local one, so a later delete can
                            // match this history entry by id.
                            item.setId(universalPojo.getInsertedID());
                            item.setUploaded(true);
                            task.getTask_history().add(item.toTaskHistory());
                            RealmOperations.updateTaskIfExist(activity, task);
                            activity.itemAdded("barcode_added");
                        }

                        @Override
                        public void failure(APIError error) {
                            // This decision uses the failure's status code, so errors where
                            // caching is allowed are saved offline the same way as in offline
                            // mode.
                            if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                                item.setUploaded(true);
                                item.setId("offline" + System.currentTimeMillis());
                                task.getTask_history().add(item.toTaskHistory());
                                RealmOperations.updateRealmDatabase(activity, task);
                            } else {
                                // Other failures only set the item's information to "Retry";
                                // nothing is added to history.
                                item.setInformation("Retry");
                            }

                        }
                    });
        }
    }

    private void deleteNote(final AddBarcodeItem item) {
        // A one-element array, so the anonymous failure callback can read the entry removed from
        // history.
        final TaskHistory[] removed = new TaskHistory[1];
        try {
            ArrayList<TaskHistory> list = activity.getCurrentTask().getTask_history();

            for (int i = 0; i < list.size(); i++) {
                TaskHistory taskHistory = list.get(i);

                if (taskHistory.getType().equals("barcode_added")
                        || taskHistory.getType().equals("barcode_updated")
                        || taskHistory.getType().equals("barcode_deleted")) {
                    // Only the first barcode entry whose id equals the item's id is handled,
                    // because of the break.
                    if (taskHistory.getId().equals(item.getId())) {

                        // When caching is required and the entry has a server id, it is kept but
                        // retyped as a pending deletion. For example, id "42" becomes "offline42",
                        // and the item's id becomes "offlineoffline42" because the prefix is added
                        // to the already-updated id.
                        if (AppManager.getInstance().isCachingRequired(activity)
                                && !taskHistory.getId().contains("offline")) {
                            taskHistory.setType("barcode_deleted");
                            taskHistory.setId("offline" + taskHistory.getId());
                            item.setId("offline" + taskHistory.getId());
                            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                        } else {
                            // Otherwise the entry is removed outright, including an entry that was
                            // only ever stored offline. Removing inside the loop is fine because
                            // of the break.
                            removed[0] = list.remove(i);
                        }

                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In offline mode, the Realm update above is the only record of the deletion.
        if (AppManager.getInstance().isCachingRequired(activity))
            return;

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_deleted")
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", item.getId())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The activity is told after the server confirms the deletion; the row
                        // itself was already removed in onClick.
                        activity.itemAdded("barcode_deleted");
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure status that allows caching keeps the removal for the next
                        // sync, just like offline mode.
                        if (removed[0] != null && !removed[0].getId().contains("offline")
                                && AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            // The removed entry is put back as a pending barcode_deleted entry
                            // with an "offline" prefix.
                            removed[0].setType("barcode_deleted");
                            removed[0].setId("offline" + removed[0].getId());
                            activity.getCurrentTask().getTask_history().add(removed[0]);
                            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llSaveDelete) {
            switch (llSaveDelete.getTag().toString()) {
                case "camera":
                    // Request code 523 and the stored view let the activity route the scan result
                    // back to this row.
                    activity.setBarcodeRequestCode(523);
                    activity.setBarcodeView(this.view);
                    activity.openScanner();
                    break;

                case "done":
                    // The field is locked and switched to delete right away, before the request
                    // result is known.
                    item.setNote(Utils.get(etCustomFieldValue));
                    addNote(item);
                    etCustomFieldValue.setEnabled(false);
                    llSaveDelete.setTag("delete");
                    imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
                    break;

                case "delete":
                    // The row is removed from the screen whatever the deletion's outcome.
                    deleteNote(item);
                    activity.removeBarcode(this.view);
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
        // Any non-empty text offers "done", and clearing the field brings back the camera action.
        String value = s.toString();

        if (value.length() > 0) {
            llSaveDelete.setTag("done");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small);
        } else {
            llSaveDelete.setTag("camera");
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera);
        }
    }
}
