/*
 * A RecyclerView adapter that lists the tasks built in CreateTaskActivity as a vertical timeline.
 * Each row shows the task's formatted time, the task type or an end time, and the name and
 * address. The row also shows a dot with connector lines drawn from the task's linking status. A
 * tap on a row passes that row's task back to the activity's editTask.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.CreateTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.TaskCreated;
import com.obvalin.utility.DateUtils;

import java.util.List;

public class CreatedTasksListAdapter extends RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder> {

    private List<TaskCreated> tasksList;
    private CreateTaskActivity activity;
    /**
     * Taken from the parent in onCreateViewHolder, which RecyclerView always calls before binding
     * any holder, and used in onBindViewHolder for string lookups.
     */
    private Context context;

    public CreatedTasksListAdapter(CreateTaskActivity activity, @NonNull List<TaskCreated> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View taskView;
        private TextView tvTaskTimeAndType, tvTaskAddress;
        private View vSeparatorBelowDot, vSeparatorAboveDot;
        private ImageView imgDot;
        private View rlTask;
        private final ImageView imgRightArrow;

        public ViewHolder(View taskView) {
            super(taskView);
            this.taskView = taskView;
            tvTaskTimeAndType = (TextView) taskView.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = (TextView) taskView.findViewById(R.id.tvAddress);
            vSeparatorBelowDot = taskView.findViewById(R.id.vSeparator);
            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot);
            imgDot = (ImageView) taskView.findViewById(R.id.imgDot);
            imgRightArrow = (ImageView) taskView.findViewById(R.id.imgRightArrow);
            rlTask = taskView.findViewById(R.id.rlTask);
        }

        public View getTaskView() {
            return taskView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attach set to false applies the parent's layout params without
        // adding the view; RecyclerView attaches it itself.
        final View view = inflater.inflate(R.layout.layout_task_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final TaskCreated task = tasksList.get(position);
        String timeAndType;
        Constants.TaskType taskType = task.getTaskType();

        // Delivery and pick-up rows show one time followed by the type's label. Every other type
        // shows a start-to-end range. All dates are converted from "yyyy-MM-dd HH:mm:ss" to "dd
        // MMM, yyyy, hh:mm aa" in the activity's locale.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa",
                    Dependencies.getLocale(activity)) + " - " + context.getString(taskType.resourceId);
        } else {
            timeAndType = DateUtils.getInstance().parseDateAs(task.getDate(),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa",
                    Dependencies.getLocale(activity)) + " " + context.getString(R.string.to_text) + " "
                    + DateUtils.getInstance().parseDateAs(task.getEndDate(),
                    "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy, hh:mm aa",
                    Dependencies.getLocale(activity));
        }
        holder.tvTaskTimeAndType.setText(timeAndType);

        // The address is shown with its line breaks removed, so it stays on a single line. The
        // name and a comma come first only when a name is set.
        if (task.getName().isEmpty()) {
            holder.tvTaskAddress.setText(task.getAddress().replaceAll("\\n", ""));
        } else {
            holder.tvTaskAddress.setText(task.getName() + ", " + task.getAddress().replaceAll("\\n", ""));
        }


        if (position == 0) {
            holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
        } else {
            holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
        }

        // The linking status sets the connectors: ONLY_TASK hides both lines, FIRST_TASK hides the
        // line above, LAST_TASK hides the line below, and any other status shows both. The first
        // and only tasks get a filled dot, while the others get an outlined one.
        switch (Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(task.getLinkedStatus())) {

            case ONLY_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                break;

            case FIRST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.vSeparatorAboveDot.setVisibility(View.GONE);
                holder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                break;

            // Placing default before LAST_TASK does not change matching, because a LAST_TASK value
            // still goes to its own case.
            default:
                holder.vSeparatorBelowDot.setVisibility(View.VISIBLE);
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;

            case LAST_TASK:
                holder.vSeparatorBelowDot.setVisibility(View.GONE);
                holder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                holder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                break;
        }

        // The listener is set again on every bind, so a recycled row always opens the task it
        // currently shows.
        holder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.editTask(task);
            }
        });

    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

}
