package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of a task's job_details_by_fleet list. The app carries the list along with its task
 * but reads none of its values.
 */
public class AppointmentDetails implements Parcelable {

    public static final Creator<AppointmentDetails> CREATOR = new Creator<AppointmentDetails>() {
        @Override
        public AppointmentDetails createFromParcel(Parcel in) {
            return new AppointmentDetails();
        }

        @Override
        public AppointmentDetails[] newArray(int size) {
            return new AppointmentDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
