/*
 * Binds a list of tasks to timeline rows, each showing time and type, a status word in its status
 * colour, the customer and address, and a dot with connectors chosen by the task's linking status.
 * The constructor and refreshAdapterDataSet copy the given tasks into the adapter's own list, so
 * later changes to the caller's list show only after a refresh. A tap is routed by the host
 * activity. RelatedTaskActivity shows the details itself, and an unfinished taxi task opens
 * TaxiActivity only while on duty. Any other task is saved as a TaskBundle with its parent list,
 * then handed to the listener with shared-element options and an optional external URL.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.FleetHistoryActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.Fields;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.TaskBundle;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class HistoryAsListAdapter extends
        RecyclerView.Adapter<HistoryAsListAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Task> tasksList = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    /**
     * Used only on tap, and only when the host is not HomeActivity; it is then passed to
     * FleetHistoryActivity.getParentTaskList to build the parent list.
     */
    private FullDayTaskData fullDayTaskData;
    /**
     * Supplies strings, colours and the inflater, and its runtime type picks the tap path. For
     * non-taxi taps outside RelatedTaskActivity it must be a HomeActivity or a
     * FleetHistoryActivity, because the fallback branch casts to FleetHistoryActivity.
     */
    private Activity activity;

    /**
     * Clears, then adds all, so the adapter owns a separate list holding the same Task references.
     */
    public HistoryAsListAdapter(Activity activity,
                                @NonNull ArrayList<Task> tasksList,
                                OnItemClickListener itemClickListener,FullDayTaskData fullDayTaskData) {
        this.activity = activity;
        this.tasksList.clear();
        this.tasksList.addAll(tasksList);
        this.itemClickListener = itemClickListener;
        this.fullDayTaskData=fullDayTaskData;
    }

    /**
     * Swaps both the tasks and the day data before notifyDataSetChanged, so every row rebinds
     * against the new pair.
     */
    public void refreshAdapterDataSet(@NonNull ArrayList<Task> tasksList,FullDayTaskData fullDayTaskData) {
        this.tasksList.clear();
        this.tasksList.addAll(tasksList);
        this.fullDayTaskData=fullDayTaskData;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View taskView = inflater.inflate(R.layout.layout_task_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(taskView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int position) {
        final Task task = tasksList.get(position);
        Constants.TaskType type = task.getTaskType();

        // Only delivery and pick-up rows show the type text after the time; every other type shows
        // just the lowercased time.
        if (type == Constants.TaskType.DELIVERY || type == Constants.TaskType.PICK_UP) {
            String txt = task.getTimeOfTask(activity) + " - " + task
                    .getTaskTypeText(activity);
            viewHolder.tvTaskTimeAndType.setText(txt);
        } else {
            viewHolder.tvTaskTimeAndType
                    .setText(task.getTimeOfTask(activity).toLowerCase());
        }


        // The status is appended after two spaces as a coloured span, giving for example time, " -
        // ", type, two spaces, then the status word in its own colour.
        viewHolder.tvTaskTimeAndType.append("  ");
        viewHolder.tvTaskTimeAndType.append(getColoredString(activity.getString(task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));

        // Newlines are stripped so the address stays on one line; a non-empty customer name is put
        // in front with a comma.
        if(task.getCustomerName().isEmpty()){
            viewHolder.tvTaskAddress.setText(task.getJobAddress().replaceAll("\\n", ""));
        }else{
            viewHolder.tvTaskAddress.setText(task.getCustomerName()+", "+task.getJobAddress().replaceAll("\\n", ""));
        }


        Log.i("tvTaskTimeAndType", "==" + task.getTimeOfTask(activity).toLowerCase());

        // Each branch sets all four timeline views, because a recycled holder keeps the visibility
        // and dot of the task it showed before. ONLY_TASK gets a filled dot and no connectors.
        // FIRST_TASK gets a filled dot and a connector below. LAST_TASK gets a hollow dot and a
        // connector above. Anything else is treated as a middle task with both connectors. Only
        // the only and last tasks show the divider.
        Constants.TASK_LINKING_STATUS taskLinkingStatus=Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(task.getLinkedStatus());
        switch (taskLinkingStatus)
        {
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
            // The default label sits before LAST_TASK, but switch matching ignores label order, so
            // LAST_TASK still reaches its own case.
            default:
                viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                viewHolder.vDivider.setVisibility(View.GONE);
                break;
            case LAST_TASK:
                viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                viewHolder.vSeparatorAboveDot.setVisibility(View.VISIBLE);
                viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                viewHolder.vDivider.setVisibility(View.VISIBLE);
                break;

        }

        viewHolder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Utils.isClickable()){
                    return;
                }
                Fields taskFields = task.getFields();
                // A task with no fields cannot be opened, so the row only shows a snackbar.
                if (taskFields == null) {
                    Utils.snackBar(activity, activity.getString(R.string.insufficient_data), 0);
                } else {

                    // Returns before hiding the keyboard, so this path leaves the keyboard as it
                    // is.
                    if (activity instanceof RelatedTaskActivity) {
                        ((RelatedTaskActivity) activity).showTaskDetails(task);
                        return;

                    } else {


                        // An unfinished taxi task goes to TaxiActivity, carrying the task as a
                        // Parcelable keyed by the Task class name. When off duty, it shows a
                        // snackbar and returns without hiding the keyboard.
                        if (!task.isCompleted() && task.getVertical() == Constants.Vertical.TAXI) {
                            boolean onDutyStatus = AppManager.getInstance().getFleetStatus(activity);
                            if (onDutyStatus) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(Task.class.getName(), task);
                                Transition.transit(activity, TaxiActivity.class, bundle);
                            } else {
                                Utils.snackBar(activity, activity.getString(R.string.switch_to_on_duty), 2);
                                return;
                            }
                        } else {

                            // The bundle is marked as having no task in progress, and its parent
                            // list comes from whichever host activity holds the row.
                            TaskBundle taskBundle = new TaskBundle();
                            taskBundle.setCurrentTask(task);
                            taskBundle.setAnyTaskInProgress(false);


                            if (activity instanceof HomeActivity) {
                                taskBundle.setParentTaskList(((HomeActivity) activity).getParentTaskList(task));
                            }
                            else {
                                taskBundle.setParentTaskList(((FleetHistoryActivity) activity).getParentTaskList(fullDayTaskData,task));
                            }
                            // Saved before the listener is called, so the bundle is stored by the
                            // time any screen the listener opens is started.
                            Dependencies.saveTaskBundle(activity, taskBundle);

                            // The strings "address" and "taskTypeAndTime" are transition names. A
                            // shared-element animation only pairs these views with target views
                            // carrying the same names.
                            Pair<View, String> pairAddress = Pair.create((View) viewHolder.tvTaskAddress,
                                    "address");
                            Pair<View, String> pairTaskTypeAndTime = Pair.create((View) viewHolder.tvTaskTimeAndType,
                                    "taskTypeAndTime");
                            ActivityOptionsCompat options = ActivityOptionsCompat.
                                    makeSceneTransitionAnimation(activity, pairAddress, pairTaskTypeAndTime);

                            // Stays empty unless a custom field matches. The first field whose
                            // label is external_order_details and whose data type is url, both
                            // compared case-insensitively, and whose data is non-empty supplies
                            // the URL.
                            String externalBrandingUrl = "";
                            // pass on the url of the external_order_details field, if the task has one

                            if (task.getFields() != null && task.getFields().getCustom_field() != null) {
                                for (int i = 0; i < task.getFields().getCustom_field().size(); i++) {
                                    if (task.getFields().getCustom_field().get(i).getLabel().equalsIgnoreCase("external_order_details") &&
                                            task.getFields().getCustom_field().get(i).getData_type().equalsIgnoreCase("url")
                                            && !TextUtils.isEmpty(task.getFields().getCustom_field().get(i).getData())) {
                                        externalBrandingUrl = task.getFields().getCustom_field().get(i).getData();
                                        break;
                                    }
                                }
                            }

                            // The adapter does not start the detail screen itself; the listener
                            // decides what to do with the URL and the options.
                            itemClickListener.onClick(externalBrandingUrl, options);
                        }
                    }
                    // Reached after the taxi transit or the listener call; the off-duty and
                    // RelatedTaskActivity paths return before it.
                    Utils.hideSoftKeyboard(activity);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    /**
     * Returns the input text colored with the given color over its whole length.
     */
    public Spannable getColoredString(String input, int color) {
        // The span covers index 0 to the full length with EXCLUSIVE_EXCLUSIVE flags, so text
        // appended next to it later does not pick up the colour.
        Spannable spanText = new SpannableString(input);
        spanText.setSpan(new ForegroundColorSpan(color), 0, spanText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }


    /**
     * Looks up the row's views once when the holder is made, so binding only sets values on views
     * already found.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTaskTimeAndType;
        private TextView tvTaskAddress;
        private View vVerticalSeparator;
        private ImageView imgDot;
        private View rlTask;
        private View taskView;
        private View vDivider;
        private View vSeparatorAboveDot;
        private final ImageView imgRightArrow;
        private View vOverlay;

        public ViewHolder(View taskView) {
            super(taskView);
            this.taskView = taskView;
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

        /**
         * Returns the inflated row root passed to the constructor.
         */
        public View getTaskView() {
            return taskView;
        }

    }

    /**
     * Receives the external URL, an empty string when none matched, and the transition options
     * built for the tapped row.
     */
    public interface OnItemClickListener {
        void onClick(String externalBrandingUrl, ActivityOptionsCompat options);
    }
}
