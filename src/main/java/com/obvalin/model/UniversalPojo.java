/*
 * Holds one bundle of fleet data: fleet info, team and tag lists, signup custom-field items,
 * calendar and registration statuses, an access token, image and document references, a job id and
 * an inserted id. Only tags can be changed through this class, and both numeric ids are handed out
 * as strings.
 */
package com.obvalin.model;

import java.util.ArrayList;

public class UniversalPojo {

    private FleetInfo fleet_info;
    private ArrayList<String> teams;
    private ArrayList<String> tags;
    private ArrayList<CustomField> signup_template_items;
    private int registration_status;
    private String access_token, fleetImage, ref_doc, ref_image;
    private int fleet_calendar__view_status;
    private int fleet_calendar__edit_status;
    private long job_id;
    private int insertedID;

    /**
     * The long is turned into its decimal text by concatenation, so an unset id comes back as "0",
     * never null.
     */
    public String getJob_id() {
        return job_id + "";
    }

    public int getFleet_calendar__edit_status() {
        return fleet_calendar__edit_status;
    }

    public int getFleet_calendar__view_status() {
        return fleet_calendar__view_status;
    }

    private String email;

    /**
     * Same conversion as getJob_id: the int becomes decimal text, and an unset value gives "0".
     */
    public String getInsertedID() {
        return insertedID + "";
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getFleetImage() {
        return fleetImage;
    }

    /**
     * Returns ref_image, not fleetImage.
     */
    public String getImageUrl() {
        return ref_image;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public FleetInfo getFleet_info() {
        return fleet_info;
    }

    public ArrayList<String> getTeams() {
        return teams;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getRef_doc() {
        return ref_doc;
    }

    /**
     * Returns the plain email field.
     */
    public String getSupportEmail() {
        return email;
    }
}
