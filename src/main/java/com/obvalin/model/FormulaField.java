/*
 * Holds one named amount of a report and carries it between Android components as a Parcel.
 * writeToParcel writes the name and then the amount, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of a task's earning or pricing report: its name and amount.
 */
public class FormulaField implements Parcelable {

    public static final Creator<FormulaField> CREATOR = new Creator<FormulaField>() {
        @Override
        public FormulaField createFromParcel(Parcel in) {
            return new FormulaField(in);
        }

        @Override
        public FormulaField[] newArray(int size) {
            return new FormulaField[size];
        }
    };

    private String display_name;
    private String sum;

    /**
     * Reads must follow writeToParcel's order; swapping them would put the amount into the name.
     */
    protected FormulaField(Parcel in) {
        display_name = in.readString();
        sum = in.readString();
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getSum() {
        return sum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(display_name);
        dest.writeString(sum);
    }
}
