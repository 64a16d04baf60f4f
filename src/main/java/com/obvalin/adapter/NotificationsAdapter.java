/*
 * Shows a read-only list of notifications; each row gives the time, with date and task type for
 * pickups and deliveries, then a deleted or updated status, then the address with the customer
 * name in front when there is one.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.NotificationsActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class NotificationsAdapter
        extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    private NotificationsActivity activity;
    private ArrayList<AppNotification> appNotificationList;

    public NotificationsAdapter(NotificationsActivity activity,
				    @NonNull ArrayList<AppNotification> appNotificationList) {
        this.activity = activity;
        this.appNotificationList = appNotificationList;
    }

    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.layout_new_notification_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AppNotification notification = appNotificationList.get(position);
        Constants.TaskType jobType = notification.getJob_type();
        if (jobType == Constants.TaskType.PICK_UP || jobType == Constants.TaskType.DELIVERY) {
	        // The date text is passed through Utils.assign and only the part before the first
	        // comma is kept, placed after the time and before the task type label.
	        String [] pieces = Utils.assign(notification.getDate()).split(",");
	        String dateStr=pieces[0];
	        viewHolder.tvTaskTimeAndType.setText(notification.getTime()+", "+dateStr+ " - " + activity.getString(notification.getJob_type().resourceId));
        } else {
	        viewHolder.tvTaskTimeAndType.setText(notification.getTime());
        }
        // Only the job-deleted flag gives the deleted label; every other flag shows the updated
        // text, and both use the same status colour.
        if (notification.getFlag()==Constants.NotificationFlags.JOB_DELETED){
            viewHolder.tvTaskStatus.setText(activity.getString(R.string.deleted));
        } else {
            viewHolder.tvTaskStatus.setText(activity.getString(R.string.updated_text));
        }
        viewHolder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity,R.color.status_assigned));
        // The address is logged at error level on every bind.
        Log.e(TAG, "Address of notification :: " + notification.getAddress());
        // Newlines are removed from the address, and the customer name and a comma go in front of
        // it only when the name is not empty.
        if (notification.getCust_name().isEmpty()) {
            viewHolder.tvTaskAddress.setText(notification.getAddress().replaceAll("\\n", ""));
        } else {
            viewHolder.tvTaskAddress.setText(notification.getCust_name() + ", " + notification.getAddress().replaceAll("\\n", ""));
        }
    }

    @Override
    public int getItemCount() {
        return appNotificationList.size();
    }

    /**
     * Holds the three text views of a row, found once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTaskTimeAndType;
        private TextView tvTaskAddress;
        private TextView tvTaskStatus;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTaskTimeAndType = (TextView) itemView.findViewById(R.id.tvTimeAndType);
            tvTaskAddress = (TextView) itemView.findViewById(R.id.tvAddress);
            tvTaskStatus = (TextView) itemView.findViewById(R.id.tvTaskStatus);
        }
    }
}
