/*
 * One history entry of a job, holding ids, type, coordinates, description, creation time and extra
 * fields, all as strings. NewTask reads and writes lists of these in its own parcel through
 * CREATOR, so this class's parcel layout is part of that layout too.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

public class TaskHistory implements Parcelable {

    private String id;

    private String job_id;

    private String fleet_id;

    private String type;

    private String latitude;

    private String longitude;

    private String description;

    private String creation_datetime;

    private String extra_fields;

    /**
     * Reads the nine strings in the exact order that writeToParcel writes them.
     */
    protected TaskHistory(Parcel in) {
        id = in.readString();
        job_id = in.readString();
        fleet_id = in.readString();
        type = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        description = in.readString();
        creation_datetime = in.readString();
        extra_fields = in.readString();
    }

    /**
     * Leaves every field null until the setters fill them.
     */
    public TaskHistory() {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(job_id);
        dest.writeString(fleet_id);
        dest.writeString(type);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(description);
        dest.writeString(creation_datetime);
        dest.writeString(extra_fields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaskHistory> CREATOR = new Creator<TaskHistory>() {
        @Override
        public TaskHistory createFromParcel(Parcel in) {
            return new TaskHistory(in);
        }

        @Override
        public TaskHistory[] newArray(int size) {
            return new TaskHistory[size];
        }
    };

    /**
     * Returns "" instead of null.
     */
    public String getId() {
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The type goes through Utils.assign, unlike the later getters, which return their stored
     * values as they are, possibly null.
     */
    public String getType() {
        return Utils.assign(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreation_datetime() {
        return creation_datetime;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }

    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }
}
