package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Keys;
import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * A push message from the server, parsed from the "message" JSON of the push. The flag tells what
 * it is about (1 new task offers, 2 task assigned or changed, 4 task deleted, 7 duty status,
 * 14 location mode, 15 registration status...). accept_button picks the answer the agent gives:
 * 0 acknowledge, 1 accept or decline, 2 ok or cancel, 3 ok only.
 * <p>
 * One notification at a time can wait in Prefs (under the Keys.AppNotification keys) to be shown
 * when the app comes to the front; task notifications are also kept in the notifications table.
 */
public class AppNotification implements Parcelable {

    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };

    private int flag;
    private int job_id;
    private String message;
    private String job_type;
    private int accept_button;
    private long timer;
    private int vertical;
    private String timestamp;
    private String arrived_at;
    private String start_time;
    private String end_time;
    private String start_address;
    private String end_address;
    private String cust_name;
    private String pick_name;
    private String additional_fields;
    private int is_available;
    private int battery_usage;
    private int registration_status;
    private String admin_action_message;
    private String m;
    private ArrayList<NewTask> jobs;

    private AppNotification() {
    }

    protected AppNotification(Parcel in) {
        flag = in.readInt();
        job_id = in.readInt();
        message = in.readString();
        job_type = in.readString();
        accept_button = in.readInt();
        timer = in.readLong();
        vertical = in.readInt();
        timestamp = in.readString();
        arrived_at = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        start_address = in.readString();
        end_address = in.readString();
        cust_name = in.readString();
        pick_name = in.readString();
        additional_fields = in.readString();
        is_available = in.readInt();
        battery_usage = in.readInt();
        registration_status = in.readInt();
        admin_action_message = in.readString();
        m = in.readString();
        jobs = in.createTypedArrayList(NewTask.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeInt(job_id);
        dest.writeString(message);
        dest.writeString(job_type);
        dest.writeInt(accept_button);
        dest.writeLong(timer);
        dest.writeInt(vertical);
        dest.writeString(timestamp);
        dest.writeString(arrived_at);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeString(start_address);
        dest.writeString(end_address);
        dest.writeString(cust_name);
        dest.writeString(pick_name);
        dest.writeString(additional_fields);
        dest.writeInt(is_available);
        dest.writeInt(battery_usage);
        dest.writeInt(registration_status);
        dest.writeString(admin_action_message);
        dest.writeString(m);
        dest.writeTypedList(jobs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //region stored notification
    /**
     * Keeps this notification in Prefs, replacing the one kept before.
     */
    public void saveToSharedPreferences(Context context) {
        Prefs prefs = Prefs.with(context);
        prefs.save(Keys.AppNotification.FLAG, flag);
        prefs.save(Keys.AppNotification.JOB_ID, job_id);
        prefs.save(Keys.AppNotification.MESSAGE, Utils.assign(message));
        prefs.save(Keys.AppNotification.JOB_TYPE, Utils.assign(job_type));
        prefs.save(Keys.AppNotification.ACCEPT_BUTTON, accept_button);
        prefs.save(Keys.AppNotification.VALIDITY_TIMER, timer);
        prefs.save(Keys.AppNotification.VERTICAL, vertical);
        prefs.save(Keys.AppNotification.NOTIFICATION_CREATED_TIME_STAMP, Utils.assign(timestamp));
        prefs.save(Keys.AppNotification.NOTIFICATION_ARRIVED_TIME_STAMP, Utils.assign(arrived_at));
        prefs.save(Keys.AppNotification.START_TIME, Utils.assign(start_time));
        prefs.save(Keys.AppNotification.END_TIME, Utils.assign(end_time));
        prefs.save(Keys.AppNotification.START_ADDRESS, Utils.assign(start_address));
        prefs.save(Keys.AppNotification.END_ADDRESS, Utils.assign(end_address));
        prefs.save(Keys.AppNotification.CUSTOMER_NAME, Utils.assign(cust_name));
        prefs.save(Keys.AppNotification.PICK_NAME, Utils.assign(pick_name));
        prefs.save(Keys.AppNotification.ADDITIONAL_FIELDS, Utils.assign(additional_fields));
        prefs.save(Keys.AppNotification.IS_USER_ONLINE, is_available);
        prefs.save(Keys.AppNotification.IS_NOTIFICATION_AVAILABLE, true);
    }

    public static boolean isAvailableInPrefs(Context context) {
        return Prefs.with(context).getBoolean(Keys.AppNotification.IS_NOTIFICATION_AVAILABLE, false);
    }

    /**
     * The notification kept by saveToSharedPreferences, or null when none is kept.
     */
    public static AppNotification fromSharedPreferences(Context context) {
        if (!isAvailableInPrefs(context)) return null;
        Prefs prefs = Prefs.with(context);
        AppNotification notification = new AppNotification();
        notification.flag = prefs.getInt(Keys.AppNotification.FLAG, 0);
        notification.job_id = prefs.getInt(Keys.AppNotification.JOB_ID, 0);
        notification.message = prefs.getString(Keys.AppNotification.MESSAGE, "");
        notification.job_type = prefs.getString(Keys.AppNotification.JOB_TYPE, "");
        notification.accept_button = prefs.getInt(Keys.AppNotification.ACCEPT_BUTTON, 0);
        notification.timer = prefs.getLong(Keys.AppNotification.VALIDITY_TIMER, 0);
        notification.vertical = prefs.getInt(Keys.AppNotification.VERTICAL, 0);
        notification.timestamp = prefs.getString(Keys.AppNotification.NOTIFICATION_CREATED_TIME_STAMP, "");
        notification.arrived_at = prefs.getString(Keys.AppNotification.NOTIFICATION_ARRIVED_TIME_STAMP, "");
        notification.start_time = prefs.getString(Keys.AppNotification.START_TIME, "");
        notification.end_time = prefs.getString(Keys.AppNotification.END_TIME, "");
        notification.start_address = prefs.getString(Keys.AppNotification.START_ADDRESS, "");
        notification.end_address = prefs.getString(Keys.AppNotification.END_ADDRESS, "");
        notification.cust_name = prefs.getString(Keys.AppNotification.CUSTOMER_NAME, "");
        notification.pick_name = prefs.getString(Keys.AppNotification.PICK_NAME, "");
        notification.additional_fields = prefs.getString(Keys.AppNotification.ADDITIONAL_FIELDS, "");
        notification.is_available = prefs.getInt(Keys.AppNotification.IS_USER_ONLINE, 0);
        return notification;
    }

    /**
     * Forgets the notification kept in Prefs.
     */
    public static void resetNotification(Context context) {
        Prefs.with(context).save(Keys.AppNotification.IS_NOTIFICATION_AVAILABLE, false);
    }

    public void saveToDatabase(Context context) {
        new NotificationOperations(context).saveNotification(this);
    }

    public void removeFromDatabase(Context context) {
        new NotificationOperations(context).deleteNotification(job_id);
    }
    //endregion

    //region what it is about
    public int getFlag() {
        return flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public String getMessage() {
        return message;
    }

    public Constants.TaskType getJob_type() {
        return Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
    }

    public void setJob_type(String job_type) {
        this.job_type = job_type;
    }

    /**
     * A pickup offered together with its deliveries.
     */
    public boolean isMultiTask() {
        return jobs != null && jobs.size() > 1;
    }

    public boolean isTaxiTask() {
        return vertical == 1;
    }

    /**
     * A pickup that comes with a delivery leg (end address).
     */
    public boolean hasDelivery() {
        return getJob_type() == Constants.TaskType.PICK_UP && !Utils.assign(end_address).isEmpty();
    }

    public ArrayList<NewTask> getJobs() {
        return jobs;
    }

    public String getM() {
        return m;
    }

    public int getIs_available() {
        return is_available;
    }

    public int getBattery_usage() {
        return battery_usage;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }
    //endregion

    //region names, places and times
    public String getCust_name() {
        return Utils.assign(cust_name);
    }

    public String getPick_name() {
        return Utils.assign(pick_name);
    }

    public String getEnd_address() {
        return end_address;
    }

    /**
     * Where the task takes place: the pickup address for a pickup, the job address otherwise.
     */
    public String getTaskAddress() {
        return getJob_type() == Constants.TaskType.PICK_UP ? Utils.assign(start_address) : Utils.assign(end_address);
    }

    public String getAddress() {
        return getTaskAddress();
    }

    /**
     * "label|value|label|value..." rows shown under the task; empty when there are none.
     */
    public String getAdditionalFields() {
        return Utils.assign(additional_fields);
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    /**
     * The day of the task, e.g. "12 Mar, 2019".
     */
    public String getDate() {
        return format(start_time, "dd MMM, yyyy");
    }

    /**
     * The time of the task (of its pickup when it has a delivery leg), e.g. "10:30 am".
     */
    public String getTime() {
        return format(start_time, "hh:mm aa");
    }

    /**
     * The time of the delivery leg.
     */
    public String getEndTime() {
        return format(end_time, "hh:mm aa");
    }

    private static String format(String dateTime, String pattern) {
        if (Utils.assign(dateTime).isEmpty()) return "";
        return DateUtils.getInstance().parseDateAs(dateTime, pattern);
    }

    /**
     * When the server sent it (UTC).
     */
    public String getTimeStamp() {
        return timestamp;
    }

    /**
     * Seconds the agent has to answer; 0 for no limit.
     */
    public long getTimer() {
        return timer;
    }

    public int getAccept_button() {
        return accept_button;
    }

    /**
     * When the push reached the device, in milliseconds.
     */
    public long getArrived_at() {
        try {
            return Long.parseLong(arrived_at);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }
    //endregion

    //region the agent's answer
    /**
     * The status sent by the positive button: 0 acknowledged, 2 ok, any other accepted.
     */
    public int getNextPositiveStatus() {
        switch (accept_button) {
            case 0:
                return Constants.TaskStatus.ACKNOWLEDGED.value;
            case 2:
                return Constants.TaskStatus.OK.value;
            default:
                return Constants.TaskStatus.ACCEPTED.value;
        }
    }

    /**
     * The status sent by the negative button: 1 declined, 2 canceled (asks for a reason), any
     * other none.
     */
    public int getNextNegativeStatus() {
        switch (accept_button) {
            case 1:
                return Constants.TaskStatus.DECLINED.value;
            case 2:
                return Constants.TaskStatus.CANCELED.value;
            default:
                return Constants.TaskStatus.NONE.value;
        }
    }

    public String getPositiveButtonText(Context context) {
        switch (accept_button) {
            case 0:
                return context.getString(R.string.acknowledge_text);
            case 2:
                return context.getString(R.string.ok_text);
            default:
                return context.getString(R.string.accept_text);
        }
    }

    public String getNegativeButtonText(Context context) {
        return context.getString(accept_button == 2 ? R.string.cancel_text : R.string.decline_text);
    }
    //endregion
}
