package com.obvalin.plugin;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.metering.utils.MapUtils;

import java.util.List;

/**
 * Turns the encoded route polylines of the day's tasks into points for the map.
 */
public class PolylineOperations {

    public static List<LatLng> decode(String encodedPath) {
        return MapUtils.decodeDirectionsPolyline(encodedPath);
    }
}
