package com.obvalin;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen: shows the day's tasks as map markers, route polylines and a bottom-sheet list, with
 * per-status counters. Cached tasks from Realm are used when offline.
 */
public class HomeActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {

    public AppManager appManager;
    private FleetInfo fleetInfo;
    private GoogleMap googleMap;
    private ArrayList<Task> timeSortedTasksList;
    private String currentDate;
    private Task currentTask;
    private Marker currentMarker;
    private ArrayList<Marker> markerList;
    private ArrayList<String> polylines;
    private TasksAsListAdapter tasksAdapter;
    private ShimmerFrameLayout shimmerFrameLayout;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private Filters filters;
    private FrameLayout frameBottomSheet;
    private FrameLayout frameNoTask;
    private ImageView imgDot;
    private boolean isPullToRefreshing;
    private BottomSheetBehavior mBottomSheetBehavior;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ArrayList<Task> renderedTasks;
    private TextView tvAcceptedCount;
    private TextView tvArrivedCount;
    private TextView tvAssignedCount;
    private TextView tvCancelledCount;
    private TextView tvDeclinedCount;
    private TextView tvFailedCount;
    private TextView tvStartedCount;
    private TextView tvSuccessfulCount;
    private TextView tvTaskAddress;
    private TextView tvTaskStatus;
    private TextView tvTaskTimeAndType;
    private View vVerticalSeparator;

