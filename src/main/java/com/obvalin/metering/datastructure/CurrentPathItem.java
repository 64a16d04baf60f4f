package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A row of the meter's current path table: a stretch from sLatLng to dLatLng with the location
 * sample taken at its end. parentId is -1 for a top-level stretch; googlePath 1 marks a stretch
 * drawn from a road route, whose parts carry its id as parentId.
 */
public class CurrentPathItem {

    public long id;
    public long parentId;
    public LatLng sLatLng;
    public LatLng dLatLng;
    public double disp;
    public int sectionIncomplete;
    public int googlePath;
    public int acknowledged;
    public long colTimestamp;
    public int colIsMock;
    public double colAccuracy;
    public int colIsHighAccuracy;
    public double colSpeed;
    public double colAltitude;
    public int colInternetAvailable;
    public int colBatteryLevels;
    public float colBearings;

    public CurrentPathItem(long id, long parentId, double slat, double slng, double dlat, double dlng, double disp,
                           int sectionIncomplete, int googlePath, int acknowledged, long timestamp, int isMock,
                           double accuracy, int isHighAccuracy, double speed, double altitude,
                           int isInternetAvailable, int batteryLevel, float bearing) {
        this.id = id;
        this.parentId = parentId;
        this.sLatLng = new LatLng(slat, slng);
        this.dLatLng = new LatLng(dlat, dlng);
        this.disp = disp;
        this.sectionIncomplete = sectionIncomplete;
        this.googlePath = googlePath;
        this.acknowledged = acknowledged;
        this.colTimestamp = timestamp;
        this.colIsMock = isMock;
        this.colAccuracy = accuracy;
        this.colIsHighAccuracy = isHighAccuracy;
        this.colSpeed = speed;
        this.colAltitude = altitude;
        this.colInternetAvailable = isInternetAvailable;
        this.colBatteryLevels = batteryLevel;
        this.colBearings = bearing;
    }
}
