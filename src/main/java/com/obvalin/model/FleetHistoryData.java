package com.obvalin.model;

/**
 * One day of the agent's history list: the date (yyyy-MM-dd), the same date as shown, and the
 * number of tasks that day.
 */
public class FleetHistoryData {

    private String date;
    private String formattedDate;
    private String totalTasks;

    public FleetHistoryData(String date, String formattedDate, String totalTasks) {
        this.date = date;
        this.formattedDate = formattedDate;
        this.totalTasks = totalTasks;
    }

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public String getTotalTasks() {
        return totalTasks;
    }
}
