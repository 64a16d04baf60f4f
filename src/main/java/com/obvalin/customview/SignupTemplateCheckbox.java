/*
 * Builds one signup-form row for a custom field and keeps the field's value in step with what the
 * user does. The constructor inflates the row and looks up its views. render then fills the label
 * and, for checkbox fields, the tick state, and wires the row's tap to onClick. On a checkbox
 * field a tap toggles the icon and writes "true" or "false" into the field; on a dropdown field it
 * opens the spinner. The tick state lives in the icon's tag, which both render and onClick read.
 */
package com.obvalin.customview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldDropDownItem;
import com.obvalin.utility.Utils;

public class SignupTemplateCheckbox implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private final String TAG = SignupTemplateCheckbox.class.getSimpleName();

    /**
     * Cast from the constructor's context, so any context that is not a VerificationActivity fails
     * with a ClassCastException.
     */
    private final VerificationActivity activity;
    private View view;
    private ImageView vCustomFieldIcon;
    private TextView tvPlaceHolder;
    Context context;
    private Spinner spnCustomFieldValues;
    private int lastPosition = 0;


    /**
     * Set in render, and onClick switches on it, so render must run before any tap.
     */
    private String dataType;            // Custom field type


    private CustomField customField;

    public SignupTemplateCheckbox(Context mContext) {
        context = mContext;
        activity = (VerificationActivity) mContext;
        // A null context casts to null, so the constructor stops early and every view stays null;
        // render must not be called in that case.
        if (activity == null)
            return;
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so no parent layout params are applied; render returns this
        // view for the caller to place.
        this.view = mInflater.inflate(R.layout.layout_signup_template_checkbox, null);

        tvPlaceHolder = (TextView) view
                .findViewById(R.id.tvPlaceHolder);
        vCustomFieldIcon = (ImageView) view
                .findViewById(R.id.vCustomFieldIcon);
        spnCustomFieldValues = (Spinner) view
                .findViewById(R.id.spnCustomFieldValues);
    }


    /**
     * Called to render particular option type to fill design for input option type
     * particular
     */


    public View render(CustomField customField) {

        this.customField = customField;
        dataType = Utils.assign(customField.getData_type(), "", "text");

        SpannableStringBuilder ssbuilder = new SpannableStringBuilder();
        String label = customField.getLabel();
        ssbuilder.append(label);
        // The star is appended after the label, and only its own span is coloured red: for the
        // label "Name", start is 4 and end is 5.
        if (customField.isMandatory()) {
            int start = ssbuilder.length();
            String star = "*";
            ssbuilder.append(star);
            int end = ssbuilder.length();
            ssbuilder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        switch (dataType) {

            case "Checkbox":
                // Any casing of "true" counts as ticked, e.g. "TRUE"; every other value, including
                // an empty string, leaves it unticked. The data must not be null here.
                boolean isTicked = customField.getData().equalsIgnoreCase("true");
                // The tag holds the drawable id, so onClick can read the current state back
                // without a separate flag.
                vCustomFieldIcon.setTag(isTicked ? R.drawable.ic_icon_checkbox_ticked : R.drawable.ic_icon_checkbox_unticked);
                vCustomFieldIcon.setBackgroundResource(isTicked ? R.drawable.ic_icon_checkbox_ticked : R.drawable.ic_icon_checkbox_unticked);
                // Unticked rows show the label in the lighter colour.
                tvPlaceHolder.setTextColor(ContextCompat.getColor(context, isTicked ? R.color.black : R.color.black_30));

                tvPlaceHolder.setText(ssbuilder);
                break;
        }

        // Read-only fields get no click listener, so taps leave the value unchanged.
        if (!customField.isReadOnly())
            Utils.setOnClickListener(this, view.findViewById(R.id.rlParent));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlParent:
                switch (dataType) {

                    case "Dropdown":
                        // Opens the spinner's choices as if the spinner itself had been tapped.
                        spnCustomFieldValues.performClick();
                        break;

                    case "Checkbox":
                        // The tag was stored as a boxed int resource id, so equals compares the
                        // ids by value.
                        if (vCustomFieldIcon.getTag().equals(R.drawable.ic_icon_checkbox_ticked)) {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_unticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black_30));
                            // Both data and fleet_data get the new value, so either copy reflects
                            // the tick.
                            customField.setData("false");
                            customField.setFleet_data("false");
                            Log.e("onClick: ", "" + customField.getData());
                        } else {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_ticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black));
                            customField.setData("true");
                            customField.setFleet_data("true");
                            Log.e("onClick: ", "" + customField.getData());
                        }
                        break;
                    default:
                        // DO NOTHING
                        break;
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Position 0 stands for no choice and stores an empty string. Any other position maps to
        // dropdown index position minus 1, so position 3 stores the value at index 2.
        customField.setData(position == 0 ? "" : ((CustomFieldDropDownItem) customField.getDropdown().get(position - 1)).getValue());
        // An empty value shows the select prompt instead of a blank label.
        tvPlaceHolder.setText(customField.getData().toString().isEmpty() ? activity.getString(R.string.select_text) : customField.getData().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
