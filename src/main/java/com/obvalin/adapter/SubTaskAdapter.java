/*
 * Renders a sub-task table, one RecyclerView item per body row, and lets the user mark a row
 * completed, cancelled or back to initial through its status column. A click changes the in-memory
 * cell first, then performSaveAction saves it. With caching required, the change is written
 * locally through updateDatabase and Realm. Otherwise it is posted to the server, and on failure
 * it is either cached or the cell is rolled back. hitCount counts saves still pending, so
 * getStatus can report whether any is in flight, and event records the latest save state. Body
 * cells and head entries are matched by column index.
 */
package com.obvalin.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.TableField;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;

import java.util.ArrayList;
import java.util.List;

public class SubTaskAdapter extends RecyclerView.Adapter<SubTaskAdapter.ViewHolder> {
    private final String TAG = SubTaskAdapter.class.getSimpleName();

    /**
     * Rows of cells. Each inner list is indexed in step with head, so cell j is described by
     * head.get(j).
     */
    private List<List<Body>> bodyList;
    private final List<Head> head;
    private Context context;
    private SubTaskActivity activity;
    /**
     * Overwritten by every save and callback, so with several saves pending it reflects only the
     * most recent change of state.
     */
    private Constants.ActionEvent event;
    /**
     * Incremented once per performSaveAction and decremented once on each of its completion paths:
     * the cached path, network success, cached failure, or rolled-back failure.
     */
    private int hitCount = 0;

    public SubTaskAdapter(Activity activity, @NonNull List<List<Body>> bodyList, @NonNull List<Head> head) {
        this.bodyList = bodyList;
        this.head = head;
        // Requires a SubTaskActivity. Any other Activity throws ClassCastException here.
        this.activity = (SubTaskActivity) activity;

    }


