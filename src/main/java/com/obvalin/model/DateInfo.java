package com.obvalin.model;

/**
 * A cell of the month calendar: its date, whether it pads the grid from the month before or
 * after, and the task counts the server gave for that day.
 */
public class DateInfo {

    private DateItem dateItem;
    private boolean isExtra;
    private DateTasks dateTasks;

    public DateItem getDateItem() {
        return dateItem;
    }

    public void setDateItem(DateItem dateItem) {
        this.dateItem = dateItem;
    }

    public boolean isExtra() {
        return isExtra;
    }

    public void setIsExtra(boolean isExtra) {
        this.isExtra = isExtra;
    }

    /**
     * Null until the month's counts have arrived, and always for padding cells.
     */
    public DateTasks getDateTasks() {
        return dateTasks;
    }

    public void setDateTasks(DateTasks dateTasks) {
        this.dateTasks = dateTasks;
    }
}
