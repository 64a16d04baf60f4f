package com.obvalin;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.fugu.CaptureUserData;
import com.fugu.FuguColorConfig;
import com.fugu.FuguConfig;
import com.fugu.FuguNotificationConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.DynamicSideMenuView;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.DynamicMenuOptions;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTaskData;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.util.Locale;

/**
 * Home screen: tasks for a chosen date in a bottom sheet over a Google map, with a filter panel, a
 * side menu, a calendar, a tutorial overlay and the fleet on/off switch. It handles marker taps,
 * view clicks and task notification dialog callbacks itself.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private String currentDate;
    private String selectedDate;
    public AppManager appManager;
    private View layoutMapView;
    private NewTaskData newTaskData;
    private boolean isRefreshing;
    private boolean isPullToRefreshing;
    private BottomSheetBehavior mBottomSheetBehavior;
    private ImageView imgBurgerButton, imgFilterIcon, imgNextTask, imgPreviousTask, imgSlide, imgTutorialMenu, imgTutorialFilter, imgTutorialMenuArrow,
            imgTutorialTaskArrow, imgTutorialNewTaskArrow, imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialFilterArrow, imgTickAssign, imgTickAccepted,
            imgTickStarted, imgTickArrived, imgTickSuccessful, imgTickFailed, imgTickDeclined, imgTickCancelled, imgSortingTime, imgTickDistance, imgDot, imgSunFace;
    private LinearLayout llIndicators, llTemplateBar, llTutorialSlide, llTemplateParent;
    private RelativeLayout rlBottomTutorial, rlTutorialParent, rlTask, rlStatusArrow,
            rlSortingArrow, rlTemplateArrow, rlClearKeyword, rlClearStatus, rlClearSorting,
            rlClearTemplate, llFilter;
    private TextView tvTutorialCalender, tvDate, tvTutorialFilter, tvTutorialMenu, tvTutorialTaskDetail, tvTutorialsNext,
            tvHours, tvMilesCovered, tvTasks, tvOnlineStatus, tvNotificationsCount, tvSchedules, tvTaskTimeAndType, tvTaskAddress,
            tvTaskStatus, tvSortingTime, tvSortingDistance, tvMonthYear, tvNoTaskMessage, tvPendingTasksValue,
            tvTotalTasksValue, tvTutorialSwipe, tvTutorialNewTask, tvDateTutorials, tvFilterAssigned,
            tvFilterAccepted, tvFilterStarted, tvFilterArrived, tvFilterSuccessful, tvFilterFailed,
            tvFilterDeclined, tvFilterCancelled, tvAssignedCount, tvAcceptedCount, tvStartedCount,
            tvArrivedCount, tvSuccessfulCount, tvFailedCount, tvDeclinedCount, tvCancelledCount,
            tvDistanceLabel, tvAllClear, tvFuguChatCount;
    private EditText etSearch;
    private ProgressBar progressBar, pbTravelSummary;
    private View vVerticalSeparator, rlSlide, vStatus, vSorting, vTopColor, layoutSideMenu;
    private RecyclerView recyclerView;
    private Button buttonNewOrder, btnApplyFilter, btnTutorialNewOrder;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private int isMapStyleChanged;
    private ImageView ivCalendarOverlay;
    private ShimmerFrameLayout shimmerFrameLayout;
    private View layoutCalender, layoutTravelSummary;
    private CoordinatorLayout.LayoutParams fabParams, locationFabParams;
    private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshNoTask;
    private ScrollView svFilter;
    private FleetInfo fleetInfo;
    private Filters filters;
    private ImageUtils imageUtils;
    private SwitchCompat vFleetStatus;
    private FrameLayout frameBottomSheet, frameNoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appManager = getAppManager();
        isMapStyleChanged = 0;
        imageUtils = new ImageUtils(this);
        // Saved state comes first so a recreated activity keeps its fleet. On a fresh start the
        // launch intent extras are used instead.
        try {
            Bundle bundle = savedInstanceState;
            if (savedInstanceState == null) {
                bundle = getIntent().getExtras();
            }
            // If there is neither saved state nor extras, bundle is null and this throws. The
            // catch then falls back to the fleet held by AppManager, which can itself be null, so
            // every later use of fleetInfo is null-checked.
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            appManager.setFleetInfo(fleetInfo);
        } catch (Exception e) {
            fleetInfo = appManager.getFleetInfo();
        }
        // currentDate is only restored from saved state. On a fresh start it stays null when it is
        // passed to loadTasksFor below.
        if (savedInstanceState != null) {
            //Restore the fragment's state here
            currentDate = savedInstanceState.getString("current_date");
        }
        layoutTravelSummary = findViewById(R.id.layout_travel_summary);
        tvTasks = (TextView) findViewById(R.id.tvTasks);
        TextView tvTasksCompleted = (TextView) findViewById(R.id.tvTasksCompleted);
        // For English the label is built from the account's own word for a task plus the plural
        // suffix. For other languages a fixed translated string is used, because suffixing does
        // not work across languages. The same pattern repeats for the labels below.
        String taskCompleted = appManager.isEnglishLanguage(this) ? getAppManager().callTaskas(HomeActivity.this) + getString(R.string.s_word) + " " + getString(R.string.completed) : getString(R.string.task_completed);
        tvTasksCompleted.setText(taskCompleted);
        tvMilesCovered = (TextView) findViewById(R.id.tvDistanceCovered);
        tvHours = (TextView) findViewById(R.id.tvHours);
        vTopColor = findViewById(R.id.vTopColor);
        LinearLayout llDynamicMenuOptions = (LinearLayout) findViewById(R.id.llDynamicMenuOptions);
        TextView tvTasksLabel = (TextView) findViewById(R.id.tvTasksLabel);
        swipeRefreshNoTask = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshNoTask);
        String tasks = appManager.isEnglishLanguage(this) ? getAppManager().callTaskas(HomeActivity.this) + getString(R.string.s_word) : getString(R.string.tasks);
        tvTasksLabel.setText(tasks);
        tvTaskTimeAndType = (TextView) findViewById(R.id.tvTimeAndType);
        tvTaskAddress = (TextView) findViewById(R.id.tvAddress);
        TextView tvFuguChat = (TextView) findViewById(R.id.tvFuguChat);
        tvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
        Button btnTravelSummary = (Button) findViewById(R.id.btnTravelSummary);
        tvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
        vVerticalSeparator = (View) findViewById(R.id.vSeparator);
        imgDot = (ImageView) findViewById(R.id.imgDot);
        tvTutorialNewTask = (TextView) findViewById(R.id.tvTutorialNewTask);
        String tutorialNewTaskText = getAppManager().isEnglishLanguage(this) ? getString(R.string.you_can_get_your) + "\n" + getString(R.string.new_text) + " "
                + getAppManager().callTaskas(HomeActivity.this).toLowerCase(new Locale(appManager.getLanguage(HomeActivity.this)))
                + " " + getString(R.string.from_here) : getString(R.string.tutorial_new_task);
        tvTutorialNewTask.setText(tutorialNewTaskText);
        rlBottomTutorial = (RelativeLayout) findViewById(R.id.rlBottomTutorial);
        imgTutorialNewTaskArrow = (ImageView) findViewById(R.id.imgTutorialNewTaskArrow);
        btnTutorialNewOrder = (Button) findViewById(R.id.btnTutorialNewOrder);
        String oneNewOrderText = getAppManager().isEnglishLanguage(this) ? getString(R.string.one_new) + " " + getAppManager().callTaskas(HomeActivity.this)
                : getString(R.string.one_new_task_text);
        btnTutorialNewOrder.setText(oneNewOrderText);
        llTutorialSlide = (LinearLayout) findViewById(R.id.llTutorialSlide);
        rlTask = (RelativeLayout) findViewById(R.id.rlTask);
        rlTutorialParent = (RelativeLayout) findViewById(R.id.rlTutorialsParent);
        imgTutorialMenu = (ImageView) findViewById(R.id.imgTutorialMenu);
        imgTutorialFilter = (ImageView) findViewById(R.id.imgTutorialFilter);
        llIndicators = (LinearLayout) findViewById(R.id.llIndicators);
        TextView tvTutorialSkip = (TextView) findViewById(R.id.tvTutorialSkip);
        imgTutorialMenuArrow = (ImageView) findViewById(R.id.imgTutorialMenuArrow);
        imgTutorialTaskArrow = (ImageView) findViewById(R.id.imgTutorialTaskArrow);
        imgTutorialFilterArrow = (ImageView) findViewById(R.id.imgTutorialFilterArrow);
        imgTutorialCalenderArrow = (ImageView) findViewById(R.id.imgTutorialCalendarArrow);
        imgTutorialSlideArrow = (ImageView) findViewById(R.id.imgTutorialSlideArrow);
        tvTutorialCalender = (TextView) findViewById(R.id.tvTutorialCalender);
        tvTutorialFilter = (TextView) findViewById(R.id.tvTutorialFilter);
        if (ViewUtils.isRTL(this)) {
            imgTutorialFilterArrow.setImageResource(R.mipmap.left_arrow_tutorial);
            imgTutorialMenuArrow.setImageResource(R.mipmap.right_arrow);
        }
        String tutorialFilterText = getAppManager().isEnglishLanguage(this) ? getString(R.string.you_can_filter_your) + " " + getAppManager().
                callTaskas(HomeActivity.this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(HomeActivity.this))) +
                getString(R.string.s_word) + " " + getString(R.string.from_here) : getString(R.string.tutorial_message_filter);
        tvTutorialFilter.setText(tutorialFilterText);
        tvTutorialSwipe = (TextView) findViewById(R.id.tvTutorialSwipe);
        String tutorialSwipeText = getAppManager().isEnglishLanguage(this) ? getString(R.string.you_can_swipe_down_the) + " " + getAppManager()
                .callTaskas(HomeActivity.this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(HomeActivity.this))) + getString(R.string.s_word)
                + " " + getString(R.string.lists_from_here_to_see_a_bigger_map) : getString(R.string.tutorial_message_swipe_down);
        tvTutorialSwipe.setText(tutorialSwipeText);
        tvTutorialMenu = (TextView) findViewById(R.id.tvTutorialMenu);
        tvTutorialTaskDetail = (TextView) findViewById(R.id.tvTutorialTaskDetail);
        String tutorialTaskDetailText = getAppManager().isEnglishLanguage(this) ? getString(R.string.to_see_the_details_of_a) + " "
                + getAppManager().callTaskas(HomeActivity.this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(HomeActivity.this))) + "," + "\n" + getString(R.string.simply_tap_on_it) : getString(R.string.tutorial_Task_details);
        tvTutorialTaskDetail.setText(tutorialTaskDetailText);
        imgBurgerButton = (ImageView) findViewById(R.id.imgBurgerButton);
        layoutSideMenu = findViewById(R.id.layout_side_menu);
        tvOnlineStatus = (TextView) findViewById(R.id.tvOnlineStatus);
        tvNotificationsCount = (TextView) findViewById(R.id.tvNotificationsCount);
        tvSchedules = (TextView) findViewById(R.id.tvSchedules);
        tvTutorialsNext = (TextView) findViewById(R.id.tvTutorialsNext);
        LinearLayout llHistory = (LinearLayout) findViewById(R.id.llHistory);
        // History is offered only when the fleet has an active task. A missing fleet also hides
        // it.
        llHistory.setVisibility(fleetInfo != null && fleetInfo.isActiveTask() ? View.VISIBLE : View.GONE);
        layoutMapView = findViewById(R.id.layout_map_view);
        frameNoTask = (FrameLayout) findViewById(R.id.frameNoTask);
        imgSunFace = (ImageView) findViewById(R.id.imgSunFace);
        tvAllClear = (TextView) findViewById(R.id.tvAllClear);
        tvNoTaskMessage = (TextView) findViewById(R.id.tvNoTaskMessage);
        tvNoTaskMessage.setText(getAppManager().isEnglishLanguage(this) ? getString(R.string.looks_like_you_have_no)
                + " " + getAppManager().callTaskas(HomeActivity.this).toLowerCase() + getString(R.string.s_word).toLowerCase() +
                " " + getString(R.string.for_this_day) : getString(R.string.no_task_message));
        pbTravelSummary = (ProgressBar) findViewById(R.id.pbtravelSummary);
        TextView tvFilterTaskBy = (TextView) findViewById(R.id.tvFilterTaskBy);
        tvFilterTaskBy.setText(getAppManager().isEnglishLanguage(this) ? getString(R.string.filter_text) + " " + getAppManager().callTaskas(HomeActivity.this).toUpperCase() + " " + getString(R.string.by_text) : getString(R.string.filter_task_by));
        manageNotificationBadge();
        TextView tvSettings = (TextView) findViewById(R.id.tvSettings);
        // White-label builds show the app name as text in place of the bundled logo.
        if (Config.isWhiteLabel) {
            ((ImageView) findViewById(R.id.imgInAppLogo)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tvAppName)).setVisibility(View.VISIBLE);
        }
        TextView tvTutorialSideMenu = (TextView) findViewById(R.id.tvTutorialSideMenu);
        TextView tvSupport = (TextView) findViewById(R.id.tvSupport);
        LinearLayout llEarnings = (LinearLayout) findViewById(R.id.llEarnings);
        RelativeLayout llFuguChat = (RelativeLayout) findViewById(R.id.llFuguChat);
        Button btnCreateTaskSideMenu = (Button) findViewById(R.id.btnCreateTaskSideMenu);
        String createTaskText = getAppManager().isEnglishLanguage(this) ? getString(R.string.create_task) + " " + getAppManager().
                callTaskas(HomeActivity.this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(HomeActivity.this))) : getString(R.string.create_task_text);
        btnCreateTaskSideMenu.setText(createTaskText);
        Button btnScanTasks = (Button) findViewById(R.id.btnScanTasks);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (fleetInfo != null) {
            manageScheduleVisibility(fleetInfo.isViewSchedule());
        }
        if (fleetInfo != null && fleetInfo.isCreateTaskEnable()) {
            btnCreateTaskSideMenu.setVisibility(View.VISIBLE);
        }
        if (fleetInfo != null && fleetInfo.isScanTaskEnable()) {
            btnScanTasks.setVisibility(View.VISIBLE);
        }
        if (fleetInfo != null && fleetInfo.isEarningsEnable()) {
            llEarnings.setVisibility(View.VISIBLE);
        }
        if (fleetInfo != null && fleetInfo.isFuguChatEnable()) {
            llFuguChat.setVisibility(View.VISIBLE);
            tvFuguChat.setText(getString(R.string.chat_with_us));
            FuguNotificationConfig.updateFcmRegistrationToken(Dependencies.getDeviceToken(this));
            CaptureUserData captureUserData = new CaptureUserData.Builder()
                    .userUniqueKey("driver" + Utils.toInt(fleetInfo.getFleet_id()))   //Enter unique user id
                    .fullName(fleetInfo.getName())                        //Enter full name
                    .email(fleetInfo.getEmail())                         //Enter email
                    .phoneNumber(fleetInfo.getPhone())                 //Enter phone number
                    .latitude(LocationUtils.LATITUDE)                           //Enter latitude
                    .longitude(LocationUtils.LONGITUDE)                            //Enter longitude
                    .build();
            Log.i("user_id", "==" + fleetInfo.getUser_id());
            // The return value is not used here.
            Config.isRelease();
            // The push token is registered before init, and pushes are handled after init, so the
            // chat SDK has both the token and its config before it processes a pending
            // notification bundle.
            FuguConfig.initReseller(fleetInfo.getFugu_token(), fleetInfo.getUser_id(), 1, this, "live", captureUserData, "com.driver.dataplus.provider", true);
            FuguNotificationConfig.handleFuguPushNotification(this, Dependencies.getFuguBundle());
            FuguConfig.getInstance().setHomeUpIndicatorDrawableId(R.drawable.ic_go_back_black);
            FuguColorConfig colorConfig = new FuguColorConfig.Builder()
                    .fuguActionBarBg("#ffffff")
                    .fuguActionBarText("#000000")
                    .fuguBgMessageYou("#ffffff")
                    .fuguBgMessageFrom("#f5f5f5")
                    .fuguPrimaryTextMsgYou("#000000")
                    .fuguMessageRead("#2496A4")
                    .fuguPrimaryTextMsgFrom("#000000")
                    .fuguSecondaryTextMsgYou("#8e8e8e")
                    .fuguSecondaryTextMsgFrom("#8e8e8e")
                    .fuguTextColorPrimary("#000000")
                    .fuguChannelDateText("#c7c7c7")
                    .fuguChatBg("#ffffff")
                    .fuguBorderColor("#c7c7c7")
                    .fuguChatDateText("#7c7c7c")
                    .fuguThemeColorPrimary("#2496A4")
                    .fuguThemeColorSecondary("#2496A4")
                    .fuguTypeMessageBg("#ffffff")
                    .fuguTypeMessageHint("#c7c7c7")
                    .fuguTypeMessageText("#2c2333")
                    .fuguChannelBg("#ffffff")
                    .build();
            FuguConfig.getInstance().setColorConfig(colorConfig);
        }
        // The unread badge starts hidden; updateFuguCount decides whether it is shown.
        tvFuguChatCount = (TextView) findViewById(R.id.tvFuguChatCount);
        tvFuguChatCount.setVisibility(View.GONE);
        updateFuguCount();
        vFleetStatus = (SwitchCompat) findViewById(R.id.vFleetStatus);
        // The switch is set from the stored status before the listener is attached, so this
        // initial setChecked does not trigger a status change.
        setFleetStatus(
                AppManager.getInstance().getFleetStatus(this));
        vFleetStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                // fleetInfo can be null when onCreate could not read it, so it is fetched again at
                // toggle time.
                if (fleetInfo == null) {
                    fleetInfo = AppManager.getInstance().getFleetInfo();
                }
                if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled()) {
                    // Ignores changes that already match the stored status. This also stops the
                    // setChecked(false) below from starting a second toggle when it re-enters this
                    // listener.
                    if (AppManager.getInstance().getFleetStatus(HomeActivity.this) == b) {
                        return;
                    }
                    // Blocks repeated taps while the face check starts. It is re-enabled at the
                    // end of this branch, before the delayed camera opens.
                    vFleetStatus.setEnabled(false);
                    if (b) {
                        // Going online with face authentication needs a stored profile face image.
                        // Without one, the switch is reverted to off and an error is shown.
                        if (!fleetInfo.isFaceProfileImageAvailable()) {
                            profileImageError();
                            vFleetStatus.setChecked(false);
                            vFleetStatus.setEnabled(true);
                            return;
                        }
                        Utils.snackBar(HomeActivity.this, getString(R.string.redirecting_to_camera), 1);
                        // 301 lets the camera result be told apart from other image requests
                        // handled by imageUtils.
                        imageUtils.cameraRequestCode = 301;
                        // The 2500 ms delay lets the "redirecting to camera" snackbar be seen
                        // before the camera covers the screen. The status itself changes only
                        // after the camera step, not here.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageUtils.startCamera();
                            }
                        }, 2500);
                    } else {
                        // Going offline needs no face check.
                        toggleFleetStatus(b);
                    }
                    vFleetStatus.setEnabled(true);
                } else {
                    toggleFleetStatus(b);
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        /*
        ***********************************************************************************************************
        Filter Layout
         */
        LinearLayout llFilterIcon = (LinearLayout) findViewById(R.id.llFilterIcon);
        imgFilterIcon = (ImageView) findViewById(R.id.imgFilterIcon);
        LinearLayout llCloseFilters = (LinearLayout) findViewById(R.id.llCloseFilters);
        svFilter = (ScrollView) findViewById(R.id.svFilter);
        etSearch = (EditText) findViewById(R.id.etSearch);
        rlClearKeyword = (RelativeLayout) findViewById(R.id.rlClearKeyword);
        btnApplyFilter = (Button) findViewById(R.id.btnApplyFilter);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                rlClearKeyword.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Any keyword shows the apply button. When the keyword is cleared, the other
                // filter selections decide whether it stays visible.
                if (s.length() > 0) {
                    btnApplyFilter.setVisibility(View.VISIBLE);
                } else {
                    setApplyButtonVisibility();
                }
            }
        });
        llFilter = (RelativeLayout) findViewById(R.id.llFilter);
        //Status
        vStatus = (View) findViewById(R.id.vStatus);
        rlStatusArrow = (RelativeLayout) findViewById(R.id.rlStatusArrow);
        LinearLayout llStatusBar = (LinearLayout) findViewById(R.id.llStatusBar);
        rlClearSorting = (RelativeLayout) findViewById(R.id.rlClearSorting);
        vSorting = (View) findViewById(R.id.vSorting);
        rlSortingArrow = (RelativeLayout) findViewById(R.id.rlSortingArrow);
        LinearLayout llSortingBar = (LinearLayout) findViewById(R.id.llSortingBar);
        LinearLayout rlSortingTime = (LinearLayout) findViewById(R.id.rlSortingTime);
        imgSortingTime = (ImageView) findViewById(R.id.imgSortingTime);
        tvSortingTime = (TextView) findViewById(R.id.tvSortingTime);
        LinearLayout rlSortingDistance = (LinearLayout) findViewById(R.id.rlSortingDistance);
        imgTickDistance = (ImageView) findViewById(R.id.imgTickDistance);
        tvSortingDistance = (TextView) findViewById(R.id.tvSortingDistance);
        llTemplateBar = (LinearLayout) findViewById(R.id.llTemplateHeader);
        rlTemplateArrow = (RelativeLayout) findViewById(R.id.rlTemplateArrow);
        rlClearStatus = (RelativeLayout) findViewById(R.id.rlClearStatus);
        RelativeLayout rlFilterAssign = (RelativeLayout) findViewById(R.id.rlFilterAssign);
        imgTickAssign = (ImageView) findViewById(R.id.imgTickAssign);
        tvFilterAssigned = (TextView) findViewById(R.id.tvFilterAssigned);
        tvAssignedCount = (TextView) findViewById(R.id.tvAssignedCount);
        // Every status filter row starts unselected; setStatusUI later applies the saved filters.
        setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
        RelativeLayout rlFilterAccepted = (RelativeLayout) findViewById(R.id.rlFilterAccepted);
        imgTickAccepted = (ImageView) findViewById(R.id.imgTickAccepted);
        tvFilterAccepted = (TextView) findViewById(R.id.tvFilterAccepted);
        tvAcceptedCount = (TextView) findViewById(R.id.tvAcceptedCount);
        setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
        RelativeLayout rlFilterStarted = (RelativeLayout) findViewById(R.id.rlFilterStarted);
        imgTickStarted = (ImageView) findViewById(R.id.imgTickStarted);
        tvFilterStarted = (TextView) findViewById(R.id.tvFilterStarted);
        tvStartedCount = (TextView) findViewById(R.id.tvStartedCount);
        setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
        RelativeLayout rlFilterArrived = (RelativeLayout) findViewById(R.id.rlFilterArrived);
        imgTickArrived = (ImageView) findViewById(R.id.imgTickArrived);
        tvFilterArrived = (TextView) findViewById(R.id.tvFilterArrived);
        tvArrivedCount = (TextView) findViewById(R.id.tvArrivedCount);
        setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
        RelativeLayout rlFilterSuccessful = (RelativeLayout) findViewById(R.id.rlFilterSuccessful);
        imgTickSuccessful = (ImageView) findViewById(R.id.imgTickSuccessful);
        tvFilterSuccessful = (TextView) findViewById(R.id.tvFilterSuccessful);
        tvSuccessfulCount = (TextView) findViewById(R.id.tvSuccessfulCount);
        setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
        RelativeLayout rlFilterFailed = (RelativeLayout) findViewById(R.id.rlFilterFailed);
        imgTickFailed = (ImageView) findViewById(R.id.imgTickFailed);
        tvFilterFailed = (TextView) findViewById(R.id.tvFilterFailed);
        tvFailedCount = (TextView) findViewById(R.id.tvFailedCount);
        setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
        RelativeLayout rlFilterDeclined = (RelativeLayout) findViewById(R.id.rlFilterDeclined);
        imgTickDeclined = (ImageView) findViewById(R.id.imgTickDeclined);
        tvFilterDeclined = (TextView) findViewById(R.id.tvFilterDeclined);
        tvDeclinedCount = (TextView) findViewById(R.id.tvDeclinedCount);
        setFilterUI(false, imgTickDeclined, tvFilterDeclined, tvDeclinedCount);
        RelativeLayout rlFilterCancelled = (RelativeLayout) findViewById(R.id.rlFilterCancelled);
        imgTickCancelled = (ImageView) findViewById(R.id.imgTickCancelled);
        tvFilterCancelled = (TextView) findViewById(R.id.tvFilterCancelled);
        tvCancelledCount = (TextView) findViewById(R.id.tvCancelledCount);
        setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
        //Template
        llTemplateParent = (LinearLayout) findViewById(R.id.llTemplateParent);
        rlClearTemplate = (RelativeLayout) findViewById(R.id.rlClearTemplate);
        /*
        ***********************************************************************************************************
        Slide up layout
         */
        imgNextTask = (ImageView) findViewById(R.id.imgNextTask);
        imgPreviousTask = (ImageView) findViewById(R.id.imgPreviousTask);
        frameBottomSheet = (FrameLayout) findViewById(R.id.frameBottomSheet);
        rlSlide = (View) findViewById(R.id.rlSlide);
        imgSlide = (ImageView) findViewById(R.id.imgSlide);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        tvDistanceLabel = (TextView) findViewById(R.id.tvDistanceLabel);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(HomeActivity.this));
        // The behavior is attached to the grandparent of rlSlide. The layout must keep that
        // nesting, or from() fails because the view has no BottomSheetBehavior.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) rlSlide.getParent().getParent());
        TextView tvTodayDate = (TextView) findViewById(R.id.tvTodayDate);
        tvTodayDate.setText(DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(HomeActivity.this)));
        LinearLayout llToday = (LinearLayout) findViewById(R.id.llToday);

        int height = getResources().getDisplayMetrics().heightPixels;
        // The sheet fills the screen except 92dp at the top. For example, 1920 px at density 3
        // gives 1920 - 276 = 1644 px.
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 92);
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The list height follows the sheet state, so rows stay reachable when the
                    // sheet is collapsed.
                    changeRecyclerViewHeight(newState);
                    setUI(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // The arrow flips gradually: 0 when collapsed, -180 degrees when fully
                    // expanded.
                    imgSlide.setRotationX(-slideOffset * 180);
                }
            });
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both pull-to-refresh views share the isRefreshing flag, so only one task load
                // runs at a time. isPullToRefreshing marks the load as started by a pull rather
                // than by the screen opening.
                if (!isRefreshing) {
                    isRefreshing = true;
                    isPullToRefreshing = true;
                    loadTasksFor(selectedDate, true, false);
                }
            }
        });
        swipeRefreshNoTask.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isRefreshing) {
                    isRefreshing = true;
                    isPullToRefreshing = true;
                    loadTasksFor(selectedDate, true, false);
                }
            }
        });
        // The sheet opens expanded. Because the callback is already set, this state change also
        // runs changeRecyclerViewHeight and setUI.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // 180 degrees matches the expanded arrow, shown the same as -180.
        imgSlide.setRotationX(180);
        /*
        ***********************************************************************************************************
        Map View
         */
        fabNavigation = (FloatingActionButton) findViewById(R.id.fabNavigation);
        fabCurrentLocation = (FloatingActionButton) findViewById(R.id.fabCurrentLocation);
        fabParams = new CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin of 82dp keeps the navigation button above the collapsed sheet. The
        // location button at 120dp sits higher so the two do not overlap.
        fabParams.setMargins(Utils.dpToPx(this, 28), 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, 82));
        // setMarginEnd exists only from API 17, where it makes the margin follow RTL layouts.
        // Older devices use the plain left/right margins set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fabParams.setMarginEnd(Utils.dpToPx(this, 28));
        }
        fabParams.gravity = GravityCompat.END | Gravity.BOTTOM;
        fabNavigation.setLayoutParams(fabParams);
        locationFabParams = new CoordinatorLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        locationFabParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, 120));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            locationFabParams.setMarginStart(Utils.dpToPx(this, 28));
        }
        locationFabParams.gravity = GravityCompat.START | Gravity.BOTTOM;
        fabCurrentLocation.setLayoutParams(locationFabParams);
        // Both buttons stay hidden until the map and tasks give them a use.
        fabCurrentLocation.hide();
        fabNavigation.hide();
        buttonNewOrder = (Button) findViewById(R.id.btnNewOrder);
        buttonNewOrder.setVisibility(View.GONE);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDateTutorials = (TextView) findViewById(R.id.tvDateTutorials);
        layoutCalender = findViewById(R.id.layout_calendar_view);
        layoutCalender.setVisibility(View.GONE);
        ivCalendarOverlay = (ImageView) findViewById(R.id.ivCalendarOverlay);
        ivCalendarOverlay.setVisibility(View.GONE);
        tvTotalTasksValue = (TextView) findViewById(R.id.tvTotalTasksValue);
        tvPendingTasksValue = (TextView) findViewById(R.id.tvPendingTasksValue);
        tvMonthYear = (TextView) findViewById(R.id.tvMonthYear);
        shimmerFrameLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        // The shimmer is started manually during loading. It repeats every 1000 ms with no pause,
        // at 10% base alpha.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(Animation.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        Button btnViewTasks = (Button) findViewById(R.id.btnViewTasks);
        String viewTasksText = getAppManager().isEnglishLanguage(this) ? getString(R.string.view_text) + " " + getAppManager()
                .callTaskas(HomeActivity.this) + getString(R.string.s_word) : getString(R.string.view_tasks);
        btnViewTasks.setText(viewTasksText);
        Utils.setOnClickListener(HomeActivity.this, imgNextTask, imgPreviousTask, fabNavigation, buttonNewOrder, llFilterIcon, llCloseFilters,
                llStatusBar, llSortingBar, llTemplateBar, rlSlide, findViewById(R.id.llBurgerButton), findViewById(R.id.llCloseMenu), findViewById(R.id.llProfile),
                findViewById(R.id.rlNotifications), tvSchedules, tvSettings, tvTutorialSideMenu, llEarnings, llFuguChat, tvSupport, btnCreateTaskSideMenu,
                btnScanTasks, findViewById(R.id.llCloseCalender), btnViewTasks, llToday, ivCalendarOverlay, rlFilterAssign, rlFilterAccepted, rlFilterArrived,
                rlFilterStarted, rlFilterSuccessful, rlFilterDeclined, rlFilterCancelled, rlFilterFailed, rlSortingDistance, rlSortingTime, btnApplyFilter, rlClearStatus,
                rlClearSorting, rlClearTemplate, tvDate, rlTutorialParent, tvTutorialsNext, fabCurrentLocation, rlClearKeyword, llFilter, tvTutorialSkip, btnTravelSummary, llHistory);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // onMapReady on this activity is called once the map is ready, possibly after the tasks
        // have loaded.
        mapFragment.getMapAsync(this);
        // Filters must be loaded before setStatusUI and setSortingUI, which draw from them.
        filters = Dependencies.getFilters(this);
        getTemplates();
        setStatusUI();
        setSortingUI();
        initCalendar();
        newTaskData = new NewTaskData();
        // isRefreshing is still false on creation, so this first load always runs. It takes the
        // flag so a pull-to-refresh cannot overlap it.
        if (!isRefreshing) {
            isRefreshing = true;
            loadTasksFor(currentDate, false, true);
        }
        startTutorialTouchListener();

        // The flag is saved before the tutorial starts, so the tutorial shows once even if it is
        // left midway.
        if (Prefs.with(this).getBoolean("FIRST_LOGIN", true)) {
            Prefs.with(this).save("FIRST_LOGIN", false);
            startTutorial();
        }

        if (fleetInfo != null && fleetInfo.isAppWebViewEnable()) {
            // Each configured web-view option adds one extra side menu entry, in list order.
            for (DynamicMenuOptions option : fleetInfo.getApp_web_view_token()) {
                DynamicSideMenuView dynamicSideMenuView = new DynamicSideMenuView(this);
                llDynamicMenuOptions.addView(dynamicSideMenuView.render(option));
            }
        }
        // With no fleet, the static punch flag is reset to false rather than left from an earlier
        // value.
        Config.isPunched = fleetInfo != null && fleetInfo.isPunched();
        // The missing face image error is shown on open as well, not only when the switch is
        // turned on.
        if (fleetInfo != null && fleetInfo.isFaceAuthenticationEnabled() && !fleetInfo.isFaceProfileImageAvailable()) {
            profileImageError();
        }
    }
}
