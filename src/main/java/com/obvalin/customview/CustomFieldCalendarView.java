/*
 * Shows a task's date or date-time custom field as a tappable row and saves the value picked for
 * it. render fills the label and value from the field's stored text, parses that text into the
 * year, month, day, hour and minute fields, and then either locks the row or attaches the tap
 * listener. A tap opens a date picker bounded by the field's data type. onDateSet then either
 * saves a date or opens a time picker, whose onTimeSet checks and saves a date-time.
 * performSaveAction caches the value locally or posts it to the server, records the outcome in
 * event for getStatus, and restores the tap listener afterwards.
 */
package com.obvalin.customview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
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

import java.util.Calendar;
import java.util.Locale;

/*
 * This class is used to manage the Calendar Custom Field view.
 */
public class CustomFieldCalendarView implements CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Used as the fragment tag for both the date picker and the time picker.
     */
    private final String TAG = CustomFieldCalendarView.class.getSimpleName();
    private TaskDetailsActivity activity;
    private View view;
    private RelativeLayout rootCustomFieldCalendar;
    private TextView tvCustomFieldLabel;
    private TextView tvCustomFieldValue;
    /**
     * Locale-formatted text last accepted as the saved value; a new pick with equal text is not
     * saved, and a failed save puts this text back on screen.
     */
    private String currentDate = "";
    private TextView tvRequired;
    /**
     * Null until the first save attempt, then UPDATING while a request runs, and SUCCESSFUL or
     * FAILED after it.
     */
    private Constants.ActionEvent event;
    private ProgressBar vProgress;
    private CustomField customField;
    private Task task;
    /**
     * Used only for the shown text; the value sent or cached comes from the formatter call without
     * a locale.
     */
    private Locale mLocale;

    /**
     * Date and time last parsed in render or picked; month is zero-based as in Calendar, and zero
     * in year or day means no date is known yet.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    private ImageView imgLock;

    /**
     * The context must be a TaskDetailsActivity or the cast throws; on null the constructor
     * returns with every view field unset.
     */
    public CustomFieldCalendarView(Context context) {
        activity = (TaskDetailsActivity) context;
        if (activity == null) {
            return;
        }
        task = activity.getCurrentTask();
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_custom_field_calendar, null);
        imgLock = (ImageView) view.findViewById(R.id.imgLock);
        vProgress = (ProgressBar) view.findViewById(R.id.vProgress);
        rootCustomFieldCalendar = (RelativeLayout) view.findViewById(R.id.rootCustomFieldCalendar);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvCustomFieldValue = (TextView) view.findViewById(R.id.tvCustomFieldValue);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        mLocale = Dependencies.getLocale(context);

    }

    /**
     * Builds a fresh listener on each call; a tap detaches it, posts a new one for a second later,
     * then opens the date picker with bounds set from the field's data type.
     */
    private View.OnClickListener getListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                // Block repeated taps for a second
                rootCustomFieldCalendar.setOnClickListener(null);
                // A Handler built with no looper posts to the calling thread's looper, here the UI
                // thread where onClick runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootCustomFieldCalendar.setOnClickListener(getListener());
                    }
                }, 1000);

                DatePickerFragment pickerFragment = new DatePickerFragment();
                pickerFragment.setListener(CustomFieldCalendarView.this);
                // The task's date, in milliseconds, anchors the bounds for the plain date types,
                // while the datetime types use the device clock instead.
                long time = CustomFieldCalendarView.this.activity.getCurrentTask().getOnlyDateOfTask().getTime();
                // "Date-Time" and any type not listed get no bounds.
                switch (customField.getData_type()) {
                    case "Date-Future":
                        pickerFragment.setMinDate(time);
                        break;
                    case "Date-Today":
                        pickerFragment.setMinDate(time);
                        pickerFragment.setMaxDate(time);
                        break;
                    case "Date-Past":
                        // Allows picks up to one minute short of a full day past the task's date
                        // value: 86,400,000 - 60,000 = 86,340,000 ms later.
                        pickerFragment.setMaxDate(time + (24 * 60 * 60 * 1000) - (60 * 1000));
                        break;
                    case "Datetime-Future":
                        pickerFragment.setMinDate(System.currentTimeMillis());
                        break;
                    case "Datetime-Past":
                        // Gives one minute of slack past the current time.
                        pickerFragment.setMaxDate(System.currentTimeMillis() + (60 * 1000));
                        break;
                }
                // The picker is preset only when year and day are above zero (month is zero-based
                // and may be zero); otherwise it opens on its own default.
                if (year > 0 && month >= 0 && day > 0) {

                    pickerFragment.setDay(day);
                    pickerFragment.setMonth(month);
                    pickerFragment.setYear(year);
                }
                pickerFragment.show(CustomFieldCalendarView.this.activity.getSupportFragmentManager(), TAG);
            }
        };
    }

    /**
     * Must run before any tap or pick, since it sets customField, which the click listener and the
     * picker callbacks read.
     */
    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // Only the three datetime types parse and show a time part.
        boolean showTimePane = false;
        Calendar calendar = Calendar.getInstance();
        final String label = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_fields_text));
        switch (this.customField.getData_type()) {
            case "Date-Time":
            case "Datetime-Past":
            case "Datetime-Future":
                showTimePane = true;
                break;
        }
        tvCustomFieldLabel.setText(label);
        // Utils.assign picks between the fleet data and the field's own data; the result seeds
        // both the shown value and the required marker.
        String fleetData = Utils.assign(this.customField.getFleet_data(), this.customField.getData());
        // The required marker shows only while the task is in progress, the field is mandatory and
        // no value is stored yet.
        tvRequired.setVisibility(task.isInProgress() && this.customField.isMandatory() && fleetData.isEmpty() ? View.VISIBLE : View.GONE);
        currentDate = fleetData;
        if (!currentDate.isEmpty()) {
            String[] dateArray;
            if (showTimePane) {
                // Expects a value of the form yyyy/MM/dd hh:mm aa, which splits on spaces into the
                // date, the clock text and the AM/PM marker.
                dateArray = currentDate.split(" ");
                // The raw clock value gives the minute; hour and minute later preset the time
                // picker.
                String[] rawTime = dateArray[1].split(":");
                String[] time = DateUtils.getInstance().parseDateAs(dateArray[1] + " " + dateArray[2], "hh:mm aa", "HH:mm").split(":");
                // The date part may use slashes or dashes, in year, month, day order; the month is
                // stored zero-based for Calendar, so "03" becomes 2.
                String[] yearMonthDate = dateArray[0].split(currentDate.contains("/") ? "/" : "-");
                year = Utils.toInt(yearMonthDate[0]);
                month = Utils.toInt(yearMonthDate[1]) - 1;
                day = Utils.toInt(yearMonthDate[2]);

                hour = Utils.toInt(time[0]);
                minute = Utils.toInt(rawTime[1]);
                // The calendar is rebuilt from the parsed parts so that the shown text is
                // reformatted in mLocale with a 12-hour clock.
                calendar.set(year, month, day, Utils.toInt(time[0]), Utils.toInt(time[1]));
                currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
            } else {
                // Date-only types use the same year-month-day split, with no time part expected.
                String[] yearMonthDate = currentDate.split(currentDate.contains("/") ? "/" : "-");
                year = Utils.toInt(yearMonthDate[0]);
                month = Utils.toInt(yearMonthDate[1]) - 1;
                day = Utils.toInt(yearMonthDate[2]);
                calendar.set(year, month, day);
                currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd", mLocale);
            }
        }

        tvCustomFieldValue.setText(currentDate);
        // A read-only field, or a task that is not editable, gets a lock icon and no tap listener,
        // and shows "-" when no value is stored.
        boolean isViewInActive = this.customField.isReadOnly() || !task.isEditable();
        if (isViewInActive) {
            if (Utils.assign(this.customField.getFleet_data(), this.customField.getData()).trim().isEmpty()) {
                tvCustomFieldValue.setText("-");
            }
            imgLock.setVisibility(View.VISIBLE);
        } else {
            rootCustomFieldCalendar.setOnClickListener(getListener());
        }
        return view;
    }

    /**
     * data is the value stored or sent; currentDate is the locale text that becomes the new
     * baseline only once the value is cached or accepted. Callers detach the tap listener before
     * calling, and every path here re-attaches it.
     */
    private void performSaveAction(final String data, final String currentDate) {
        // Cache locally when required, otherwise send the value to the server.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCfAndDb(data);
            this.currentDate = currentDate;
            return;
        }

        vProgress.setVisibility(View.VISIBLE);
        event = Constants.ActionEvent.UPDATING;

        final String accessToken = Dependencies.getAccessToken(activity);
        String customFieldLabel = customField.getLabel();
        String jobId = task.getJob_id();

        final MultipartParams params = new MultipartParams.Builder().add("access_token", accessToken).add("custom_field_label", customFieldLabel)
                .add("data", data).add("job_id", jobId).add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build();

        // The request runs asynchronously, and the new pick is already on screen while it is
        // pending.
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                customField.setFleet_data(data);
                customField.setNeedsUpdate(false);
                vProgress.setVisibility(View.INVISIBLE);
                rootCustomFieldCalendar.setOnClickListener(getListener());
                RealmOperations.updateTaskIfExist(activity, task);
                CustomFieldCalendarView.this.currentDate = currentDate;
                tvRequired.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // A failure whose status code calls for caching is handled as a success: the value
                // is stored locally and flagged to sync.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCfAndDb(data);
                    CustomFieldCalendarView.this.currentDate = currentDate;
                } else {
                    event = Constants.ActionEvent.FAILED;
                    // On any other failure the screen reverts to the last accepted text, which the
                    // field still holds at this point.
                    tvCustomFieldValue.setText(CustomFieldCalendarView.this.currentDate);
                }
                rootCustomFieldCalendar.setOnClickListener(getListener());
                vProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Marks the value as saved locally but not yet synced, stamps the update time, restores the
     * tap listener and writes the task to Realm.
     */
    private void updateCfAndDb(String data) {
        customField.setFleet_data(data);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        rootCustomFieldCalendar.setOnClickListener(getListener());
        tvRequired.setVisibility(View.GONE);
        RealmOperations.updateRealmDatabase(activity, task);
    }

    /**
     * Reports the latest save state, or null if no save has been attempted.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    /**
     * Stores the pick, then either chains to the time picker for the three datetime types or saves
     * the date at once; nothing is saved when the new text equals the current baseline.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Do something with the date chosen by the user
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        rootCustomFieldCalendar.setEnabled(true);
        switch (customField.getData_type()) {
            case "Date-Time":
            case "Datetime-Past":
            case "Datetime-Future":
                // The time picker opens only while the date picker's view is still on screen.
                if (view.isShown()) {
                    showTimePicker();
                }
                break;

            default:

                // data is formatted without mLocale and is sent or cached, while currentDate uses
                // mLocale for display and comparison.
                String data = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd");
                String currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd", mLocale);
                // On API levels 21 and 22 the shown text comes from
                // getSelectedDateInLollipopDevices, which checks the pick against the type's
                // bounds by hand; data stays as formatted above.
                if (Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || Config.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    currentDate = getSelectedDateInLollipopDevices();
                }
                tvCustomFieldValue.setText(currentDate);
                if (currentDate.equals(this.currentDate)) {
                    return;
                }
                rootCustomFieldCalendar.setOnClickListener(null);
                performSaveAction(data, currentDate);
                break;
        }
    }

    /**
     * Returns month/day/year text without zero padding (month 2, day 5 gives "3/5/" followed by
     * the year), or the previous baseline plus a snackbar when the pick breaks the data type's
     * rule against the task's date.
     */
    public String getSelectedDateInLollipopDevices() {
        Calendar todaysCalendar = Calendar.getInstance();
        todaysCalendar.setTime(activity.getCurrentTask().getOnlyDateOfTask());
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(year, month, day);
        final String resultDate = (month + 1) + "/" + day + "/" + year;
        String webResultDate = resultDate;
        switch (customField.getData_type()) {
            case "Date-Future":
                // dayKey turns each date into a number that sorts the same way the dates do.
                if (dayKey(year, month, day) < dayKey(todaysCalendar.get(Calendar.YEAR), todaysCalendar.get(Calendar.MONTH), todaysCalendar.get(Calendar.DAY_OF_MONTH))) {
                    webResultDate = currentDate;
                    Utils.snackBar(activity, activity.getString(R.string.please_select_future_date), tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Past":
                if (dayKey(year, month, day) > dayKey(todaysCalendar.get(Calendar.YEAR), todaysCalendar.get(Calendar.MONTH), todaysCalendar.get(Calendar.DAY_OF_MONTH))) {
                    webResultDate = currentDate;
                    Utils.snackBar(activity, activity.getString(R.string.please_select_past_date), tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Today":
                // Date-Today must match the task's date exactly, field by field.
                if (year != todaysCalendar.get(Calendar.YEAR) || month != todaysCalendar.get(Calendar.MONTH) || day != todaysCalendar.get(Calendar.DAY_OF_MONTH)) {
                    webResultDate = currentDate;
                    Utils.snackBar(activity, activity.getString(R.string.please_select_today_date), tvCustomFieldLabel, 0);
                }
                break;
        }
        return webResultDate;
    }

    /**
     * Combines the picked time with the date stored by onDateSet, checks the two bounded datetime
     * types against the device clock, then saves if the text changed.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
        Log.i("Hour", "==" + hour);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());
        switch (customField.getData_type()) {
            case "Datetime-Past":
                // The pick is compared with the device clock to the hour; minutes count only
                // when the picked hour is the current hour.
                boolean isInvalidDate = compareHourWithNow(hourOfDay) >= 0;
                // For example, at 14:20 a pick of 14:20 or 13:50 passes, while 14:25 or 15:00 is
                // rejected.
                if (compareHourWithNow(hourOfDay) == 0) {
                    isInvalidDate = isInvalidDate && minute > Calendar.getInstance().get(Calendar.MINUTE);
                }
                // On rejection, hour and minute already hold the rejected pick, so the next time
                // picker opens on it.
                if (isInvalidDate) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, activity.getString(R.string.please_select_past_date_time), tvCustomFieldLabel, 0);
                    return;
                }
                break;
            case "Datetime-Future":
                // Future picks are rejected when the hour is before the current hour, or is the
                // same hour with a smaller minute; at 14:20, 14:25 and 14:20 pass while 13:50 and
                // 14:15 fail.
                isInvalidDate = compareHourWithNow(hourOfDay) <= 0;
                if (compareHourWithNow(hourOfDay) == 0) {
                    isInvalidDate = isInvalidDate && minute < Calendar.getInstance().get(Calendar.MINUTE);
                }
                if (isInvalidDate) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, activity.getString(R.string.please_select_future_date_time), tvCustomFieldLabel, 0);
                    return;
                }
                break;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hourOfDay, minute);
        // As in onDateSet, data skips mLocale, while the text shown and compared uses it.
        String data = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa");
        String currentDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy/MM/dd hh:mm aa", mLocale);
        tvCustomFieldValue.setText(currentDate);
        if (currentDate.equals(this.currentDate)) {
            return;
        }
        rootCustomFieldCalendar.setOnClickListener(null);
        performSaveAction(data, currentDate);
    }

    /**
     * Swaps in the field that later picks and saves use; the row is not redrawn here.
     */
    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    /**
     * Packs year, zero-based month and day into one sortable number: month 2 and day 5 add 2 * 100
     * + 5 = 205 to year * 10000. The order holds because month stays below 12 and day stays below
     * 100.
     */
    private static int dayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    /**
     * Compares the stored date at the given hour with the current time, both cut to the whole
     * hour, and returns the sign from Calendar.compareTo: negative if earlier, zero for the same
     * hour, positive if later.
     */
    private int compareHourWithNow(int hourOfDay) {
        Calendar picked = Calendar.getInstance();
        picked.set(year, month, day, hourOfDay, 0, 0);
        picked.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return picked.compareTo(now);
    }

    /**
     * Opens a time picker whose result comes back through onTimeSet, which relies on the date
     * fields set by onDateSet.
     */
    public void showTimePicker() {

        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        // The time picker is preset only when a value is already shown.
        if (!currentDate.isEmpty()) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Returns this object, not the inflated view that render hands out.
     */
    @Override
    public Object getView() {
        return this;
    }
}
