package com.obvalin.model.availability;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The agent's availability for the coming days, and whether the agent may edit it.
 */
public class AvailabilityData implements Serializable {

    private ArrayList<Day> days;
    private int fleet_calendar__edit_status;

    public ArrayList<Day> getDays() {
        return days;
    }

    public boolean isEdit() {
        return fleet_calendar__edit_status == 1;
    }

    public void setEditStatus(int editStatus) {
        this.fleet_calendar__edit_status = editStatus;
    }
}
