package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obvalin.R;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the tasks linked to the one on the details screen. Tapping a task hands it back as the
 * result (request 531), and the details screen shows it. The list comes from the caller, or from
 * the server when the caller marked it stale with "reload_related_task".
 */
public class RelatedTaskActivity extends BaseActivity implements View.OnClickListener {

    private Task currentTask;
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    private TasksAsListAdapter tasksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_task);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        boolean reloadRelatedTask = false;
        if (bundle != null) {
            currentTask = bundle.getParcelable(Task.class.getName());
            ArrayList<Task> tasks = bundle.getParcelableArrayList("parent_tasks_list");
            if (tasks != null) {
                parentTasksList = tasks;
            }
            reloadRelatedTask = savedInstanceState == null && bundle.getBoolean("reload_related_task");
        }

        findViewById(R.id.llBack).setOnClickListener(this);
        RecyclerView rvRelatedTasks = findViewById(R.id.rvRelatedTasks);
        rvRelatedTasks.setLayoutManager(new LinearLayoutManager(this));
        tasksAdapter = new TasksAsListAdapter(this, parentTasksList);
        rvRelatedTasks.setAdapter(tasksAdapter);

        // A list marked stale, or one holding fewer tasks than are linked, is fetched again.
        if (currentTask != null && (reloadRelatedTask || parentTasksList.size() < currentTask.getRelated_job_count())) {
            getRelatedTasks();
        }
    }

    /**
     * Fetches the tasks linked to the current one and shows them in place of the list given.
     */
    private void getRelatedTasks() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Task[] tasks = commonResponse.toResponseModel(Task[].class);
                    parentTasksList = new ArrayList<>(Arrays.asList(tasks));
                    tasksAdapter.refreshAdapterDataSet(parentTasksList);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.snackBar(RelatedTaskActivity.this, getString(R.string.failed_to_parse_response), 0);
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * The related tasks shown, which the list adapter uses to grey out deliveries whose pickup is
     * still open.
     */
    public ArrayList<Task> getParentTaskList() {
        return parentTasksList;
    }

    /**
     * Returns the tapped task to the details screen.
     */
    public void showTaskDetails(Task task) {
        Intent intent = new Intent();
        intent.putExtra(Task.class.getName(), task);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Transition.exit(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelableArrayList("parent_tasks_list", parentTasksList);
        super.onSaveInstanceState(outState);
    }
}
