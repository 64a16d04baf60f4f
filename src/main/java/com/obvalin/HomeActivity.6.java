package com.obvalin;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    public AppManager appManager;
    private final String TAG = HomeActivity.class.getName();
    private ArrayList<Task> timeSortedTasksList;
    private ArrayList<Marker> markerList;
    private TasksAsListAdapter tasksAdapter;
    private Filters filters;
    private RecyclerView recyclerView;
    private ArrayList<Task> renderedTasks;
    private boolean isRefreshing;
    private FullDayTaskData fullDayTaskData;
    private BroadcastReceiver mMessageReceiver;
    private String currentDate;
    private int isMapStyleChanged;
    private String selectedDate;
    private ImageUtils imageUtils;
    private TextView tvSchedules;
    private Task currentTask;
    private TextView tvNotificationsCount;
    private View rlSlide;
    private Marker currentMarker;
    private View layoutCalender;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private FleetInfo fleetInfo;
    private ImageView imgNextTask;
    private ImageView imgPreviousTask;
    private ImageView ivCalendarOverlay;
    private View layoutSideMenu;
    private View layoutTravelSummary;
    private BottomSheetBehavior mBottomSheetBehavior;
    private int taskPosition;
    private TextView tvDate;
    private TextView tvDateTutorials;

    /**
     * Shows the calendar when it is hidden, hides it when it is visible.
     *
     * @param isCalendarVisible whether the calendar is currently shown
     */
    private void manageCalenderVisibility(boolean isCalendarVisible) {
        if (!isCalendarVisible) {
            // Tasks are rendered and fetched before the calendar animates in, so the content is
            // ready as it appears. The buttons and travel summary are hidden in onAnimationStart,
            // not after the animation.
            renderAndFetch();
            YoYo.with(Techniques.BounceInDown).duration(500).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    fabCurrentLocation.hide();
                    fabNavigation.hide();
                    layoutCalender.setVisibility(View.VISIBLE);
                    ivCalendarOverlay.setVisibility(View.VISIBLE);
                    layoutTravelSummary.setVisibility(View.GONE);
                    YoYo.with(Techniques.FadeIn).duration(550).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    AppManager.getInstance().logFirebaseEvent("open_calendar");
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(layoutCalender);
        } else {
            YoYo.with(Techniques.SlideOutUp).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The overlay fade starts with the slide-out, but both views are only set to
                    // GONE in onAnimationEnd. If they were hidden first, the slide-out would not
                    // be visible.
                    YoYo.with(Techniques.FadeOut).duration(350).playOn(ivCalendarOverlay);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    layoutCalender.setVisibility(View.GONE);
                    ivCalendarOverlay.setVisibility(View.GONE);
                    AppManager.getInstance().logFirebaseEvent("close_calendar");
                    // The navigation buttons come back only when the sheet is collapsed with a
                    // peek above 30 dp. A peek of exactly 30 dp is the reduced state set by the
                    // side menu, profile, tutorial and email actions.
                    if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED
                            && mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(HomeActivity.this, 30.0F)) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                    // When the sheet was left at the reduced 30 dp peek and no travel summary is
                    // shown, the slide handle is clicked in code to restore the sheet after the
                    // calendar closes.
                    if (mBottomSheetBehavior.getPeekHeight() == Utils.dpToPx(HomeActivity.this, 30.0F)
                            && layoutTravelSummary.getVisibility() == View.GONE) {
                        findViewById(R.id.rlSlide).performClick();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).playOn(layoutCalender);
        }
    }

    /**
     * The calendar is currently open, so passing true closes it, and then the tasks of the chosen
     * date load.
     */
    private void viewTasksForDate() {
        manageCalenderVisibility(true);
        loadTasksFor(selectedDate, false, false);
    }

    private void openTutorialsScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        closeSideMenu();
        startTutorial();
        AppManager.getInstance().logFirebaseEvent("hamburger_tutorial");
    }

    private void sendEmail(String emailAddress) {
        try {
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");
            String fleetId = fleetInfo.getFleet_id();
            Utils.openEmailApp(this, "Support Request [" + fleetId + "]", emailAddress,
                    "Agent ID: " + fleetId + "\nAndroid: " + Dependencies.getAppVersionName(this)
                            + "\nCurrent Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE
                            + "\n-------------------------------\n\nISSUE: ");
            // The sheet is lowered to 30 dp only if opening the email app did not throw. When it
            // throws, a snackbar reports that no app was found.
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        } catch (Exception e) {
            Utils.snackBar(this, getString(R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), 2);
        }
    }

    private void openProfileScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        AppManager.getInstance().logFirebaseEvent("hamburger_profile");
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.transitForResult(this, ProfileActivity.class, 530, bundle);
    }

    private void openSettingsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_settings");
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.transitForResult(this, SettingsActivity.class, 508, bundle);
    }

    private void openNotificationsScreen() {
        AppManager.getInstance().logFirebaseEvent("hamburger_notificatons");
        Transition.transitForResult(this, NotificationsActivity.class, 510, null);
        // The unread count is hidden as soon as the notifications screen opens, without waiting
        // for its result.
        tvNotificationsCount.setVisibility(View.GONE);
    }

    /**
     * Scrolls the task list to the current task position, updates the
     * previous/next arrows and selects the matching marker.
     *
     * @param moveCamera whether to move to the task when its marker is already selected
     */
    private void scrollTaskToPosition(boolean moveCamera) {
        Log.i("Position", "" + taskPosition);
        if (tasksAdapter == null || timeSortedTasksList == null) {
            return;
        }
        // A negative position is pulled up to 0 before the upper clamp, so the previous arrow
        // hides whenever the list starts at the first task. The arrows are only shown again while
        // the travel summary is hidden.
        if (taskPosition <= 0) {
            taskPosition = 0;
            imgPreviousTask.setVisibility(View.GONE);
        } else if (layoutTravelSummary.getVisibility() != View.VISIBLE) {
            imgPreviousTask.setVisibility(View.VISIBLE);
        }
        int itemCount = tasksAdapter.getItemCount();
        if (taskPosition >= itemCount) {
            taskPosition = itemCount - 1;
        }
        // Clamping past the end gives itemCount - 1, so with three tasks a position of 5 becomes 2
        // and the next arrow hides. If the adapter is empty, itemCount - 1 is -1 and the lookups
        // below throw, which the catch swallows.
        if (taskPosition >= itemCount - 1) {
            imgNextTask.setVisibility(View.GONE);
        } else if (layoutTravelSummary.getVisibility() != View.VISIBLE) {
            imgNextTask.setVisibility(View.VISIBLE);
        }
        try {
            recyclerView.smoothScrollToPosition(taskPosition);
            if (markerList == null) {
                return;
            }
            // markerList is indexed by the same position as the adapter rows. Any mismatch in
            // length or order selects the wrong marker or throws, and the throw is only logged.
            Marker marker = markerList.get(taskPosition);
            // Markers are told apart by title. A marker whose title differs from the selected one
            // goes through the normal click path. Otherwise the camera moves only when moveCamera
            // is set.
            if (marker != null && (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle()))) {
                onMarkerClick(marker);
            } else if (renderedTasks != null && moveCamera) {
                currentTask = renderedTasks.get(taskPosition);
                if (currentMarker != null) {
                    // The previous marker gets the icon of the task now at this position before
                    // currentMarker is replaced. The order matters because currentMarker still
                    // points at the old marker here.
                    currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                    currentMarker = marker;
                }
                moveToCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDateText(String date) {
        // A midnight time is appended so the date-only string can be parsed as a full timestamp
        // and shown as month and day.
        String dateText = DateUtils.getInstance().parseDateAs(date + " 00:00:00", "MMMM dd", Dependencies.getLocale(this));
        tvDate.setText(dateText);
        tvDateTutorials.setText(dateText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFleetStatus(appManager.getFleetStatus(this));
        appManager.registerTaskNotificationListener(this);
        // The receiver is registered on each resume for refresh_data broadcasts. It is not
        // unregistered in onPause here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("refresh_data"));
        // If the side menu is still open on return, the sheet keeps its reduced 30 dp peek.
        if (layoutSideMenu.getVisibility() == View.VISIBLE) {
            mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        }
        Log.e(TAG, HomeActivity.class.getName() + " :: onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.hideSoftKeyboard(this);
        Log.e(TAG, HomeActivity.class.getName() + " :: onPause");
    }

    /**
     * Called when a task event is received: event 1 opens the new task screen,
     * events 2, 4, 6 and 8 reload the tasks of the current date.
     */
    @Override
    public void onTaskStatusChanged(int eventMode, Bundle bundle) {

        // Event 1 opens the new-task screen, and events 2, 4, 6 and 8 reload the current date.
        // Every other mode does nothing.
        if (eventMode == 1) {
            appManager.showNewTaskActivity();
        } else if (eventMode == 2 || eventMode == 4
                || eventMode == 6 || eventMode == 8) {
            loadTasksFor(currentDate, false, false);
        }
    }

    private void compressAndSaveImageBitmap() {
        String filePath = imageUtils.compressImage();
        if (filePath == null) {
            Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }
        checkIdentity(filePath);

    }

    /**
     * Uploads the face image to verify the agent's identity. On success the
     * fleet status is switched on.
     *
     * @param filePath path of the compressed image
     */
    public void checkIdentity(String filePath) {
        if (filePath == null) {
            return;
        }
        Utils.hideSoftKeyboard(this);

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .addFile("fleet_image", new File(filePath))
                .build();
        RestClient.getApiInterface(this).authenticateFaceImage(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                Utils.snackBar(HomeActivity.this, getString(R.string.identity_success), 1);
                // The fleet status is switched on only after the face image is accepted by the
                // server.
                toggleFleetStatus(true);
            }

            @Override
            public void failure(APIError error) {
                // Status 203 turns face authentication off locally. Status 202 opens the admin
                // chat only when chat is enabled, after a 500 ms delay. Every other failure shows
                // its message.
                if (error.getStatusCode() == 203) {
                    fleetInfo.setFace_authentication(0);
                } else if (fleetInfo.isFuguChatEnable() && error.getStatusCode() == 202) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            chatWithAdminDiolog(error.getMessage() + getString(R.string.chat_admin));
                        }
                    }, 500);
                } else {
                    Utils.snackBar(HomeActivity.this, error.getMessage(), 0);
                }

            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, including the barcode scanner, which is
        // reached through the default branch.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 301:
                compressAndSaveImageBitmap();
                break;
            case 507: {
                // Request 507 changes the list in one of two ways. update_all_data makes a full
                // reload and returns at once, which also skips the face-authentication check at
                // the end. Otherwise the changed tasks are merged in place.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    boolean updateAllData = extras.getBoolean("update_all_data", false);
                    boolean isTaskStatusChanged = extras.getBoolean("is_task_status_changed", false);
                    boolean isTaskCompleted = extras.getBoolean("is_task_completed", false);
                    currentTask = extras.getParcelable("current_task");
                    if (updateAllData) {
                        loadTasksFor(selectedDate, false, false);
                        return;
                    }
                    if (extras.getBoolean("reload_tasks_list", false)) {
                        // Event mode 0 matches none of the branches in onTaskStatusChanged, so
                        // this call has no effect as shown.
                        onTaskStatusChanged(0, null);
                    }
                    updateTaskOffline(extras.<Task>getParcelableArrayList("parent_tasks_list"), isTaskStatusChanged, isTaskCompleted);
                }
                break;
            }
            case 508: {
                Bundle extras = data.getExtras();
                fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                AppManager.getInstance().setFleetInfo(fleetInfo);
                // If the settings screen returns no extras, extras is null and this call throws.
                isMapStyleChanged = extras.getInt("map_style_changed");
                closeSideMenu();
                break;
            }
            case 510:
            case 534:
            case 539:
                closeSideMenu();
                break;
            case 519: {
                boolean isRefresh = data.getExtras().getBoolean("reload_tasks_list", false);
                Log.i(TAG, "isRefresh ==" + isRefresh);
                closeSideMenu();
                // isRefreshing keeps a second reload from starting while one is already running. A
                // null date is passed to loadTasksFor here.
                if (isRefresh && !isRefreshing) {
                    isRefreshing = true;
                    loadTasksFor(null, false, false);
                }
                break;
            }
            case 529:
                manageScheduleVisibility(data.getExtras().getBoolean("is_view_scheduled", false));
                closeSideMenu();
                break;
            case 530:
                fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());
                Log.i(TAG, "OPEN_PROFILE_ACTIVITY ==" + fleetInfo.isFaceProfileImageAvailable());
                AppManager.getInstance().setFleetInfo(fleetInfo);
                break;
            default: {
                // barcode scanner result
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    closeSideMenu();
                    if (result.getContents() != null) {
                        assignTaskViaBarcode(result.getContents());
                    }
                }
                break;
            }
        }
        // This check runs after every successful result, so an agent who has face authentication
        // on but no profile image is prompted again each time a screen returns.
        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
            Log.i(TAG, "profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
            profileImageError();
        }
        if (fleetInfo != null) {
            Log.i(TAG, "after if profileImageError(); ==" + fleetInfo.isFaceProfileImageAvailable());
        }
    }

    private void assignTaskViaBarcode(String barcodeString) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("barcode", barcodeString)
                .build();
        RestClient.getApiInterface(this).scanTasks(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // The scan result message is shown with an option to scan again whether assignment
                // succeeded or failed.
                scanAnotherDialog(commonResponse.getMessage() + ". " + getString(R.string.another_code));
            }

            @Override
            public void failure(APIError error) {
                scanAnotherDialog(error.getMessage() + ". " + getString(R.string.another_code));
            }
        });
    }

    private void scanAnotherDialog(String message) {
        new OptionsDialog.Builder(this).message(message).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int requestId, Bundle bundle) {
                IntentIntegrator integrator = new IntentIntegrator(HomeActivity.this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class);
                integrator.initiateScan();
            }

            @Override
            public void performNegativeAction(int requestId, Bundle bundle) {

            }
        }).build().show();
    }

    private void manageScheduleVisibility(boolean isViewScheduled) {
        if (isViewScheduled) {
            tvSchedules.setVisibility(View.VISIBLE);
        } else {
            tvSchedules.setVisibility(View.GONE);
        }
    }

    public void updateTaskOffline(ArrayList<Task> modifiedTasks, boolean isBackedUp, boolean isTaskCompleted) {
        if (modifiedTasks == null || timeSortedTasksList == null) {
            return;
        }
        boolean areConnected = false;
        // if task is completed then un GroupedTasks
        if (isTaskCompleted && getFleetInfo() != null && getFleetInfo().isActiveTask()) {
            modifiedTasks = updateCompletedTask(modifiedTasks);
        }
        for (Task task : modifiedTasks) {
            for (int j = 0; j < timeSortedTasksList.size(); j++) {
                Task lastTask = timeSortedTasksList.get(j);
                // Job ids are compared through Utils.assign, so ids that map to equal strings
                // replace one another. Only the first match in the sorted list is replaced for
                // each modified task.
                if (Utils.assign(task.getJob_id()).equals(Utils.assign(lastTask.getJob_id()))) {
                    timeSortedTasksList.set(j, task);
                    Log.e(TAG, "Last Task :: " + lastTask.getJob_id());
                    break;
                }
            }
        }
        if (getFleetInfo() != null) {
            if (getFleetInfo().isActiveTask()) {
                removeCompletedTasks();
            }
            if (getFleetInfo().isOnDemand()) {
                updateOnDemandTasks();
            }
        }
        renderUI(timeSortedTasksList);
        if (filters != null && isBackedUp) {
            if ((filters.getKeyword() != null && !filters.getKeyword().isEmpty()) || (filters.getTaskStatusList() != null && !filters.getTaskStatusList().isEmpty())) {
                // areConnected is always false here. The search runs again only when the change
                // came from a backed-up update and a keyword, status filter or selected template
                // is active.
                performSearch(filters.getKeyword(), areConnected);
            } else if (filters.getTemplateList() != null && !filters.getTemplateList().isEmpty()) {
                for (Template form : filters.getTemplateList()) {
                    if (form.getIsSelected() == 1) {
                        performSearch(filters.getKeyword(), areConnected);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Completed tasks are left out of a working copy, and the remaining tasks are given first,
     * last or only link status. For example, with A, B done, C, D, the tasks A, C and D become
     * first, middle and last. A middle task keeps its old status. The copies hold the same
     * objects, so the write-back loop stores each task back into its own slot.
     */
    private ArrayList<Task> updateCompletedTask(ArrayList<Task> timeTasks) {
        ArrayList<Task> completedTasks = new ArrayList<>();
        completedTasks.addAll(timeTasks);
        ArrayList<Task> completedTaskList = new ArrayList<>();
        for (Task task : timeTasks) {
            if (task.isCompleted()) {
                completedTaskList.add(task);
            }
        }
        // When nothing is completed, the list is returned unchanged.
        if (completedTaskList.size() > 0) {
            // complete tasks remove from task list
            completedTasks.removeAll(completedTaskList);
            // linked line status of the remaining tasks
            for (int i = 0; i < completedTasks.size(); i++) {
                Task task = completedTasks.get(i);
                if (completedTasks.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else if (i == 0) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                } else if (i == completedTasks.size() - 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                }
            }
            // actual list
            for (Task task : timeTasks) {
                for (Task updateTask : completedTasks) {
                    if (updateTask.getJob_id().equals(task.getJob_id())) {
                        timeTasks.set(timeTasks.indexOf(task), updateTask);
                        break;
                    }
                }
            }
        }
        return timeTasks;
    }

    private void stackDownCompletedTasksIn(ArrayList<Task> timeTasks) {
        // stack down the completed tasks
        ArrayList<Task> completedTasks = new ArrayList<>();
        for (Task task : timeTasks) {
            if (task.isCompleted()) {
                completedTasks.add(task);
            }
        }

        // removeAll relies on Task.equals and then appends the completed tasks in their original
        // order. For example, A, B done, C becomes A, C, B.
        timeTasks.removeAll(completedTasks);
        timeTasks.addAll(completedTasks);
    }

    /**
     * This returns an empty list when no day data is loaded. A routed task collects every route
     * group that contains it. Any other task stops at the first group of getData that contains it.
     * Job ids are compared ignoring case.
     */
    public ArrayList<Task> getParentTaskList(Task task) {
        ArrayList<Task> taskList = new ArrayList<>();
        if (fullDayTaskData == null) {
            return taskList;
        }

        /*
         check if it is a routed task and routed task id is present or not then find parent task list from routed tasks
         */
        if (task.isRoutedTask() && fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty()) {
            try {
                // Errors from malformed route groups are only logged, so the list may be partly
                // filled.
                for (int i = 0; i < fullDayTaskData.getRouted_tasks().size(); i++) {
                    List<Task> tasksList = fullDayTaskData.getRouted_tasks().get(i);
                    for (Task parentTask : tasksList) {
                        if (parentTask.getJob_id().equalsIgnoreCase(task.getJob_id())) {
                            taskList.addAll(tasksList);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (List<Task> tasksList : fullDayTaskData.getData()) {
                for (Task parentTask : tasksList) {
                    if (parentTask.getJob_id().equalsIgnoreCase(task.getJob_id())) {
                        taskList.addAll(tasksList);
                        break;
                    }
                }
                if (!taskList.isEmpty()) {
                    break;
                }
            }
        }
        return taskList;
    }

}
