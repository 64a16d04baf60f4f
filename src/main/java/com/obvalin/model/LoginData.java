package com.obvalin.model;

import java.util.ArrayList;

/**
 * The login answer, kept in Prefs as "login_data": the agent's fleet info and an optional update
 * notice.
 */
public class LoginData {

    private ArrayList<FleetInfo> fleet_info;
    private Popup popup;

    public ArrayList<FleetInfo> getFleetInfo() {
        return fleet_info;
    }

    public void setFleetInfo(ArrayList<FleetInfo> fleetInfo) {
        this.fleet_info = fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }
}
