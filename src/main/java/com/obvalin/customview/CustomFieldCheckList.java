/*
 * Shows a custom field of the current task as a labelled row that opens a separate screen for its
 * entries. render sets the label and the required marker. Tapping the row packs the task and the
 * field into a Bundle and starts SubTaskActivity for "Table" fields or CheckListActivity for any
 * other type, each for a result. reflect swaps in an updated field, which getCurrentCustomFields
 * then returns. getStatus gives SUCCESSFUL only for completed tasks or read-only fields, and null
 * otherwise.
 */
package com.obvalin.customview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class CustomFieldCheckList implements View.OnClickListener, CustomField.Listener {

    private final String TAG = this.getClass().getSimpleName();

    private TaskDetailsActivity activity;

    private View view;

    private TextView tvCustomFieldLabel, tvRequired;

    private RelativeLayout rlCheckList;

    private CustomField customField;

    private Task task;

    private Constants.ActionEvent event;

    public CustomFieldCheckList(Context context) {
        // A context that is not a TaskDetailsActivity throws here; a null context leaves every
        // field null.
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_checklist, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        rlCheckList = (RelativeLayout) view.findViewById(R.id.rlCheckList);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        String label = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        // Shown for mandatory fields, but hidden again below for completed tasks or read-only
        // fields.
        tvRequired.setVisibility(this.customField.isMandatory() ? View.VISIBLE : View.GONE);

        tvCustomFieldLabel.setText(label);
        // This checks isCompleted, where the checkbox checks isEditable, and it does not disable
        // the row, so the click listener below still opens the screen for locked fields.
        if (task.isCompleted() || this.customField.isReadOnly()) {
            event = Constants.ActionEvent.SUCCESSFUL;
            tvRequired.setVisibility(View.GONE);
        }
        rlCheckList.setOnClickListener(this);
        return view;
    }

    private void enableControls(boolean b) {
        rlCheckList.setEnabled(b);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        // Both parcelables are keyed by their class names.
        bundle.putParcelable(Task.class.getName(), task);
        bundle.putParcelable(CustomField.class.getName(), customField);
        // The comparison is case-sensitive, so "table" goes to CheckListActivity; the two screens
        // use distinct request codes, 521 and 517.
        if (customField.getData_type().equals("Table")) {
            Transition.transitForResult(activity, SubTaskActivity.class, 521, bundle);
        } else {
            Transition.transitForResult(activity, CheckListActivity.class, 517, bundle);
        }
    }
    /**
     * Returns the field last set by render or reflect.
     */
    public CustomField getCurrentCustomFields() {
        return customField;
    }

    @Override
    public Object getView() {
        // Returns this handler object, not the inflated row View.
        return this;
    }
}
