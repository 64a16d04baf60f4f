/*
 * Turns one custom field of the current task into an editable row with a label, an icon, a
 * read-only value and an edit box, and saves edits to the server or to local storage. render()
 * must run first: it binds the field, fills the views and sets the click listeners. Taps go
 * through resolveEditSaveAction(), which switches between read mode and edit mode with
 * enableControls(), or saves through performSaveAction(). lastData holds the last saved value and
 * is compared against on save. event holds the status that getStatus() reports to the field's
 * listener.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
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
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Produce a component based upon JSON received from server.
 * Every custom field is bound to particular view.
 * For each custom specific information is supplied.
 * This information is used to set up this view.
 */
@SuppressWarnings("CanBeFinal")
public class CustomFieldTextView implements TextWatcher, CustomField.Listener, View.OnFocusChangeListener {

    private final String TAG = getClass().getSimpleName(); // TAG of this component.
    private TaskDetailsActivity activity; // Current activity.
    private View view; // This view which are going to displayed into Custom Field Component.
    private LinearLayout llEditSave;
    private RelativeLayout rlEdit;
    private View vEdit; // Edit button of this view.
    private View vSave; // Save button of this view.
    private ProgressBar vProgress; // Progress bar show when data is saving on server.
    private TextView tvCustomFieldLabel; // Label of this custom field.
    private TextView tvRequired; // "*"
    private TextView tvCustomFieldValue; // Shows the value of this custom field.
    private EditText etCustomFieldValue; // Use to let the user enter value for this custom field.
    private View vDelete; // Delete button to delete the value of etCustomFieldValue.
    private ImageView vCustomFieldIcon;
    private CustomField customField; // Handle the json of this custom field.
    private String dataType; // Has a type of this custom field help to resolve it's functionality.
    /**
     * Last value accepted as saved. A save is skipped when the edit box still equals it, and link
     * taps and the required marker act on it.
     */
    private String lastData;
    /**
     * Save status reported by getStatus(): NONE, UPDATING, SUCCESSFUL or FAILED.
     */
    private Constants.ActionEvent event;
    private Task task;
    private ImageView imgLock;

