/*
 * Holds a navigation history summary of time, distance, completed tasks and path points, which
 * Gson fills through the SerializedName keys. It converts time to hours and distance to kilometres
 * or miles. getDistance and getDistanceUnit use the same unit test, so the number and its label
 * agree.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as model class of navigation history
 */

public class PathHistoryData {

    @SerializedName("time_in_sec")
    @Expose
    private Integer timeInSec;
    @SerializedName("distance_in_metres")
    @Expose
    private String distanceInMetres;
    @SerializedName("completed_tasks")
    @Expose
    private Integer completedTasks;
    @SerializedName("distance_in")
    @Expose
    private String distanceUnit;
    @SerializedName("path_history")
    @Expose
    private List<PathHistory> pathHistory = new ArrayList<PathHistory>();

    /**
     * @return The time converted to hours
     */
    public float getTimeInHour() {
        // The factor is roughly 1/3600, for example 5400 seconds gives 1.5 hours.
        return timeInSec * 0.000277778f;
    }

    /**
     * A distance_in of "KM" in any case, or a missing one, uses kilometres; any other value uses
     * miles. The result is truncated, for example 5000 metres gives 5 km or 3 miles (3.1).
     */
    public int getDistance() {
        Double multiple = 0.001;
        if (distanceUnit != null && !distanceUnit.equalsIgnoreCase("KM")) {
            multiple = 0.000621371;
        }
        return (int) (Double.valueOf(distanceInMetres) * multiple);
    }

    /**
     * @return The completedTasks
     */
    public Integer getCompletedTasks() {
        return completedTasks;
    }

    /**
     * @return The pathHistory
     */
    public List<PathHistory> getPathHistory() {
        return pathHistory;
    }

    public String getDistanceUnit(Context mContext) {
        // This uses the same condition as getDistance, so the label matches the unit of the
        // number.
        return mContext.getString((distanceUnit != null && !distanceUnit.equalsIgnoreCase("KM")) ? R.string.miles_covered_text : R.string.km_covered_text);
    }

}
