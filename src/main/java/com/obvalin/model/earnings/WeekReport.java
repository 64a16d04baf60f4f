/*
 * One day's earnings entry, passed as a Parcelable. It holds a day label, a date as text and a
 * numeric total. Parcel reads and writes follow the same field order.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

public class WeekReport implements Parcelable {

    private String day;
    private String date;
    private double total;

    /**
     * Reads day, then date, then total. This is the exact order writeToParcel uses, so changing
     * the order on one side only would put values into the wrong fields.
     */
    protected WeekReport(Parcel in) {
        day = in.readString();
        date = in.readString();
        total = in.readDouble();
    }

    public static final Creator<WeekReport> CREATOR = new Creator<WeekReport>() {
        @Override
        public WeekReport createFromParcel(Parcel in) {
            return new WeekReport(in);
        }

        @Override
        public WeekReport[] newArray(int size) {
            return new WeekReport[size];
        }
    };

    public String getDay() {
        return day;
    }

    public double getTotal() {
        return total;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(date);
        dest.writeDouble(total);
    }
}
