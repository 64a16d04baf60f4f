/*
 * Holds one job's data, keeping most values as strings and parsing them on demand into a task
 * type, a status, coordinates and display dates. Callers use these parsed views rather than the
 * raw fields. Every type-dependent method goes through getTaskType, which caches its enum in a
 * transient field. Optional fields named "accept" and "arrived" drive the status workflow in
 * getNextPositiveStatus, and accept_button drives the notification statuses. Instances move
 * between components as a Parcelable, so writeToParcel and the Parcel constructor must list the
 * fields in the same order and with the same types.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class NewTask implements Parcelable {

    private long job_id;

    private int just_now;

    /**
     * Read only by the two notification status methods, where 0, 1 and 2 each pick a different
     * accept or reject status.
     */
    private int accept_button;

    private ArrayList<AppointmentDetails> job_details_by_fleet;

    /**
     * Used as the start of a time range by getStartTime and as the single date of pick-up tasks.
     */
    public String job_delivery_datetime;

    public String job_pickup_datetime;

    private int related_job_count;

    private int related_job_type;

    private long time_left_in_seconds;

    private String has_pickup;

    /**
     * Kept as text and turned into a Constants.TaskType by getTaskType.
     */
    private String job_type;

    private String job_pickup_phone;

    private String job_pickup_name;

    private String customer_username;

    private String job_pickup_longitude;

    private String job_pickup_latitude;

    private String job_latitude;

    private String job_pickup_address;

    private String job_time;

    private String customer_email;

    /**
     * Kept as text and parsed on every call to getTaskStatus, so a new value takes effect at once.
     */
    private String job_status;

    private String job_description;

    /**
     * getM never returns null, but after unparcelling this field itself can still hold null.
     */
    private String m;

    private String has_field_input;

    private String payment_status;

    private String fare;

    private String total_distance_travelled;

    private String total_time;

    private String vertical;

    private String customer_phone;

    private String session_id;

    public String job_address;

    private String job_longitude;

    private long pickup_job_id;

    private long delivery_job_id;

    private String pickup_delivery_relationship;

    private Fields fields;

    private ArrayList<AcknowledgedImage> acknowledged_images;

    private ResponsiveList<TaskHistory> task_history;

    /**
     * Filled on the first call to getTaskType. Being transient, Gson skips it and writeToParcel
     * does not write it, so a rebuilt copy derives it again from job_type.
     */
    private transient Constants.TaskType taskType;

    /**
     * Set only through setLinkedLineStatus and not carried by the parcel or by Gson, so copies
     * start at 0.
     */
    private transient int linkedStatus;

    /**
     * Like parentJobID and parentJobTimer below, this is not written to the parcel, so an
     * unparcelled copy starts with false or zero.
     */
    private boolean timerExpired;

    private boolean isAnimate;

    public boolean isPaymentDone;

    private int parentJobID;

    private long parentJobTimer;

    /**
     * A Parcel holds no field names, so each read here must match writeToParcel in type and
     * position; one shifted read corrupts every field after it.
     */
    public NewTask(Parcel parcel) {
        customer_email = parcel.readString();
        customer_phone = parcel.readString();
        customer_username = parcel.readString();
        job_address = parcel.readString();
        job_delivery_datetime = parcel.readString();
        job_description = parcel.readString();
        m = parcel.readString();
        job_id = parcel.readLong();
        job_latitude = parcel.readString();
        job_longitude = parcel.readString();
        has_pickup = parcel.readString();
        job_pickup_address = parcel.readString();
        job_pickup_datetime = parcel.readString();
        job_pickup_latitude = parcel.readString();
        job_pickup_longitude = parcel.readString();
        job_pickup_name = parcel.readString();
        job_pickup_phone = parcel.readString();
        job_status = parcel.readString();
        job_time = parcel.readString();
        job_type = parcel.readString();
        session_id = parcel.readString();
        delivery_job_id = parcel.readLong();
        pickup_job_id = parcel.readLong();
        pickup_delivery_relationship = parcel.readString();
        has_field_input=parcel.readString();
        payment_status=parcel.readString();
        fare=parcel.readString();
        total_distance_travelled=parcel.readString();
        total_time=parcel.readString();
        vertical=parcel.readString();
        related_job_count = parcel.readInt();
        related_job_type = parcel.readInt();
        time_left_in_seconds = parcel.readLong();
        just_now = parcel.readInt();
        accept_button = parcel.readInt();
        // The lists are created here before readTypedList fills them, so they are non-null after
        // unparcelling.
        job_details_by_fleet = new ArrayList<>();
        parcel.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);
        acknowledged_images = new ArrayList<>();
        parcel.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);
        fields = parcel.readParcelable(Fields.class.getClassLoader());
        task_history = new ResponsiveList<>();
        parcel.readTypedList(task_history, TaskHistory.CREATOR);
        // Booleans travel as single bytes, with 1 meaning true.
        isAnimate = parcel.readByte() == 1;
        isPaymentDone = parcel.readByte() == 1;
    }

    public String getM() {
        return m != null ? m : "";
    }

    public void setM(String m){
        if (m != null) {
            this.m = m;
        } else {
            this.m = "";
        }
    }

    /**
     * Returns the numeric id as decimal text, for example 1024 gives "1024".
     */
    public String getJob_id() {
        return job_id + "";
    }

    /**
     * Serialized with Gson, so the transient taskType and linkedStatus are left out of the text.
     */
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(customer_email);
        parcel.writeString(customer_phone);
        parcel.writeString(customer_username);
        parcel.writeString(job_address);
        parcel.writeString(job_delivery_datetime);
        parcel.writeString(job_description);
        parcel.writeString(m);
        parcel.writeLong(job_id);
        parcel.writeString(job_latitude);
        parcel.writeString(job_longitude);
        parcel.writeString(has_pickup);
        parcel.writeString(job_pickup_address);
        parcel.writeString(job_pickup_datetime);
        parcel.writeString(job_pickup_latitude);
        parcel.writeString(job_pickup_longitude);
        parcel.writeString(job_pickup_name);
        parcel.writeString(job_pickup_phone);
        parcel.writeString(job_status);
        parcel.writeString(job_time);
        parcel.writeString(job_type);
        parcel.writeString(session_id);
        parcel.writeLong(delivery_job_id);
        parcel.writeLong(pickup_job_id);
        parcel.writeString(pickup_delivery_relationship);
        parcel.writeString(has_field_input);
        parcel.writeString(payment_status);
        parcel.writeString(fare);
        parcel.writeString(total_distance_travelled);
        parcel.writeString(total_time);
        parcel.writeString(vertical);
        parcel.writeInt(related_job_count);
        parcel.writeInt(related_job_type);
        parcel.writeLong(time_left_in_seconds);
        parcel.writeInt(just_now);
        parcel.writeInt(accept_button);
        parcel.writeTypedList(job_details_by_fleet);
        parcel.writeTypedList(acknowledged_images);
        parcel.writeParcelable(fields, i);
        parcel.writeTypedList(task_history);
        parcel.writeByte((byte) (isAnimate ? 1 : 0));
        parcel.writeByte((byte) (isPaymentDone ? 1 : 0));
    }

    /**
     * PICK_UP formats job_pickup_datetime and DELIVERY formats job_delivery_datetime as "dd MMMM,
     * hh:mm aa" in the context's locale. MOBILE_WORKFORCE and APPOINTMENT return "start to end",
     * built from both datetimes and the localized to_text word. Any other type leaves date empty
     * before the "N/A" fallback is applied.
     */
    public String getTimeAndDateOfTask(Context context) {
        String date = "";
        switch (getTaskType()) {
            case PICK_UP:
                date = job_pickup_datetime;
                break;
            case DELIVERY:
                date = job_delivery_datetime;
                break;
            case MOBILE_WORKFORCE:
                return getStartTime() + " " +context.getString(R.string.to_text) + " " + getEndTime();
            case APPOINTMENT:
                return getStartTime() + " " +context.getString(R.string.to_text) + " " + getEndTime();
        }
        return DateUtils.getInstance().parseDateAs(Utils.assign(date, "N/A"), "dd MMMM, hh:mm aa" , Dependencies.getLocale(context));
    }

    /**
     * Unlike getTimeAndDateOfTask, getStartTime and getEndTime call parseDateAs without a locale
     * argument.
     */
    public String getStartTime() { return DateUtils.getInstance().parseDateAs(Utils.assign(job_pickup_datetime, "N/A"), "dd MMMM, hh:mm aa"); }

    public String getEndTime() { return DateUtils.getInstance().parseDateAs(Utils.assign(job_delivery_datetime, "N/A"), "dd MMMM, hh:mm aa");}

    /**
     * Parses job_type as an int only once, so repeated switches on the type cost a single field
     * read.
     */
    public Constants.TaskType getTaskType() {
        if (taskType == null) {
            taskType = Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
        }
        return taskType;
    }

    /**
     * Pick-up tasks show the pick-up address and every other type shows job_address; null becomes
     * "".
     */
    public String getJobAddress() {
        switch (getTaskType()) {
            case PICK_UP:
                return job_pickup_address != null ? job_pickup_address : "";
        }
        return job_address != null ? job_address : "";
    }

    /**
     * Pick-up tasks show the pick-up contact, NONE shows nothing, and other types show
     * customer_username, with null mapped to "".
     */
    public String getCustomerName() {
        switch (getTaskType()) {
            case PICK_UP:
                return job_pickup_name != null ? job_pickup_name : "";
            case NONE:
                return "";
        }
        return customer_username != null ? customer_username : "";
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    /**
     * Walks the forward workflow. ASSIGNED gives ACCEPTED when hasAcceptOption is true; for
     * example, an absent "accept" field yields ACCEPTED and a value of 2 yields STARTED. STARTED
     * gives ARRIVED only when "arrived" is 1, otherwise SUCCESSFUL. Any status outside these four
     * gives NONE.
     */
    public Constants.TaskStatus getNextPositiveStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                return hasAcceptOption() ? Constants.TaskStatus.ACCEPTED : Constants.TaskStatus.STARTED;
            case ACCEPTED:
                return Constants.TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? Constants.TaskStatus.ARRIVED : Constants.TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return Constants.TaskStatus.SUCCESSFUL;
        }
        return Constants.TaskStatus.NONE;
    }

    /**
     * An accept_button of 2 gives OK, 0 gives ACKNOWLEDGED, and anything else, such as 1, gives
     * ACCEPTED. The catch path also falls back to ACCEPTED.
     */
    public int getNextPositiveStatusNotification() {
        try {
            if (Double.valueOf(getAccept_button()).intValue() == 2) {
                return Constants.TaskStatus.OK.value;
            } else if (Double.valueOf(getAccept_button()).intValue() == 0) {
                return Constants.TaskStatus.ACKNOWLEDGED.value;
            } else {
                return Constants.TaskStatus.ACCEPTED.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.TaskStatus.ACCEPTED.value;
    }

    /**
     * An accept_button of 1 gives DECLINED, 2 gives CANCELED, and any other value gives the NONE
     * value. Only the catch path returns DECLINED.
     */
    public int getNextNegativeStatusNotification() {
        try {
            switch (Double.valueOf(getAccept_button()).intValue()) {
                case 1:
                    return Constants.TaskStatus.DECLINED.value;
                case 2:
                    return Constants.TaskStatus.CANCELED.value;
                default:
                    return Constants.TaskStatus.NONE.value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Constants.TaskStatus.DECLINED.value;
    }

    /**
     * Compares customer, address, date, coordinate, id, status and type strings, passing each side
     * through Utils.assign first. The lists, fields, counts and flags are not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (other instanceof NewTask) {
            NewTask task = (NewTask) other;
            return Utils.assign(customer_email).equals(Utils.assign(task.customer_email)) &&
                    Utils.assign(customer_phone).equals(Utils.assign(task.customer_phone)) &&
                    Utils.assign(customer_username).equals(Utils.assign(task.customer_username)) &&
                    Utils.assign(job_address).equals(Utils.assign(task.job_address)) &&
                    Utils.assign(job_delivery_datetime).equals(Utils.assign(task.job_delivery_datetime)) &&
                    Utils.assign(job_description).equals(Utils.assign(task.job_description)) &&
                    Utils.assign(job_id + "").equals(Utils.assign(task.job_id + "")) &&
                    Utils.assign(job_latitude).equals(Utils.assign(task.job_latitude)) &&
                    Utils.assign(job_longitude).equals(Utils.assign(task.job_longitude)) &&
                    Utils.assign(has_pickup).equals(Utils.assign(task.has_pickup)) &&
                    Utils.assign(job_pickup_address).equals(Utils.assign(task.job_pickup_address)) &&
                    Utils.assign(job_pickup_datetime).equals(Utils.assign(task.job_pickup_datetime)) &&
                    Utils.assign(job_pickup_latitude).equals(Utils.assign(task.job_pickup_latitude)) &&
                    Utils.assign(job_pickup_longitude).equals(Utils.assign(task.job_pickup_longitude)) &&
                    Utils.assign(job_pickup_name).equals(Utils.assign(task.job_pickup_name)) &&
                    Utils.assign(job_pickup_phone).equals(Utils.assign(task.job_pickup_phone)) &&
                    Utils.assign(job_status).equals(Utils.assign(task.job_status)) &&
                    Utils.assign(job_time).equals(Utils.assign(task.job_time)) &&
                    Utils.assign(job_type).equals(Utils.assign(task.job_type)) &&
                    Utils.assign(m).equals(Utils.assign(task.m));
        }
        return false;
    }

    /**
     * Folds the 64-bit job_id into 32 bits as Long.hashCode does. This agrees with equals, because
     * tasks that are equal share the same job_id.
     */
    @Override
    public int hashCode() {
        return (int) (job_id ^ (job_id >>> 32));
    }

    /**
     * The taxi vertical replaces the task type's own label with the taxi string.
     */
    public String getTaskTypeText(Context mContext) {
        return mContext.getString(getVertical() == Constants.Vertical.TAXI ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * True only when the "accept" field holds 1 or 2; an absent field or any other value gives
     * false.
     */
    public boolean isDecline() {
        AppOptionalField appOptionalField = getAppOptionalField("accept");
        if (appOptionalField != null) {
            int value = Utils.toInt(appOptionalField.getValue());
            if (value == 1 || value == 2) return true;
        }
        return false;
    }

    /**
     * A field counts as enabled only when its value parses to exactly 1.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField appOptionalField = getAppOptionalField(label);
        return appOptionalField != null && Utils.toInt(appOptionalField.getValue()) == 1;
    }

    /**
     * Scans linearly and returns the first field whose label matches exactly. A null label, null
     * fields or a null list gives null.
     */
    public AppOptionalField getAppOptionalField(String label) {
        if (label == null) return null;
        if (fields == null) return null;
        ArrayList<AppOptionalField> optionalFields = fields.getApp_optional_fields();
        if (optionalFields == null) return null;
        AppOptionalField appOptionalField = null;
        for (AppOptionalField field : optionalFields) {
            if (field.getLabel().equals(label)) {
                appOptionalField = field;
                break;
            }
        }
        return appOptionalField;
    }

    /**
     * The arrive step is offered only when "arrived" parses to 1; an absent field counts as 0.
     */
    public boolean hasArriveOption() {
        AppOptionalField appOptionalField = getAppOptionalField("arrived");
        return (appOptionalField != null ? Utils.toInt(appOptionalField.getValue()) : 0) == 1;
    }

    /**
     * An absent field counts as 0, so accept is offered for 0 or 1; a value of 2 leaves only the
     * decline path that isDecline reports.
     */
    public boolean hasAcceptOption() {
        AppOptionalField appOptionalField = getAppOptionalField("accept");
        int value = appOptionalField == null ? 0 : Utils.toInt(appOptionalField.getValue());
        return (value == 0 || value == 1);
    }

    /**
     * A null vertical reads as 0.
     */
    public int getVertical() {
        return vertical == null ? 0 : Utils.toInt(vertical);
    }

    /**
     * Stored as text, for example 3 becomes "3", so that getVertical can parse it back.
     */
    public void setVertical(int option) {
        vertical = option + "";
    }

    public void setLinkedLineStatus(int linked_status) {
        linkedStatus = linked_status;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public void setTime_left_in_seconds(long time) {
        time_left_in_seconds = time;
    }

    public int getJust_now() {
        return just_now;
    }

    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }

    public int getAccept_button() {
        return accept_button;
    }

    public void setJust_now(int just_now) {
        this.just_now = just_now;
    }

    public void setJob_id(long job_id){
        this.job_id = job_id;
    }

    public void setAccept_button(int accept_button) {
        this.accept_button = accept_button;
    }

    public boolean isTimerExpired() {
        return timerExpired;
    }

    public void setTimerExpired(boolean timerExpired) {
        this.timerExpired = timerExpired;
    }

    /**
     * Pick-up tasks use the pick-up coordinates and all other types use the job coordinates. A
     * parsed pair of exactly 0,0 returns null, so callers treat it as no location.
     */
    public LatLng getLatLng() {
        String latitude, longitude;
        switch (getTaskType()) {
            case PICK_UP:
                latitude = job_pickup_latitude;
                longitude = job_pickup_longitude;
                break;
            default:
                latitude = job_latitude;
                longitude = job_longitude;
                break;
        }
        double lat = Utils.toDouble(latitude);
        double lng = Utils.toDouble(longitude);
        return (lat == 0.00 && lng == 0.00) ? null : new LatLng(lat, lng);
    }

    /**
     * Android uses this to rebuild tasks and arrays of tasks from a Parcel.
     */
    public static Creator<NewTask> CREATOR = new Creator<NewTask>() {
        @Override
        public NewTask createFromParcel(Parcel in) {
            return new NewTask(in);
        }

        @Override
        public NewTask[] newArray(int size) {
            return new NewTask[size];
        }
    };
}
