/*
 * Binds a list of tasks into RecyclerView rows showing time and type, a coloured status, the
 * customer and address, and timeline dots and separators. The host activity picks the path: a
 * RelatedTaskActivity gets a simple first-to-last timeline and handles clicks itself through
 * showTaskDetails. Any other host is treated as a HomeActivity, whose filter and each task's
 * linked status choose the timeline pieces. A disabled delivery is greyed out while a linked
 * pickup in this adapter's list is still incomplete. On a HomeActivity, a tap saves a TaskBundle
 * and opens the details screen, or opens the taxi screen for incomplete vertical-1 tasks.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.Filters;
import com.obvalin.model.Task;
import com.obvalin.model.TaskBundle;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class TasksAsListAdapter extends RecyclerView.Adapter<TasksAsListAdapter.ViewHolder> {

    private final static String TAG = TasksAsListAdapter.class.getName();

    /**
     * The adapter keeps its own list, filled by copying the caller's list in the constructor and
     * in refreshAdapterDataSet, so later changes to the caller's list show only after a refresh.
     */
    private ArrayList<Task> tasksList;

    private Activity activity;

    /**
     * Set in onCreateViewHolder from the parent, so it is null until the first row is created; the
     * click handler uses it to build the details Intent.
     */
    private Context context;

    /**
     * @param activity     {@link Activity}
     * @param tasksAsOrder Tasks list {@link ArrayList} of {@link Task}
     */
    public TasksAsListAdapter(Activity activity, @NonNull ArrayList<Task> tasksAsOrder) {
        this.tasksList = new ArrayList<>();
        this.activity = activity;
        this.tasksList.clear();
        this.tasksList.addAll(tasksAsOrder);
    }

    /**
     * Replaces every row with the given list and redraws all items, so scroll-position animations
     * for single items are not used.
     */
    public void refreshAdapterDataSet(@NonNull ArrayList<Task> orderLists) {
        tasksList.clear();
        tasksList.addAll(orderLists);
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        // Inflating with attachToRoot false leaves attaching the row to the RecyclerView itself.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_task_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        final Task task = tasksList.get(i);
        final Constants.TaskType taskType = task.getTaskType();
        // Delivery and pickup rows read "time - type text"; every other type shows only the time,
        // lowercased.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP)
            viewHolder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity) + " - " + task.getTaskTypeText(activity));
        else
            viewHolder.tvTaskTimeAndType.setText(task.getTimeOfTask(activity).toLowerCase());
        viewHolder.tvTaskTimeAndType.append("  ");
        // Appended as its own span so only the status word takes the colour of the status's colour
        // resource.
        viewHolder.tvTaskTimeAndType.append(getColoredString(activity.getString(task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));
        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity).toLowerCase());
        // Newlines are stripped so the address stays on one line; the customer name and ", " are
        // prefixed only when the name is not empty.
        if (task.getCustomerName().isEmpty())
            viewHolder.tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
        else
            viewHolder.tvTaskAddress.setText(task.getCustomerName() + ", " + task.getJobAddress().replaceAll("\\n", ""));
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
        if (activity instanceof RelatedTaskActivity) {
            // The first row gets the filled dot and the last row loses the line below it; with
            // three rows, row 0 is filled with a line, row 1 is hollow with a line, and row 2 is
            // hollow with no line.
            viewHolder.vVerticalSeparator.setVisibility(i == tasksList.size() - 1 ? View.GONE : View.VISIBLE);
            viewHolder.imgDot.setBackgroundResource(i == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
            viewHolder.imgRightArrow.setVisibility(View.GONE);
        } else {
            final Filters filter = ((HomeActivity) activity).getFilter();
            // The filter may be null; any sorting other than DEFAULT draws every row as a
            // standalone item with a filled dot and a divider, ignoring linked status.
            if (filter != null && filter.getTaskSorting() != Constants.TaskSortingFilter.DEFAULT.code) {
                viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                viewHolder.vSeparatorAboveDot.setVisibility(View.GONE);
                viewHolder.vDivider.setVisibility(View.VISIBLE);
            } else {
                // FIRST_TASK starts a chain with a filled dot and a line below, LAST_TASK ends it
                // with a hollow dot and a line above, and ONLY_TASK stands alone. Any other value
                // is a middle link with lines on both sides and no divider; the default label's
                // place among the cases does not change which case matches.
                switch (Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(task.getLinkedStatus())) {
                    case LAST_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.vDivider.setVisibility(View.VISIBLE);
                        break;
                    default:
                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                        viewHolder.vDivider.setVisibility(View.GONE);
                        break;
                    case ONLY_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.vSeparatorAboveDot.setVisibility(View.GONE);
                        viewHolder.vDivider.setVisibility(View.VISIBLE);
                        break;
                    case FIRST_TASK:
                        viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                        viewHolder.vSeparatorAboveDot.setVisibility(View.GONE);
                        viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                        viewHolder.vDivider.setVisibility(View.GONE);
                        break;
                }
            }
        }
        // Only disabled deliveries are checked; every other row is re-enabled with the overlay
        // hidden, which is needed because recycled holders may still carry a greyed-out state.
        if (task.isDeliveryDisable() && task.getTaskType() == Constants.TaskType.DELIVERY) {
            ArrayList<Task> taskList = new ArrayList<>();
            // HomeActivity supplies the parent tasks of this task, while RelatedTaskActivity's
            // list replaces the empty one and may be null, hence the null check below.
            if (activity instanceof HomeActivity) {
                taskList.addAll(((HomeActivity) activity).getParentTaskList(task));
            } else if (activity instanceof RelatedTaskActivity) {
                taskList = ((RelatedTaskActivity) activity).getParentTaskList();
            }
            boolean isActiveTaskOne = true;
            if (taskList != null) {
                // Only an incomplete pickup among the parent tasks can block the delivery, and a
                // pickup with no row of the same job in this adapter does not block. Example:
                // parent pickup job "A12" is incomplete and this list has an incomplete row with
                // job "a12", so the row is disabled and the scan stops.
                for (Task taskObtain : taskList) {
                    if (taskObtain.getTaskType() == Constants.TaskType.PICK_UP && !taskObtain.isCompleted()) {
                        // The first task in this list with the same job id decides whether the pickup is still pending
                        boolean hasIncompleteTask = false;
                        for (Task taskIncomplete : tasksList) {
                            if (taskIncomplete.getJob_id().equalsIgnoreCase(taskObtain.getJob_id())) {
                                hasIncompleteTask = !taskIncomplete.isCompleted();
                                break;
                            }
                        }
                        isActiveTaskOne = !hasIncompleteTask;
                        if (!isActiveTaskOne)
                            break;
                    }
                }
            }

            // A disabled row still receives touches but does not fire its click listener, so the
            // overlay also blocks opening the task.
            if (isActiveTaskOne) {
                viewHolder.rlTask.setEnabled(true);
                viewHolder.vOverlay.setVisibility(View.GONE);
            } else {
                viewHolder.rlTask.setEnabled(false);
                viewHolder.vOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.rlTask.setEnabled(true);
            viewHolder.vOverlay.setVisibility(View.GONE);
        }
        // The listener is set again on every bind so it captures this position's task and holder.
        viewHolder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isClickable())
                    return;
                //noinspection ConstantConditions
                if (task.getFields() == null) {
                    String message;
                    // English builds the message from the configured task name, lowercased in the
                    // app language's locale; other languages use a fixed string. Either way, a
                    // snackbar is shown and nothing opens.
                    if (AppManager.getInstance().isEnglishLanguage(activity)) {
                        message = activity.getString(R.string.this_text) + " " + AppManager.getInstance().callTaskas(activity).toLowerCase(new Locale(AppManager.getInstance().getLanguage(activity))) + " " + activity.getString(R.string.has_insufficient_data);
                    } else {
                        message = activity.getString(R.string.insufficient_data);
                    }
                    Utils.snackBar(activity, message, 0);
                    return;
                }
                // The related-task screen shows details itself; returning here also skips the
                // keyboard hide at the end.
                if (activity instanceof RelatedTaskActivity) {
                    ((RelatedTaskActivity) activity).showTaskDetails(task);
                    return;
                } else {
                    // Completed tasks and tasks whose vertical is not 1 open the details screen;
                    // an incomplete vertical-1 task goes to the taxi screen instead.
                    if (task.isCompleted() || task.getVertical() != 1) {
                        boolean isAnyTaskStarted = false;
                        // Scans the whole adapter list, not only the parent tasks, for any STARTED
                        // or ARRIVED task, and the result goes into the bundle.
                        for (Task t : tasksList) {
                            if (t.getTaskStatus() == Constants.TaskStatus.STARTED || t.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                                isAnyTaskStarted = true;
                                break;
                            }
                        }
                        HomeActivity homeActivity = (HomeActivity) activity;
                        AppManager.getInstance().logFirebaseEvent("task_list_task_card");
                        Intent intent = new Intent(context, TaskDetailsActivity.class);
                        TaskBundle taskBundle = new TaskBundle();
                        taskBundle.setParentTaskList(homeActivity.getParentTaskList(task));
                        taskBundle.setAnyTaskInProgress(isAnyTaskStarted);
                        taskBundle.setCurrentTask(task);
                        // The Intent carries no extras; the current task, its parents and the
                        // in-progress flag travel through Dependencies.saveTaskBundle.
                        Dependencies.saveTaskBundle(activity, taskBundle);
                        // The names "address" and "taskTypeAndTime" must match the transition
                        // names of the target views for the shared-element animation to connect.
                        Pair<View, String> pair1 = Pair.create((View) viewHolder.tvTaskAddress, "address");
                        Pair<View, String> pair2 = Pair.create((View) viewHolder.tvTaskTimeAndType, "taskTypeAndTime");
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair1, pair2);

                        // The host's onActivityResult sees this screen's result under request code
                        // 507.
                        activity.startActivityForResult(intent, 507, options.toBundle());
                    } else {
                        // While the fleet status is off duty, a snackbar asks the user to switch
                        // on duty and nothing opens.
                        if (!AppManager.getInstance().getFleetStatus(activity)) {
                            Utils.snackBar(activity, activity.getString(R.string.switch_to_on_duty), 2);
                            return;
                        }
                        Bundle mBundle = new Bundle();
                        // The task is passed as a Parcelable under Task's class name as the key.
                        mBundle.putParcelable(Task.class.getName(), task);

                        Transition.transit(activity, TaxiActivity.class, mBundle);
                    }
                }
                Utils.hideSoftKeyboard(activity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Looks up each row's child views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View taskView;

        private View rlTask;

        private TextView tvTaskTimeAndType;

        private final ImageView imgRightArrow;

        private TextView tvTaskAddress;

        private View vVerticalSeparator;

        private View vSeparatorAboveDot;

        private ImageView imgDot;

        private View vDivider;

        private View vOverlay;


        /**
         * Initialize View widgets
         *
         * @param itemView view
         */
        public ViewHolder(View itemView) {
            super(itemView);

            this.taskView = itemView;

            tvTaskTimeAndType = (TextView) taskView.findViewById(R.id.tvTimeAndType);

            tvTaskAddress = (TextView) taskView.findViewById(R.id.tvAddress);

            vVerticalSeparator = taskView.findViewById(R.id.vSeparator);

            imgDot = (ImageView) taskView.findViewById(R.id.imgDot);

            imgRightArrow = (ImageView) taskView.findViewById(R.id.imgRightArrow);

            rlTask = taskView.findViewById(R.id.rlTask);

            vDivider = taskView.findViewById(R.id.vDivider);

            vSeparatorAboveDot = taskView.findViewById(R.id.vSeparatorAboveDot);

            vOverlay = taskView.findViewById(R.id.vOverlay);
        }

        public View getTaskView() {
            return taskView;
        }
    }

    /**
     * The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text added later at either end
     * from taking the colour.
     */
    private Spannable getColoredString(String text, int color) {

        final Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0,
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }


}
