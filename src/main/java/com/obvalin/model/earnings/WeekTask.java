/*
 * A single task inside a week's earnings, passed as a Parcelable. It holds job type, time, date,
 * total, duration and distance as text, plus a linked status, job id and job status as ints. The
 * job status is turned into a Constants.TaskStatus for display. Only the linked status can change
 * after the object is built.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.appdata.Constants;

public class WeekTask implements Parcelable {

    private int linkedStatus;
    private String job_type;
    private String time;
    private String date;
    private String total;
    private String duration;
    private String distance;
    private int job_id;
    private int job_status;

    /**
     * The six strings are read first, then linkedStatus, job_id and job_status. This follows
     * writeToParcel's order, not the field declaration order.
     */
    protected WeekTask(Parcel in) {
        job_type = in.readString();
        time = in.readString();
        date = in.readString();
        total = in.readString();
        duration = in.readString();
        distance = in.readString();
        linkedStatus = in.readInt();
        job_id = in.readInt();
        job_status = in.readInt();
    }

    /**
     * The int is autoboxed, so the result is never null.
     */
    public Integer getJob_id() {
        return job_id;
    }

    public String getJob_type() {
        return job_type;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getDuration() {
        return duration;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * The only mutator. Its name differs from the getter, getLinkedStatus.
     */
    public void setLinkedLineStatus(int status) {
        linkedStatus = status;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    /**
     * Looks up the TaskStatus for job_status and returns that constant's passiveResourceId.
     */
    public int getTaskStatusDescription() {
        return getTaskStatus().passiveResourceId;
    }

    /**
     * The raw int is mapped through Constants.TaskStatus.getTaskStatusByValue on every call;
     * nothing is cached.
     */
    public Constants.TaskStatus getTaskStatus(){
        return Constants.TaskStatus.getTaskStatusByValue(job_status);
    }

    public static final Creator<WeekTask> CREATOR = new Creator<WeekTask>() {
        @Override
        public WeekTask createFromParcel(Parcel in) {
            return new WeekTask(in);
        }

        @Override
        public WeekTask[] newArray(int size) {
            return new WeekTask[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ints are written after the strings, linkedStatus first, to match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_type);
        dest.writeString(time);
        dest.writeString(date);
        dest.writeString(total);
        dest.writeString(duration);
        dest.writeString(distance);
        dest.writeInt(linkedStatus);
        dest.writeInt(job_id);
        dest.writeInt(job_status);
    }
}
