/*
 * Renders a custom signup field as a labelled dropdown and keeps the field's values in step with
 * the user's choice. The constructor inflates and looks up the views once. render then registers
 * this object as the field's listener, builds a spinner list whose first entry is a placeholder,
 * and preselects the entry that matches the stored data. onItemSelected writes each choice back
 * into the field's fleet data and updated value. A read-only field gets a disabled spinner and a
 * lock icon.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SignupTemplateDropDown implements OnItemSelectedListener, CustomField.Listener {

    private RelativeLayout rlDropDownParent;
    private Spinner spnCustomFieldValues;
    private TextView tvDropDownValue;
    private ImageView vDownArrow;
    private TextView tvLabel;

    private CustomField customField;
    private VerificationActivity activity;
    private View view;
    private SpannableStringBuilder builder;
    /**
     * Spinner index to preselect, where 0 is the placeholder. It keeps its value across render
     * calls unless an option match or a placeholder selection changes it.
     */
    private int lastPosition = 0;

    /**
     * The host must be a VerificationActivity, or the cast throws. The layout is inflated without
     * a parent, so the caller attaches the view that render returns.
     */
    public SignupTemplateDropDown(Activity activity) {
        this.activity = (VerificationActivity) activity;
        this.view = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_signup_template_dropdown, null);
        rlDropDownParent = (RelativeLayout) this.view.findViewById(R.id.rlDropDownParent);
        spnCustomFieldValues = (Spinner) view.findViewById(R.id.spnCustomFieldValues);
        tvDropDownValue = (TextView) view.findViewById(R.id.tvDropDownValue);
        vDownArrow = (ImageView) view.findViewById(R.id.vDownArrow);
        tvLabel = (TextView) view.findViewById(R.id.tvLabel);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);

        String displayName = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        String dataType = Utils.assign(this.customField.getData_type(), "", "text");
        String fleetData = Utils.assign(this.customField.getFleet_data());

        builder = new SpannableStringBuilder();
        builder.append(displayName);
        // Mandatory fields get a red asterisk, and the span covers only that one character; for
        // example, the label "Color" (length 5) gets the span from 5 to 6.
        if (this.customField.isMandatory()) {
            int index = builder.length();
            builder.append("*");
            builder.setSpan(new ForegroundColorSpan(Color.RED), index, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvLabel.setText(builder);
        tvDropDownValue.setText(activity.getString(R.string.select_text));
        // Only the "Dropdown" data type sets the dropdown arrow image; other types keep the
        // layout's default icon.
        switch (dataType) {
            case "Dropdown":
                vDownArrow.setImageResource(R.drawable.custom_field_dropdown);
                break;

        }

        ArrayList<CustomFieldDropDownItem> dropDownList = this.customField.getDropdown();
        if (dropDownList != null) {
            // The array has one extra slot because index 0 holds the placeholder, so option i sits
            // at i + 1.
            String[] items = new String[dropDownList.size() + 1];
            items[0] = activity.getString(R.string.select_text);
            for (int i = 0; i < dropDownList.size(); i++) {
                items[i + 1] = dropDownList.get(i).getValue().trim();
                // Matching trims both sides and ignores case. If several options match, the last
                // one wins; with no match, lastPosition is left as it was.
                if (fleetData.trim().equalsIgnoreCase(dropDownList.get(i).getValue().trim())) {
                    lastPosition = i + 1;
                }
            }

            // An empty mandatory value is flagged as needing an update, with an empty updated
            // value.
            if (fleetData.equalsIgnoreCase("") && this.customField.isMandatory()) {
                this.customField.setNeedsUpdate(true);
                this.customField.setUpdatedValue("");
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.layout_custom_field_drop_down_list_item, items);
            spnCustomFieldValues.setAdapter(adapter);
            spnCustomFieldValues.setOnItemSelectedListener(this);

            // The selection is set after the listener is attached, so onItemSelected can write the
            // matched option back into customField, or clear the field for the placeholder.
            spnCustomFieldValues.setSelection(lastPosition);
            tvDropDownValue.setHint(activity.getString(R.string.select_text));

            // Tapping anywhere on the row opens the spinner popup, except on read-only fields.
            rlDropDownParent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SignupTemplateDropDown.this.customField.isReadOnly()) {
                        spnCustomFieldValues.performClick();
                    }
                }
            });

        }

        tvDropDownValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                this.customField.getData()), "", this.customField.getUpdatedValue()));

        // A read-only field cannot be changed: the spinner is disabled, the arrow becomes a lock
        // icon, and both the text and the hint show the stored value.
        if (this.customField.isReadOnly()) {
            tvDropDownValue.setFocusableInTouchMode(false);
            tvDropDownValue.setOnClickListener(null);
            spnCustomFieldValues.setEnabled(false);
            vDownArrow.setImageResource(R.drawable.ic_icon_lock_field);

            tvDropDownValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                    this.customField.getData()), "", this.customField.getUpdatedValue()));

            tvDropDownValue.setHint(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                    this.customField.getData()), "", this.customField.getUpdatedValue()));
        }
        return view;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the placeholder, so choosing it clears the stored data and marks the field
        // as needing an update.
        if (position == 0) {
            lastPosition = position;
            this.customField.setFleet_data("");
            this.customField.setUpdatedValue("");
            tvDropDownValue.setText(activity.getString(R.string.select_text));
            this.customField.setNeedsUpdate(true);
        } else {
            // Other positions shift down by one into the dropdown list; for example, position 3
            // maps to getDropdown().get(2). The shown text is trimmed, but the stored values are
            // not.
            this.customField.setNeedsUpdate(false);
            tvDropDownValue.setText(this.customField.getDropdown().get(position - 1).getValue().trim());
            this.customField.setFleet_data(this.customField.getDropdown().get(position - 1).getValue());
            this.customField.setUpdatedValue(this.customField.getDropdown().get(position - 1).getValue());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returns this listener object itself rather than an Android view.
     */
    @Override
    public Object getView() {
        return this;
    }

    /**
     * Always returns null; the dropdown reports no action event.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        return null;
    }

}
