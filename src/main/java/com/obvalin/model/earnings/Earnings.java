/*
 * Weekly earnings summary that Android can pass as a Parcelable. It holds a total as text, an
 * optional offset and per-day reports. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order.
 */
package com.obvalin.model.earnings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Earnings implements Parcelable {

    private String week_total;
    private Integer offset;
    private List<WeekReport> week_report = null;
    private List<List<WeekTask>> week_tasks = null;

    protected Earnings(Parcel in) {
        week_total = in.readString();
        // A marker byte comes before the offset. 0 means null, so a missing offset survives the
        // round trip without an unboxing failure. 1 means an int follows.
        if (in.readByte() == 0) {
            offset = null;
        } else {
            offset = in.readInt();
        }
        // Rebuilds the list written by writeTypedList, creating each item through
        // WeekReport.CREATOR.
        week_report = in.createTypedArrayList(WeekReport.CREATOR);
    }

    public String getWeek_total() {
        return week_total;
    }

    public Integer getOffset() {
        return offset;
    }

    public List<WeekReport> getWeek_report() {
        return week_report;
    }

    public List<List<WeekTask>> getWeek_tasks() {
        return week_tasks;
    }

    /**
     * Android looks up this static CREATOR to rebuild Earnings objects and arrays from a Parcel.
     */
    public static final Creator<Earnings> CREATOR = new Creator<Earnings>() {
        @Override
        public Earnings createFromParcel(Parcel in) {
            return new Earnings(in);
        }

        @Override
        public Earnings[] newArray(int size) {
            return new Earnings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(week_total);
        // Writes the 0 or 1 marker that the constructor checks before it reads the offset.
        if (offset == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(offset);
        }
        dest.writeTypedList(week_report);
    }
}
