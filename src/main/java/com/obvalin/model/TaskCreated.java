package com.obvalin.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * A task the agent has filled in on the create task screen and not sent yet. Dates are
 * "yyyy-MM-dd HH:mm:ss"; the type is the fleet's layout type at the time it was saved.
 */
public class TaskCreated {

    private String address;
    private String name;
    private LatLng latlng;
    private String phone;
    private String template_name;
    private String description;
    private String email;
    private String date;
    private String endDate;
    private int taskType;
    private int linkedStatus;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTemplate_name() {
        return template_name;
    }

    public void setTemplate_name(String template_name) {
        this.template_name = template_name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Empty, never null, when no date was picked.
     */
    public String getDate() {
        return Utils.assign(date);
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Empty, never null, when no end date was picked (pickup and delivery points have none).
     */
    public String getEndDate() {
        return Utils.assign(endDate);
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * Layout types: 1 appointment, 2 field workforce, 3 pickup point, 4 delivery point; 0 (before
     * pickup or delivery is chosen) counts as a pickup.
     */
    public Constants.TaskType getTaskType() {
        switch (taskType) {
            case 0:
            case 3:
                return Constants.TaskType.PICK_UP;
            case 4:
                return Constants.TaskType.DELIVERY;
            case 1:
                return Constants.TaskType.APPOINTMENT;
            case 2:
                return Constants.TaskType.MOBILE_WORKFORCE;
            default:
                return Constants.TaskType.NONE;
        }
    }

    public void setTaskType(int layoutType) {
        this.taskType = layoutType;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }
}
