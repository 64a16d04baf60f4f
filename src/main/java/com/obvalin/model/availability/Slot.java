package com.obvalin.model.availability;

import java.io.Serializable;

/**
 * A quarter-hour of a day and its state, see Constants.AvailableStatus.
 */
public class Slot implements Serializable {

    private String slot_timming;
    private int available_status;

    public String getSlotTimming() {
        return slot_timming;
    }

    public int getAvailableStatus() {
        return available_status;
    }

    public void setAvailableStatus(int availableStatus) {
        this.available_status = availableStatus;
    }
}
