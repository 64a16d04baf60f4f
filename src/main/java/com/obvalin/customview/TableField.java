/*
 * Builds one cell of a subtask table from a row (Body) and its column header (Head). The label,
 * shown value, hint, input type and action icon all follow the column's type. Edits go straight
 * into the row's updated value through the text watcher, which is attached only for editable
 * cells. Phone and location cells enable the cell container, whose click opens the dialer or a
 * navigation app. Location values are JSON, parsed into a Location both for the shown address and
 * for navigation. render must run before any click, because onClick reads the stored row and
 * header.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.Location;
import com.obvalin.utility.Utils;

/**
 * Custom view for table field
 */

public class TableField implements CustomField.Listener, View.OnClickListener, TextWatcher {
    private final String TAG = this.getClass().getSimpleName();
    private SubTaskActivity activity;
    private View view;
    private Task task;
    private Body body;
    private Constants.ActionEvent event;
    private TextView tvTableLabel;
    private EditText tvTableValue;
    private ImageView imgTableFieldType;
    private View vEditableLine;
    private Head bodyHead;
    private RelativeLayout rlTableFieldParent;
    private String lastData;

    public TableField(Context context) {
        // The context must be a SubTaskActivity or the cast throws; a null context leaves every
        // view unset.
        this.activity = (SubTaskActivity) context;
        if (activity == null)
            return;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_table_field, null);
        tvTableLabel = (TextView) view.findViewById(R.id.tvTableLabel);
        tvTableValue = (EditText) view.findViewById(R.id.tvTableValue);
        imgTableFieldType = (ImageView) view.findViewById(R.id.imgTableFieldType);
        rlTableFieldParent = (RelativeLayout) view.findViewById(R.id.rlTableFieldParent);
        vEditableLine = view.findViewById(R.id.vEditableLine);
        // The container stays disabled until render enables it for a phone or location cell, so
        // other cells ignore taps.
        rlTableFieldParent.setOnClickListener(this);
    }

    public View render(Body body, Head bodyHead) {
        this.body = body;
        this.bodyHead = bodyHead;
        // The asterisk is HTML markup, which Utils.fromHtml turns into red text.
        String label = bodyHead.isMandatory() ?
                bodyHead.getLabel() + " <font color=\"red\">*</font>" :
                bodyHead.getLabel();
        tvTableLabel.setText(Utils.fromHtml(label));
        tvTableValue.setText(this.body.getVal(bodyHead.getType()));
        rlTableFieldParent.setEnabled(false);
        // The value can be edited only when both the row and its column allow it. The text watcher
        // is attached only then, and only once the shown text is set below, so read-only cells
        // and the shown address of a location never write an updated value.
        boolean editable = body.isEditable() && bodyHead.isEditable();
        tvTableValue.setEnabled(editable);
        if (bodyHead.isEditable())
            tvTableValue.setHint(getHint(bodyHead.getType()));
        switch (bodyHead.getType()) {
            case "phone": {
                tvTableValue.setInputType(InputType.TYPE_CLASS_PHONE);
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.call);
                rlTableFieldParent.setEnabled(true);
                break;
            }
            case "location": {
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.directions);
                // An empty location keeps the container disabled. A value that fails to parse also
                // keeps it disabled and leaves the raw stored text shown.
                if (!this.body.getVal(DataType.LOCATION).isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        tvTableValue.setText(gson.fromJson(
                                this.body.getVal(DataType.LOCATION), Location.class).getAdd());
                        rlTableFieldParent.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "number": {
                tvTableValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                        .TYPE_NUMBER_FLAG_DECIMAL);
                // Number cells may wrap onto several lines.
                tvTableValue.setSingleLine(false);
                break;
            }
            default: {
                // Only phone and location cells show the type icon; number cells leave it as the
                // layout sets it.
                imgTableFieldType.setVisibility(View.GONE);
                break;
            }
        }
        if (editable) {
            tvTableValue.addTextChangedListener(this);
        }
        return view;
    }


    private void enableControls(boolean enabled) {
        tvTableValue.setEnabled(enabled);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {

    }

    @Override
    public Object getView() {
        return this;
    }


    @Override
    public void onClick(View v) {
        // Reached only when render enabled the container, which happens for phone cells and for
        // location cells with a parsable value.
        switch (v.getId()) {
            case R.id.rlTableFieldParent: {
                switch (bodyHead.getType()) {

                    case DataType.LOCATION: {
                        try {
                            // Logs a named analytics event, then parses the stored JSON again to
                            // open navigation to its coordinates; a parse failure is printed and
                            // nothing opens.
                            AppManager.getInstance().logFirebaseEvent(
                                    "custom_field_table_navigation");
                            Location location = new Gson().fromJson(body.getVal(
                                    DataType.LOCATION), Location.class);
                            Utils.openNavigationApp(activity, location.getLatLng());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case DataType.PHONE: {
                        // Logs a named analytics event, then opens the dialer with the value
                        // body.getVal returns for an empty type.
                        AppManager.getInstance().logFirebaseEvent(
                                "custom_field_table_call");
                        Utils.openCallDialer(activity, body.getVal(""));
                        break;

                    }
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
        // Each change replaces the row's updated value with the whole current text.
        body.setUpdatedValue(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Puts the raw type name between two string resources. For example, type number gives
     * add_text, a space, number, a space, here_text.
     */
    public String getHint(String dataType) {
        return activity.getString(R.string.add_text) + " " + dataType + " " + activity.getString(R
                .string.here_text);
    }

    /**
     * These constants equal the type strings matched in render, so render and onClick switch on
     * the same names.
     */
    private interface DataType {
        String LOCATION = "location";
        String PHONE = "phone";
    }
}
