/*
 * Renders one boolean custom field of the current task as a tappable check icon and saves each
 * toggle. render reads the stored value into the icon and into the lastData snapshot. onClick
 * flips the icon, whose view tag holds the drawable id as the checked state, then
 * performSaveAction either stores the change locally for later sync or posts it to the server. A
 * server success updates the field, lastData and the Realm copy of the task, while a failure that
 * cannot be cached flips the icon back. getStatus exposes the event value, which moves through
 * UPDATING, SUCCESSFUL and FAILED.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

public class CustomFieldCheckBox implements View.OnClickListener, CustomField.Listener {

    private final String TAG = this.getClass().getSimpleName();
    private TaskDetailsActivity activity;
    private View view;

    private RelativeLayout rlCheckbox;
    private View vCheckbox;
    private TextView tvCustomFieldLabel;

    private CustomField customField;
    private Task task;
    private ProgressBar vProgress;
    /**
     * String form of the last value known to be saved, compared against in onClick; after any save
     * it is "true" or "false".
     */
    private String lastData;
    /**
     * Null until render marks a locked field SUCCESSFUL or a save runs.
     */
    private Constants.ActionEvent event;

    public CustomFieldCheckBox(Context context) {
        // The cast throws ClassCastException if the context is not a TaskDetailsActivity; a null
        // context passes the cast, and the early return leaves every field null, so render would
        // then fail.
        activity = (TaskDetailsActivity) context;
        if (activity == null) return;
        task = activity.getCurrentTask();
        // Inflated with no parent; the caller attaches the view that render returns.
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_checkbox, null);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
        rlCheckbox = (RelativeLayout) view.findViewById(R.id.rlCheckbox);
        vCheckbox = view.findViewById(R.id.vCheckbox);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        String label = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        // Mandatory fields get a red asterisk as HTML markup, which fromHtml turns into styled
        // text.
        label = this.customField.isMandatory() ? (label + " <font color=\"red\">*</font>") : label;
        tvCustomFieldLabel.setText(Utils.fromHtml(label));
        lastData = Utils.assign(this.customField.getFleet_data(), "", this.customField.getData());
        // Only a case-insensitive "true" renders checked; any other value, including empty or
        // "false", renders unchecked and clears the three stored strings to "".
        if (lastData.equalsIgnoreCase("true")) {
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            // The tag stores the drawable id and is the only checked-state source read by onClick
            // and by the failure handler.
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
        } else {
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            this.customField.setFleet_data("");
            this.customField.setData("");
            this.customField.setUpdatedValue("");
        }
        // A task that is not editable, or a read-only field, gets a disabled row and counts as
        // SUCCESSFUL in getStatus without any save being made.
        if (!task.isEditable() || this.customField.isReadOnly()) {
            enableControls(false);
            event = Constants.ActionEvent.SUCCESSFUL;
        }
        rlCheckbox.setOnClickListener(this);
        return view;
    }

    private void enableControls(boolean b) {
        rlCheckbox.setEnabled(b);
    }

    private void performSaveAction(final boolean isChecked) {
        // The "true"/"false" string that is stored on success.
        final String data = "" + isChecked;
        // When caching is required, the change goes straight to the local store and no request is
        // sent.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCustomFieldAndUpdateDb(isChecked);
        } else {

            // Disabling the row and swapping the icon for the spinner blocks a second toggle while
            // the request runs; success and failure both restore them.
            enableControls(false);
            vProgress.setVisibility(View.VISIBLE);
            vCheckbox.setVisibility(View.GONE);

            event = Constants.ActionEvent.UPDATING;

            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("custom_field_label", customField.getLabel())
                    .add("data", isChecked)
                    .add("job_id", task.getJob_id())
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity)).build();

            RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {

                @Override
                public void success(CommonResponse commonResponse) {
                    enableControls(true);
                    event = Constants.ActionEvent.SUCCESSFUL;
                    if (isChecked) {
                        customField.setFleet_data(data);
                    } else {
                        customField.setFleet_data("");
                        customField.setData("");
                        customField.setUpdatedValue("");
                    }
                    // Mirrors render: an unchecked value clears the strings. needsUpdate is
                    // cleared and lastData is updated so that the next onClick compares against
                    // the saved value.
                    customField.setNeedsUpdate(false);
                    vProgress.setVisibility(View.INVISIBLE);
                    vCheckbox.setVisibility(View.VISIBLE);
                    lastData = data;
                    RealmOperations.updateTaskIfExist(activity, task);
                }

                @Override
                public void failure(APIError error) {
                    enableControls(true);
                    // A failure whose status code calls for caching is treated as a local save
                    // instead of a failure.
                    if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                        event = Constants.ActionEvent.SUCCESSFUL;
                        updateCustomFieldAndUpdateDb(isChecked);
                    } else {
                        event = Constants.ActionEvent.FAILED;
                        // Otherwise the icon reverts to its pre-click state and updatedValue
                        // records the reverted value; for example, a failed check leaves "false".
                        if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                        } else {
                            vCheckbox.setTag(R.drawable.custom_field_check_icon);
                            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
                        }
                        customField.setUpdatedValue("" + !isChecked);
                    }
                    vProgress.setVisibility(View.INVISIBLE);
                    vCheckbox.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Applies the same field edits as a server success, and also sets needsSync and a "yyyy-MM-dd
     * HH:mm:ss" timestamp. It then writes the task through updateRealmDatabase rather than
     * updateTaskIfExist.
     */
    private void updateCustomFieldAndUpdateDb(boolean isChecked) {
        if (isChecked) {
            customField.setFleet_data("" + isChecked);
        } else {
            customField.setFleet_data("");
            customField.setData("");
            customField.setUpdatedValue("");
        }
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        lastData = "" + isChecked;
        RealmOperations.updateRealmDatabase(activity, task);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onClick(View view) {
        // The new state is the opposite of the tag; for example, a tag holding the check icon
        // becomes uncheck, giving false.
        boolean isChecked = false;
        if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            isChecked = false;
        } else {
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            isChecked = true;
        }
        // needsUpdate is true only when the new value's string equals lastData. updatedValue
        // records the new value before the save starts.
        customField.setNeedsUpdate(("" + isChecked).equals(lastData));
        customField.setUpdatedValue("" + isChecked);
        performSaveAction(isChecked);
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
