/*
 * Builds one sign-up form row for a CustomField: it inflates a labelled text input, picks the
 * input type and icon from the field's data type, and writes every text change back into the field
 * model through the text watcher. Date types make the input untypable and open a date picker on
 * tap. For date-time types, the date picker leads on to a time picker, and each accepted choice is
 * formatted into the text, which then reaches the model through the watcher. Barcode fields send
 * taps to the hosting activity's scan popup and allow typing only after addBarcodeManually. render
 * must run first, since every listener reads the stored field.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.model.CustomField;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.Locale;

public class SignupTemplateTextView implements TextWatcher, DatePickerDialog.OnDateSetListener,
        View.OnClickListener, View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener,
        CustomField.Listener {
    private final String TAG = getClass().getSimpleName();
    private MaterialEditText etCustomFieldValue;
    private CustomField customField;
    private String dataType;
    private Locale mLocale;
    private VerificationActivity activity;
    private View view;
    /**
     * Last picked date. A year and day of zero mean no date has been chosen yet, and month is
     * zero-based as the date picker reports it.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    /**
     * Last picked time of day. It is stored even when onTimeSet then rejects it, so the next time
     * picker starts from it.
     */
    private int hour = 0, minute = 0;
    /**
     * Text of the last accepted date-time. It stays null until one is accepted and is put back
     * into the input when a later pick is rejected.
     */
    private String currentDate;
    private ImageView vCustomFieldIcon;

    public SignupTemplateTextView(Activity activity) {
        // The cast requires the host to be a VerificationActivity, whose fragment manager and
        // barcode methods are used later.
        this.activity = (VerificationActivity) activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller adds the view that render returns to its own
        // layout.
        view = inflater.inflate(R.layout.signup_template_text_item, null);
        this.etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);
        vCustomFieldIcon = (ImageView) view.findViewById(R.id.vCustomFieldsIcon);
        mLocale = Dependencies.getLocale(activity);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        // Registers this row so the model can call reflect, getStatus and getView on it.
        this.customField.setListener(this);
        String label = Utils.assign(this.customField.getDisplayName(),
                activity.getString(R.string.custom_field_text));
        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(label);
        // A mandatory field gets a red asterisk appended to the label, coloured by a span that
        // covers only that one character.
        if (this.customField.isMandatory()) {
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append("*");
            int end = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        etCustomFieldValue.setHint(spannableStringBuilder);
        etCustomFieldValue.setFloatingLabelText(spannableStringBuilder);
        Utils.adjustCursor(etCustomFieldValue);
        Utils.bindFocusChangeListener(etCustomFieldValue);

        // Set before the text watcher is attached after the switch, so showing the stored value
        // does not mark the field as changed.
        etCustomFieldValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                this.customField.getData()), "", this.customField.getUpdatedValue()));

        // Type names are matched case-sensitively; any value not listed keeps the layout's default
        // input type and icon.
        switch (dataType) {
            case "Number": {
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType
                        .TYPE_NUMBER_FLAG_DECIMAL);
                vCustomFieldIcon.setBackgroundResource
                        (R.drawable.custom_field_display_number);
            }
            break;
            case "Email":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                vCustomFieldIcon.setBackgroundResource
                        (R.drawable.custom_field_email_icon);
                break;
            case "Telephone":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_PHONE);
                vCustomFieldIcon.setBackgroundResource
                        (R.drawable.custom_field_call_icon);
                break;
            case "URL":
                etCustomFieldValue.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_URI);
                vCustomFieldIcon.setBackgroundResource
                        (R.drawable.custom_field_url_icon);
                break;

            // All date types share one tap handler, and that handler's own switch on the type sets
            // the range the picker allows.
            case "Date":
            case "Date-Time":
            case "Datetime-Future":
            case "Datetime-Past":
            case "Date-Today":
            case "Date-Future":
            case "Date-Past": {
                vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_date_time);
                // With no focus at all, the keyboard never opens and a tap goes to the click
                // listener instead.
                etCustomFieldValue.setFocusable(false);
                etCustomFieldValue.setFocusableInTouchMode(false);
                etCustomFieldValue.setClickable(true);
                etCustomFieldValue.setOnClickListener(getListener());
                break;
            }
            case "Barcode": {
                vCustomFieldIcon.setBackgroundResource
                        (R.drawable.scanner);
                // Barcode input cannot take focus by touch, so a tap reaches onClick and opens the
                // scan popup; addBarcodeManually lifts this.
                etCustomFieldValue.setFocusableInTouchMode(false);
                etCustomFieldValue.setOnFocusChangeListener(this);
                etCustomFieldValue.setOnClickListener(this);
                break;
            }
        }
        etCustomFieldValue.addTextChangedListener(this);

        // Read-only fields stop taps from opening pickers or the scanner, and show a lock icon in
        // place of the type icon.
        if (this.customField.isReadOnly()) {
            etCustomFieldValue.setFocusableInTouchMode(false);
            etCustomFieldValue.setOnFocusChangeListener(this);
            etCustomFieldValue.setOnClickListener(null);


            vCustomFieldIcon.setBackgroundResource
                    (R.drawable.ic_icon_lock_field);
            // The watcher is attached by now, so this setText runs onTextChanged and marks the
            // field as needing an update with the shown value.
            etCustomFieldValue.setText(Utils.assign(Utils.assign(this.customField.getFleet_data(),
                    this.customField.getData()), "", this.customField.getUpdatedValue()));
        }
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }


    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Every change, whether typed or set by a picker or the scanner, is copied to both the
        // fleet data and the updated value of the model.
        String val = charSequence.toString();
        this.customField.setNeedsUpdate(true);
        this.customField.setFleet_data(val);
        this.customField.setUpdatedValue(val);
        Log.e(TAG, "Custom Field: " + customField.getLabel() + ": " + val);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each change also stamps the model with the current local time in the given pattern.
        this.customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate(
                "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return null;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        return this;
    }

    public void addBarcode(String data) {
        // Setting the text runs the watcher, so a scanned code reaches the model just like typed
        // input.
        etCustomFieldValue.setText(data);
    }

    public void addBarcodeManually() {
        // Makes the barcode input typable and focuses it; onFocusChange makes it untypable again
        // once focus leaves.
        etCustomFieldValue.setFocusableInTouchMode(true);
        etCustomFieldValue.requestFocus();
        etCustomFieldValue.setSelected(true);
    }

    //Listener for date/date time picker
    private View.OnClickListener getListener() {
        // A fresh listener is built on each call, including when it is re-attached below.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, etCustomFieldValue);
                // Detached for one second, so further taps in that time open no second picker.
                etCustomFieldValue.setOnClickListener(null);
                // re-attach the click listener after one second
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        etCustomFieldValue.setOnClickListener(getListener());
                    }
                }, 1000);
                DatePickerFragment dFragment = new DatePickerFragment();
                dFragment.setListener(SignupTemplateTextView.this);
                long currentTime = System.currentTimeMillis();
                // Date and Date-Time set no limits. Date-Today pins both ends to now, so only
                // today can be picked. The future types start at now, and the past types end one
                // minute after now.
                switch (customField.getData_type()) {
                    case "Date-Today": {
                        dFragment.setMinDate(currentTime);
                        dFragment.setMaxDate(currentTime);
                        break;
                    }
                    case "Date-Future": {
                        dFragment.setMinDate(currentTime);
                        break;
                    }
                    case "Datetime-Future": {
                        dFragment.setMinDate(System.currentTimeMillis());
                        break;
                    }
                    case "Date-Past":
                    case "Datetime-Past": {
                        dFragment.setMaxDate(currentTime + (60 * 1000));
                        break;
                    }
                }
                // A previous choice is restored only when year and day are positive. Month is the
                // picker's zero-based monthOfYear, so January (0) is accepted.
                if (year > 0 && month >= 0 && day > 0) {
                    dFragment.setDay(day);
                    dFragment.setMonth(month);
                    dFragment.setYear(year);
                }
                // The picker fragment is shown under this class's simple name as its tag.
                dFragment.show(activity.getSupportFragmentManager(), TAG);

            }
        };
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // The date is stored first, because both the time picker path and compareMinuteWithNow
        // read these fields.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        etCustomFieldValue.setEnabled(true);
        String dataType = customField.getData_type();
        if (dataType.equals("Date-Time")
                || dataType.equals("Datetime-Past")
                || dataType.equals("Datetime-Future")) {
            // The time picker opens only while the date picker view is still shown; otherwise the
            // date is stored but no text is set.
            if (view.isShown()) {
                showTimePicker();
            }
        } else {
            // The calendar keeps the current time of day, but only the date is formatted, as
            // year/month/day with the month shown one-based.
            calendar.set(year, this.month, this.day);
            etCustomFieldValue.setText(
                    DateUtils.getInstance().getFormattedDate(calendar.getTime(),
                            "yyyy/MM/dd", mLocale));
        }
    }

    /**
     * Compares the picked date-time with now to the minute, since seconds and milliseconds are
     * cleared on both. A pick of 10:30 while the clock reads 10:30:45 gives 0, which both the past
     * and the future checks accept.
     */
    private int compareMinuteWithNow() {
        Calendar picked = Calendar.getInstance();
        picked.set(year, month, day, hour, minute, 0);
        picked.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return picked.compareTo(now);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        Log.i("Hour", "==" + hour);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());
        boolean flag = false;
        // Only the two bounded date-time types are checked, so Date-Time accepts any time. A
        // rejected pick puts back the last accepted text and returns before currentDate changes.
        switch (customField.getData_type()) {
            case "Datetime-Past":
                flag = compareMinuteWithNow() > 0;
                if (flag) {
                    etCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, activity.getString(R.string.please_select_past_date_time), etCustomFieldValue, 0);
                    return;
                }
                break;
            case "Datetime-Future":
                flag = compareMinuteWithNow() < 0;
                if (flag) {
                    etCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, activity.getString(R.string.please_select_future_date_time), etCustomFieldValue, 0);
                    return;
                }
                break;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        // Formatted on a 12-hour clock with an AM/PM marker, in the configured locale.
        currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
        DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd");
        etCustomFieldValue.setText(currentDate);

    }

    public void showTimePicker() {
        TimePickerFragment tFragment = new TimePickerFragment();
        tFragment.setListener(this);
        // The earlier time is preset only once a date-time has been accepted.
        if (currentDate != null) {
            tFragment.setHour(hour);
            tFragment.setMinute(minute);
        }
        tFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the input itself are handled; this listener is set on it for barcode
        // fields.
        switch (view.getId()) {
            case R.id.etCustomFieldValue: {
                // Stores request code 525 and this field on the activity, then opens its scan
                // popup.
                activity.setBarcodeRequestCode(525);
                activity.setCustomFieldPosition(customField);
                activity.scanBarcodePopup(activity.getString(R.string.add_barcode));
                break;
            }
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Losing focus undoes addBarcodeManually, so the next tap opens the scanner again.
        if (!b) {
            etCustomFieldValue.setFocusableInTouchMode(false);
        }
    }
}