    /**
     * Rebuilds the task list from the tasks cached in Realm for the given date. If nothing is
     * cached, the list is cleared to null and the empty state is shown.
     */
    public void showSavedTask(String date) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).where(RealmTask.class)
                .equalTo("date", date).findAll();
        if (realmTasks != null && realmTasks.size() != 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                // Each cached row holds one task as a JSON string. A row that does not parse
                // throws, and the catch below then skips all rendering for this call.
                for (RealmTask realmTask : realmTasks) {
                    jsonArray.put(new JSONObject(realmTask.getTask()));
                    android.util.Log.i("realm task", "==" + realmTask.getTask());
                }
                // The array is wrapped under "data" and read straight back out, so Gson ends up
                // parsing just the array.
                jsonObject.put("data", jsonArray);
                timeSortedTasksList = new Gson().fromJson(jsonObject.getJSONArray("data").toString(),
                        new TypeToken<ArrayList<Task>>() {
                        }.getType());
                // Completed-task pruning runs only when the fleet has an active task, and it must
                // come before filtering or rendering so the removed tasks are not shown.
                if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                    timeSortedTasksList = updateCompletedTask(timeSortedTasksList);
                    removeCompletedTasks();
                }
                // With an active filter, the search path does the rendering. Otherwise the full
                // list is rendered and the filter UI is turned off.
                if (filters != null) {
                    performSearch(filters.getKeyword(), true);
                } else {
                    renderUI(timeSortedTasksList);
                    toggleFilter(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            timeSortedTasksList = null;
            renderUI(timeSortedTasksList);
        }
    }

    /**
     * Returns true when this method has already handled the refresh: it showed the offline cache,
     * showed the sync error, or started a pending sync. Callers should then skip the network load.
     * Any exception falls through to false.
     */
    private boolean checkCachingStatus() {
        try {
            // The order matters. The offline cache is checked first, then a recorded sync failure,
            // and only then are pending tasks pushed.
            if (AppManager.getInstance().isCachingRequired(this)) {
                // English builds a composed message with the task label in lower case using the
                // app language's locale. Other languages use one prebuilt string.
                Utils.snackBar(this, getAppManager().isEnglishLanguage(this) ? getString(R.string.not_connected_to_internet_text) + "\n" +
                                getString(R.string.you_can_still_update_the) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this)))
                                + " " + getString(R.string.in_offline_mode) :
                                getString(R.string.still_update_in_offline_mode),
                        getWindow().getDecorView().findViewById(android.R.id.content), 2);
                showSavedTask(currentDate);
                return true;
            } else if (RealmOperations.syncingFail) {
                showSyncingErrorDialog();
                return true;
            } else if (RealmOperations.isPending(getApplicationContext())) {
                RealmOperations.syncPendingTask(this, false, "");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showSyncingErrorDialog() {
        // Retrying resends the pending tasks with the same arguments as the automatic sync.
        new AlertDialog.Builder(this).message(getString(R.string.sync_error)).button(R.string.retry_text).listener(new AlertDialog.Listener() {
            @Override
            public void performPostAlertAction(int requestCode, Bundle bundle) {
                RealmOperations.syncPendingTask(HomeActivity.this, false, "");
            }
        }).build().show();
    }


    /**
     * Draws a non-empty list on the map and in the bottom sheet. A null or empty list shows the
     * "no task" frame and hides the location and navigation buttons.
     */
    private void renderUI(ArrayList<Task> tasksList) {
        if (fleetInfo == null) {
            fleetInfo = appManager.getFleetInfo();
        }
        setFilterStatusCounts();
        if (tasksList != null && tasksList.size() != 0) {
            renderedTasks = new ArrayList<>();
            renderedTasks.addAll(tasksList);
            frameNoTask.setVisibility(View.GONE);
            frameBottomSheet.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // Clearing the map also resets currentTask and currentMarker, so both are set again
            // further down.
            clearView();
            populateMarkers(tasksList);
            populatePolylines();

            if (fleetInfo != null) {
                // While a load spinner or a pull-to-refresh is in progress, the existing adapter
                // is refreshed in place. Otherwise a new adapter is set, which resets the list.
                if (progressBar.getVisibility() == View.VISIBLE || isPullToRefreshing) {
                    if (tasksAdapter == null) {
                        tasksAdapter = new TasksAsListAdapter(this, tasksList);
                    }
                    tasksAdapter.refreshAdapterDataSet(tasksList);
                } else {
                    tasksAdapter = new TasksAsListAdapter(this, tasksList);
                    recyclerView.setAdapter(tasksAdapter);
                }
            }
            // The first task in time order becomes the selected one. The first marker is clicked
            // only if that task has a location.
            currentTask = tasksList.get(0);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // markerList.get(0) needs a non-empty markerList. That holds only because
            // populateMarkers adds one entry per task and tasksList is non-empty here.
            if ((markerList != null) && (markerList.get(0) != null)) {
                onMarkerClick(markerList.get(0));
            }
            recyclerView.setVisibility(View.VISIBLE);

            isPullToRefreshing = false;
            progressBar.setVisibility(View.INVISIBLE);

            shimmerFrameLayout.stopShimmerAnimation();
            shimmerFrameLayout.setVisibility(View.GONE);

            // Runs after the sheet is expanded, so the height is matched to the new state.
            changeRecyclerViewHeight(mBottomSheetBehavior.getState());

        } else {
            frameBottomSheet.setVisibility(View.GONE);
            // The pulse animation and the hiding of the buttons happen only on the change to
            // empty, not on every repeated empty render.
            if (frameNoTask.getVisibility() != View.VISIBLE) {
                frameNoTask.setVisibility(View.VISIBLE);
                fabCurrentLocation.hide();
                fabNavigation.hide();
                YoYo.with(Techniques.Pulse).duration(300).playOn(frameNoTask);
            }
            recyclerView.setVisibility(View.VISIBLE);

            shimmerFrameLayout.stopShimmerAnimation();
            shimmerFrameLayout.setVisibility(View.GONE);

            progressBar.setVisibility(View.INVISIBLE);

        }
    }


    /**
     * Fills the tutorial card from the earliest task. It does nothing when there are no tasks.
     */
    private void setTutorialTask() {
        if (timeSortedTasksList == null || timeSortedTasksList.isEmpty()) {
            return;
        }
        Task task = timeSortedTasksList.get(0);
        // Only delivery and pick-up tasks show a type label after the time. Other types show the
        // time alone in lower case.
        if (task.getTaskType() == Constants.TaskType.DELIVERY
                || task.getTaskType() == Constants.TaskType.PICK_UP) {
            tvTaskTimeAndType.setText(task.getTimeOfTask(this) + " - "
                    + task.getTaskTypeText(this));
        }
        else {
            tvTaskTimeAndType.setText(task.getTimeOfTask(this).toLowerCase());
        }
        // An empty customer name leaves just the address, with line breaks removed.
        // getCustomerName must not be null here.
        if (task.getCustomerName().isEmpty()) {
            tvTaskAddress.setText(task.getJobAddress()
                    .replaceAll("\\n", ""));
        }
        else {
            tvTaskAddress.setText(task.getCustomerName()
                    + ", " + task.getJobAddress().replaceAll("\\n", ""));
        }
        tvTaskStatus.setText(task.getTaskStatusDescription());
        tvTaskStatus.setTextColor(ContextCompat.
                getColor(this, task.getTaskStatus().colorResourceId));
        vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
        // Linked-task position decides the timeline look. ONLY and LAST tasks hide the connector
        // line. ONLY and FIRST tasks use a filled dot, the rest use a hollow one.
        switch (Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(task.getLinkedStatus())) {
            case ONLY_TASK:
                vVerticalSeparator.setVisibility(View.GONE);
                imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case FIRST_TASK:
                vVerticalSeparator.setVisibility(View.VISIBLE);
                imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;
            case LAST_TASK:
                vVerticalSeparator.setVisibility(View.GONE);
                imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
            default:
                vVerticalSeparator.setVisibility(View.VISIBLE);
                imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
        }
    }

    /**
     * Counts the unfiltered task list, so the counters show every status even while a filter
     * narrows the rendered list. With no tasks, all counts are 0.
     */
    private void setFilterStatusCounts() {
        int acceptedCount = 0;
        int arrivedCount = 0;
        int assignedCount = 0;
        int startedCount = 0;
        int successfulCount = 0;
        int failedCount = 0;
        int cancelledCount = 0;
        int declinedCount = 0;
        if (timeSortedTasksList != null && timeSortedTasksList.size() > 0) {
            for (Task task : timeSortedTasksList) {
                switch (task.getTaskStatus()) {
                    // Acknowledged tasks are counted under Accepted. Statuses not listed in the
                    // switch are not counted anywhere.
                    case ACCEPTED:
                    case ACKNOWLEDGED:
                        acceptedCount++;
                        break;
                    case STARTED:
                        startedCount++;
                        break;
                    case ARRIVED:
                        arrivedCount++;
                        break;
                    case ASSIGNED:
                        assignedCount++;
                        break;
                    case FAILED:
                        failedCount++;
                        break;
                    case SUCCESSFUL:
                        successfulCount++;
                        break;
                    case CANCELED:
                        cancelledCount++;
                        break;
                    case DECLINED:
                        declinedCount++;
                        break;
                }
            }
        }
        // The default locale is used so the digits match the device's number format.
        tvAcceptedCount.setText(String.format(Locale.getDefault(), "%d", acceptedCount));
        tvArrivedCount.setText(String.format(Locale.getDefault(), "%d", arrivedCount));
        tvAssignedCount.setText(String.format(Locale.getDefault(), "%d", assignedCount));
        tvStartedCount.setText(String.format(Locale.getDefault(), "%d", startedCount));
        tvSuccessfulCount.setText(String.format(Locale.getDefault(), "%d", successfulCount));
        tvFailedCount.setText(String.format(Locale.getDefault(), "%d", failedCount));
        tvCancelledCount.setText(String.format(Locale.getDefault(), "%d", cancelledCount));
        tvDeclinedCount.setText(String.format(Locale.getDefault(), "%d", declinedCount));
    }


    // draws the decoded route polylines on the map
    private void populatePolylines() {
        if (googleMap == null)
            return;

        if (polylines == null || polylines.isEmpty())
            return;
        // Null entries are skipped. Strings that decode to no points add no line.
        for (String pytrince : polylines) {
            if (pytrince == null)
                continue;
            List<LatLng> latlngList = PolylineOperations.decode(pytrince);

            if (latlngList != null && latlngList.size() > 0) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .width(8)
                        .color(ContextCompat.getColor(this, R.color.accent))
                        .geodesic(true);
                for (int i = 0; i < latlngList.size(); i++) {
                    polylineOptions.add(latlngList.get(i));
                }
                googleMap.addPolyline(polylineOptions);
            }
        }
    }


    /**
     * Removes every marker and polyline from the map and clears the selection. markerList is left
     * as it was, and populateMarkers replaces it.
     */
    private void clearView() {
        if (googleMap != null)
            googleMap.clear();

        currentTask = null;
        currentMarker = null;

    }


    // one entry per task; null where the task has no location
    private void populateMarkers(ArrayList<Task> tasksList) {
        // With no map yet, markerList keeps its old value, which may be null.
        if (googleMap == null || tasksList == null)
            return;

        // Tasks without a location still get a null entry, so index i in markerList always matches
        // task i.
        markerList = new ArrayList<>();
        for (Task task : tasksList) {
            if (task.getLatLng() != null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(task.getLatLng())
                        .title(task.getJob_id())
                        .snippet(task.getJobAddress())
                        .icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon()));
                Marker marker = googleMap.addMarker(markerOptions);
                markerList.add(marker);
            } else {
                markerList.add(null);
            }
        }
    }

}
