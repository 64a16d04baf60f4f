package com.obvalin;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fugu.FuguConfig;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obvalin.activities.AvailabilityNew;
import com.obvalin.activities.CustomScannerActivity;
import com.obvalin.activities.EarningsActivity;
import com.obvalin.activities.FleetHistoryActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.adapter.CalendarAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.Template;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

/**
 * Main screen of the app: a map with a bottom sheet of tasks, a calendar, a filter panel, a side
 * menu and a tutorial overlay. All clicks from these views go through onClick below.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener,
        TaskNotificationDialog.Listener {

    public AppManager appManager;
    private ArrayList<Template> templateList;
    private String currentDate;
    private String selectedDate;
    private CalendarAdapter calendarAdapter;
    private RelativeLayout llFilter;
    private LinearLayout llTemplateParent;
    private RelativeLayout rlStatusArrow;
    private RelativeLayout rlSortingArrow;
    private RelativeLayout rlTemplateArrow;
    private RelativeLayout rlClearSorting;
    private RelativeLayout rlClearStatus;
    private RelativeLayout rlClearTemplate;
    private ScrollView svFilter;
    private View vStatus;
    private View vSorting;
    private FrameLayout frameBottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    private RelativeLayout rlClearKeyword;
    private EditText etSearch;
    private ImageView imgTickSuccessful;
    private ImageView imgTickFailed;
    private ImageView imgTickCancelled;
    private ImageView imgTickAssign;
    private ImageView imgTickStarted;
    private ImageView imgTickArrived;
    private ImageView imgTickAccepted;
    private ImageView imgTickDeclined;
    private TextView tvFilterStarted;
    private TextView tvFilterAssigned;
    private TextView tvFilterAccepted;
    private TextView tvFilterArrived;
    private TextView tvFilterDeclined;
    private TextView tvFilterCancelled;
    private TextView tvFilterFailed;
    private TextView tvFilterSuccessful;
    private TextView tvSuccessfulCount;
    private TextView tvFailedCount;
    private TextView tvCancelledCount;
    private TextView tvAssignedCount;
    private TextView tvStartedCount;
    private TextView tvArrivedCount;
    private TextView tvAcceptedCount;
    private TextView tvDeclinedCount;
    private ImageView imgTickDistance;
    private ImageView imgSortingTime;
    private TextView tvSortingDistance;
    private TextView tvSortingTime;
    private Button btnApplyFilter;
    private FleetInfo fleetInfo;
    private Filters filters;
    private Button buttonNewOrder;
    private Task currentTask;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private FrameLayout frameNoTask;
    private ImageView imgNextTask;
    private ImageView imgPreviousTask;
    private View layoutTravelSummary;
    private int taskPosition;
    /**
     * Index of the current tutorial page. At 5 the Next button ends the tutorial instead of moving
     * on.
     */
    private int tutorialSwitch = 0;

    @Override
    public void onClick(View v) {
        // Each case is keyed by the view id, so the same handler serves every registered view.
        // Cases that share a body, such as llCloseCalender and ivCalendarOverlay, fall through on
        // purpose.
        switch (v.getId()) {
            case R.id.llBurgerButton:
                // to open the side menu
                openSideMenu();
                break;
            case R.id.rlSlide:
                onSlideClicked();
                break;
            case R.id.imgNextTask:
                // taskPosition is changed first, so scrollTaskToPosition reads the new index.
                taskPosition++;
                scrollTaskToPosition(true);
                break;
            case R.id.imgPreviousTask:
                taskPosition--;
                scrollTaskToPosition(true);
                break;
            case R.id.llCloseCalender:
            case R.id.ivCalendarOverlay:
                // The calendar is refreshed only when a date other than the current one was
                // picked. selectedDate is checked for null before the comparison.
                if (selectedDate != null && !currentDate.equals(selectedDate)) {
                    calendarAdapter.notifyDataSetChanged();
                }
                manageCalenderVisibility(true);
                break;
            case R.id.btnPrevious:
                renderPreviousMonth();
                break;
            case R.id.btnNext:
                renderNextMonth();
                break;
            case R.id.tvMonthYear:
                renderCurrentMonth();
                break;
            case R.id.tvDate:
                // When offline, a snackbar is shown and the method returns, so the calendar stays
                // closed.
                if (!NetworkUtils.isDeviceOnline(HomeActivity.this)) {
                    Utils.snackBar(HomeActivity.this,
                            getString(R.string.not_connected_to_internet_text), 0);
                    return;
                }
                manageCalenderVisibility(false);
                break;
            case R.id.btnViewTasks:
                AppManager.getInstance().logFirebaseEvent("calender_view_tasks");
                layoutTravelSummary.setVisibility(View.GONE);
                viewTasksForDate();
                break;
            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;
            case R.id.fabNavigation:
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(HomeActivity.this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(HomeActivity.this,
                            getString(R.string.no_location_found), 0);
                }
                break;
            case R.id.llTemplateHeader:
                onTemplateHeaderClicked();
                break;
            case R.id.llHistory:
                if (NetworkUtils.isDeviceOnline(this)) {
                    // The sheet's peek height drops to 30dp before leaving for another screen. The
                    // same is done before chat, notifications and earnings.
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
                    openHistoryScreen();
                } else {
                    Utils.snackBar(this,
                            getString(R.string.not_connected_to_internet_text));
                }
                break;
            case R.id.llProfile:
                openProfileScreen();
                break;
            case R.id.tvSettings:
                openSettingsScreen();
                break;
            case R.id.rlNotifications:
                onNotificationClicked();
                break;
            case R.id.btnTravelSummary:
                openTravelSummary();
                break;
            case R.id.llToday:
                manageCalenderVisibility(true);
                loadTasksFor(null, false, false);
                calendarAdapter.notifyDataSetChanged();
                break;
            case R.id.llFilter:
            case R.id.llCloseFilters:
                onFilterClicked();
                break;
            case R.id.llFilterIcon:
                // When Utils.isClickable() reports false, the tap is ignored and the filter panel
                // does not open.
                if (!Utils.isClickable()) {
                    return;
                }
                layoutTravelSummary.setVisibility(View.GONE);
                showFiltersLayout(true);
                setStatusUI();
                setSortingUI();
                setUI();
                // The panel opens with Apply hidden. setFilterUI shows it once any option is
                // changed.
                btnApplyFilter.setVisibility(View.GONE);
                break;
            case R.id.llStatusBar:
                onStatusBarClicked();
                break;
            case R.id.llSortingBar:
                onSortingBarClicked();
                break;
            case R.id.rlFilterAssign:
                AppManager.getInstance().logFirebaseEvent("filter_status_assigned");
                // The tick's current visibility is passed in inverted, so a tap toggles the
                // status. A checked status becomes unchecked and the reverse. The same pattern
                // holds for the seven cases below.
                setFilterUI(imgTickAssign.getVisibility() != View.VISIBLE, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterStarted:
                AppManager.getInstance().logFirebaseEvent("filter_status_started");
                setFilterUI(imgTickStarted.getVisibility() != View.VISIBLE, imgTickStarted, tvFilterStarted, tvStartedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterArrived:
                AppManager.getInstance().logFirebaseEvent("filter_status_arrived");
                setFilterUI(imgTickArrived.getVisibility() != View.VISIBLE, imgTickArrived, tvFilterArrived, tvArrivedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterSuccessful:
                AppManager.getInstance().logFirebaseEvent("filter_status_successful");
                setFilterUI(imgTickSuccessful.getVisibility() != View.VISIBLE, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterFailed:
                AppManager.getInstance().logFirebaseEvent("filter_status_failed");
                setFilterUI(imgTickFailed.getVisibility() != View.VISIBLE, imgTickFailed, tvFilterFailed, tvFailedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterAccepted:
                AppManager.getInstance().logFirebaseEvent("filter_status_accepted");
                setFilterUI(imgTickAccepted.getVisibility() != View.VISIBLE, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterCancelled:
                AppManager.getInstance().logFirebaseEvent("filter_status_cancelled");
                setFilterUI(imgTickCancelled.getVisibility() != View.VISIBLE, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                checkForClearStatusButton();
                break;
            case R.id.rlFilterDeclined:
                AppManager.getInstance().logFirebaseEvent("filter_status_declined");
                setFilterUI(imgTickDeclined.getVisibility() != View.VISIBLE, imgTickDeclined, tvFilterDeclined, tvDeclinedCount);
                checkForClearStatusButton();
                break;
            case R.id.rlSortingTime:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_time");
                // Time and distance sorting exclude each other. The other tick is hidden first, so
                // checkForClearSortingButton sees at most one selection.
                imgTickDistance.setVisibility(View.INVISIBLE);
                setFilterUI(imgSortingTime.getVisibility() != View.VISIBLE, imgSortingTime, tvSortingTime, null);
                checkForClearSortingButton();
                break;
            case R.id.rlSortingDistance:
                AppManager.getInstance().logFirebaseEvent("filter_sorting_distance");
                imgSortingTime.setVisibility(View.INVISIBLE);
                setFilterUI(imgTickDistance.getVisibility() != View.VISIBLE, imgTickDistance, tvSortingDistance, null);
                checkForClearSortingButton();
                break;
            case R.id.btnApplyFilter:
                saveFilters();
                showFiltersLayout(false);
                Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
                break;
            case R.id.rlClearKeyword:
                // The keyword is reset to an empty string, not null. It is saved at once rather
                // than waiting for Apply.
                etSearch.setText("");
                if (filters != null) {
                    filters.setKeyword("");
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;
            case R.id.rlClearStatus:
                rlClearStatus.setVisibility(View.GONE);
                if (filters != null) {
                    // Clearing statuses stores null as the status list. The ticks are then redrawn
                    // from filters before saving.
                    filters.setTaskStatusList(null);
                    setStatusUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;
            case R.id.rlClearSorting:
                rlClearSorting.setVisibility(View.GONE);
                if (filters != null) {
                    // Clearing sorting stores the DEFAULT code, not null, so filters always holds
                    // a sorting value.
                    filters.setTaskSorting(Constants.TaskSortingFilter.DEFAULT.code);
                    setSortingUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;
            case R.id.rlClearTemplate:
                // Nothing is cleared when either the template list or filters is null. The Apply
                // visibility check still runs.
                if (templateList != null && filters != null) {
                    for (Template template : templateList) {
                        template.setIsSelected(0);
                        filters.setTemplateList(templateList);
                    }
                    setUI();
                    saveFilters();
                }
                setApplyButtonVisibility();
                break;

            case R.id.llFuguChat:
                onChatSupportClicked();
                break;
            case R.id.llEarnings:
                openEarningScreen();
                break;
            case R.id.btnCreateTaskSideMenu:
                startCreateTaskActivity();
                break;
            case R.id.tvSupport:
                if (!Utils.isClickable()) {
                    return;
                }
                getSupportEmail();
                break;
            case R.id.tvTutorialSideMenu:
                openTutorialsScreen();
                break;
            case R.id.tvSchedules:
                AppManager.getInstance().logFirebaseEvent("hamburger_schedule");
                Bundle bundle = new Bundle();
                bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                // Request code 529 tells this result apart from the others started here (530, 534,
                // 540).
                Transition.transitForResult(HomeActivity.this, AvailabilityNew.class, 529, null);
                break;
            case R.id.btnScanTasks:
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setOrientationLocked(false);
                integrator.setCaptureActivity(CustomScannerActivity.class);
                integrator.initiateScan();
                break;
            case R.id.btnNewOrder:
                appManager.setGlobalNewTaskData(null);
                // The global new-task data is cleared before the screen opens, so it starts empty.
                // The slide-up animation pairs with R.anim.stay, which keeps this screen still
                // underneath.
                startActivityForResult(new Intent(this, NewTaskActivity.class), 540);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                break;
            case R.id.tvTutorialsNext:
                // Page 5 is the last tutorial step, so Next acts like Skip there.
                if (tutorialSwitch == 5) {
                    skipTutorial();
                } else {
                    swipeRightTutorials();
                }
                break;
            case R.id.tvTutorialSkip:
                skipTutorial();
                break;
        }
    }

    /**
     * Passes the fleet info under the class name of FleetInfo as the key. Request code 530 marks
     * the result.
     */
    private void openHistoryScreen() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        Transition.transitForResult(HomeActivity.this, FleetHistoryActivity.class, 530, bundle);
    }

    private void onFilterClicked() {
        if (!Utils.isClickable()) {
            return;
        }
        showFiltersLayout(false);
        Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
    }

    private void onStatusBarClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_status");
        boolean isVisible = (vStatus.getVisibility() == View.VISIBLE);
        vStatus.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        // The arrow turns to 180 when its section collapses and back to 0 when it expands. The
        // same holds for the sorting and template headers.
        rlStatusArrow.setRotation(isVisible ? 180 : 0);
        Utils.hideSoftKeyboard(this);
    }

    private void onSortingBarClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_sorting");
        boolean isVisible = (vSorting.getVisibility() == View.VISIBLE);
        vSorting.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlSortingArrow.setRotation(isVisible ? 180 : 0);
        Utils.hideSoftKeyboard(this);
    }

    private void onTemplateHeaderClicked() {
        AppManager.getInstance().logFirebaseEvent("filter_template");
        boolean isVisible = llTemplateParent.getVisibility() == View.VISIBLE;
        llTemplateParent.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        rlTemplateArrow.setRotation(isVisible ? 180 : 0);
        if (!isVisible) {
            // The scroll waits 300 ms so the newly shown template list can be laid out. Read
            // before layout, its height would still be 0 and nothing would scroll.
            svFilter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    svFilter.smoothScrollTo(0, llTemplateParent.getHeight());
                }
            }, 300);
        }
        Utils.hideSoftKeyboard(this);
    }

    private void onSlideClicked() {
        // If the sheet is collapsed while the travel summary shows, the task list is reloaded
        // first. Expanding the sheet then shows tasks instead of the route view.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && layoutTravelSummary.getVisibility() == View.VISIBLE) {
            viewTasksForDate();
        }
        // Toggles between expanded and collapsed. Any other state, such as dragging, leads to
        // expanded.
        mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onChatSupportClicked() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        FuguConfig.getInstance().showConversations(this, getString(R.string.support));
    }

    private void onNotificationClicked() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        openNotificationsScreen();
    }

    private void openTravelSummary() {
        manageCalenderVisibility(true);

        // All of the work runs in onAnimationStart, so the summary and its route load appear as
        // the bounce begins. The end, cancel and repeat callbacks do nothing.
        YoYo.with(Techniques.BounceInUp).duration(250).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                layoutTravelSummary.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.SlideOutDown).duration(200).playOn(frameNoTask);
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // The route is fetched for selectedDate, which may still be null if no date was
                // picked.
                getPathFromServer(selectedDate);
                mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(HomeActivity.this, 30.0F));
                fabNavigation.hide();
                frameBottomSheet.setVisibility(View.VISIBLE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                buttonNewOrder.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(layoutTravelSummary);
    }

    private void openEarningScreen() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30.0F));
        Transition.transitForResult(HomeActivity.this, EarningsActivity.class, 534, null);
    }

    /**
     * Only ever hides Apply, and only when all four clear buttons are gone. Showing it is left to
     * setFilterUI.
     */
    private void setApplyButtonVisibility() {
        if (rlClearKeyword.getVisibility() == View.GONE &&
                rlClearStatus.getVisibility() == View.GONE &&
                rlClearSorting.getVisibility() == View.GONE &&
                rlClearTemplate.getVisibility() == View.GONE) {
            btnApplyFilter.setVisibility(View.GONE);
        }
    }

    /**
     * True when any status tick is visible. In that case the clear-status button is shown.
     */
    private void checkForClearStatusButton() {
        boolean isClear = isChecked(imgTickAssign) || isChecked(imgTickFailed) || isChecked(imgTickCancelled) ||
                isChecked(imgTickSuccessful) || isChecked(imgTickStarted) || isChecked(imgTickDeclined) ||
                isChecked(imgTickArrived) || isChecked(imgTickAccepted);

        rlClearStatus.setVisibility(isClear ? View.VISIBLE : View.GONE);
    }

    private void checkForClearSortingButton() {
        boolean isClear = isChecked(imgTickDistance) || isChecked(imgSortingTime);

        rlClearSorting.setVisibility(isClear ? View.VISIBLE : View.GONE);
    }

    /**
     * On show, every section starts collapsed, with arrows at 180, and both FABs hidden. On hide,
     * the panel stays visible until the slide-out ends.
     */
    private void showFiltersLayout(final boolean isShow) {
        if (isShow) {
            vStatus.setVisibility(View.GONE);
            rlStatusArrow.setRotation(180);
            vSorting.setVisibility(View.GONE);
            rlSortingArrow.setRotation(180);
            llTemplateParent.setVisibility(View.GONE);
            rlTemplateArrow.setRotation(180);
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        YoYo.with(isShow ? Techniques.BounceInDown : Techniques.SlideOutUp).duration(600).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (isShow) {
                    llFilter.setVisibility(View.VISIBLE);
                    fabCurrentLocation.hide();
                }
                // An open travel summary is replaced by the task list whichever way the panel
                // moves.
                if (layoutTravelSummary.getVisibility() == View.VISIBLE) {
                    viewTasksForDate();
                    layoutTravelSummary.setVisibility(View.GONE);
                }
                etSearch.requestFocus();
                Utils.showSoftKeyboard(HomeActivity.this, etSearch);
                // When closing, the bottom sheet comes back only if the no-task frame is not
                // showing.
                if (!isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    frameBottomSheet.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    AppManager.getInstance().logFirebaseEvent("close_filter");
                    // llFilter is hidden only after the slide-out finishes. Hiding it sooner would
                    // cut the animation short.
                    llFilter.setVisibility(View.GONE);
                    etSearch.clearFocus();
                    Utils.hideSoftKeyboard(HomeActivity.this, etSearch);
                }
                // The sheet is expanded and its frame hidden only when tasks exist, that is when
                // frameNoTask is not visible.
                if (isShow && frameNoTask.getVisibility() != View.VISIBLE) {
                    AppManager.getInstance().logFirebaseEvent("open_filter");
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    frameBottomSheet.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).playOn(llFilter);
    }

    /**
     * A tick is turned INVISIBLE rather than GONE, so its row keeps the same layout. textView2 may
     * be null for sorting rows, which have no count. Any change makes Apply visible.
     */
    private void setFilterUI(boolean isChecked, ImageView imgTick, TextView textView1, TextView textView2) {
        imgTick.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        textView1.setTextAppearance(this, isChecked ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        if (textView2 != null) {
            textView2.setTextAppearance(this, isChecked ? R.style.CustomTextAppearance_SemiBold : R.style.CustomTextAppearance_Light);
        }
        btnApplyFilter.setVisibility(View.VISIBLE);
    }
}
