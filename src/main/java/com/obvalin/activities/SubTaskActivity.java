/*
 * Shows a custom field's table as an editable list of rows and saves the edits against the current
 * task. init reads the CustomField and Task from the saved state or the intent extras, and
 * setAdapter parses the table JSON through getSubTasks. Edit and Cancel switch the button bar and
 * the cells' editable flags together. Save runs sendData, which validates the cells, commits the
 * pending values, writes the table into fleet_data and passes the rows to performSaveAction. That
 * save goes to Realm or to the server, and the event field holds back navigation until it settles.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.SubTaskAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {
    protected final String TAG = SubTaskActivity.class.getName();
    /**
     * Click ids are kept in constant fields so that onClick can use them as switch case labels.
     */
    private final int iBack = R.id.llBack;
    private RelativeLayout rlParent;
    private ImageView imgNoData;
    private RecyclerView rvCheckList;
    private LinearLayout llBack;
    private LinearLayout llCancel;
    private LinearLayout llEdit;
    private LinearLayout llSave;
    private static final int iCancel = R.id.llCancel;
    private static final int iEdit = R.id.llEdit;
    private static final int iSave = R.id.llSave;
    private SubTaskAdapter subTaskAdapter;
    /**
     * Parsed table: a head list of column definitions and a body of rows, where each row is a list
     * of cells in column order. addRow, toggleView and sendData change it in place.
     */
    private TableData subTasks;
    /**
     * Null until the first save. performSaveAction sets UPDATING, and every later path sets it to
     * SUCCESSFUL; while it is UPDATING, back navigation is refused.
     */
    private Constants.ActionEvent event;
    private CustomField customField;
    private Task currentTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        init(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            case iEdit:
                getAppManager().logFirebaseEvent("custom_field_table_edit");
                toggleEditMode(true);
                toggleView(true);
                break;
            case iCancel:
                toggleEditMode(false);
                toggleView(false);
                break;
            case iSave:
                sendData();
                break;
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");

        Intent intent = getIntent();
        // With no saved state (first launch), the intent extras are read under the same class-name
        // keys that onSaveInstanceState writes, so both sources share one lookup.
        if (savedInstanceState == null) {
            savedInstanceState = intent.getExtras();
        }

        customField = savedInstanceState.getParcelable(CustomField.class.getName());

        currentTask = savedInstanceState.getParcelable(Task.class.getName());
        rlParent = (RelativeLayout) findViewById(R.id.rlParent);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        llBack = (LinearLayout) findViewById(R.id.llBack);
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llEdit = (LinearLayout) findViewById(R.id.llEdit);
        // Edit is offered only when the task is editable and the field's app_side equals 3.
        llEdit.setVisibility(getCurrentTask().isEditable()
                && getCurrentTaskCustomField().getApp_side() == 3 ? View.VISIBLE : View.GONE);
        llSave = (LinearLayout) findViewById(R.id.llSave);
        rvCheckList = (RecyclerView) findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData = (ImageView) findViewById(R.id.imgNoData);

        // Must run after rlParent, rvCheckList and imgNoData are bound, since setAdapter writes to
        // all three.
        setAdapter();
        tvTitle.setText(customField.getDisplayName());

        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel);
    }

    /**
     * Returns customField as the RESULT_OK extra, including any fleet_data that sendData wrote. It
     * is refused with a snackbar while the adapter's status is true or a save is still UPDATING.
     */
    public void performBackAction() {
        getAppManager().logFirebaseEvent("custom_field_table_back");
        if ((subTaskAdapter != null && subTaskAdapter.getStatus())
                || event == Constants.ActionEvent.UPDATING) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlParent, 2);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: " + customField.toString());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            Transition.exit(SubTaskActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 527:
                    if (Settings.canDrawOverlays(SubTaskActivity.this)) ;

                    break;

            }
        }
    }

    /**
     * With rows, the table is listed on the list background; with an empty body, the no-data image
     * is shown on white instead. A parse failure or a missing body throws here and is caught,
     * which leaves the adapter unset and shows a snackbar.
     */
    private void setAdapter() {
        try {
            subTasks = getSubTasks();
            if (subTasks.getBody().size() > 0) {
                rlParent.setBackgroundResource(R.color.list_background);
                subTaskAdapter = new SubTaskAdapter(SubTaskActivity.this, subTasks.getBody(), subTasks.getHead());
                rvCheckList.setAdapter(subTaskAdapter);
                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);


            } else {
                rlParent.setBackgroundResource(R.color.white);
                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(R.string.parse_problem), rlParent, 0);
        }
    }

    /**
     * Prefers fleet_data, which sendData and updateDatabase fill with the edited table. For
     * example, fleet_data null or "" means data is parsed, while a non-empty fleet_data is parsed
     * instead of data. Gson returns null for a null string, so a field with neither value gives a
     * null table.
     */
    public TableData getSubTasks() throws Exception {

        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());

        if (customField.getFleet_data() == null) {

            return new Gson().fromJson(customField.getData(), TableData.class);

        } else if (customField.getFleet_data().equalsIgnoreCase("")) {

            return new Gson().fromJson(customField.getData(), TableData.class);

        } else {
            Log.e(TAG, "CustomField fleet Data: " + customField.getFleet_data());
            return new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Both parcelables go under the keys init reads. Table edits survive recreation only once
     * sendData has copied them into customField's fleet_data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }

    public void addRow() {

        try {

            List<Body> body = new ArrayList<>();
            // New rows copy the column heads of the first row, so this needs at least one existing
            // row; with none, get(0) throws and the snackbar is shown. The table's heads stay as
            // they are: a row adds no column.
            List<Body> bodyCheck = subTasks.getBody().get(0);
            for (int i = 0; i < bodyCheck.size(); i++) {

                Body bodies = new Body();
                bodies.setVal("");

                bodies.setHead(bodyCheck.get(i).getHead());

                body.add(bodies);
            }
            // The new row is appended at the end of the body, and the list is redrawn only if an
            // adapter exists.
            subTasks.addBody(body);
            if (subTaskAdapter != null) {
                subTaskAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(R.string.parse_problem), rlParent, 0);
        }

    }

    /**
     * Edit mode shows Save and Cancel and hides Edit and the on-screen Back. Leaving it does the
     * reverse, so the hardware back key is then the only route to performBackAction.
     */
    private void toggleEditMode(boolean editMode) {
        Utils.hideSoftKeyboard(this);
        llSave.setVisibility(editMode ? View.VISIBLE : View.GONE);
        llCancel.setVisibility(editMode ? View.VISIBLE : View.GONE);
        llEdit.setVisibility(editMode ? View.GONE : View.VISIBLE);
        llBack.setVisibility(editMode ? View.GONE : View.VISIBLE);
    }


    /**
     * Saving happens in two passes. The first only validates, using k as the column index into the
     * head list, so a row's cells must follow the head's column order.
     */
    private void sendData() {
        Utils.hideSoftKeyboard(this);
        for (List<Body> body : subTasks.getBody()) {
            int k = 0;
            for (Body bodyValues : body) {
                // Validation reads the pending updated value when there is one, otherwise the
                // stored val; a mandatory, editable column left empty stops the whole save before
                // any cell is changed.
                if (subTasks.getHead().get(k).isMandatory()
                        && subTasks.getHead().get(k).isEditable()
                        && (bodyValues.getUpdatedValue() == null ? bodyValues.getVal("").isEmpty() : bodyValues.getUpdatedValue().isEmpty())) {
                    Utils.snackBar(this, getString(R.string.please_fill_all_mandatory_fields), rlParent, 0);
                    return;
                }
                k++;
            }
        }
        // Commit pass: each cell is locked, and a non-null updatedValue replaces val and is then
        // cleared. For example, val "5" with updatedValue "7" ends as val "7" and updatedValue
        // null, while a cell with no updatedValue keeps its val.
        for (List<Body> body : subTasks.getBody()) {
            for (Body bodyValues : body) {
                bodyValues.setEditable(false);
                String value = Utils.assign(bodyValues.getUpdatedValue());

                if (bodyValues.getUpdatedValue() != null) {
                    bodyValues.setVal(value);
                    bodyValues.setUpdatedValue(null);
                }
            }
        }

        // The whole table (head and body) goes into fleet_data, so getSubTasks will prefer it next
        // time. Only the body is sent on by performSaveAction.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));
        toggleEditMode(false);
        performSaveAction(new Gson().toJson(subTasks.getBody()));
        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the editable flag on every cell. Cancel only flips these flags, so any updatedValue
     * already on a cell stays there until the next sendData commits it.
     */
    private void toggleView(boolean editMode) {
        for (List<Body> body : subTasks.getBody()) {
            for (Body bodyValues : body) {
                bodyValues.setEditable(editMode);
            }
        }
        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * In caching mode, the save is written locally at once: the task through updateDatabase and
     * the subtask row through RealmOperations. Otherwise the body JSON is posted with the field
     * label, job id, flag 1 and the current location.
     */
    private void performSaveAction(final String data) {
        event = Constants.ActionEvent.UPDATING;
        if (getAppManager().isCachingRequired(this)) {
            updateDatabase();
            RealmOperations.updateSubTask(this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
        } else {
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", getCurrentTask().getJob_id())
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).updateTableFields(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                }

                // When caching applies to this status code, the save falls back to the same local
                // writes as caching mode. Otherwise event is released without storing anything
                // locally.
                @Override
                public void failure(APIError error) {
                    if (getAppManager().isCachingRequired(SubTaskActivity.this, error.getStatusCode())) {
                        updateDatabase();
                        RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), data, "", "");
                    } else {
                        event = Constants.ActionEvent.SUCCESSFUL;
                    }
                }
            });
        }
    }

    /**
     * Sets event to SUCCESSFUL first, then writes the table into the field's fleet_data.
     */
    public void updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL;

        CustomField customFieldd = getCurrentTaskCustomField();
        try {
            customFieldd.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: " + subTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replaces only the first custom field whose label matches, then stores the whole task in
        // Realm. If no label matches, the list is left unchanged.
        ArrayList<CustomField> currentCustomField = getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < currentCustomField.size(); i++) {
            if (currentCustomField.get(i).getLabel().equals(customFieldd.getLabel())) {

                currentCustomField.set(i, customFieldd);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(SubTaskActivity.this, getCurrentTask());
    }
}
