/*
 * Lets the user build a list of pickup, delivery or appointment stops and send them to the server
 * in one request. render picks the first screen from the fleet layout type and starts the default
 * address lookup, the template fetch and the default times. Each stop goes through the entry form,
 * then isValidDetails and saveDetails, and lands in createdTaskList. notifyAdapter then refreshes
 * the list and switches back to the review screen. Shared fields carry state between these steps:
 * the layout type in fleetInfo, isStartDate for routing picker results, editableTask while a stop
 * is being edited, and the date, time and coordinate fields. createArray and then createTask
 * submit the list.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.adapter.CreatedTasksListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.TaskCreated;
import com.obvalin.plugin.DividerView;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, date, time and item-selection listener, so every view registered
 * in onCreate goes through the single switch in onClick.
 */
public class CreateTaskActivity extends BaseActivity implements
        View.OnClickListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener {

    /**
     * Each i* field copies a view id into a final field set from a constant, which lets onClick
     * use it as a case label next to literal R.id values.
     */
    private final int iPickup = R.id.btnPickup;
    private final int iDelivery = R.id.btnDelivery;
    private final int iDelete = R.id.llDelete;
    private final int iClose = R.id.llClose;
    /**
     * Filled by createArray and read by createTask. Only the arrays that match the current layout
     * type are rebuilt on each submit.
     */
    JSONArray pickpups, deliveries, appointments;
    /**
     * Start and end date parts in Calendar's conventions: the month is zero-based and the hour
     * runs 0 to 23. A minute of -1 means that time has not been set yet, which is why the pickers
     * skip presetting it.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = -1, endYear = 0, endMonth = 0, endDay = 0, endHour = 0, endMinute = -1;
    private final int iStartDate = R.id.llStartTime;
    private final int iEndDate = R.id.llEndTime;
    private final int iAddress = R.id.llAddress;
    private TextView tvHeading, tvAddDeliveryPoint;
    private ImageView imgClose;
    private RecyclerView rvTasks;
    private CreatedTasksListAdapter createdTasksListAdapter;
    /**
     * Stops in the order they were added. notifyAdapter looks at the last element to decide which
     * add-point options to show.
     */
    private List<TaskCreated> createdTaskList = new ArrayList<>();
    /**
     * Null while a new stop is being entered. Otherwise it points at the list element that is open
     * in the form, and saveDetails writes into that element instead of appending a new one.
     */
    private TaskCreated editableTask;
    /**
     * general UI of the class
     */
    private View layoutReviewDetails, layoutEnterTaskDetails;
    /**
     * Shown on the review screen only for layouts other than 1 and 2.
     */
    private DividerView taskConnector;
    private LinearLayout llPickupDeliveryOptions, llDelete, llAddPickupPoint, llAddDeliveryPoint;
    private MaterialEditText metDate, metEndTime, metAddress, metUserName, metPhone, metEmail, etDescription, etTemplate;
    private LinearLayout llEndDate;
    private final int iAddPickupPoint = R.id.llAddPickupPoint;
    private final int iAddDeliveryPoint = R.id.llAddDeliveryPoint;
    private final int iSaveDetails = R.id.btnSaveDetails;
    private Button btnSaveDetails;
    private final int iCreateOrder = R.id.btnCreateOrder;
    private RelativeLayout relTemplateParent;
    /**
     * Null until getTemplates returns a non-empty array. It feeds both the search screen and
     * onItemSelected.
     */
    private String[] templatesArray;
    /**
     * Tells setDateVariables, setTimeVariables, setDateTimeText and both pickers whether they work
     * on the start fields or the end fields.
     */
    private boolean isStartDate;
    /**
     * Formatted as yyyy-MM-dd HH:mm:ss. These strings are copied into each saved task and compared
     * in saveDetails.
     */
    private String startDate, endDate;
    /**
     * Coordinates for the next saved stop. They come from the background lookup, from the address
     * screen, or from a task opened for editing.
     */
    private LatLng latlng;
    private SetAddress addressTask;
    /**
     * Its layout type drives most branching here. showEnterDetailsUI overwrites it with 3 or 4,
     * and onSaveInstanceState keeps that changed value.
     */
    private FleetInfo fleetInfo;
    /**
     * Locale used to format the dates shown in the fields.
     */
    private Locale mLocale;
    private final String TAG = CreateTaskActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);
        final Bundle bundle;
        // Saved state wins over the launch extras, so a recreated activity keeps the fleet info it
        // saved, including any changed layout type.
        if (savedInstanceState == null) bundle = getIntent().getExtras();
        else bundle = savedInstanceState;

        if (bundle != null)
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());

        // Falls back to the shared app-wide fleet info when neither bundle supplies one.
        if (fleetInfo == null) fleetInfo = getAppManager().getFleetInfo();

        tvHeading = findViewById(R.id.tvHeading);
        String titleText;
        // English titles put the configurable task name after the add_new text. Other languages
        // use a fixed string.
        if (getAppManager().isEnglishLanguage(this)) {
            titleText = getString(R.string.add_new) + " " + getAppManager().callTaskas(CreateTaskActivity.this);
        } else {
            titleText = getString(R.string.add_new_task);
        }
        tvHeading.setText(titleText);
        imgClose = findViewById(R.id.imgClose);
        llDelete = findViewById(R.id.llDelete);
        llPickupDeliveryOptions = findViewById(R.id.llPickupDeliveryOptions);
        layoutEnterTaskDetails = findViewById(R.id.layoutEnterDetails);
        Button btnPickup = findViewById(R.id.btnPickup);
        Button btnDelivery = findViewById(R.id.btnDelivery);
        etDescription = findViewById(R.id.metDescription);
        metPhone = findViewById(R.id.metPhone);
        metEmail = findViewById(R.id.metEmail);
        metUserName = findViewById(R.id.metUserName);
        metDate = findViewById(R.id.metDate);
        metEndTime = findViewById(R.id.metEndTime);
        llEndDate = findViewById(R.id.llEndTime);
        LinearLayout llAddress = findViewById(R.id.llAddress);
        metAddress = findViewById(R.id.metAddress);
        relTemplateParent = findViewById(R.id.relTemplateParent);
        etTemplate = findViewById(R.id.et_template);
        etTemplate.setFloatingLabelText(getString(R.string.template));

        llAddPickupPoint = findViewById(R.id.llAddPickupPoint);
        llAddDeliveryPoint = findViewById(R.id.llAddDeliveryPoint);
        tvAddDeliveryPoint = findViewById(R.id.tvAddDeliveryPoint);
        taskConnector = findViewById(R.id.taskConnector);
        mLocale = Dependencies.getLocale(this);
        btnSaveDetails = findViewById(R.id.btnSaveDetails);

        // onclick events
        layoutReviewDetails = findViewById(R.id.layoutReviewDetails);
        // The containers and the fields inside them are both registered for the date, end time,
        // address and template, so a tap on either reaches the same case in onClick.
        Utils.setOnClickListener(this, btnPickup, btnDelivery, findViewById(R.id.llClose),
                btnSaveDetails, findViewById(R.id.llStartTime), metDate, llEndDate,
                metEndTime, llAddress, metAddress, llAddDeliveryPoint, llAddPickupPoint, relTemplateParent,
                etTemplate, findViewById(R.id.btnCreateOrder), llDelete);
        // The views above are bound first because render's deferred runnable and every later
        // callback read them.
        render();
    }

    private void render() {
        // Setup runs 100 ms after onCreate. rvTasks is assigned only inside this runnable, and the
        // first screen, address lookup, template fetch and default times all start from here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvTasks = findViewById(R.id.rvTasks);
                rvTasks.setLayoutManager(new LinearLayoutManager(CreateTaskActivity.this, LinearLayoutManager.VERTICAL, false));
                rvTasks.setNestedScrollingEnabled(false);

                // Layouts 1 and 2 skip the pickup-or-delivery choice and open the entry form
                // straight away.
                if (CreateTaskActivity.this.fleetInfo.getLayoutType() == 1
                        || CreateTaskActivity.this.fleetInfo.getLayoutType() == 2)
                    showEnterDetailsUI(false);
                else showPickupDeliveryOptions();

                resetAddress();
                getTemplates();
                resetDateTime();
            }
        }, 100);

    }
    /**
     * Starts a fresh background lookup and replaces addressTask, so later cancel calls reach the
     * newest lookup.
     */
    private void resetAddress() {
        addressTask = new SetAddress();
        addressTask.execute();
    }

    private void resetDateTime() {
        Calendar calendar = Calendar.getInstance();
        // The default start is 15 minutes from now. Calling at 23:50 gives 00:05 on the next day,
        // because Calendar rolls the date over.
        calendar.add(Calendar.MINUTE, 15);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        isStartDate = true;
        setDateTimeText();

        // Only layouts 1 and 2 use an end time. The other layouts leave the end fields and the end
        // row as they are.
        if (fleetInfo.getLayoutType() == 1
                || fleetInfo.getLayoutType() == 2) {
            llEndDate.setVisibility(View.VISIBLE);
            // Adds to the calendar that already holds the start, so the end is 30 minutes after
            // the start. At 10:00 the start is 10:15 and the end is 10:45.
            calendar.add(Calendar.MINUTE, 30);
            endYear = calendar.get(Calendar.YEAR);
            endMonth = calendar.get(Calendar.MONTH);
            endDay = calendar.get(Calendar.DAY_OF_MONTH);
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            endMinute = calendar.get(Calendar.MINUTE);
            // isStartDate stays false afterwards. Every picker opening sets it again before use,
            // so this does no harm.
            isStartDate = false;
            setDateTimeText();
        }
    }
    // showing the UI to ask the user whether the
    // user wan to create a pickup or delivery

    private void showPickupDeliveryOptions() {
        // The options row is made visible when the animation starts so the bounce can be seen. The
        // title and the close icon are reset when it ends.
        YoYo.with(Techniques.BounceInUp)
                .duration(300)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        llPickupDeliveryOptions.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        String titleText = getAppManager().isEnglishLanguage(CreateTaskActivity.this) ? getString(R.string.add_new) + " " + getAppManager().callTaskas(CreateTaskActivity.this) : getString(R.string.add_new_task);
                        tvHeading.setText(titleText);
                        imgClose.setBackgroundResource(R.drawable.ic_close_menu);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(llPickupDeliveryOptions);
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden before any action so it does not cover pickers, dialogs or the
        // next screen.
        Utils.hideSoftKeyboard(this, metDate);
        switch (view.getId()) {
            case iSaveDetails:

                // Saving only happens when validation passes. Validation moves focus to the first
                // field that fails.
                if (isValidDetails()) saveDetails();

                break;
            case iAddress:
            case R.id.metAddress:
                // The address screen is told what kind of address it is picking. Layouts 0 and 3
                // ask for a pickup, 4 for a delivery, and all others for a plain address.
                switch (getFleetInfo().getLayoutType()) {
                    case 0:
                    case 3:
                        // Request code 520 is handled in onActivityResult, which fills in the
                        // address and the coordinates.
                        startActivityForResult(new Intent(this, GetAddress.class).putExtra("address_type", "pickup"), 520);
                        break;
                    case 4:
                        startActivityForResult(new Intent(this, GetAddress.class).putExtra("address_type", "delivery"), 520);
                        break;
                    default:
                        startActivityForResult(new Intent(this, GetAddress.class).putExtra("address_type", "address"), 520);
                        break;
                }
                // Slide animation for entering the address screen.
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case iPickup:
                openAddNewPointLayout(true);
                break;

            case iDelivery:
                openAddNewPointLayout(false);
                break;

            case iStartDate:
            case R.id.metDate:
                // isStartDate is set before opening the picker because onDateSet and onTimeSet use
                // it to choose the fields they write.
                isStartDate = true;
                openDatePicker();
                break;

            case iEndDate:
            case R.id.metEndTime:
                isStartDate = false;
                openDatePicker();
                break;

            case iClose:
                performBackAction();
                break;

            case iAddPickupPoint:
                // Reached from the review screen. The entry form opens once the review layout has
                // slid away.
                hideReviewTaskLayout(true);
                break;

            case iAddDeliveryPoint:
                hideReviewTaskLayout(false);
                break;

            case iCreateOrder:
                // Builds the JSON arrays from createdTaskList and then sends them.
                createArray();
                break;

            case R.id.et_template:
            case R.id.relTemplateParent:
                // Request code 537 returns the chosen template name to onActivityResult.
                startActivityForResult(new Intent(this, SearchTemplateActivity.class).putExtra("templates_array", templatesArray), 537);
                break;

            case R.id.llDelete:
                // The delete row is visible only while a task is being edited, so this removes the
                // open task. notifyAdapter then clears editableTask and resets the form.
                createdTaskList.remove(editableTask);
                notifyAdapter();
                break;
        }
    }

    /**
     * Hides the review layout and opens the entry form only after the slide-out ends, so the two
     * screens are never shown at once.
     */
    private void hideReviewTaskLayout(final boolean isPickup) {
        YoYo.with(Techniques.SlideOutDown)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        layoutReviewDetails.setVisibility(View.GONE);
                        showEnterDetailsUI(isPickup);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(layoutReviewDetails);
    }

    // saves the details entered by the user as a new task
    // or into the task being edited
    private void saveDetails() {
        // Only layouts 1 and 2 collect an end time, so only they check the time order.
        switch (getFleetInfo().getLayoutType()) {
            case 1:
            case 2:
                // The end must be strictly after the start. Start 10:15 with end 10:15 gives
                // compareTo 0 and is rejected, and the form stays open.
                if (DateUtils.getInstance().getDate(startDate).compareTo(DateUtils.getInstance().getDate(endDate)) >= 0) {
                    Utils.snackBar(this, getString(R.string.invalid_end_date), metDate, 2);
                    return;
                }
                break;
        }

        TaskCreated task;
        // Editing changes the existing list element in place, so it keeps its position and its
        // linking status.
        if (editableTask == null) task = new TaskCreated();
        else task = editableTask;
        task.setAddress(metAddress.getText().toString());
        task.setName(metUserName.getText().toString());
        task.setLatlng(latlng);
        task.setPhone(metPhone.getText().toString());
        task.setTemplate_name(etTemplate.getText().toString());
        task.setDescription(etDescription.getText().toString());
        // The type comes from the current layout type. For the pickup and delivery flow,
        // showEnterDetailsUI set that to 3 or 4 just before.
        task.setTaskType(getFleetInfo().getLayoutType());
        task.setDate(startDate);
        task.setEndDate(endDate);
        task.setEmail(metEmail.getText().toString());
        Constants.TaskType nextTaskType = task.getTaskType();
        if (editableTask == null) {
            // The first stop in an empty list is marked as the first task.
            if (createdTaskList.isEmpty())
                task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
            else {
                // The loop counts pickups in order and marks the new task as last once two pickups
                // are seen and the new task is a delivery. With [PICK_UP, PICK_UP] plus a
                // delivery, count reaches 2 at the second element. With [PICK_UP, DELIVERY] plus a
                // delivery, count stays 1 and no status is set.
                int count = 0;
                for (TaskCreated pendingTask : createdTaskList) {
                    if (pendingTask.getTaskType() == Constants.TaskType.PICK_UP) ++count;
                    if (count >= 2 && nextTaskType == Constants.TaskType.DELIVERY) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        break;
                    }
                }
            }

            // Only new tasks are appended. An edited task is already in the list.
            createdTaskList.add(task);
        }
        notifyAdapter();
    }

    // refreshes the task list and the options for adding further points
    private void notifyAdapter() {
        // Leaving the form always ends edit mode, whether the stop was saved, deleted or
        // abandoned.
        editableTask = null;
        if (!createdTaskList.isEmpty()) {
            // The type of the most recently added stop decides which add-point buttons are offered
            // next.
            switch (createdTaskList.get(createdTaskList.size() - 1).getTaskType()) {
                case PICK_UP:
                    llAddDeliveryPoint.setVisibility(View.VISIBLE);
                    llAddPickupPoint.setVisibility(View.VISIBLE);
                    tvAddDeliveryPoint.setText(getString(R.string.add_delivery_point));
                    break;

                case MOBILE_WORKFORCE:
                    llAddDeliveryPoint.setVisibility(View.VISIBLE);
                    llAddPickupPoint.setVisibility(View.GONE);
                    // Appointment-style lists only offer another entry of the same kind, so the
                    // pickup option is hidden.
                    tvAddDeliveryPoint.setText(R.string.add_another_appointment);
                    break;
                case APPOINTMENT:
                    llAddDeliveryPoint.setVisibility(View.VISIBLE);
                    llAddPickupPoint.setVisibility(View.GONE);
                    tvAddDeliveryPoint.setText(getString(R.string.add_another_appointment));
                    break;

                case DELIVERY:
                    llAddPickupPoint.setVisibility(View.GONE);
                    llAddDeliveryPoint.setVisibility(View.VISIBLE);
                    tvAddDeliveryPoint.setText(getString(R.string.add_another_delivery_point));
                    // After a delivery, the list is scanned for pickups. Once two pickups are
                    // found, adding further deliveries is hidden too, so with [PICK_UP, PICK_UP,
                    // DELIVERY] the review screen shows neither add option.
                    int count = 0;
                    for (TaskCreated item : createdTaskList) {
                        if (item.getTaskType() == Constants.TaskType.PICK_UP) ++count;
                        if (count >= 2) {
                            llAddDeliveryPoint.setVisibility(View.GONE);
                            break;
                        }
                    }
                    break;
            }
        }

        // The adapter is created on first use and later only told that the shared list changed.
        if (createdTasksListAdapter == null) setAdapter();
        else createdTasksListAdapter.notifyDataSetChanged();
        Log.i("createdTaskList", "" + createdTaskList);
        // An empty list, for example after deleting the only stop, goes back to the starting
        // screen. Otherwise the review list is shown.
        hideEnterDetailsUI(createdTaskList.isEmpty());
        // The form is reset for the next stop. llDelete is then hidden because editing has ended.
        clearUI();
        llDelete.setVisibility(View.GONE);
    }

    //reset the view to inotial position
    private void clearUI() {
        etDescription.setText("");
        metPhone.setText("");
        metUserName.setText("");
        metEmail.setText("");
        etTemplate.setText("");
        // The address field is not blanked here. The new lookup started by resetAddress overwrites
        // it when it finishes.
        resetDateTime();
        resetAddress();
    }

    // validating the details entered by the user
    private boolean isValidDetails() {
        // Everything but digits and dots is stripped before checking, so "(12) 34-56" is checked
        // as "123456". An empty phone is allowed.
        String phone = Utils.get(metPhone).replaceAll("[^\\d.]", "");
        if (!phone.isEmpty()) {
            boolean isValidNumber = false;
            // An exception thrown during validation is logged and counts as an invalid number.
            try {
                isValidNumber = Utils.isValidPhoneNumber(phone);
            } catch (Exception e) {
                Log.e(TAG, "Validating Phone Number: " + e);
            }
            if (!isValidNumber) {
                Utils.setErrorOn(metPhone, getString(R.string.invalid_phone_number));
                metPhone.requestFocus();
                return false;
            }
        }
        // Email is optional and only checked when something was typed.
        if (!metEmail.getText().toString().isEmpty()
                && !Utils.isEmailValid(metEmail.getText().toString())) {
            metEmail.setError(getString(R.string.invalid_email));
            metEmail.requestFocus();
            return false;
        }
        // The address is the only required field.
        if (metAddress.getText().toString().isEmpty()) {
            metAddress.setError(getString(R.string.required));
            metAddress.requestFocus();
            return false;
        }
        return true;
    }

    private void createArray() {
        try {
            // Layouts 1 and 2 send a single appointments array with start and end times. All other
            // layouts split the list into pickups and deliveries, each with one time.
            switch (getFleetInfo().getLayoutType()) {
                case 1:
                case 2:
                    appointments = new JSONArray();
                    for (TaskCreated createdTask : createdTaskList) {
                        JSONObject object = new JSONObject();
                        object.put("address", createdTask.getAddress());
                        object.put("name", createdTask.getName());
                        LatLng latLng = createdTask.getLatlng();
                        // Coordinates are sent as strings, and an empty string when the stop has
                        // no location.
                        object.put("latitude", latLng != null ? ("" + latLng.latitude) : "");
                        object.put("longitude", latLng != null ? ("" + latLng.longitude) : "");
                        object.put("phone", createdTask.getPhone());
                        object.put("template_name", createdTask.getTemplate_name());
                        object.put("description", createdTask.getDescription());
                        object.put("start_time", createdTask.getDate());
                        object.put("end_time", createdTask.getEndDate());
                        object.put("email", createdTask.getEmail());
                        appointments.put(object);
                    }
                    break;
                default:
                    // Both arrays are rebuilt on every submit so stops from an earlier attempt are
                    // not sent twice.
                    pickpups = new JSONArray();
                    deliveries = new JSONArray();
                    for (TaskCreated createdTask : createdTaskList) {
                        JSONObject object = new JSONObject();
                        object.put("address", createdTask.getAddress());
                        object.put("name", createdTask.getName());
                        LatLng latLng = createdTask.getLatlng();
                        object.put("latitude", latLng != null ? ("" + latLng.latitude) : "");
                        object.put("longitude", latLng != null ? ("" + latLng.longitude) : "");
                        object.put("phone", createdTask.getPhone());
                        object.put("template_name", createdTask.getTemplate_name());
                        object.put("description", createdTask.getDescription());
                        object.put("time", createdTask.getDate());
                        object.put("email", createdTask.getEmail());
                        // Every stop that is not a pickup goes into the deliveries array.
                        if (createdTask.getTaskType() == Constants.TaskType.PICK_UP) {
                            pickpups.put(object);
                        } else {
                            deliveries.put(object);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is still sent if building the JSON threw. The exception is only printed.
        createTask();
    }

    private void createTask() {
        int layoutType = fleetInfo.getLayoutType();
        // The server receives 0 for the pickup and delivery flow, whichever of 3 or 4
        // showEnterDetailsUI last set. So 4 is sent as 0, while 1 and 2 pass unchanged.
        if (layoutType == 3 || layoutType == 4) layoutType = 0;
        // All three arrays are added whatever the layout. Arrays that were not built for this
        // layout keep whatever values they already had.
        CommonParams commonParams = new CommonParams.Builder()
                .add("pickups", pickpups)
                .add("deliveries", deliveries)
                .add("appointments", appointments)
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", getFleetInfo().getFleet_id())
                .add("layout_type", layoutType)
                .build();

        RestClient.getApiInterface(this).createTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {

                // On success the activity returns RESULT_OK with reload_tasks_list set to true, so
                // the caller knows to refresh its task list.
                getAppManager().logFirebaseEvent("create_task_created");
                final Bundle bundle = new Bundle();
                bundle.putBoolean("reload_tasks_list", true);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                Transition.exit(CreateTaskActivity.this);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * method to open path where user can enter pickup or delivery address for particular job
     *
     * @param isPickUp type of job
     */
    private void openAddNewPointLayout(final boolean isPickUp) {
        // Opens the entry form for a pickup or a delivery after the options row has slid out of
        // view.
        YoYo.with(Techniques.SlideOutDown)
                .duration(200)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        llPickupDeliveryOptions.setVisibility(View.GONE);
                        showEnterDetailsUI(isPickUp);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(llPickupDeliveryOptions);
    }

    /**
     * method to hide UI which ask user to enter their details
     *
     * @param isBack back button controller flag
     */
    private void hideEnterDetailsUI(final boolean isBack) {
        // After sliding the form out, isBack chooses where to go. True returns to the starting
        // screen for the layout, and false shows the review list.
        YoYo.with(Techniques.SlideOutDown)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        layoutEnterTaskDetails.setVisibility(View.GONE);
                        if (isBack) {
                            // By this point the layout type is 1, 2, 3 or 4, because
                            // showEnterDetailsUI replaced any 0. So every non-appointment layout
                            // gets the pickup-or-delivery choice again.
                            if (fleetInfo.getLayoutType() == 1
                                    || fleetInfo.getLayoutType() == 2) {
                                showEnterDetailsUI(false);
                            } else {
                                showPickupDeliveryOptions();
                            }
                        } else {
                            showReviewTaskLayout();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(layoutEnterTaskDetails);
    }

    /**
     * method to show UI which will ask user to enter details for job
     *
     * @param isPickup launch mode of job
     */
    private void showEnterDetailsUI(final boolean isPickup) {
        // Sets the title and save-button text for the layout. Titles switch between add and edit
        // wording depending on editableTask.
        switch (getFleetInfo().getLayoutType()) {
            case 1:
                tvHeading.setText(getString(editableTask != null ? R.string.edit_appointment : R.string.add_appointment));
                btnSaveDetails.setText(getString(R.string.save_appointment));
                break;

            case 2:

                String titleText = getString(editableTask != null ? R.string.edit_fos : R.string.add_fos);
                tvHeading.setText(titleText);
                btnSaveDetails.setText(R.string.save_fos);
                break;

            default:
                if (editableTask != null)
                    tvHeading.setText(getString(isPickup ? R.string.edit_pickup_point
                            : R.string.edit_delivery_point));
                else
                    tvHeading.setText(getString(isPickup ? R.string.add_pickup_point : R.string.add_delivery_point));
                btnSaveDetails.setText(getString(isPickup ? R.string.save_pickup_point : R.string.save_delivery_point));
                metDate.setFloatingLabelText(getString(isPickup ? R.string.pickup_before : R.string.deliver_before));
                // Changes the shared fleet info so later layout checks, the address type and the
                // saved task type follow the chosen kind: 3 for a pickup and 4 for a delivery.
                getFleetInfo().setLayoutType(String.valueOf(isPickup ? 3 : 4));
                break;
        }
        // While the form is open the close control shows a back icon. performBackAction then
        // returns to the review list instead of leaving.
        imgClose.setBackgroundResource(R.drawable.back);
        YoYo.with(Techniques.BounceInUp)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layoutEnterTaskDetails.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(layoutEnterTaskDetails);
    }


    /**
     * Restores the default title and close icon, then brings the review list up with a bounce.
     */
    private void showReviewTaskLayout() {

        String titleText;
        if (getAppManager().isEnglishLanguage(this)) {
            titleText = getString(R.string.add_new) + " " + getAppManager().callTaskas(this);
        } else {
            titleText = getString(R.string.add_new_task);
        }
        tvHeading.setText(titleText);
        imgClose.setBackgroundResource(R.drawable.ic_close_menu);
        YoYo.with(Techniques.BounceInUp)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layoutReviewDetails.setVisibility(View.VISIBLE);
                        // The connector line between stops is shown only for the pickup and
                        // delivery flow.
                        taskConnector.setVisibility(fleetInfo.getLayoutType() == 1
                                || fleetInfo.getLayoutType() == 2 ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(layoutReviewDetails);
    }

    /**
     * method to set Date depending on the type of job
     */
    public void setDateTimeText() {

        // The calendar keeps the current seconds, because set with five fields leaves SECOND
        // untouched. So the stored string carries the seconds of the moment it was formatted.
        Calendar calendar = Calendar.getInstance();
        if (isStartDate) {
            calendar.set(year, month, day, hour, minute);
            // The stored startDate and the text shown in the field come from the same formatted
            // string, so they always agree.
            metDate.setText(DateUtils.getInstance().parseDateAs(
                    startDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", mLocale));
        } else {
            calendar.set(endYear, endMonth, endDay, endHour, endMinute);
            metEndTime.setText(DateUtils.getInstance().parseDateAs(
                    endDate = DateUtils.getInstance().getFormattedDate(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", mLocale));
        }
    }

    /**
     * Cached fleet info is used first, then the launch extras, then the app-wide instance. Only
     * the cached object holds layout-type changes made by showEnterDetailsUI.
     */
    public FleetInfo getFleetInfo() {
        if (fleetInfo != null) {
            return fleetInfo;
        }
        if (getIntent().getExtras() != null) {
            return getIntent().getExtras().getParcelable(FleetInfo.class.getName());
        }
        return AppManager.getInstance().getFleetInfo();
    }

    public void openDatePicker() {
        final DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListener(this);
        // Dates before today cannot be picked.
        datePickerFragment.setMinDate(System.currentTimeMillis());
        // months are zero-based, so January (0) is a valid preset
        if (isStartDate) {
            if (year > 0 && month >= 0 && day > 0) {
                datePickerFragment.setDay(day);
                datePickerFragment.setMonth(month);
                datePickerFragment.setYear(year);
            }
        } else {
            if (endYear > 0 && endMonth >= 0 && endDay > 0) {
                datePickerFragment.setDay(endDay);
                datePickerFragment.setMonth(endMonth);
                datePickerFragment.setYear(endYear);
            }
        }

        datePickerFragment.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Opens the time picker, preset with the stored hour and minute for whichever field
     * isStartDate selects.
     */
    public void showTimePicker() {
        final TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        // a negative minute marks a time that has not been set yet
        if (isStartDate) {
            if (hour >= 0 && minute >= 0) {
                timePickerFragment.setHour(hour);
                timePickerFragment.setMinute(minute);
            }
        } else {
            if (endHour >= 0 && endMinute >= 0) {
                timePickerFragment.setHour(endHour);
                timePickerFragment.setMinute(endMinute);
            }
        }

        timePickerFragment.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        setDateVariables(year, monthOfYear, dayOfMonth);
        // The time picker is chained only when the date picker view is still shown, so a date is
        // always followed by a time before setDateTimeText runs.
        if (datePicker.isShown()) showTimePicker();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // These log lines only compare the chosen values with the current time. They do not affect
        // the result.
        Calendar calendar = Calendar.getInstance();
        Log.i("Year", "==" + this.year + "===" + calendar.get(Calendar.YEAR));
        Log.i("month", "==" + this.month + "===" + calendar.get(Calendar.MONTH));
        Log.i("day", "==" + this.day + "===" + calendar.get(Calendar.DAY_OF_MONTH));
        Log.i("hour", "==" + hourOfDay + "===" + calendar.get(Calendar.HOUR));
        Log.i("minute", "==" + minute + "===" + calendar.get(Calendar.MINUTE));
        setTimeVariables(hourOfDay, minute);
        // The text is refreshed only after the time is chosen, so a date picked without a time is
        // not shown.
        setDateTimeText();
    }

    /**
     * Stores the picked date in the start or end fields according to isStartDate.
     */
    public void setDateVariables(int year, int month, int day) {
        if (isStartDate) {
            this.year = year;
            this.month = month;
            this.day = day;
        } else {
            endYear = year;
            endMonth = month;
            endDay = day;
        }
    }

    /**
     * Stores the picked time in the start or end fields according to isStartDate.
     */
    public void setTimeVariables(int hour, int minute) {
        if (isStartDate) {
            this.hour = hour;
            this.minute = minute;
        } else {
            endHour = hour;
            endMinute = minute;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        // Cancelled screens change nothing.
        if (resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            switch (requestCode) {
                case 520:
                    if (bundle != null) {
                        // The pending device lookup is cancelled so it cannot overwrite the
                        // address the user just picked when it finishes later.
                        if (addressTask != null) addressTask.cancel(false);
                        metAddress.setText(bundle.getString("selected_address"));
                        // The coordinates are replaced together with the address text, so the two
                        // stay paired for the next save.
                        latlng = bundle.getParcelable("selected_latlng");
                    }
                    break;

                case 537:
                    if (bundle != null)
                        etTemplate.setText(bundle.getString("selected_template"));
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The index comes from the adapter and is used directly as a position in templatesArray.
        etTemplate.setText(templatesArray[i]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public void getTemplates() {
        // Both template controls stay disabled until the server replies, and they are enabled only
        // if templates exist.
        relTemplateParent.setEnabled(false);
        etTemplate.setEnabled(false);
        int layout_type = fleetInfo.getLayoutType();
        // 3 and 4 are sent as 0, as in createTask.
        if (layout_type == 3 || layout_type == 4) layout_type = 0;
        Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", fleetInfo.getFleet_id())
                .add("layout_type", layout_type).build();
        RestClient.getApiInterface(this).getTemplates(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        String[] result = commonResponse.toResponseModel(String[].class);
                        initializeTemplates(result);
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed request is treated like an empty list and hides the template
                        // row.
                        initializeTemplates(null);
                    }
                });
    }

    public void initializeTemplates(final String[] result) {
        // With templates, the row is shown and enabled. With a null or empty result the row is
        // hidden, and templatesArray keeps any earlier value.
        if (result != null && result.length > 0) {
            relTemplateParent.setVisibility(View.VISIBLE);
            relTemplateParent.setEnabled(true);
            etTemplate.setEnabled(true);
            templatesArray = result;
        } else relTemplateParent.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The system back button behaves the same as the close control.
        performBackAction();
    }

    /**
     * method to perform back feature
     */
    private void performBackAction() {
        if (layoutEnterTaskDetails.getVisibility() == View.VISIBLE) {
            // Leaving the form with no saved stops leaves the activity. With stops, edit mode ends
            // and the review list comes back without saving the open form.
            if (createdTaskList.isEmpty()) exit();
            else {
                editableTask = null;
                hideEnterDetailsUI(false);
            }
        } else {
            // Replaces the lowercase form of the task_en word in the confirmation text with the
            // configurable task name, also in lowercase.
            String message = getString(R.string.are_you_sure_you_want_to_delete).replace(getString(R.string.task_en).toLowerCase(), AppManager.getInstance().callTaskas(this).toLowerCase());
            new OptionsDialog.Builder(this).message(message)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int id, Bundle args) {
                            exit();
                        }

                        @Override
                        public void performNegativeAction(int id, Bundle args) {

                        }
                    }).build().show();
        }
    }

    /**
     * Returns RESULT_OK with an empty bundle. Unlike a successful submit, it does not set
     * reload_tasks_list.
     */
    private void exit() {
        final Bundle bundle = new Bundle();
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        Transition.exit(CreateTaskActivity.this);
    }

    /**
     * If creating or attaching the adapter throws, the user sees a parse-problem snackbar instead
     * of the app crashing.
     */
    private void setAdapter() {
        try {
            createdTasksListAdapter = new CreatedTasksListAdapter(this, createdTaskList);
            rvTasks.setAdapter(createdTasksListAdapter);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(R.string.parse_problem), findViewById(R.id.rlParent), 0);
        }
    }

    /**
     * Opens a listed stop for editing. Any pending lookup is cancelled so the task's own address
     * and coordinates are not replaced.
     */
    public void editTask(final TaskCreated task) {
        editableTask = task;
        if (addressTask != null) addressTask.cancel(false);
        latlng = task.getLatlng();
        startDate = task.getDate();
        endDate = task.getEndDate();
        // The form is reopened as a pickup or a delivery to match the task. Its fields are filled
        // at once while the animation runs.
        hideReviewTaskLayout(task.getTaskType() == Constants.TaskType.PICK_UP);
        etDescription.setText(task.getDescription());
        metPhone.setText(task.getPhone());
        metUserName.setText(task.getName());
        metEmail.setText(task.getEmail());
        // The date texts are only replaced when the task has a stored date, so an empty value
        // leaves the current field text.
        if (!task.getDate().isEmpty())
            metDate.setText(DateUtils.getInstance().parseDateAs(task.getDate(),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", mLocale));
        metAddress.setText(task.getAddress());
        if (!task.getEndDate().isEmpty())
            metEndTime.setText(DateUtils.getInstance().parseDateAs(task.getEndDate(),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa", mLocale));
        etTemplate.setText(task.getTemplate_name());
        // The delete option is offered only while editing. notifyAdapter hides it again.
        llDelete.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only fleetInfo is saved. The created task list and the form state are not part of the
        // bundle.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Looks up the device's last location and the address for it, then writes both into the form.
     */
    private class SetAddress extends AsyncTask<String, Void, String> {
        private LatLng location;

        @Override
        protected String doInBackground(String... strings) {
            Log.i("doInBackground", "doInBackground");
            // Runs off the main thread because the address lookup is a network call; the device
            // location is applied on the main thread when it finishes, unless cancelled first.
            location = LocationUtils.getLastLatLng(CreateTaskActivity.this);
            return MapUtils.getGAPIAddress(location);
        }

        @Override
        protected void onPostExecute(String s) {
            // The coordinates are set together with the address text, so the stop saves the
            // location that belongs to the shown address.
            latlng = location;
            metAddress.setText(s);
        }
    }
}
