package com.obvalin.model.availability;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One day of availability: its date ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), its 96 quarter-hour slots
 * and whether the whole day is blocked. The edit screen also hands back on it whether the
 * server changed the agent's calendar rights, and the new rights.
 */
public class Day implements Serializable {

    @SerializedName("date_time")
    private String dateTime;
    private ArrayList<Slot> slots;
    private int is_day_blocked;
    private boolean availableStatusChanged;
    private boolean edit;
    private boolean view;

    public String getDateTime() {
        return dateTime;
    }

    public ArrayList<Slot> getSlots() {
        return slots;
    }

    public void setSlots(ArrayList<Slot> slots) {
        this.slots = slots;
    }

    public boolean getIsDayBlocked() {
        return is_day_blocked == 1;
    }

    public void setIsDayBlocked(int isDayBlocked) {
        this.is_day_blocked = isDayBlocked;
    }

    public boolean isAvailableStatusChanged() {
        return availableStatusChanged;
    }

    public void setAvailableStatusChanged(boolean availableStatusChanged) {
        this.availableStatusChanged = availableStatusChanged;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }
}
