/*
 * Holds task counts for one date and parcels the date, then the incomplete, total and completed
 * counts, in the order the Parcel constructor reads them. The count getters return text for
 * display, and toString renders the date and the incomplete count with the total in parentheses.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DateTasks implements Parcelable {

    private String date;
    /**
     * Counts stay 0 when a parsed source omits them.
     */
    private int incomplete_tasks;
    private int total_tasks;
    private int completed_tasks;

    public DateTasks() {
    }

    protected DateTasks(Parcel in) {
        date = in.readString();
        incomplete_tasks = in.readInt();
        total_tasks = in.readInt();
        completed_tasks = in.readInt();
    }

    public static final Creator<DateTasks> CREATOR = new Creator<DateTasks>() {
        @Override
        public DateTasks createFromParcel(Parcel in) {
            return new DateTasks(in);
        }

        @Override
        public DateTasks[] newArray(int size) {
            return new DateTasks[size];
        }
    };

    public String getDate() {
        return date;
    }

    public String getIncomplete_tasks() {
        return incomplete_tasks + "";
    }

    /**
     * Counts come back as text, for example 3 gives "3".
     */
    public String getTotal_tasks() {
        return total_tasks + "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeInt(incomplete_tasks);
        dest.writeInt(total_tasks);
        dest.writeInt(completed_tasks);
    }

    @Override
    public String toString() {
        // E.g. date "D" with 2 incomplete out of 5 gives "D: 2(5)"; completed_tasks is not shown.
        return date + ": " + incomplete_tasks + "(" +total_tasks+")";
    }
}
