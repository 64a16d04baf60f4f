package com.obvalin.model.subtask;

import com.google.android.gms.maps.model.LatLng;

/**
 * The value of a location cell of a table custom field: an address and its coordinates.
 */
public class Location {

    private String add;
    private double lat;
    private double lng;

    public String getAdd() {
        return add;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
