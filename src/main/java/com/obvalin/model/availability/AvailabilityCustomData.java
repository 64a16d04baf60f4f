package com.obvalin.model.availability;

import java.util.ArrayList;

/**
 * A cell of the availability grid: either one quarter-hour's status, or an hour made of four of
 * them.
 */
public class AvailabilityCustomData {

    private int availableStatus;
    private ArrayList<AvailabilityCustomData> availabilityCustomDatas;

    public AvailabilityCustomData(int availableStatus) {
        this.availableStatus = availableStatus;
    }

    public AvailabilityCustomData(ArrayList<AvailabilityCustomData> availabilityCustomDatas) {
        this.availabilityCustomDatas = availabilityCustomDatas;
    }

    public int getAvailableStatus() {
        return availableStatus;
    }

    public ArrayList<AvailabilityCustomData> getAvailabilityCustomDatas() {
        return availabilityCustomDatas;
    }
}
