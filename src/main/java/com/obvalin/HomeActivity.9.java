package com.obvalin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.PathHistory;
import com.obvalin.model.PathHistoryData;
import com.obvalin.model.Task;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends BaseActivity
        implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        View.OnClickListener,
        TaskNotificationDialog.Listener {
    final private String TAG = HomeActivity.class.getName();
    private TextView tvHours, tvMilesCovered, tvTasks, tvDistanceLabel;
    private ProgressBar pbTravelSummary;
    private FloatingActionButton fabCurrentLocation;
    private GoogleMap googleMap;
    private RelativeLayout llFilter, rlTutorialParent;
    private CoordinatorLayout.LayoutParams locationFabParams;
    private FleetInfo fleetInfo;
    private String currentDate;
    private FullDayTaskData fullDayTaskData;
    private ArrayList<Task> timeSortedTasksList;
    public AppManager appManager;
    private Filters filters;
    private Task currentTask;
    private ImageView imgTutorialNewTaskArrow;
    private View layoutSideMenu;
    /**
     * Tutorial step forward. The previous step's arrow fades out while its panel fades. Then the
     * previous text slides out left, the new arrow and menu fade in, and the new text slides in.
     * Each stage starts from the one before it, so visibility changes happen in order.
     */
    public void slideInLeftAnim(final View imgPreviousTopView, final View previousView, final View previousTextView, final View imgTopView, final View topMenuView, final View bottomTextView,final int index) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Starts in onAnimationStart, so the arrow fade runs alongside the panel fade
                // instead of after it.
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgPreviousTopView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(imgPreviousTopView);
            }

            @Override

            public void onAnimationEnd(Animator animation) {
                // The panel is removed from layout only after its fade ends, so the fade stays
                // visible.
                previousView.setVisibility(View.GONE);
                YoYo.with(Techniques.SlideOutLeft).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousTextView.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // Both views are made visible when this fade starts, because a
                                // view that is GONE would not show the fade-in.
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        topMenuView.setVisibility(View.VISIBLE);
                                        imgTopView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        YoYo.with(Techniques.SlideInLeft).withListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                bottomTextView.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Touch input for the tutorial resumes only after
                                                // the last slide-in ends, so a tap cannot start a
                                                // new step mid-animation.
                                                startTutorialTouchListener();
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        }).duration(500).playOn(bottomTextView);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(100).playOn(topMenuView);

                                // The step index moves forward as soon as the new arrow has faded
                                // in, while the menu fade and text slide are still running.
                                manageTutorialUi(index+1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(imgTopView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousTextView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(previousView);
    }
    /**
     * Tutorial step backward. It mirrors slideInLeftAnim, but the arrow fades out first, and the
     * panel fades out when that starts.
     */
    public void slideInRightAnim(final View imgPreviousTopView, final View previousView, final View previousTextView, final View imgTopView, final View topMenuView, final View bottomTextView,final int index) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The new-task arrow and its panel become INVISIBLE, not GONE, so they
                        // keep their layout space. Every other step's views are removed from
                        // layout.
                        if(imgPreviousTopView == imgTutorialNewTaskArrow) {
                            previousView.setVisibility(View.INVISIBLE);
                        } else {
                            previousView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(100).playOn(previousView);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(imgPreviousTopView == imgTutorialNewTaskArrow) {
                    imgPreviousTopView.setVisibility(View.INVISIBLE);
                } else {
                    imgPreviousTopView.setVisibility(View.GONE);
                }
                YoYo.with(Techniques.SlideOutRight).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        previousTextView.setVisibility(View.GONE);
                        YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                                // The menu fade starts when the arrow fade starts, so both fade in
                                // together.
                                YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        topMenuView.setVisibility(View.VISIBLE);
                                        imgTopView.setVisibility(View.VISIBLE);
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
                                }).duration(100).playOn(topMenuView);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                YoYo.with(Techniques.SlideInRight).withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        bottomTextView.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Unlike the forward direction, the index steps back only
                                        // after the text has fully slid in.
                                        startTutorialTouchListener();
                                        manageTutorialUi(index-1);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).duration(500).playOn(bottomTextView);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).duration(100).playOn(imgTopView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(500).playOn(previousTextView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(100).playOn(imgPreviousTopView);
    }
    /**
     * Hides the view almost at once, using a 5 ms fade. It is set GONE at the start, so the fade
     * itself does not show.
     */
    public void fadeOutAnim(final View view, final int index) {
        YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Index 1 is the first tutorial step, so the tutorial overlay appears only after
                // the view has gone.
                if(index == 1) {
                    rlTutorialParent.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).duration(5).playOn(view);
    }
    /**
     * Loads the travel path for one date and fills in the travel summary. A null date means today.
     */
    private void getPathFromServer(String date) {
        if (date == null) {
            // Keeps only the part before the first space, dropping any time of day from the date
            // string.
            date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        }
        currentDate = date;
        setDateText(currentDate);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", currentDate)
                .add("fleet_id", Dependencies.getFleetId(this))
                .add("timezone", Dependencies.getTimeZoneInMinutes())
                .build();
        Log.e("getPathFromServer: ", currentDate);

        pbTravelSummary.setVisibility(View.VISIBLE);
        RestClient.getApiInterface(this).getPathForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                PathHistoryData data = (PathHistoryData) commonResponse.toResponseModel(PathHistoryData.class);
                updatePathHistory(data);
                // Moves the location button up by 170 dp to clear the summary panel.
                locationFabParams.setMargins(Utils.dpToPx(HomeActivity.this, 28), 0, 0, Utils.dpToPx(HomeActivity.this, 170));
                fabCurrentLocation.setLayoutParams(locationFabParams);
                // The location button is shown only when neither the side menu nor the filter
                // panel is open, so it never overlaps them.
                if (ViewUtils.isGone(layoutSideMenu) && ViewUtils.isGone(llFilter)) {
                    fabCurrentLocation.show();
                }
                // The progress bar is set INVISIBLE, not GONE, on both success and failure, so the
                // layout around it does not shift.
                pbTravelSummary.setVisibility(View.INVISIBLE);
                tvDistanceLabel.setText(data.getDistanceUnit(HomeActivity.this));
            }

            @Override
            public void failure(APIError error) {
                pbTravelSummary.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Counts the text up from initialValue to finalValue over 1.5 s, showing whole numbers.
     */
    public void animateTextView(int initialValue, int finalValue,final TextView  textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textview.setText(animation.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }
    /**
     * Float version of the counter. It uses one decimal place in the device locale, so 12.345
     * shows as "12.3", or "12,3" in some locales.
     */
    public void animateTextView(float initialValue, float finalValue,final TextView  textview) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(initialValue, finalValue);
        valueAnimator.setDuration(1500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textview.setText(String.format(Locale.getDefault(),"%.1f",animation.getAnimatedValue()));
            }
        });
        valueAnimator.start();
    }

    /**
     * Does nothing until the map is ready. When it runs, it clears all earlier markers and lines
     * before drawing the new path.
     */
    private void updatePathHistory(PathHistoryData data) {
        if (googleMap != null) {
            googleMap.clear();
            animateTextView(0,data.getDistance(),tvMilesCovered);
            animateTextView(0,data.getTimeInHour(),tvHours);
            animateTextView(0,data.getCompletedTasks(),tvTasks);
            List<PathHistory> pathHistory = data.getPathHistory();
            // An empty history leaves the camera where it is and draws no line.
            if (pathHistory.size() > 0) {
                PolylineOptions rectOptions = new PolylineOptions()
                        .width(10)
                        .color(ContextCompat.getColor(this, R.color.light_blue))
                        .geodesic(true);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (PathHistory history : pathHistory) {
                    // Points at 0,0 carry no real position
                    if (!(history.getLat() == 0 && history.getLng() == 0)) {
                        LatLng loc = new LatLng(history.getLat(), history.getLng());
                        builder.include(loc);
                        rectOptions.add(loc);
                    }
                }
                // LatLngBounds.Builder.build() throws IllegalStateException when no point was
                // included. The history must therefore hold at least one point that is not 0,0.
                LatLngBounds bounds = builder.build();
                // 40 dp of padding keeps the ends of the path away from the map edges.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 40));
                googleMap.animateCamera(cu);
                googleMap.addPolyline(rectOptions);
            }
        }
    }

    /**
     * Applies the chosen sort and then renders. Having no filters at all renders the list in its
     * given order.
     */
    public void filterTaskBySorting(ArrayList<Task> tasksList) {
        if (filters == null) {
            renderUI(tasksList);
        } else {
            Constants.TaskSortingFilter signal = Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting());
            switch (signal) {
                case DEFAULT:
                    renderUI(tasksList);
                    break;
                case TIME:
                    sortTasksAccordingToTime(tasksList);
                    // Only the time and distance sorts mark the filter as active. The default
                    // order does not.
                    toggleFilter(true);
                    break;
                case DISTANCE:
                    sortTasksAccordingToDistance(tasksList);
                    toggleFilter(true);
                    break;
            }
        }
    }

    /**
     * Orders tasks by straight-line distance from the last known location, nearest first. It runs
     * in O(n²) for n tasks.
     */
    private void sortTasksAccordingToDistance(ArrayList<Task> tasksList) {

        Log.e(TAG, "sortTasksAccordingToDistance");

        // Works on a copy, so the caller's list keeps its order.
        ArrayList<Task> mainDataWithoutCurrent = new ArrayList<>();
        mainDataWithoutCurrent.addAll(tasksList);

        ArrayList<Task> mainDataWithCurrent = new ArrayList<>();

        Location lastLocation = LocationUtils.getLastLocation(this);

        // Repeatedly moves the task nearest to the last known location into the sorted list
        int datasize;
        while (!mainDataWithoutCurrent.isEmpty()) {
            int minDistance = -1;
            datasize = mainDataWithoutCurrent.size();
            Task minDistanceTask = null;
            for (int j = 0; j < datasize; j++) {
                Task compareTask = mainDataWithoutCurrent.get(j);
                // distanceTo returns metres, and the cast drops the fraction: 152.9 m becomes 152.
                // Tasks less than a metre apart therefore count as equally near.
                int distance = (int) lastLocation.distanceTo(LocationUtils.toLocation(compareTask.getLatLng()));
                // Because the test is <=, a tie goes to the later task in the remaining list.
                if (minDistance == -1 || distance <= minDistance) {
                    minDistance = distance;
                    minDistanceTask = compareTask;
                }
            }
            mainDataWithCurrent.add(minDistanceTask);
            // remove(Object) drops the first equal element. Each pass shrinks the list by one, so
            // the loop ends.
            mainDataWithoutCurrent.remove(minDistanceTask);
        }
        // Completed tasks are moved down after sorting, so both sorts end the same way.
        stackDownCompletedTasksIn(mainDataWithCurrent);

        renderUI(mainDataWithCurrent);
    }


    /**
     * Sorts the given list in place by time of day only. The "hh:mm aa" pattern ignores the date,
     * so tasks on different days compare by clock time alone.
     */
    private void sortTasksAccordingToTime(ArrayList<Task> tasksList) {
        Log.i("Size", "==" + tasksList.size());
        // Uses the English locale so that "AM" and "PM" parse whatever the device language is.
        final SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        Collections.sort(tasksList, new Comparator<Task>() {
            public int compare(Task task_1, Task task_2) {
                try {
                    return mSDF.parse(task_1.getTimeOfTaskForSorting()).compareTo(mSDF.parse(task_2.getTimeOfTaskForSorting()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A time that cannot be parsed counts as equal to the other task. Collections.sort
                // is stable, so such pairs keep their existing relative order.
                return 0;
            }
        });
        stackDownCompletedTasksIn(tasksList);
        renderUI(tasksList);
    }

    public Filters getFilter() {
        return filters;
    }

    public void startCreateTaskActivity() {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), 0);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        AppManager.getInstance().logFirebaseEvent("hamburger_create_new_task");
        // 519 is the request code that the result of CreateTaskActivity comes back under.
        Transition.transitForResult(this, CreateTaskActivity.class, 519, bundle);
    }

    /**
     * Opens an email to the support address from the server. It falls back to the bundled address
     * when that address is null or empty, or when the request fails, so an email is always
     * started.
     */
    public void getSupportEmail() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Dependencies.getFleetId(this))
                .build();
        RestClient.getApiInterface(this).getSupportEmail(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo poJo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                String email = poJo.getSupportEmail();
                if (email == null || email.isEmpty()) {
                    email = getString(R.string.support_email);
                }
                sendEmail(email);
            }

            @Override
            public void failure(APIError error) {
                sendEmail(getString(R.string.support_email));
            }
        });
    }

    public ArrayList<Task> getTimeSortedTaskList() {
        return timeSortedTasksList;
    }

    /**
     * Auto-starts the first accepted task, but only when no task is already started or arrived.
     * Taxi tasks and fleets with customer OTP enabled are never auto-started.
     */
    private void updateOnDemandTasks() {
        if (timeSortedTasksList.isEmpty()) {
            return;
        }
        boolean isInProgressTaskExist = false;
        for (Task task : timeSortedTasksList) {
            if (task.getTaskStatus() == Constants.TaskStatus.STARTED || task.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                isInProgressTaskExist = true;
                break;
            }
        }
        if (!isInProgressTaskExist) {
            for (Task task : timeSortedTasksList) {
                if (task.getTaskStatus() == Constants.TaskStatus.ACCEPTED && !task.isTaxiTask() && !getFleetInfo().isCustomerOtpEnabled()) {
                    // indexOf returns the first equal task, which is the one just found.
                    changeTaskStatus(task, timeSortedTasksList.indexOf(task));
                    break;
                }
            }
        }
    }


    /**
     * Optimistic update: the task shows as STARTED before the server confirms it. The old status
     * is saved first so it can be put back.
     */
    private void changeTaskStatus(Task mTask, int mTaskPosition) {
        final int intendedStatus = Constants.TaskStatus.STARTED.value;
        final int previousStatus = mTask.getTaskStatus().value;
        mTask.setJob_status(String.valueOf(intendedStatus));
        timeSortedTasksList.set(mTaskPosition, mTask);
        renderUI(timeSortedTasksList);
        // When caching applies, the change is stored locally as a pending action and no request is
        // sent.
        if (isTaskCachingRequired(intendedStatus, mTask)) return;
        CommonParams elements = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_status", intendedStatus)
                .add("job_id", mTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).changeJobStatus(elements.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Writes currentTask, not mTask, to the local database.
                RealmOperations.updateTaskIfExist(HomeActivity.this, currentTask);
                appManager.updateTaskStatus(LocationUtils.getLastLatLng(HomeActivity.this));
            }

            @Override
            public void failure(APIError error) {
                // The rollback is checked against caching again at the time of failure. If caching
                // has since become required, the change is stored as pending and the new status is
                // kept.
                if (!isTaskCachingRequired(intendedStatus, mTask)) {
                    mTask.setJob_status(String.valueOf(previousStatus));
                    timeSortedTasksList.set(mTaskPosition, mTask);
                    renderUI(timeSortedTasksList);
                }
            }
        });
    }


    /**
     * Replaces the list and renders it straight away.
     */
    public void setTimeSortedTasksList(ArrayList<Task> timeSortedTasksList) {
        this.timeSortedTasksList = timeSortedTasksList;
        renderUI(timeSortedTasksList);
    }

    /**
     * Has side effects: when caching is required, it saves the task and queues a pending status
     * change. A true result means the work is already done offline.
     */
    private boolean isTaskCachingRequired(int status, Task task) {
        if (getAppManager().isCachingRequired(this)) {
            RealmOperations.updateRealmDatabase(this, task);
            RealmOperations.insertPendingAction(this, task.getJob_id(), "", status, "");
            return true;
        }
        return false;
    }


    /**
     * Flattens the routed tasks first and then the other tasks into one list, tagging each task's
     * place in its linked group. A group of one is ONLY_TASK and the ends of longer groups are
     * FIRST_TASK and LAST_TASK. Middle tasks keep whatever linked-line status they already had.
     */
    private void setTaskLinkStatus() {
        timeSortedTasksList = new ArrayList<>();

        for (List<Task> dropOffTasks : fullDayTaskData.getRouted_tasks()) {
            for (int i = 0; i < dropOffTasks.size(); i++) {
                final Task task = dropOffTasks.get(i);
                if (dropOffTasks.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else if (i == 0) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                } else if (i == dropOffTasks.size() - 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                }
                timeSortedTasksList.add(task);
            }
        }
        for (List<Task> dropOffTasks : fullDayTaskData.getData()) {
            for (int i = 0; i < dropOffTasks.size(); i++) {
                final Task task = dropOffTasks.get(i);
                if (dropOffTasks.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else if (i == 0) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                } else if (i == dropOffTasks.size() - 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                }
                timeSortedTasksList.add(task);
            }
        }
    }

    /**
     * Reads the fleet info lazily from AppManager on first use and reuses it after that.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }
}
