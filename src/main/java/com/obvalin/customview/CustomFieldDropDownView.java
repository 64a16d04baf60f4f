package com.obvalin.customview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Shows a drop-down custom field of the task. Picking an option saves it at once through
 * update_custom_fields, or locally for the next sync when caching is on.
 */
public class CustomFieldDropDownView extends CustomFieldBaseView implements AdapterView.OnItemSelectedListener {

    private RelativeLayout rlDropDownParent;
    private Spinner spnCustomFieldValues;
    private TextView tvDropDownValue;
    private ImageView vDownArrow;
    private ProgressBar vProgress;

    /**
     * The value as last saved; picking it again sends nothing.
     */
    private String lastData;
    private int lastPosition;
    private Constants.ActionEvent event;

    public CustomFieldDropDownView(Context context) {
        super(context, R.layout.layout_custom_field_drop_down);
        if (activity == null)
            return;
        rlDropDownParent = (RelativeLayout) view.findViewById(R.id.rlDropDownParent);
        spnCustomFieldValues = (Spinner) view.findViewById(R.id.spnCustomFieldValues);
        tvDropDownValue = (TextView) view.findViewById(R.id.tvDropDownValue);
        vDownArrow = (ImageView) view.findViewById(R.id.vDownArrow);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);

        tvCustomFieldLabel.setText(Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text)));
        lastData = Utils.assign(Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData()), "", this.customField.getUpdatedValue()));
        tvRequired.setVisibility(task.isInProgress() && this.customField.isMandatory() && lastData.isEmpty() ? View.VISIBLE : View.GONE);
        tvDropDownValue.setHint(activity.getString(R.string.select_text));
        tvDropDownValue.setText(lastData);

        // Slot 0 holds the "select" placeholder, so spinner position p is dropdown index p - 1.
        ArrayList<CustomFieldDropDownItem> dropDownList = this.customField.getDropdown();
        String[] items = new String[(dropDownList == null ? 0 : dropDownList.size()) + 1];
        items[0] = activity.getString(R.string.select_text);
        lastPosition = 0;
        if (dropDownList != null) {
            for (int i = 0; i < dropDownList.size(); i++) {
                items[i + 1] = dropDownList.get(i).getValue().trim();
                if (lastData.trim().equalsIgnoreCase(items[i + 1])) {
                    lastPosition = i + 1;
                }
            }
        }
        spnCustomFieldValues.setAdapter(new ArrayAdapter<>(activity, R.layout.layout_custom_field_drop_down_list_item, items));
        spnCustomFieldValues.setSelection(lastPosition, false);
        // Attached after the selection is set, so showing the saved value does not save it again.
        spnCustomFieldValues.setOnItemSelectedListener(this);

        // A task that cannot be edited, or a read-only field, shows the lock and never holds back
        // a status change.
        if (!task.isEditable() || this.customField.isReadOnly()) {
            event = Constants.ActionEvent.SUCCESSFUL;
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field);
            spnCustomFieldValues.setEnabled(false);
            if (lastData.isEmpty()) {
                tvDropDownValue.setText("-");
            }
        } else {
            event = lastData.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
            rlDropDownParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (vProgress.getVisibility() != View.VISIBLE) {
                        Utils.hideSoftKeyboard(activity, tvDropDownValue);
                        spnCustomFieldValues.performClick();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == lastPosition) {
            return;
        }
        String data = position == 0 ? "" : customField.getDropdown().get(position - 1).getValue();
        if (data.equals(lastData)) {
            lastPosition = position;
            return;
        }
        customField.setUpdatedValue(data);
        performSaveAction(position, data);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void performSaveAction(final int position, final String data) {
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCustomFieldAndDb(position, data);
            return;
        }

        // The picker stays shut and a spinner replaces the arrow while the request runs.
        event = Constants.ActionEvent.UPDATING;
        vDownArrow.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        tvDropDownValue.setText(data);

        RestClient.getApiInterface(activity).updateCustomFields(updateParams().add("data", data).build().getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                showIdle();
                keepSaved(position, data);
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                showIdle();
                // A failure that calls for caching keeps the choice locally for the next sync;
                // any other puts the last saved choice back.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    updateCustomFieldAndDb(position, data);
                } else {
                    event = Constants.ActionEvent.FAILED;
                    customField.setUpdatedValue(lastData);
                    tvDropDownValue.setText(lastData);
                    spnCustomFieldValues.setSelection(lastPosition, false);
                }
            }
        });
    }

    /**
     * Local save path: the field is marked for sync with a fresh timestamp.
     */
    private void updateCustomFieldAndDb(int position, String data) {
        keepSaved(position, data);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        tvDropDownValue.setText(data);
        RealmOperations.updateRealmDatabase(activity, task);
    }

    /**
     * Takes the choice as saved, whether the server took it or it waits for the sync.
     */
    private void keepSaved(int position, String data) {
        event = data.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
        customField.setFleet_data(data);
        customField.setNeedsUpdate(false);
        lastData = data;
        lastPosition = position;
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showIdle() {
        vProgress.setVisibility(View.GONE);
        vDownArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }
}
