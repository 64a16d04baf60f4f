/*
 * A RecyclerView adapter that shows a checklist custom field as one checkbox per item and saves
 * the whole list each time a box is clicked. A click writes the new state into the item, turns the
 * full item list into JSON and passes it to performSaveAction. Depending on the app's caching
 * setting, that JSON is either stored straight to the local Realm copy of the task or sent to the
 * server. If the server call fails and is not kept for later sync, the click is rolled back. Each
 * path writes the result into the activity's current task custom field, and hitCount lets the
 * activity ask through getStatus whether saves are still open.
 */
package com.obvalin.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;

import java.util.ArrayList;

public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    private final String TAG = CheckListAdapter.class.getSimpleName();
    /**
     * Owned by the caller and changed in place by clicks; every save serializes the whole list,
     * not only the clicked item.
     */
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private CheckListActivity activity;
    private Constants.ActionEvent event;
    private int hitCount;

    public CheckListAdapter(Activity activity, @NonNull ArrayList<CustomFieldCheckListItem> checkListItems) {
        this.checkListItems = checkListItems;
        // The cast means the adapter can only be built from a CheckListActivity; any other
        // Activity fails here with a ClassCastException.
        this.activity = (CheckListActivity) activity;
    }

    @Override
    public CheckListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checklist_item, null);
        return new ViewHolder(view);
    }

    @Override
    @TargetApi(16)
    public void onBindViewHolder(CheckListAdapter.ViewHolder viewHolder, final int position) {

        final CustomFieldCheckListItem checkListItem = checkListItems.get(position);

        viewHolder.cbCheckListItem.setText(checkListItem.getValue());
        viewHolder.cbCheckListItem.setChecked(checkListItem.getCheck());
        Log.i("getCheck", "==" + position + " " + checkListItem.getCheck());

        // Locks the box when the task cannot be edited or the field is read-only, so no click, and
        // therefore no save, can start.
        if (!activity.getCurrentTask().isEditable() || activity.getCurrentTaskCustomField().isReadOnly())
            viewHolder.cbCheckListItem.setEnabled(false);

        viewHolder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked());
                // Counts a save as started; success, a failure that is not stored and
                // updateDatabase each decrement it once, and getStatus reports whether any are
                // still open.
                hitCount++;
                // By the time onClick runs, the checkbox has already toggled, so isChecked() is
                // the new state; it is stored as the string "true" or "false".
                checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked() + "");
                performSaveAction(view, viewHolder.pbCheckList, viewHolder.cbCheckListItem, checkListItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatCheckBox cbCheckListItem;
        private ProgressBar pbCheckList;

        public ViewHolder(View view) {
            super(view);
            cbCheckListItem = (AppCompatCheckBox) view.findViewById(R.id.cbCheckListItem);
            pbCheckList = (ProgressBar) view.findViewById(R.id.pbCheckList);
        }
    }

    private void performSaveAction(final View view, final ProgressBar progressBar, final AppCompatCheckBox cbCheckListItem, final CustomFieldCheckListItem checkListItem) {
        // Serializing happens after setCheck, so the JSON already holds the clicked item's new
        // value.
        final String data = new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        Log.e(TAG, "performSaveAction: " + data);

        // When caching is required, no request is made and the change goes straight to local
        // storage.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateDatabase(data);
        } else {
            event = Constants.ActionEvent.UPDATING;
            progressBar.setVisibility(View.VISIBLE);
            // Disabling the clicked box and showing the spinner keeps a second click from starting
            // another request for the same row until this one ends.
            view.setEnabled(false);
            MultipartParams params = new MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", activity.getCurrentTaskCustomField().getLabel())
                    .add("data", data)
                    .add("job_id", activity.getCurrentTask().getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build();


            RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                @Override
                public void success(CommonResponse response) {
                    event = Constants.ActionEvent.SUCCESSFUL;

                    final CustomField currentTaskCustomField = activity.getCurrentTaskCustomField();
                    // The in-memory field is updated only after the server accepts the data, so a
                    // failed request leaves it unchanged.
                    currentTaskCustomField.setFleet_data(data);
                    currentTaskCustomField.setUpdatedValue(data);
                    currentTaskCustomField.setNeedsUpdate(false);
                    hitCount--;
                    progressBar.setVisibility(View.GONE);
                    view.setEnabled(true);
                }

                @Override
                public void failure(APIError error) {
                    progressBar.setVisibility(View.GONE);
                    view.setEnabled(true);
                    // With caching enabled, a network error keeps the change and stores it locally
                    // for a later sync; updateDatabase counts the save as finished.
                    if (AppManager.getInstance().isCachingEnable(activity) && Codes.StatusCode.get(error.getStatusCode()) == Codes.StatusCode.NETWORK_ERROR) {
                        updateDatabase(data);
                    } else {
                        hitCount--;
                        // Rolls back the click: the box still shows the failed new state, so
                        // negating it gives the old one. The model is set first, from the same
                        // reading, before the box is flipped. For example, after a check,
                        // isChecked() is true, so the item gets "false" and the box becomes
                        // unchecked.
                        checkListItem.setCheck(!cbCheckListItem.isChecked() + "");
                        cbCheckListItem.setChecked(!cbCheckListItem.isChecked());
                    }
                }

            });
        }
    }

    /**
     * True while at least one counted save has not yet been counted as finished.
     */
    public boolean getStatus() {
        return hitCount > 0;
    }

    /**
     * Marks the field as needing sync with the current time, puts it into the task's custom field
     * list and writes the whole task to Realm. Both the caching path and a cached network failure
     * end here.
     */
    public void updateDatabase(String data) {
        event = Constants.ActionEvent.SUCCESSFUL;
        final CustomField currentTaskCustomField = activity.getCurrentTaskCustomField();
        currentTaskCustomField.setFleet_data(data);
        currentTaskCustomField.setUpdatedValue(data);
        currentTaskCustomField.setNeedsUpdate(false);
        currentTaskCustomField.setNeedsSync(true);
        currentTaskCustomField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        hitCount--;

        ArrayList<CustomField> custom_field = activity.getCurrentTask().getFields().getCustom_field();
        for (int index = 0; index < custom_field.size(); index++) {
            // Fields are matched by label and only the first match is replaced. If no label
            // matches, the list is left as it is, but the task is still written.
            if (custom_field.get(index).getLabel().equals(currentTaskCustomField.getLabel())) {
                custom_field.set(index, currentTaskCustomField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

}
