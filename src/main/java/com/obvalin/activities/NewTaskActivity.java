/*
 * Lists newly assigned tasks grouped by parent job, split into a "just now" list and an earlier
 * list. The data comes from the cached NewTaskData on the AppManager when present, otherwise from
 * a network call for today's date. populateData flattens the groups into the two lists, and render
 * binds them to two RecyclerViews. Task notifications reload the data, and refreshTaskList drops
 * one group and writes the trimmed data back to the cache. Once nothing is left to show, the
 * screen closes itself and broadcasts refresh_data.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.adapter.NewTasksAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener, TaskNotificationDialog.Listener {

    private RecyclerView rvNewTasks;
    private RecyclerView rvLatestTask;
    private TextView tvNewTasks;
    private TextView tvNewTaskLabel;
    private NewTaskData newTaskData;
    private TextView tvJustNow;
    private TextView tvEarlier;
    /**
     * Holds the tasks whose just_now is not 1, in the order their groups and tasks arrive. It
     * backs the adapter of rvNewTasks.
     */
    private ArrayList<NewTask> timeSortedTasksList;
    /**
     * Holds the tasks whose just_now equals 1. It backs latestTasksAdapter.
     */
    private ArrayList<NewTask> latestTaskList;
    private LinearLayout llNewTasks;
    /**
     * Set while a reload is pending, so refreshData starts only one fetch at a time. render clears
     * it at its end after either branch.
     */
    private boolean isRefreshing;
    /**
     * Counts parent groups, not single tasks: it is set from the number of groups and drops by one
     * for each group removed.
     */
    private int newTasksCount;
    private AppManager appManager;
    /**
     * Kept as a field, unlike the earlier list's adapter, so refreshTaskList can notify it
     * directly.
     */
    private NewTasksAdapter latestTasksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        initializeData();
    }


    private void initializeData() {
        appManager = getAppManager();
        rvNewTasks = findViewById(R.id.rvNewTasks);
        rvNewTasks.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        rvLatestTask = findViewById(R.id.rvLatestTask);
        rvLatestTask.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        tvNewTasks = findViewById(R.id.tvNewTasks);
        tvNewTaskLabel = findViewById(R.id.tvNewTaskLabel);
        // The English label joins the new_text string with the name from callTaskas, while other
        // languages use the fixed new_tasks string. render sets this label again once the count is
        // known.
        String taskName = getAppManager().isEnglishLanguage(this)? getString(R.string.new_text)+" "+ getAppManager().callTaskas(this) : getString(R.string.new_tasks);
        tvNewTaskLabel.setText(taskName);
        tvJustNow = findViewById(R.id.tvJustNow);
        tvEarlier = findViewById(R.id.tvEarlier);
        llNewTasks = findViewById(R.id.llNewTasks);
        ((LinearLayout)findViewById(R.id.llClose)).setOnClickListener(this);

        // Cached data is shown without a network call, and its group count becomes the task count.
        if (appManager.getGlobalNewTaskData() != null) {
            newTaskData = appManager.getGlobalNewTaskData();
            newTasksCount = newTaskData.getNewTasks().size();
            populateData();
        } else {
            loadTasksFor();
        }
    }

    private void loadTasksFor() {
        // Only the part before the first space of today's date string is sent, so any time part is
        // dropped.
        String todaysDate = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", todaysDate)
                .build();
        RestClient.getApiInterface(this).getNewTasks(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this,true,false) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    newTaskData = commonResponse.toResponseModel(NewTaskData.class);
                    newTasksCount = newTaskData.getNewTasks().size();
                    populateData();
                    // The fetched data replaces the cache, so a later notification with cached
                    // data can rebuild the screen without another call.
                    if (appManager != null) {
                        appManager.setGlobalNewTaskData(newTaskData);
                    } else {
                        appManager = getAppManager();
                        appManager.setGlobalNewTaskData(newTaskData);
                    }
                }catch (Exception e){
                    // Parse failures pass null lists to render. That reaches its catch branch,
                    // which hides the task area and closes the screen after 100 ms, and the
                    // snackbar reports the failure.
                    e.printStackTrace();
                    render(null, null, 100);
                    Utils.snackBar(NewTaskActivity.this,getString(R.string.failed_to_parse_response),getWindow().getDecorView().findViewById(android.R.id.content),0);
                }
            }

            @Override
            public void failure(APIError error) {
                // A network failure takes the same path: null lists make render close the screen
                // after 100 ms.
                render(null, null, 100);
            }
        });
    }

    /**
     * Marks each task's place in its group and its parent, sorts it into the just-now or earlier
     * list, and then renders. For example, a group of three tasks gets FIRST_TASK, no change, and
     * LAST_TASK, and all three take the first task's job id as parent id.
     */
    private void populateData() {
        try {
            timeSortedTasksList = new ArrayList<>();
            latestTaskList = new ArrayList<>();
            timeSortedTasksList.clear();
            latestTaskList.clear();
            // With a single group, the headers and the earlier list are hidden here, but render
            // then shows each list again whenever it is non-empty.
            if (newTaskData.getNewTasks().size() == 1) {
                    ArrayList<NewTask> list = newTaskData.getNewTasks().get(0);
                    for (int i = 0;i < list.size() ; i++) {
                        NewTask task = list.get(i);
                        // The size check comes first, so a one-task group gets ONLY_TASK rather
                        // than FIRST_TASK.
                        if (list.size() == 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else if (i == 0) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                        } else if (i == list.size() -1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        }
                        // The parent id is the group's first job id converted with Utils.toInt.
                        // refreshTaskList matches on this value to drop a whole group at once.
                        task.setParentJobID(Utils.toInt(newTaskData.getNewTasks().get(0).get(0).getJob_id()));
                        // The parent timer starts from this task's own time left, not from the
                        // first task's.
                        task.setParentJobTimer(task.getTime_left_in_seconds());
                        if (task.getJust_now() == 1) {
                            latestTaskList.add(list.get(i));
                        } else {
                            timeSortedTasksList.add(list.get(i));
                        }
                    }
                    tvEarlier.setVisibility(View.GONE);
                    tvJustNow.setVisibility(View.GONE);
                    rvNewTasks.setVisibility(View.GONE);
            } else {
                // Every group is marked the same way, and each task takes its own group's first
                // job id as parent.
                for (int index = 0;index < newTaskData.getNewTasks().size();index++) {
                    ArrayList<NewTask> list = newTaskData.getNewTasks().get(index);
                    for (int i = 0;i < list.size() ; i++) {
                        NewTask task = list.get(i);
                        if (list.size() == 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else if (i == 0) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                        } else if (i == list.size() -1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        }
                        task.setParentJobID(Utils.toInt(newTaskData.getNewTasks().get(index).get(0).getJob_id()));
                        task.setParentJobTimer(task.getTime_left_in_seconds());
                        if (task.getJust_now() == 1) {
                            latestTaskList.add(list.get(i));
                        } else {
                            timeSortedTasksList.add(list.get(i));
                        }

                    }
                }
                tvEarlier.setVisibility(View.VISIBLE);
                tvJustNow.setVisibility(View.VISIBLE);
                rvNewTasks.setVisibility(View.VISIBLE);
            }

            // The 100 ms delay only matters if render ends up closing the screen.
            render(timeSortedTasksList, latestTaskList, 100);
        }catch (Exception e){
            e.printStackTrace();
            render(null, null, 100);
            Utils.snackBar(NewTaskActivity.this,getString(R.string.failed_to_parse_response),getWindow().getDecorView().findViewById(android.R.id.content),0);
        }
    }

    /**
     * Builds fresh adapters for both lists and updates the count and label. When both lists are
     * empty, it hides the task area and schedules performBackAction after timer milliseconds, but
     * it still runs the rest. Passing null for both lists, as the failure paths do, throws on the
     * first check and goes to the catch branch, which hides the task area and closes the screen
     * after the same delay.
     */
    private void render(ArrayList<NewTask> timeSortedTasksList, ArrayList<NewTask> latestTaskList, final int timer) {
        try {
            if (timeSortedTasksList.isEmpty() && latestTaskList.isEmpty()) {
                llNewTasks.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performBackAction();
                    }
                }, timer);
            }
            tvNewTasks.setText(String.valueOf(newTasksCount));
            // The plural label is used only above one group; zero or one group gets the singular
            // wording. In English the plural adds s_word after the callTaskas name.
            if (newTasksCount > 1) {
                String task = getAppManager().isEnglishLanguage(this)? getString(R.string.new_text)+" "+ getAppManager().callTaskas(this)+getString(R.string.s_word) : getString(R.string.new_tasks);
                tvNewTaskLabel.setText(task);
            } else {
                String task = getAppManager().isEnglishLanguage(this)? getString(R.string.new_text)+" "+ getAppManager().callTaskas(this) : getString(R.string.new_task);
                tvNewTaskLabel.setText(task);
            }

            if (!timeSortedTasksList.isEmpty()) {
                tvEarlier.setVisibility(View.VISIBLE);
                rvNewTasks.setVisibility(View.VISIBLE);
                // A new adapter is made on each render and not kept in a field, so refreshTaskList
                // reaches it through rvNewTasks.getAdapter().
                NewTasksAdapter adapter = new NewTasksAdapter(this, timeSortedTasksList, newTaskData);
                rvNewTasks.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                tvEarlier.setVisibility(View.GONE);
                rvNewTasks.setVisibility(View.GONE);
            }

            if (latestTaskList != null && !latestTaskList.isEmpty()) {
                tvJustNow.setVisibility(View.VISIBLE);
                rvLatestTask.setVisibility(View.VISIBLE);
                latestTasksAdapter = new NewTasksAdapter(this, latestTaskList, newTaskData);
                rvLatestTask.setAdapter(latestTasksAdapter);
                latestTasksAdapter.notifyDataSetChanged();
            } else {
                tvJustNow.setVisibility(View.GONE);
                rvLatestTask.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            llNewTasks.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performBackAction();
                }
            }, timer);
        }
        // This runs after both the normal path and the catch branch, which releases a pending
        // refresh either way.
        isRefreshing = false;
    }

    @Override
    public void onBackPressed() {
        getAppManager().logFirebaseEvent("action_settings_android_back");
        performBackAction();
    }

    /**
     * Every exit goes through here. The refresh_data local broadcast is sent before finish, and
     * the slide-out animation replaces the default exit animation.
     */
    private void performBackAction(){
        Intent intent = new Intent("refresh_data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llClose:
                performBackAction();
            break;
        }
    }

    public void refreshData() {
        // A call is ignored while a load is pending. isRefreshing is cleared only when render runs
        // at the end of that load, whether it succeeded or failed.
        if (!isRefreshing) {
            isRefreshing = true;
            loadTasksFor();
        }
    }

    /**
     * Removes every task of the given parent group from one list: index 1 is the "just now" list,
     * any other index the time-sorted list. The count drops by one group. The cached data keeps
     * each group's tasks still shown in either list. With completeTaskListRefresh the
     * current adapters are only notified; otherwise the whole screen is rendered again.
     */
    public void refreshTaskList(int parentTaskID, int parentTaskListIndex, int timer, boolean completeTaskListRefresh){
        try {
            List<ArrayList<NewTask>> tasksList = new ArrayList<>();
            ArrayList<NewTask> tempListOfTasksHavingNotSameParentTaskID;
            if (parentTaskListIndex == 1) { // task just now like
                tempListOfTasksHavingNotSameParentTaskID = new ArrayList<>();
                for(NewTask task : latestTaskList) {
                    // Tasks are compared by the parent id set in populateData, so a whole group
                    // goes in one pass. For example, parent ids [7, 7, 9] with parentTaskID 7
                    // leave only the task of group 9.
                    if (task.getParentJobID() != parentTaskID) {
                        tempListOfTasksHavingNotSameParentTaskID.add(task);
                    }
                }
                latestTaskList.clear();
                if (tempListOfTasksHavingNotSameParentTaskID.size() > 0) {
                    latestTaskList.addAll(tempListOfTasksHavingNotSameParentTaskID);
                }
                // The count falls by exactly one for each call, whatever number of tasks was
                // removed.
                newTasksCount--;
                tasksList.add(tempListOfTasksHavingNotSameParentTaskID);
                if (completeTaskListRefresh) {
                    latestTasksAdapter.notifyDataSetChanged();
                }
            } else { // task timer like
                tempListOfTasksHavingNotSameParentTaskID = new ArrayList<>();
                for (NewTask task : timeSortedTasksList) {
                    if (task.getParentJobID() != parentTaskID) {
                        tempListOfTasksHavingNotSameParentTaskID.add(task);
                    }
                }
                timeSortedTasksList.clear();
                timeSortedTasksList.addAll(tempListOfTasksHavingNotSameParentTaskID);
                newTasksCount--;
                tasksList.add(tempListOfTasksHavingNotSameParentTaskID);
                // The earlier list's adapter is reached through the RecyclerView, which has none
                // if render never bound one.
                if (completeTaskListRefresh && rvNewTasks.getAdapter() != null) {
                    rvNewTasks.getAdapter().notifyDataSetChanged();
                }
            }
            // Rebuilds the cached groups from what the two lists still hold, using the lists'
            // contains for membership. Groups left with no tasks are dropped, so the next read of
            // the cache counts only the remaining groups.
            if (appManager != null && newTaskData != null) {
                tasksList.clear();
                for (ArrayList<NewTask> group : newTaskData.getNewTasks()) {
                    ArrayList<NewTask> remaining = new ArrayList<>();
                    for (NewTask task : group) {
                        if (latestTaskList.contains(task) || timeSortedTasksList.contains(task)) {
                            remaining.add(task);
                        }
                    }
                    if (!remaining.isEmpty()) {
                        tasksList.add(remaining);
                    }
                }
                newTaskData.setNewTasks(tasksList);
                appManager.setGlobalNewTaskData(newTaskData);
            }
            // With completeTaskListRefresh the views are patched in place. A count of zero closes
            // the screen at once, without waiting for timer.
            if (completeTaskListRefresh) {
                tvNewTasks.setText(String.valueOf(newTasksCount));
                if (newTasksCount == 0) {
                    performBackAction();
                }
                if (latestTaskList == null || latestTaskList.isEmpty()  ) {
                    tvJustNow.setVisibility(View.GONE);
                }
                if (timeSortedTasksList== null || timeSortedTasksList.isEmpty())
                    tvEarlier.setVisibility(View.GONE);
            } else {
                // render clears isRefreshing again at its end, so the flag is false once this
                // returns.
                isRefreshing = true;
                render(timeSortedTasksList, latestTaskList, timer);
            }
        }catch (Exception e){
            // Any failure falls back to a full render of the current lists, which closes the
            // screen after timer if they are empty.
            e.printStackTrace();
            isRefreshing = true;
            render(timeSortedTasksList, latestTaskList, timer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for task notifications each time it resumes, and
        // onTaskStatusChanged is the callback.
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onTaskStatusChanged(int flag, Bundle bundle) {
        // Assign and reassign notifications rebuild the screen from cached data when it exists.
        // Any other flag, or a missing cache, starts a fetch through refreshData, which skips the
        // fetch while one is already pending.
        switch (flag) {
            case Constants.NotificationFlags.JOB_ASSIGN:
            case Constants.NotificationFlags.REASSIGN:

                if (appManager.getGlobalNewTaskData() != null) {
                    newTaskData = appManager.getGlobalNewTaskData();
                    newTasksCount = newTaskData.getNewTasks().size();
                    populateData();
                } else {
                    refreshData();
                }
                break;
            default:
                refreshData();
        }
    }
}
