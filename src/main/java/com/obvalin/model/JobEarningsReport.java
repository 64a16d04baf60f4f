/*
 * Carries the earning and pricing lines of a finished task, with their total, distance and
 * duration, between Android components as a Parcel. writeToParcel writes the two FormulaField
 * lists and then the three strings. The Parcel constructor, reached through CREATOR, reads them
 * back in the same order, and FormulaField.CREATOR rebuilds each list item.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Earnings report of a finished task: the agent's earning lines, the customer's pricing lines,
 * the total, and the distance and duration of the task.
 */
public class JobEarningsReport implements Parcelable {

    public static final Creator<JobEarningsReport> CREATOR = new Creator<JobEarningsReport>() {
        @Override
        public JobEarningsReport createFromParcel(Parcel in) {
            return new JobEarningsReport(in);
        }

        @Override
        public JobEarningsReport[] newArray(int size) {
            return new JobEarningsReport[size];
        }
    };

    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;
    private String total_fields;
    private String total_distance;
    private String total_duration;

    /**
     * The read order must match writeToParcel exactly; a list written as null comes back null, not
     * empty.
     */
    protected JobEarningsReport(Parcel in) {
        formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        customer_formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        total_fields = in.readString();
        total_distance = in.readString();
        total_duration = in.readString();
    }

    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields;
    }

    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields;
    }

    /**
     * Returns false for both a missing list and an empty one, so callers can skip the section
     * without a null check; hasCustomerFormulaFields keeps the same rule.
     */
    public boolean hasFormulaFields() {
        return formula_fields != null && !formula_fields.isEmpty();
    }

    public boolean hasCustomerFormulaFields() {
        return customer_formula_fields != null && !customer_formula_fields.isEmpty();
    }

    public String getTotal_fields() {
        return total_fields;
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(formula_fields);
        dest.writeTypedList(customer_formula_fields);
        dest.writeString(total_fields);
        dest.writeString(total_distance);
        dest.writeString(total_duration);
    }
}
