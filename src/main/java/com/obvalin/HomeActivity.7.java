package com.obvalin;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.DateInfo;
import com.obvalin.model.DateItem;
import com.obvalin.model.DateTasks;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.plugin.MyGridView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, TaskNotificationDialog.Listener {

    private final String TAG = HomeActivity.class.getName();

    public AppManager appManager;
    private FleetInfo fleetInfo;
    private FullDayTaskData fullDayTaskData;
    private GoogleMap googleMap;
    private View layoutSideMenu, layoutMapView, layoutTravelSummary;
    private boolean isRefreshing;
    private TextView tvDate, tvMonthYear, tvOnlineStatus, tvPendingTasksValue, tvTotalTasksValue;
    private BottomSheetBehavior mBottomSheetBehavior;
    private SwitchCompat vFleetStatus;
    private ProgressBar pbLoadingCalendar;
    private View vTopColor;
    private MyGridView gvCalendar;
    private DateUtils dateUtils;
    private ArrayList<Template> templateList;

    private ImageView imgBurgerButton, imgFilterIcon, imgTickAssign, imgTickAccepted, imgSortingTime,
            imgTickDeclined, imgTickStarted, imgTickCancelled, imgTickArrived,
            imgTickSuccessful, imgTickFailed, imgTickDistance;
    private Filters filters;
    private int month, year, isMapStyleChanged;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private Button buttonNewOrder;
    private FrameLayout frameNoTask, frameBottomSheet;
    private EditText etSearch;
    private CalendarAdapter calendarAdapter;
    private ArrayList<DateInfo> dateInfoList;
    private String selectedDate;
    private ArrayList<Task> timeSortedTasksList;
    private BroadcastReceiver mMessageReceiver;

    private void openSideMenu() {
        if (!Utils.isClickable()) {
            return;
        }
        layoutTravelSummary.setVisibility(View.GONE);
        // Blocks opening the menu during a refresh. The travel summary above is still hidden even
        // when this returns.
        if (isRefreshing) {
            Utils.snackBar(this, getString(R.string.please_wait_text), 2);
            return;
        }
        layoutSideMenu.setVisibility(View.VISIBLE);
        fabNavigation.hide();
        fabCurrentLocation.hide();
        YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideInRight : Techniques.SlideInLeft).duration(300)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                        // A null fullDayTaskData is treated like having new tasks, so the button
                        // is animated out whenever the data has not arrived yet.
                        if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0) {
                            YoYo.with(Techniques.SlideOutDown).duration(500).playOn(buttonNewOrder);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The map, empty-state frame and button are hidden only after the slide-in
                        // ends, so they stay visible under the menu while it animates.
                        layoutMapView.setVisibility(View.GONE);
                        frameNoTask.setVisibility(View.GONE);
                        buttonNewOrder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(layoutSideMenu);
        // Shrinks the bottom sheet to a 30dp peek and collapses it while the menu is open;
        // closeSideMenu expands it again.
        mBottomSheetBehavior.setPeekHeight((Utils.dpToPx(this, 30)));
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void setMapView() {
        if (googleMap != null) {
            // Style 0 uses the default map with dark overlay icons. Any other value loads the
            // black raw style with white icons.
            if (appManager.getMapStyleApp(this) == 0 && googleMap != null) {
                googleMap.setMapStyle(null);
                vTopColor.setBackgroundResource(R.drawable.black_gradient);
                imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_black_24dp);
                tvDate.setTextColor(ContextCompat.getColor(this, R.color.black));
                imgFilterIcon.setImageResource(R.drawable.ic_combined_shape_black);
                tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date_black, 0);
            } else {
                googleMap.setMapStyle(MapStyleOptions
                        .loadRawResourceStyle(this, R.raw.map_style_black));
                vTopColor.setBackgroundResource(R.drawable.white_gradient);
                imgFilterIcon.setImageResource(R.drawable.ic_combined_shape);
                tvDate.setTextColor(ContextCompat.getColor(this, R.color.white));
                tvDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_date, 0);
                imgBurgerButton.setBackgroundResource(R.drawable.ic_dehaze_white_24dp);
            }
        }
    }

    private void closeSideMenu() {
        if (!Utils.isClickable()) {
            return;
        }
        // Map style changes made while the menu was open are applied only when it closes, and the
        // flag is reset so the restyle runs once.
        if (isMapStyleChanged == 1) {
            isMapStyleChanged = 0;
            setMapView();
        }
        layoutMapView.setVisibility(View.VISIBLE);
        // With tasks listed and the sheet shown, only the menu slides out. Otherwise the
        // empty-task frame is shown and the floating buttons are hidden.
        if (frameBottomSheet.getVisibility() != View.GONE && timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
            YoYo.with(Techniques.SlideOutLeft).duration(200).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0) {
                        YoYo.with(Techniques.SlideInUp).duration(200).playOn(buttonNewOrder);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutSideMenu.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(layoutSideMenu);
        } else {
            frameNoTask.setVisibility(View.VISIBLE);
            fabCurrentLocation.setVisibility(View.GONE);
            fabNavigation.setVisibility(View.GONE);
            YoYo.with(ViewUtils.isRTL(this) ? Techniques.SlideOutRight : Techniques.SlideOutLeft).duration(400)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            YoYo.with(Techniques.SlideInUp).duration(200).playOn(frameNoTask);
                            if (fullDayTaskData == null || fullDayTaskData.getNewTaskCount() > 0) {
                                YoYo.with(Techniques.SlideInUp).duration(200).playOn(buttonNewOrder);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            layoutSideMenu.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }).playOn(layoutSideMenu);
        }
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Shows the button only when the task data is known to have new tasks. This is stricter
        // than the animation checks, which also run when the data is null.
        if (fullDayTaskData != null && fullDayTaskData.getNewTaskCount() > 0) {
            buttonNewOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void renderCurrentMonth() {
        int newMonth = dateUtils.getCurrentMonth();
        int newYear = dateUtils.getCurrentYear();
        // Returns early when the displayed month is already current, so an unchanged month is not
        // re-rendered or fetched again.
        if (this.month == newMonth && this.year == newYear) {
            return;
        }
        this.month = newMonth;
        this.year = newYear;
        renderAndFetch();
    }

    private void renderMonthOnCalendar() {
        dateInfoList = new ArrayList<>();
        ArrayList<DateItem> dateList = dateUtils.getAllDatesInMonth(month, year);

        DateItem tempDate = dateList.get(0);
        GregorianCalendar cal = new GregorianCalendar(tempDate.getYear(), tempDate.getMonth(), tempDate.getDay());
        int daysAgo = dateUtils.get(cal, Calendar.DAY_OF_WEEK);

        int prevMonthDays;
        // Month is zero-based as in Calendar, so January (0) takes its previous month from
        // December (11) of the year before.
        if (this.month == 0) {
            prevMonthDays = dateUtils.getDaysCount(11, this.year - 1);
        } else {
            prevMonthDays = dateUtils.getDaysCount(this.month - 1, this.year);
        }

        for (DateItem dateItem : dateList) {
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(dateItem);
            dateInfoList.add(dateInfo);
        }

        // Add previous month days
        for (int i = 0; i < daysAgo - 1; i++) {
            DateItem item = DateItem.create(prevMonthDays - i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(item);
            dateInfo.setIsExtra(true);
            dateInfoList.add(0, dateInfo);
        }

        // Add next month days
        int nextMonthDays = 42 - dateInfoList.size();
        for (int i = 1; i <= nextMonthDays; i++) {
            DateItem item = DateItem.create(i);
            DateInfo dateInfo = new DateInfo();
            dateInfo.setDateItem(item);
            dateInfo.setIsExtra(true);
            dateInfoList.add(dateInfo);
            // Also appends to the local dateList, which is not read after this loop.
            dateList.add(DateItem.create(i));

        }
        invokeAdapter();
    }

    private void fetchTasksCountFor() {
        // Copies the month and year being requested so the callback can compare them with the
        // fields after they may have changed.
        final int month = this.month;
        final int year = this.year;
        pbLoadingCalendar.setVisibility(View.VISIBLE);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("month", month + 1)
                .add("year", year)
                .add("version", "v2")
                .build();
        RestClient.getApiInterface(this).viewTasksForMonth(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        // Drops a response for a month that is no longer on screen: if the user
                        // pages to another month before this call returns, applying it would write
                        // the wrong counts. The early return also leaves the progress bar visible,
                        // since the newer request owns it.
                        if (HomeActivity.this.month != month || HomeActivity.this.year != year) {
                            return;
                        }
                        // Parsed as an array; its length must be at least the number of days in
                        // the month for the loop below.
                        DateTasks[] arrDateTasks = (DateTasks[]) response.toResponseModel(DateTasks[].class);
                        int index = 0;
                        for (DateInfo info : dateInfoList) {
                            if (!info.isExtra()) {
                                // Hands out the response entries in order only to in-month cells,
                                // skipping the padding cells from either side. This assumes the
                                // server returns one entry per day of the month in day order; a
                                // shorter array throws ArrayIndexOutOfBoundsException here.
                                info.setDateTasks(arrDateTasks[index++]);
                            }
                        }
                        pbLoadingCalendar.setVisibility(View.GONE);
                        calendarAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(APIError error) {
                        Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
                        pbLoadingCalendar.setVisibility(View.GONE);
                        // On failure the per-day counts stay unset; the calendar visibility is
                        // handed to manageCalenderVisibility.
                        manageCalenderVisibility(true);
                    }
                });
    }

    public void updateCalender(DateTasks dateTasks) {
        if (dateTasks == null) {
            return;
        }
        tvPendingTasksValue.setText(dateTasks.getIncomplete_tasks());
        tvTotalTasksValue.setText(dateTasks.getTotal_tasks());
        selectedDate = dateTasks.getDate();
    }

    public void renderAndFetch() {
        setMonthYear();
        tvPendingTasksValue.setText("0");
        tvTotalTasksValue.setText("0");
        renderMonthOnCalendar();
        fetchTasksCountFor();
    }

    private void invokeAdapter() {
        calendarAdapter = new CalendarAdapter(this, dateInfoList);
        gvCalendar.setAdapter(calendarAdapter);
    }

    private void setMonthYear() {
        GregorianCalendar cal = new GregorianCalendar(this.year, this.month, 1);
        Date date = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        String monthYearText = formatter.format(date);
        tvMonthYear.setText(monthYearText);
    }

    private void renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        // Wraps January back to December of the previous year; renderNextMonth does the reverse at
        // December.
        if (this.month == 0) {
            this.month = 11;
            this.year--;
        } else {
            this.month--;
        }
        renderAndFetch();
    }

    private void renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month");
        if (this.month == 11) {
            this.month = 0;
            this.year++;
        } else {
            this.month++;
        }
        renderAndFetch();
    }

    private void toggleFleetStatus(final boolean isOnDuty) {

        // Updates the switch colour first so it matches the requested state even when the stored
        // status already equals it and the method returns below.
        mBottomSheetBehavior.setPeekHeight((Utils.dpToPx(this, 30)));
        this.vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(HomeActivity.this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        // Makes no request when the stored status already matches, for example when the switch is
        // set programmatically to its current value.
        if (AppManager.getInstance().getFleetStatus(this) == isOnDuty) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("status", isOnDuty);
        if (isOnDuty) {
            AppManager.getInstance().logFirebaseEvent("hamburger_on_duty", bundle);
        } else {
            AppManager.getInstance().logFirebaseEvent("hamburger_off_duty", bundle);
        }

        tvOnlineStatus.setText(isOnDuty ? R.string.on_duty_text : R.string.off_duty_text);
        // Disabled until the request settles so a second toggle cannot send a competing request.
        // Both callbacks re-enable it.
        vFleetStatus.setEnabled(false);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("is_available", isOnDuty ? 1 : 0).build();
        RestClient.getApiInterface(this).changeFleetStatus(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        vFleetStatus.setEnabled(true);
                        // The stored status changes only after the server accepts it. On failure
                        // the switch is reverted by setFleetStatus(!isOnDuty).
                        AppManager.getInstance().setFleetStatus(HomeActivity.this, isOnDuty);
                        if (fleetInfo == null) {
                            fleetInfo = AppManager.getInstance().getFleetInfo();
                        }

                        // On success the switch is re-applied only when face authentication is
                        // enabled; otherwise the switch already shows the state the user picked.
                        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
                            setFleetStatus(isOnDuty);
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        vFleetStatus.setEnabled(true);
                        setFleetStatus(!isOnDuty);
                    }
                });
    }

    public void setFleetStatus(boolean isOnDuty) {
        this.vFleetStatus.setChecked(isOnDuty);
        this.vFleetStatus.getTrackDrawable().setColorFilter(ContextCompat.getColor(HomeActivity.this, isOnDuty ? R.color.green : R.color.separator), PorterDuff.Mode.SRC_IN);
        this.tvOnlineStatus.setText(isOnDuty ? R.string.on_duty_text : R.string.off_duty_text);
    }

    private void moveToCurrentPosition() {
        if (googleMap != null) {
            // Centres on the last coordinates held in LocationUtils at zoom 13.
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .tilt(33 * 1.25f) // camera tilt in degrees
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    public void saveFilters() {
        ArrayList<String> taskStatuses = new ArrayList<>();
        // Each visible tick image marks a selected status; statuses are stored as their numeric
        // values in string form.
        if (isChecked(imgTickAssign)) {
            taskStatuses.add(Constants.TaskStatus.ASSIGNED.value + "");
        }
        if (isChecked(imgTickAccepted)) {
            taskStatuses.add(Constants.TaskStatus.ACCEPTED.value + "");
        }
        if (isChecked(imgTickDeclined)) {
            taskStatuses.add(Constants.TaskStatus.DECLINED.value + "");
        }
        if (isChecked(imgTickStarted)) {
            taskStatuses.add(Constants.TaskStatus.STARTED.value + "");
        }
        if (isChecked(imgTickCancelled)) {
            taskStatuses.add(Constants.TaskStatus.CANCELED.value + "");
        }
        if (isChecked(imgTickArrived)) {
            taskStatuses.add(Constants.TaskStatus.ARRIVED.value + "");
        }
        if (isChecked(imgTickSuccessful)) {
            taskStatuses.add(Constants.TaskStatus.SUCCESSFUL.value + "");
        }
        if (isChecked(imgTickFailed)) {
            taskStatuses.add(Constants.TaskStatus.FAILED.value + "");
        }
        if (filters == null) {
            filters = new Filters();
        }
        filters.setTaskStatusList(taskStatuses);

        // Distance sorting wins over time sorting if both ticks are visible; with neither, the
        // default sort is used.
        if (isChecked(imgTickDistance)) {
            filters.setTaskSorting(Constants.TaskSortingFilter.DISTANCE.code);
        } else if (isChecked(imgSortingTime)) {
            filters.setTaskSorting(Constants.TaskSortingFilter.TIME.code);
        } else {
            filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
        }
        filters.setKeyword(etSearch.getText().toString());
        filters.setTemplateList(templateList);
        Dependencies.saveFilters(this, filters);
        // The keyword just saved is applied right away, so the list reflects the new filters.
        performSearch(filters.getKeyword(), true);
    }

    public void performSearch(String keyword, boolean isCalled) {
        toggleFilter(false);
        if (timeSortedTasksList == null) {
            return;
        }

        // An empty keyword with no filters set leaves the current list as it is.
        if (keyword == null || keyword.equalsIgnoreCase("")) {
            if (filters != null) {
                filterTaskByStatus(timeSortedTasksList, isCalled);
            }
        } else {
            Log.i(TAG, "keys:" + keyword);
            toggleFilter(true);

            ArrayList<Task> tempList = new ArrayList<>();
            tempList.addAll(timeSortedTasksList);

            ArrayList<Task> searchResult = new ArrayList<>();
            for (Task task : tempList) {
                // Matching is a case-insensitive substring test over the address, name, id, times,
                // description, phone and custom fields. Every one of these getters is
                // dereferenced, so any of them returning null throws.
                boolean isContainKey = task.getJobAddress().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getCustomerName().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getJob_id().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getEndTime().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getJob_description().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getPhoneNumber().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        task.getStartTime().trim().toLowerCase().contains(keyword.toLowerCase()) ||
                        isCustomFieldsContain(task, keyword.toLowerCase());

                android.util.Log.i(TAG, "isContainKey:" + isContainKey);
                if (isContainKey) searchResult.add(task);
            }

            // An empty search result renders the empty state and skips the status filter.
            if (searchResult.isEmpty()) {
                renderUI(null);
            } else {
                if (filters != null) {
                    filterTaskByStatus(searchResult, isCalled);
                } else {
                    renderUI(searchResult);
                }
            }
        }
    }

    private boolean isCustomFieldsContain(Task task, String searchText) {
        if (task.hasCustomFields()) {
            for (CustomField customField : task.getFields().getCustom_field()) {
                if (customField.getDisplayName().toLowerCase().contains(searchText)
                        || Utils.assign(customField.getFleet_data(), "", customField.getData()).toLowerCase().contains(searchText)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void filterTaskByStatus(ArrayList<Task> tasks, boolean isFetchFromSever) {
        if (filters == null) {
            return;
        }
        if (tasks == null) {
            renderUI(null);
            return;
        }

        Log.i(TAG, "filters:" + filters.toString());

        ArrayList<Task> filteredTasks = new ArrayList<>();
        ArrayList<Task> tempTimeSortedTasks = new ArrayList<>();
        tempTimeSortedTasks.addAll(tasks);

        boolean isStatusFilterApply = filters.getTaskStatusList() != null && !filters.getTaskStatusList().isEmpty();
        boolean isTemplateSelected = false;
        if (filters.getTemplateList() != null) {
            for (Template template : filters.getTemplateList()) {
                if (template.getIsSelected() == 1) {
                    isTemplateSelected = true;
                    break;
                }
            }
        }

        if (!isStatusFilterApply && !isTemplateSelected) {
            filteredTasks.addAll(tempTimeSortedTasks);
        } else {
            toggleFilter(true);
            Log.i("isTemplateSelected", "==" + isTemplateSelected);
            if (isTemplateSelected) {
                ArrayList<Task> templateWiseTasks = new ArrayList<>();
                for (Task task : tempTimeSortedTasks) {
                    if (task.hasCustomFields()) {
                        // The template is read from the first custom field only; tasks without
                        // custom fields never match a template filter.
                        String templateName = task.getFields().getCustom_field().get(0).getTemplateName();
                        for (Template template : filters.getTemplateList()) {
                            if (template.getIsSelected() == 1 && template.getTemplateName().equalsIgnoreCase(templateName)) {
                                templateWiseTasks.add(task);
                                break;
                            }
                        }
                    }
                }
                // The template matches replace the working list, so the status filter below
                // narrows only those tasks.
                tempTimeSortedTasks.clear();
                tempTimeSortedTasks.addAll(templateWiseTasks);
                filteredTasks.addAll(templateWiseTasks);
            }

            if (isStatusFilterApply) {
                // When a status filter is present it rebuilds the result from scratch, discarding
                // the template-only list added above.
                filteredTasks.clear();
                for (Task task : tempTimeSortedTasks) {
                    int taskStatus = task.getTaskStatus().value;
                    for (String status : filters.getTaskStatusList()) {
                        if (taskStatus == Utils.toInt(status)) {
                            filteredTasks.add(task);
                            break;
                        }
                    }
                }
            }
        }

        if (filteredTasks.isEmpty()) {
            renderUI(null);
        } else if (filteredTasks.size() > 1) {
            filterTaskBySorting(filteredTasks);
        } else {
            Log.e("log ", "log 1");
            renderUI(filteredTasks);
        }
    }

    /**
     * A filter counts as checked when its tick image is visible, so the view state is the only
     * record of the selection.
     */
    private boolean isChecked(ImageView imageView) {
        return imageView.getVisibility() == View.VISIBLE;
    }

}
