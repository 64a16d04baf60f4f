/*
 * Hosts the fleet history screens. On creation it adds a pager fragment as the first back-stack
 * entry, and loadFragment stacks a detail fragment on top while hiding the fragment that is
 * currently topmost. The activity exposes the application event bus, which it is registered on
 * only between onStart and onStop. It also has a helper that gathers the tasks related to one task
 * from a full day's data.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.squareup.otto.Bus;
import com.obvalin.R;
import com.obvalin.fragment.FleetHistoryFragment;
import com.obvalin.fragment.FleetHistoryPagerFragment;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.structure.BaseApplication;
import com.obvalin.utility.Transition;

import java.util.ArrayList;
import java.util.List;

public class FleetHistoryActivity extends BaseActivity implements View.OnClickListener {

    protected Bus mBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fleet_history);
        mBus = ((BaseApplication) (getApplication())).getBus();
        // The pager's tag and back-stack name are both its full class name. loadFragment relies on
        // the newest entry's name matching its fragment's tag to find the fragment to hide.
        getSupportFragmentManager().beginTransaction().add(R.id.main_layout, new FleetHistoryPagerFragment(), FleetHistoryPagerFragment.class.getName()).addToBackStack(FleetHistoryPagerFragment.class.getName()).commit();
    }

    /**
     * @return application bus instance
     */
    public Bus getBus() {
        return mBus;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so bus events reach this activity
        // only while it is started.
        mBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onBackPressed() {
        // A count of one means only the pager entry is left, so Transition.exit runs before the
        // default handling pops that entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1){
            Transition.exit(this);
        }
        super.onBackPressed();
    }

    public void loadFragment(String data, String fullData){
        FleetHistoryFragment historyFragment = new FleetHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category_position", 3);
        bundle.putString("data", data);
        bundle.putString("fullData", fullData);
        historyFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag and the back-stack name are both the simple class name, which is the key
        // getHistoryFragment looks up.
        fragmentTransaction.add(R.id.main_layout, historyFragment ,FleetHistoryFragment .class.getSimpleName());
        fragmentTransaction.addToBackStack(FleetHistoryFragment.class.getSimpleName());
        // This hides, rather than removes, the fragment whose tag equals the newest back-stack
        // entry's name, so popping this transaction shows that fragment again. With an empty back
        // stack nothing is hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            fragmentTransaction.hide(getSupportFragmentManager().findFragmentByTag(getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName()));
        }
        // commitAllowingStateLoss lets this run even after the activity state has been saved, but
        // the transaction can then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public FleetHistoryFragment getHistoryFragment(){
        return (FleetHistoryFragment) getSupportFragmentManager().findFragmentByTag(FleetHistoryFragment.class.getSimpleName());
    }


    /**
     * Returns the tasks of the same group as tasks, or an empty list when fullDayTaskData is null.
     */
    public ArrayList<Task> getParentTaskList (FullDayTaskData fullDayTaskData, Task tasks) {
        ArrayList<Task> taskArrayList = new ArrayList<>();
        if (fullDayTaskData == null) {
            return taskArrayList;
        }
        // Routed tasks are picked by position from the first routed list only. For example,
        // related indexes [0, 2, 5] against a routed list of 3 tasks add the tasks at 0 and 2, and
        // 5 is skipped as out of range.
        if (tasks.isRoutedTask() && fullDayTaskData.getRouted_tasks() != null && !fullDayTaskData.getRouted_tasks().isEmpty()) {
            try {
                List<Task> routedTasks = fullDayTaskData.getRouted_tasks().get(0);
                for (Integer index : tasks.getRelated_job_indexes()) {
                    if (index < routedTasks.size()) {
                        taskArrayList.add(routedTasks.get(index));
                    }
                }
            }catch (Exception e) {
                // Any exception returns whatever was collected before it.
                e.printStackTrace();
            }
        } else {
            // Otherwise the first group holding a task with the same job id, compared ignoring
            // case, is returned whole. No match gives an empty list.
            for (List<Task> task : fullDayTaskData.getData()) {
                boolean match =false;
                for (Task t : task) {
                    if (t.getJob_id().equalsIgnoreCase(tasks.getJob_id()))  {
                        taskArrayList.addAll(task);
                        match = true;
                        break;
                    }
                }
                // The search stops at the first matching group, so later groups with the same job
                // id are never added.
                if (match) {
                    break;
                }
            }
        }
        return taskArrayList;
    }
}
