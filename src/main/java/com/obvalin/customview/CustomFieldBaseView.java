package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.MultipartParams;

/**
 * What the task's custom field views that save through update_custom_fields share: the layout
 * with its label and required mark, the task and the field.
 */
public abstract class CustomFieldBaseView implements CustomField.Listener {

    protected TaskDetailsActivity activity;
    protected View view;
    protected Task task;
    protected CustomField customField;
    protected TextView tvCustomFieldLabel;
    protected TextView tvRequired;

    public CustomFieldBaseView(Context context, int layout) {
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(layout, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
    }

    /**
     * The parts every update_custom_fields call carries: the token, the field's label, the task
     * and where the agent is.
     */
    protected MultipartParams.Builder updateParams() {
        return new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity));
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        return this;
    }
}
