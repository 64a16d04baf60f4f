/*
 * Binds a list of WeekTask records into timeline-style earning rows, each showing the time and job
 * type with a coloured status, the job id, the total, the distance and duration, and the date. The
 * dot, connecting line and divider depend on the host activity. In RelatedTaskActivity they follow
 * the row's position in the list. Anywhere else they follow the task's linked status. Tapping a
 * row logs an analytics event and opens EarningDetailsActivity for a result, passing the task as a
 * Parcelable and animating four shared text views into the new screen.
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

import com.obvalin.R;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class EarningAdapter extends RecyclerView.Adapter<EarningAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<WeekTask> tasksList;
    /**
     * Taken from the parent in onCreateViewHolder and used later as the Intent context in the
     * click listener. RecyclerView creates a holder before binding any row, so this field is set
     * before a row can be tapped.
     */
    private Context context;

    /**
     * The list is kept by reference, not copied, so the caller's later changes to it show here
     * once a notify call redraws the rows.
     */
    public EarningAdapter(Activity activity, @NonNull ArrayList<WeekTask> tasksList) {
        this.activity = activity;
        this.tasksList = tasksList;
    }

    @Override
    public EarningAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Inflates through the activity's inflater with attachToRoot false, because RecyclerView
        // attaches the row view itself.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_earning_item, parent, false);
        return new EarningAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EarningAdapter.ViewHolder viewHolder, int position) {
        final WeekTask task = tasksList.get(position);
        String task_type = task.getJob_type();
        task_type = task.getTime() + " - " + task_type;
        viewHolder.tvTaskTimeAndType.setText(task_type);
        viewHolder.tvTaskTimeAndType.append("  ");
        // Only the appended Spannable carries the colour span, so the time and type text before it
        // keeps the view's default colour.
        viewHolder.tvTaskTimeAndType.append(getColoredString(activity.getString(task.getTaskStatusDescription()), ContextCompat.getColor(activity, task.getTaskStatus().colorResourceId)));
        viewHolder.tvTaskId.setText(activity.getString(R.string.id) + " " + task.getJob_id());
        viewHolder.tvMoneyEarned.setText(task.getTotal());
        String DistanceAndDuration = "";
        String Distance = task.getDistance();
        // With a distance of "5 km" and a duration of "20 min", this produces "5 km 20 min".
        DistanceAndDuration = Distance + " " + task.getDuration();
        viewHolder.tvtaskDistanceTime.setText(DistanceAndDuration);
        viewHolder.tvDate.setText(task.getDate());
        viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
        // The shape here comes from the position. Row 0 gets the filled dot, and the last row
        // hides the line below it, so a one-item list gets both. The other timeline views keep
        // their layout defaults in this branch.
        if (activity instanceof RelatedTaskActivity) {
            viewHolder.vVerticalSeparator.setVisibility(position == tasksList.size() - 1 ? View.GONE : View.VISIBLE);
            viewHolder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
            viewHolder.imgRightArrow.setVisibility(View.GONE);
        } else {
            // The shape here comes from the task's linked status. FIRST_TASK and ONLY_TASK show
            // the date and the filled dot. LAST_TASK and ONLY_TASK hide the line below and show
            // the divider. Each case sets all five views, so a recycled holder carries no state
            // over from an earlier row.
            Constants.TASK_LINKING_STATUS taskLinkingStatus = Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(task.getLinkedStatus());
            switch (taskLinkingStatus) {
                // Every status without its own case is drawn as a middle link in the chain.
                // Placing the default case first does not change which case matches.
                default:
                    viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    viewHolder.tvDate.setVisibility(View.GONE);
                    viewHolder.vDivider.setVisibility(View.GONE);
                    viewHolder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
                    break;
                case LAST_TASK:
                    viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
                    viewHolder.tvDate.setVisibility(View.GONE);
                    viewHolder.vDivider.setVisibility(View.VISIBLE);
                    viewHolder.vSeparatorAboveimgDot.setVisibility(View.VISIBLE);
                    break;
                case FIRST_TASK:
                    viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    viewHolder.tvDate.setVisibility(View.VISIBLE);
                    viewHolder.vSeparatorAboveimgDot.setVisibility(View.GONE);
                    viewHolder.vDivider.setVisibility(View.GONE);
                    break;
                case ONLY_TASK:
                    viewHolder.vVerticalSeparator.setVisibility(View.GONE);
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
                    viewHolder.vSeparatorAboveimgDot.setVisibility(View.GONE);
                    viewHolder.tvDate.setVisibility(View.VISIBLE);
                    viewHolder.vDivider.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // A new listener is attached on each bind and captures that bind's task and holder. A
        // recycled row therefore opens the task it currently shows.
        viewHolder.rlTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // log firebase event
                AppManager.getInstance().logFirebaseEvent("open_earning_details");
                Intent earningDetails = new Intent(context, EarningDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable(WeekTask.class.getName(), task);
                earningDetails.putExtras(bundle);
                // makeSceneTransitionAnimation matches each paired view by its transition-name
                // string, which lets these four views animate into the details screen.
                Pair<View, String> taskId = Pair.create((View) viewHolder.tvTaskId, "taskId");
                Pair<View, String> taskTypeAndTime = Pair.create((View) viewHolder.tvTaskTimeAndType, "taskTypeAndTime");
                Pair<View, String> distanceDuration = Pair.create((View) viewHolder.tvtaskDistanceTime, "distanceDuration");
                Pair<View, String> moneyEarned = Pair.create((View) viewHolder.tvMoneyEarned, "moneyEarned");
                //prepare transition options
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, taskId, taskTypeAndTime, distanceDuration, moneyEarned);
                //start activity with options
                activity.startActivityForResult(earningDetails, 507, options.toBundle());
                Utils.hideSoftKeyboard(activity);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per task, read from the list's current size.
        return tasksList.size();
    }

    /**
     * Looks up every row view once at creation so that binding only sets values on the stored
     * references.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View taskView;
        private TextView tvTaskTimeAndType;
        private final TextView tvTaskId;
        private final TextView tvtaskDistanceTime;
        private final TextView tvMoneyEarned;
        private View vVerticalSeparator;
        private View vSeparatorAboveimgDot;
        private ImageView imgDot;
        private final TextView tvDate;
        private final ImageView imgRightArrow;
        private View rlTask;
        private View vDivider;

        public ViewHolder(View taskView) {
            super(taskView);
            this.taskView = taskView;
            tvDate = (TextView) taskView.findViewById(R.id.tvDate);
            tvTaskTimeAndType = (TextView) taskView.findViewById(R.id.tvTimeAndType);
            tvTaskId = (TextView) taskView.findViewById(R.id.tvTaskId);
            tvtaskDistanceTime = (TextView) taskView.findViewById(R.id.tvtaskDistanceTime);
            tvMoneyEarned = (TextView) taskView.findViewById(R.id.tvMoneyEarned);
            vVerticalSeparator = (View) taskView.findViewById(R.id.vSeparator);
            vSeparatorAboveimgDot = (View) taskView.findViewById(R.id.vSeparatorAboveimgDot);
            imgDot = (ImageView) taskView.findViewById(R.id.imgDot);
            imgRightArrow = (ImageView) taskView.findViewById(R.id.imgRightArrow);
            rlTask = taskView.findViewById(R.id.rlTask);
            vDivider = taskView.findViewById(R.id.vDivider);
        }

        public View getTaskView() {
            return taskView;
        }
    }

    /**
     * The span covers the whole string and is exclusive at both ends, so text appended after it is
     * not coloured.
     */
    public Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