    @Override
    public SubTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_subtask_item, null);
        return new ViewHolder(view);
    }

    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        List<Body> body = bodyList.get(position);

        // Cleared first because holders are recycled. Without it, the previous row's cell views
        // would stay and new ones would be appended after them.
        holder.llTableFields.removeAllViews();

        // Iterates over the row's length and indexes head with the same j, so head must have at
        // least as many entries as the row.
        for (int j = 0; j < body.size(); j++) {
            // Each non-status column becomes a TableField view. The status column adds no view and
            // instead sets which completion controls the row shows.
            if (!head.get(j).getType().equalsIgnoreCase("status")) {
                TableField tableField = new TableField(activity);
                View view = tableField.render(body.get(j), head.get(j));
                holder.llTableFields.addView(view);
            } else {
                // When the task is not editable or the field is read-only, the buttons are hidden.
                // Only a completed task shows the result badge, with undo hidden.
                if (!activity.getCurrentTask().isEditable() || activity.getCurrentTaskCustomField().isReadOnly()) {
                    holder.llCompleteCancel.setVisibility(View.GONE);
                    holder.linearTaskCompleted.setVisibility(View.GONE);
                    if (activity.getCurrentTask().isCompleted()) {
                        holder.rlUndo.setVisibility(View.GONE);
                        holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                        // "1" shows the completed badge and "2" the cancelled one. Any other
                        // value, such as "0" after an undo, hides the badge.
                        switch (body.get(j).getVal("")) {
                            case "1":
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                                holder.btnAction.setText(R.string.completed);
                                break;
                            case "2":
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                                holder.btnAction.setText(R.string.canceled_text);
                                break;
                            default:
                                holder.linearTaskCompleted.setVisibility(View.GONE);
                                break;
                        }
                    }
                } else {
                    // On an editable task, a status of "1" or "2" shows the badge and hides the
                    // buttons. Any other value shows Complete and Cancel instead.
                    switch (body.get(j).getVal("")) {
                        case "1":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background);
                            holder.btnAction.setText(R.string.completed);
                            break;
                        case "2":
                            holder.linearTaskCompleted.setVisibility(View.VISIBLE);
                            holder.llCompleteCancel.setVisibility(View.GONE);
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background);
                            holder.btnAction.setText(R.string.canceled_text);
                            break;
                        default:
                            holder.llCompleteCancel.setVisibility(View.VISIBLE);
                            holder.linearTaskCompleted.setVisibility(View.GONE);
                            break;
                    }
                }
            }

            // Checked for every cell after the status handling. Any editable cell in the row hides
            // both the buttons and the badge, overriding what the status branch set.
            if (body.get(j).isEditable()) {
                holder.llCompleteCancel.setVisibility(View.GONE);
                holder.linearTaskCompleted.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return bodyList.size();
    }

    /**
     * itemPosition is the row and headPosition the column. currentState is the value before the
     * click, kept for rollback, because the caller has already written newVal into bodyList.
     */
    private void performSaveAction(int headPosition, int itemPosition, String newVal, String currentState) {
        hitCount++;
        event = Constants.ActionEvent.UPDATING;
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(newVal, itemPosition, headPosition);
            // Records the change keyed by field label, job id, row and column, with row and column
            // passed as strings, for example row 3 as "3".
            RealmOperations.updateSubTask(activity,
                    activity.getCurrentTaskCustomField().getLabel()
                    , activity.getCurrentTask().getJob_id(),
                    newVal,
                    "" + itemPosition,
                    "" + headPosition);
        } else {
            // The request carries the new value, its row and column, the field label, the job id
            // and the device location.
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", newVal)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("row", itemPosition)
                    .add("col", headPosition)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build();
            RestClient.getApiInterface(activity).updateTableFields(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(final CommonResponse commonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    // Any exception while updating the table is printed and swallowed, so hitCount
                    // is still decremented afterwards.
                    try {
                        TableData subTasks = activity.getSubTasks();

                        // Writes the value into the activity's TableData, then stores the whole
                        // table as JSON in the field's fleet data.
                        subTasks.getBody().get(itemPosition).get(headPosition).setVal(newVal);

                        activity.getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
                        Log.e(TAG, "performSaveAction: " + subTasks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    hitCount--;
                }

                @Override
                public void failure(APIError error) {
                    // Whether to cache is decided from the error's status code. A cached error is
                    // saved locally the same way as the offline path.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        // updateDatabase already decrements hitCount
                        updateDatabase(newVal, itemPosition, headPosition);
                        RealmOperations.updateSubTask(activity,
                                activity.getCurrentTaskCustomField().getLabel()
                                , activity.getCurrentTask().getJob_id(),
                                newVal,
                                "" + itemPosition,
                                "" + headPosition);
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        // Restores the pre-click value in the same cell and redraws, so the row
                        // returns to its previous controls.
                        bodyList.get(itemPosition).get(headPosition).setVal(currentState);
                        notifyDataSetChanged();
                        hitCount--;
                    }
                }
            });
        }
    }


    /**
     * Applies a change locally. It updates the activity's TableData, serializes it into the
     * current custom field, replaces the task's field with the same label, and saves the task to
     * Realm. It ends one pending save, so it should run only for a save counted by
     * performSaveAction.
     */
    public void updateDatabase(String newVal, int itemPosition, int headPosition) {
        event = Constants.ActionEvent.SUCCESSFUL;

        // realm_id serves only as a found flag: -1 until a label matches, then 0.
        int realm_id = -1;
        int index = -1;

        CustomField customField = activity.getCurrentTaskCustomField();

        try {
            TableData subTasks = activity.getSubTasks();

            subTasks.getBody().get(itemPosition).get(headPosition).setVal(newVal);

            customField.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: " + subTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        hitCount--;

        final ArrayList<CustomField> customFields = activity.getCurrentTask().getFields().getCustom_field();
        // Only the first field with an equal label is replaced. If none matches, the list is left
        // as it is and the task is still saved.
        for (int i = 0; i < customFields.size(); i++) {
            if (customFields.get(i).getLabel().equals(customField.getLabel())) {
                index = i;
                realm_id = 0;
                break;
            }
        }
        if (realm_id != -1) {
            customFields.set(index, customField);
            Log.e(TAG, "CustomField Changed");
        }

        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }


    /**
     * For example, two clicks with one answered leave hitCount at 1, so this returns true.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }

    /**
     * Returns the first index, scanning up to the row's length, whose head type equals "status"
     * ignoring case. Without a status column it returns 0, so clicks then act on the first cell.
     */
    public int getStatusPosition(List<Body> body) {
        int statusPosition = 0;

        for (int i = 0; i < body.size(); i++) {
            if (head.get(i).getType().equalsIgnoreCase("status")) {
                statusPosition = i;
                break;
            }
        }

        return statusPosition;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout llTableFields, linearTaskCompleted, llCompleteCancel;
        private final Button btnComplete;
        private final Button btnCancel;
        private final Button btnAction;
        private final RelativeLayout rlUndo;

        public ViewHolder(View itemView) {
            super(itemView);
            llTableFields = (LinearLayout) itemView.findViewById(R.id.llTablesItems);
            linearTaskCompleted = (LinearLayout) itemView.findViewById(R.id.linearTaskCompleted);
            llCompleteCancel = (LinearLayout) itemView.findViewById(R.id.llCompleteCancel);
            btnComplete = (Button) itemView.findViewById(R.id.btnComplete);
            btnCancel = (Button) itemView.findViewById(R.id.btnCancel);
            btnAction = (Button) itemView.findViewById(R.id.btnAction);
            rlUndo = (RelativeLayout) itemView.findViewById(R.id.rlRevert);
            // One handler serves Complete, Cancel and undo, told apart by view id in onClick.
            btnComplete.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            rlUndo.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick " + getAdapterPosition() + " ");


            // This can be NO_POSITION (-1) during layout changes, in which case the click is
            // ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // Read before any case changes the cell, so val is the previous state passed on for
            // rollback.
            String val = bodyList.get(position).get(getStatusPosition(bodyList.get(position))).getVal("");
            Bundle bundle = new Bundle();
            switch (view.getId()) {
                case R.id.rlRevert:
                    // Each case sets the cell to its new value (0, 1 or 2) before saving, so the
                    // redraw shows the new state at once. Exceptions are printed, and logging and
                    // redraw still run.
                    try {

                        bundle.putString("action", "INITIAL");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("0");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "0", val);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnComplete:
                    try {
                        bundle.putString("action", "COMPLETED");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("1");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "1", val);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.btnCancel:
                    try {
                        bundle.putString("action", "CANCELLED");
                        bodyList.get(position).get(getStatusPosition(bodyList.get(position))).setVal("2");
                        performSaveAction(getStatusPosition(bodyList.get(position)), position, "2", val);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // The analytics event is logged on every click with a valid position. The "action" extra is present only for
            // the three handled ids.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status",bundle);
            // Redraws every row, since a status change alters which controls its row shows.
            notifyDataSetChanged();
        }
    }
}
