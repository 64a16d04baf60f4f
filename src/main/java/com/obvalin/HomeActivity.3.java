package com.obvalin;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.fugu.FuguConfig;
import com.fugu.UnreadCount;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.listener.OnSwipeTouchListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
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
import java.util.ArrayList;

/*
 * Handles task assigned to agent, renders on ui manages the task.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private final String TAG = HomeActivity.class.getName();

    public AppManager appManager;

    private BottomSheetBehavior mBottomSheetBehavior;

    private FrameLayout frameBottomSheet, frameNoTask;

    private ShimmerFrameLayout shimmerFrameLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SwipeRefreshLayout swipeRefreshNoTask;

    private ProgressBar progressBar;

    private ImageView imgSlide;

    private Button buttonNewOrder;

    private NewTaskData newTaskData;

    private ImageView imgPreviousTask, imgNextTask;

    private RelativeLayout llFilter;

    private View rlSlide;

    /**
     * This holds the filters data that the user has selected from screen.
     */
    private Filters filters;

    /**
     * Get tasks of agent for selected date.
     */
    private FullDayTaskData fullDayTaskData;

    /**
     * Variable is used to hold date for which tasks are fetched.
     */
    private String currentDate;

    private boolean isRefreshing, isPullToRefreshing;

    private GoogleMap googleMap;

    private ArrayList<Task> timeSortedTasksList;

    private ArrayList<Task> renderedTasks;

    private ArrayList<String> polylines;

    private TasksAsListAdapter tasksAdapter;

    private RecyclerView recyclerView;

    private View layoutMapView;

    private Task currentTask;

    private Marker currentMarker;

    private int taskPosition;

    private  TextView  tvFuguChatCount;

    private void updateFuguCount(){
        try {
            FuguConfig.getInstance().setCallbacListener(new UnreadCount() {
                @Override
                public void count(final int count) {
                    Log.e(TAG,"Count :: "+count);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvFuguChatCount.setText(String.valueOf(count));
                            tvFuguChatCount.setVisibility(count > 0?View.VISIBLE:View.GONE);
                        }
                    });
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void profileImageError() {
        new OptionsDialog.Builder(this)
                .message(getString(R.string.profile_image_error_1) + "\n"
                        + getString(R.string.profile_image_error_2))
                .positiveButton(getString(R.string.proceed))
                .negativeButton(getString(R.string.cancel))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        openProfileScreen();
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {

                    }
                }).build().show();
    }

    public void chatWithAdminDiolog(String message) {
        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(getString(R.string.start_chat))
                .negativeButton(getString(R.string.cancel))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30));
                        FuguConfig.getInstance().showConversations(HomeActivity.this,getString(R.string.support));
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {

                    }
                }).build().show();
    }

    private FloatingActionButton fabNavigation;

    private FloatingActionButton fabCurrentLocation;

    private RelativeLayout rlTutorialParent;

    private CoordinatorLayout.LayoutParams fabParams, locationFabParams;

    private ImageView imgTutorialMenuArrow, imgTutorialCalenderArrow, imgTutorialFilterArrow,
            imgTutorialSlideArrow, imgTutorialTaskArrow, imgTutorialNewTaskArrow;

    private TextView tvTutorialsNext;

    private int tutorialSwitch = 0;

    public void stopTutorialTouchListener() {
        rlTutorialParent.setOnTouchListener(null);
        tvTutorialsNext.setOnClickListener(null);
    }

    public void startTutorialTouchListener() {
        tvTutorialsNext.setOnClickListener(this);
        rlTutorialParent.setOnTouchListener(new OnSwipeTouchListener(HomeActivity.this) {
            @Override
            public void onSwipeLeft() {
                swipeLeftTutorials();
                super.onSwipeLeft();
            }

            @Override
            public void onSwipeRight() {
                swipeRightTutorials();
                super.onSwipeRight();
            }

            @Override
            public void onClick() {
                if (tutorialSwitch == 5) {
                    skipTutorial();
                } else {
                    swipeRightTutorials();
                }
                super.onClick();
            }
        });
    }

    private void setTutorialImageAnimation() {
        Animation mAnimation = new TranslateAnimation(0f, 0f, 0f, 10f);
        mAnimation.setDuration(500);
        mAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        mAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        imgTutorialMenuArrow.setAnimation(mAnimation);
        imgTutorialCalenderArrow.setAnimation(mAnimation);
        imgTutorialFilterArrow.setAnimation(mAnimation);
        imgTutorialSlideArrow.setAnimation(mAnimation);
        imgTutorialTaskArrow.setAnimation(mAnimation);
        imgTutorialNewTaskArrow.setAnimation(mAnimation);
    }

    private void clearTutorialImageAnimation() {
        imgTutorialMenuArrow.clearAnimation();
        imgTutorialCalenderArrow.clearAnimation();
        imgTutorialFilterArrow.clearAnimation();
        imgTutorialSlideArrow.clearAnimation();
        imgTutorialTaskArrow.clearAnimation();
        imgTutorialNewTaskArrow.clearAnimation();
    }

    // This portion can be used for calendar view of home activity.
    // ---------------------------------------------------------------------------------------------
    private DateUtils dateUtils;

    // calendar layout showing the month
    private View layoutCalender;

    private View layoutSideMenu;

    private View layoutTravelSummary;

    // text view to show selected month and year
    private TextView tvMonthYear;

    // gridview for showing the calendar like ui
    private MyGridView gvCalendar;

    private ProgressBar pbLoadingCalendar;

    private void initCalendar() {
        dateUtils = DateUtils.getInstance();

        tvMonthYear = (TextView) findViewById(R.id.tvMonthYear);
        pbLoadingCalendar = (ProgressBar) findViewById(R.id.pbLoadingCalendar);
        gvCalendar = (MyGridView) findViewById(R.id.gvCalendar);

        findViewById(R.id.btnPrevious).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        tvMonthYear.setOnClickListener(this);

        Dependencies.getLocale(this);
        LinearLayout llWeekDays = (LinearLayout) findViewById(R.id.llWeekDays);

        renderCurrentMonth();
    }
    // ---------------------------------------------------------------------------------------------

    /**
     * Update the UI for bottom to transition to full screen or bring it back to normal peek height.
     *
     * @param state Any one of current bottom sheet from Listener and public api.
     */
    private void setUI(int state) {
        switch (state) {
            case BottomSheetBehavior.STATE_COLLAPSED:
                imgSlide.setRotationX(0);
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                imgSlide.setRotationX(180);
                layoutMapView.setVisibility(View.VISIBLE);
                if (buttonNewOrder.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
                    fabNavigation.setLayoutParams(fabParams);

                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
                    fabCurrentLocation.setLayoutParams(locationFabParams);

                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 110));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 132));
                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 170));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);

                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 160));
                }

                break;
            default:
                break;
        }
    }

    private void changeRecyclerViewHeight(int state) {
        /**
         * Recycler view layout params.
         */
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();

        /**
         * Swipe layout margins.
         */
        ViewGroup.MarginLayoutParams swipeLayoutParams = (ViewGroup.MarginLayoutParams) swipeRefreshLayout
                .getLayoutParams();

        switch (state) {
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_EXPANDED:
                /**
                 * Hide summary while the bottom sheet is dragged or expanded.
                 */
                layoutTravelSummary.setVisibility(View.GONE);
                if (layoutSideMenu.getVisibility() == View.VISIBLE) {
                    closeSideMenu();
                }
                if (buttonNewOrder.getVisibility() == View.VISIBLE) {
                    swipeLayoutParams.setMargins(0, 0, 0, Utils.dpToPx(this, 70));
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    swipeLayoutParams.setMargins(0, 0, 0, 0);
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                recyclerView.setLayoutParams(layoutParams);
                swipeRefreshLayout.setLayoutParams(swipeLayoutParams);
                fabNavigation.hide();
                fabCurrentLocation.hide();
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                if (buttonNewOrder.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 110));
                } else {
                    fabParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 132));
                    locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 170));
                    fabNavigation.setLayoutParams(fabParams);
                    fabCurrentLocation.setLayoutParams(locationFabParams);
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 160));
                }

                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                /**
                 * Reduce recycler view to a single row and bring back the map controls.
                 */
                if (mBottomSheetBehavior.getPeekHeight() > Utils.dpToPx(this, 30)
                        && layoutSideMenu.getVisibility() == View.GONE) {
                    layoutParams.height = Utils.dpToPx(this, 70);
                    recyclerView.setLayoutParams(layoutParams);
                    taskPosition = 0;
                    scrollTaskToPosition(false);
                    if (tasksAdapter != null && tasksAdapter.getItemCount() > 1) {
                        if (layoutTravelSummary.getVisibility() != View.VISIBLE) {
                            imgNextTask.setVisibility(View.VISIBLE);
                        }
                    }
                    if (frameNoTask.getVisibility() != View.VISIBLE && layoutTravelSummary.getVisibility() != View.VISIBLE) {
                        fabNavigation.show();
                        fabCurrentLocation.show();
                    }
                    swipeLayoutParams.setMargins(0, 0, 0, 0);
                    swipeRefreshLayout.setLayoutParams(swipeLayoutParams);
                }

                // Hide the fab if the summary view is opened
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
                    fabNavigation.hide();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (layoutSideMenu.getVisibility() == View.VISIBLE) {
            closeSideMenu();
        } else if (layoutCalender.getVisibility() == View.VISIBLE) {
            manageCalenderVisibility(true);
        } else if (llFilter.getVisibility() == View.VISIBLE) {
            showFiltersLayout(false);
        } else if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
            rlSlide.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        if (this.googleMap != null) {
            if (checkLocationPermissions()) {
                try {
                    this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            setMapView();

            final LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            this.googleMap.getUiSettings().setCompassEnabled(false);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            if (ActivityCompat
                    .checkSelfPermission(HomeActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat
                    .checkSelfPermission(HomeActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMarkerClickListener(this);

            if (AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)) {
                this.googleMap.setTrafficEnabled(true);
            } else {
                this.googleMap.setTrafficEnabled(false);
            }

            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latLng).zoom(13).tilt(41.25f).build()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (currentMarker != null) {
            currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
        }

        String jobIdFromMarker = marker.getTitle();

        if (renderedTasks == null) {
            return false;
        }

        int position = 0;
        Task temp;
        for (int i = 0; i < renderedTasks.size(); i++) {
            temp = renderedTasks.get(i);
            if (temp.getJob_id().equals(jobIdFromMarker)) {
                currentTask = temp;
                position = i;
                break;
            }
        }

        currentMarker = marker;
        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));

        if (position != taskPosition) {
            taskPosition = position;
            scrollTaskToPosition(false);
        }


        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLng(currentMarker.getPosition()));
        }

        return true;
    }

    /**
     * Removes the completed tasks from the time sorted task list.
     */
    private void removeCompletedTasks() {
        ArrayList<Task> temp = new ArrayList<>();
        for (Task task : timeSortedTasksList) {
            if (task.isCompleted()) {
                /*
                 * Temporarily store complete tasks to remove them.
                 */
                temp.add(task);
            }
        }
        if (temp.size() > 0) {
            timeSortedTasksList.removeAll(temp);
        }
    }

    /**
     * Check if required permissions are granted or not.
     *
     * @return True {@code if granted} else false.
     */
    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        return AppManager.getInstance().askUserToGrantPermission(this, permissions,
                getString(R.string.please_grant_permission_location_text), 1);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Call APIs for task for required Date
     *
     * @param date                   date to get all tasks for, format YYYY-MM-DD, if it is null then today's date is used.
     * @param isBackGroundCall       weather is not to show progress bar
     * @param isNewTaskCountRequired weather to call activity to show new tasks activity
     */
    public void loadTasksFor(String date, final boolean isBackGroundCall, final boolean isNewTaskCountRequired) {
        // if date is null then today's date is assigned
        currentDate = date == null ? DateUtils.getInstance().getTodaysDate().split(" ")[0] : date;

        setDateText(currentDate);

        if (checkCachingStatus()) {
            isRefreshing = false;
            ProgressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshNoTask.setRefreshing(false);
            return;
        }

        if (!isBackGroundCall) {
            frameBottomSheet.setVisibility(View.VISIBLE);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            frameNoTask.setVisibility(View.GONE);
            buttonNewOrder.setEnabled(false);
        }

        // if tasks are already present for selected date then shimmer frame layout
        // will not shown, just progressbar for loading new tasks

        if (timeSortedTasksList != null && timeSortedTasksList.size() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (!isBackGroundCall) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmerAnimation();
            recyclerView.setVisibility(View.GONE);
        }

        if (isPullToRefreshing) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", currentDate)
                .add("version", "v2").build();

        RestClient.getApiInterface(this).viewTaskForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        try {
                            isRefreshing = false;

                            fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                            newTaskData.setNewTasks(fullDayTaskData.getNewTasks());
                            appManager.setGlobalNewTaskData(newTaskData);

                            polylines = fullDayTaskData.getPolylines();

                            setTaskLinkStatus();

                            if (fullDayTaskData.getNewTaskCount() > 0) {
                                if (isNewTaskCountRequired) {
                                    buttonNewOrder.performClick();
                                }
                                String newOrderText;
                                if (fullDayTaskData.getNewTaskCount() == 1) {
                                    newOrderText = getAppManager().isEnglishLanguage(HomeActivity.this) ? getString(R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this)
                                            : getString(R.string.one_new_task_text);
                                } else {
                                    String map;

                                    map = getAppManager().isEnglishLanguage(HomeActivity.this) ? getString(R.string.new_text).toUpperCase() + " " + getAppManager().callTaskas(HomeActivity.this) + getString(R.string.s_word)
                                            : getString(R.string.new_tasks);
                                    newOrderText = fullDayTaskData.getNewTaskCount() + " " + map;
                                }
                                buttonNewOrder.setText(newOrderText);
                                buttonNewOrder.setEnabled(true);
                                buttonNewOrder.setVisibility(View.VISIBLE);

                            } else {
                                buttonNewOrder.setVisibility(View.GONE);
                            }

                            RealmOperations.saveTaskInDb(HomeActivity.this, timeSortedTasksList, currentDate);

                            appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));

                            if (filters != null) {
                                if (filters.getKeyword() != null) {
                                    // a search keyword is set, so perform filtering
                                    performSearch(filters.getKeyword(), true);
                                } else {
                                    renderUI(timeSortedTasksList);
                                }
                            } else {
                                renderUI(timeSortedTasksList);
                            }

                            if (getFleetInfo().isOnDemand()) {
                                updateOnDemandTasks();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            renderUI(null);
                            Utils.snackBar(HomeActivity.this, getString(R.string.failed_to_parse_response),
                                    getWindow().getDecorView().findViewById(android.R.id.content),
                                    0);
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshNoTask.setRefreshing(false);
                    }

                    @Override
                    public void failure(APIError error) {
                        isRefreshing = false;
                        AppManager.getInstance().setGlobalNewTaskData(null);
                        if (AppManager.getInstance().isCachingRequired(HomeActivity.this, error.getStatusCode())) {
                            showSavedTask(currentDate);
                        } else {
                            if (Codes.StatusCode.get(error.getStatusCode()) != Codes.StatusCode.SHOW_ERROR_MESSAGE) {
                                Utils.snackBar(HomeActivity.this, error.getMessage(), 0);
                            }
                            timeSortedTasksList = null;
                            fullDayTaskData = null;
                            renderUI(null);
                        }
                        buttonNewOrder.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshNoTask.setRefreshing(false);
                    }
                });
    }
}