    /**
     * The context must be a TaskDetailsActivity, since the cast fails otherwise. A null context
     * returns before any view is inflated, which leaves every view field null.
     */
    public CustomFieldTextView(Context context) {
        this.activity = (TaskDetailsActivity) context;
        if (null == activity) {
            return;
        }
        task = activity.getCurrentTask();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = inflater.inflate(R.layout.layout_custom_field_text, null); // Inflate layout.

        // Bind views with xml resource file.
        imgLock = view.findViewById(R.id.imgLock);
        rlEdit = view.findViewById(R.id.rlEdit);
        llEditSave = view.findViewById(R.id.llEditSave);
        vEdit = view.findViewById(R.id.vEdit);
        vSave = view.findViewById(R.id.vSave);
        vProgress = view.findViewById(R.id.vProgress);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue);
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);
        vDelete = view.findViewById(R.id.vDelete);
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon);
    }

    /**
     * Can run again for the same row, for example when the delete button discards an edit, so
     * every step here must tolerate being repeated.
     */
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);

        String hint;
        String label = Utils.assign(this.customField.getDisplayName(),activity.getString(R.string.custom_field_text));
        tvCustomFieldLabel.setText(label);

        // Clear any text watchers previously attached to the field.
        try {
            // Sets TextView's private mListeners list to null by reflection, dropping watchers
            // that earlier render() calls added. The setText() below then fires no watcher, and
            // addTextChangedListener() at the end does not register this object twice. If the
            // field cannot be reached, the stack trace is printed and rendering goes on.
            Field mListenersField = TextView.class.getDeclaredField("mListeners");
            mListenersField.setAccessible(true);
            ArrayList<TextWatcher> mListeners = null;
            mListenersField.set(etCustomFieldValue, mListeners);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        hint = activity.getString(R.string.add_text) + " " + dataType + " "+activity.getString(R.string.here_text);
        Log.i("Fleet data","="+this.customField.getFleet_data());
        Log.i(" data","="+this.customField.getData());
        Log.i("Updated Value","="+this.customField.getUpdatedValue());

        // Picks the value to show from fleet data, data and the locally updated value, via
        // Utils.assign.
        lastData = Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData()), "", this.customField.getUpdatedValue());

        // The "*" marker shows only while the task is in progress, the field is mandatory and no
        // value exists yet.
        tvRequired.setVisibility(task.isInProgress() && this.customField.isMandatory() && lastData.isEmpty() ? View.VISIBLE : View.GONE);
        etCustomFieldValue.setText(lastData);
        etCustomFieldValue.setHint(hint);
        tvCustomFieldValue.setHint(hint);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);
        // Only Number, Email and Telephone change the keyboard type. URL and Barcode set just an
        // icon, and any other type keeps the layout's defaults.
        switch (dataType) {
            case "Number":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number);
                break;
            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon);
                break;
            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon);
                break;
            case "URL":
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon);
                break;
            case "Barcode":
                vCustomFieldIcon.setBackgroundResource(R.drawable.scanner);
                break;
        }


        // Tapping the read-only value opens the dialer, a mail app or the browser with the saved
        // lastData, not unsaved text. An empty value does nothing, and errors from the launch are
        // only printed.
        tvCustomFieldValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (lastData.isEmpty()) {
                        return;
                    }
                    switch (dataType) {
                        case "Telephone":
                            Utils.openCallDialer(activity, lastData);
                            break;
                        case "Email":
                            Utils.openEmailApp(activity, "", lastData, "");
                            break;
                        case "URL":
                            Utils.redirectUserToUrl(activity, lastData);
                            break;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // set click listeners
        llEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolveEditSaveAction();
            }
        });

        // Each render starts in read mode.
        enableControls(false);


        // An editable field with no value starts as NONE, so a blank editable field is not
        // reported as done. A filled or locked field is SUCCESSFUL.
        if (task.isEditable() && !this.customField.isReadOnly()) {
            event = lastData.isEmpty() ? Constants.ActionEvent.NONE : Constants.ActionEvent.SUCCESSFUL;
        } else {
            event = Constants.ActionEvent.SUCCESSFUL;
            imgLock.setVisibility(View.VISIBLE);
            llEditSave.setVisibility(View.GONE);
            // A locked blank field shows "-". This runs before the watcher is added, so it does
            // not stamp an update time.
            if (lastData.trim().isEmpty()) {
                etCustomFieldValue.setText("-");
                tvCustomFieldValue.setHint("-");
            }

        }

        // Add a TextWatcher
        etCustomFieldValue.addTextChangedListener(this);
        // Locked fields get no focus listener and no edit tap, so they cannot enter edit mode.
        if (task.isEditable() && !this.customField.isReadOnly()) {
            etCustomFieldValue.setOnFocusChangeListener(this);
            rlEdit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("Click", "Click");
                            resolveEditSaveAction();
                        }
                    });
        }

        return view;
    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Keeps the action buttons in step with the text: non-empty text shows save, and empty text
     * shows delete. resolveEditSaveAction() reads these visibilities to decide what a tap does.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            vDelete.setVisibility(View.GONE);
            vSave.setVisibility(View.VISIBLE);
        } else {
            vDelete.setVisibility(View.VISIBLE);
            vSave.setVisibility(View.GONE);
        }

    }

    /**
     * Stamps the field's update time on every text change, with seconds precision.
     */
    @Override
    public void afterTextChanged(Editable s) {
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * The order of the checks matters. A request in flight blocks everything. A visible delete
     * button re-renders, which discards the edit and restores lastData. A visible save button
     * saves. Otherwise the tap enters edit mode.
     */
    private void resolveEditSaveAction() {
        // Check whether a server call is running or not.
        // If yes then do nothing.
        if (vProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        if (vDelete.getVisibility() == View.VISIBLE) {
            render(customField);
            return;
        }

        // Condition to resolve either user wants to
        // edit or save the content of EditText of custom field.
        boolean isSaveAction = vSave.getVisibility() == View.VISIBLE;

        if (isSaveAction) {
            performSaveAction();
        } else {
            enableControls(true);
        }
    }

    /**
     * true enters edit mode and false returns to read mode. Both hide the progress bar, so callers
     * that finish a request rely on this.
     */
    private void enableControls(boolean isEnable) {
        etCustomFieldValue.setEnabled(isEnable);

        vProgress.setVisibility(View.GONE);
        if (isEnable) {
            switch (dataType) {
                case "Telephone":
                case "URL":
                case "Email":
                    etCustomFieldValue.setVisibility(View.VISIBLE);
                    tvCustomFieldValue.setVisibility(View.GONE);
                    break;
                // A barcode field opens the scanner popup instead of the keyboard. It passes
                // request code 525 and this field's index in the task's custom field list,
                // presumably so the result can be routed back to addBarcode(). It returns before
                // focus and the keyboard are set up, with the box still disabled.
                case "Barcode":
                    activity.setBarcodeRequestCode(525);
                    activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                    activity.scanBarcodePopup(activity.getString(R.string.add_barcode));
                    etCustomFieldValue.setEnabled(false);
                    return;
            }
            etCustomFieldValue.requestFocus();
            etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());

            vEdit.setVisibility(View.GONE);

            if (etCustomFieldValue.getText().toString().isEmpty()) {
                vDelete.setVisibility(View.VISIBLE);
                vSave.setVisibility(View.GONE);
            } else {
                vDelete.setVisibility(View.GONE);
                vSave.setVisibility(View.VISIBLE);
            }

            // Hides the edit tap target so that taps in edit mode go only through the save or
            // delete buttons.
            rlEdit.setVisibility(View.GONE);
            Utils.showSoftKeyboard(activity, etCustomFieldValue);
        } else {
            switch (dataType) {
                case "Telephone":
                case "URL":
                case "Email":
                    etCustomFieldValue.setVisibility(View.GONE);
                    tvCustomFieldValue.setText(etCustomFieldValue.getText().toString());
                    tvCustomFieldValue.setVisibility(View.VISIBLE);

                    // For link types, the edit target reappears only when the value is empty. A
                    // filled value is tapped through tvCustomFieldValue, which opens the link
                    // instead of editing it.
                    if (task.isEditable() && !customField.isReadOnly() && etCustomFieldValue.getText().toString().isEmpty()) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (task.isEditable() && !customField.isReadOnly()) {
                        rlEdit.setVisibility(View.VISIBLE);
                    }
            }


            vSave.setVisibility(View.GONE);
            vEdit.setVisibility(View.VISIBLE);
            vDelete.setVisibility(View.GONE);


            Utils.hideSoftKeyboard(activity, etCustomFieldValue);
        }
    }

    private void performSaveAction() {

        // Unchanged text just leaves edit mode, with no request and no status change.
        final String data = Utils.get(etCustomFieldValue);
        if (data.equals(lastData)) {
            enableControls(false);
            return;
        }

        // Invalid input keeps edit mode open, and isValid() has already shown the error.
        if (!isValid(data)) {
            return;
        }

        // When caching is required, the value is stored locally and marked for sync, and no
        // request is sent.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            event = Constants.ActionEvent.SUCCESSFUL;
            updateCustomFieldAndDb(data);
            return;
        }

        // Shows progress and disables the box. resolveEditSaveAction() ignores taps while the
        // progress bar is visible.
        vSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        etCustomFieldValue.setEnabled(false);
        event = Constants.ActionEvent.UPDATING;

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("data", data)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                enableControls(false);

                // lastData is updated only after the server accepts the value, so a later save of
                // the same text is skipped.
                customField.setFleet_data(data);
                customField.setNeedsUpdate(false);
                tvRequired.setVisibility(View.GONE);
                lastData = data;
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                // On failure the typed text stays in the box but lastData keeps the old value. If
                // the status code calls for caching, the value is saved locally and the status
                // becomes SUCCESSFUL.
                event = Constants.ActionEvent.FAILED;
                enableControls(false);
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCustomFieldAndDb(data);
                }
            }
        });
    }

    /**
     * Local save path. needsSync=true marks the field for a later upload, unlike the server
     * success path, which leaves that flag alone.
     */
    private void updateCustomFieldAndDb(String data) {
        enableControls(false);
        customField.setFleet_data(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        tvRequired.setVisibility(View.GONE);
        lastData=data;
        RealmOperations.updateRealmDatabase(activity, task);
    }

    /**
     * Empty input is always valid, so a value can be cleared. Types other than Telephone, Email,
     * URL and Number accept any text. On failure a snackbar shows the message for that type.
     */
    private boolean isValid(String data) {
        if (data.isEmpty()) {
            return true;
        }

        String type = Utils.assign(customField.getData_type(), "Text");
        boolean isValid = true;
        String errorMessage = null;
        switch (type) {
            case "Telephone":
                isValid = Utils.isValidPhoneNumber(data);
                if (!isValid) {
                    errorMessage = activity.getString(R.string.invalid_phone_number);
                }
                break;
            case "Email":
                isValid = Utils.isEmailValid(data);
                if (!isValid) {
                    errorMessage = activity.getString(R.string.please_enter_valid_email_text);
                }
                break;
            case "URL":
                isValid = Utils.isUrlValid(data);
                if (!isValid) {
                    errorMessage = activity.getString(R.string.url_is_not_valid);
                }
                break;
            case "Number":
                isValid = Utils.isNumeric(data);
                if (!isValid) {
                    errorMessage = activity.getString(R.string.enter_numeric_values_only);
                }
                break;
        }

        if (!isValid) {
            Utils.snackBar(activity, errorMessage, 0);
        }

        return isValid;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField newCustomField) {
        customField = newCustomField;
    }

    /**
     * Fills in a scanned value, puts the cursor at the end and saves at once. The text change
     * fires the watcher, which makes save visible and stamps the time.
     */
    public void addBarcode(String barcodeValue) {
        etCustomFieldValue.setText(barcodeValue);
        etCustomFieldValue.setSelection(etCustomFieldValue.getText().length());
        performSaveAction();
    }

    /**
     * Lets the user type a barcode instead of scanning it. Save is shown directly, so the next tap
     * on the row saves.
     */
    public void addBarcodeManually(){
        etCustomFieldValue.setEnabled(true);
        etCustomFieldValue.requestFocus();

        vEdit.setVisibility(View.GONE);
        vSave.setVisibility(View.VISIBLE);

        Utils.showSoftKeyboard(activity, etCustomFieldValue);
    }


}
