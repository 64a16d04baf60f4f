package com.obvalin.model;

/**
 * One point of the path the agent travelled.
 */
public class PathHistory {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
