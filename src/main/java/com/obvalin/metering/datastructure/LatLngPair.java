package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stretch the meter has counted: from where, to where, and its length in metres. Two pairs are
 * the same stretch when they start and end at the same points.
 */
public class LatLngPair {

    public final LatLng start;
    public final LatLng end;
    public final double distance;

    public LatLngPair(LatLng start, LatLng end, double distance) {
        this.start = start;
        this.end = end;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLngPair)) return false;
        LatLngPair pair = (LatLngPair) other;
        return equal(start, pair.start) && equal(end, pair.end);
    }

    @Override
    public int hashCode() {
        return 31 * (start == null ? 0 : start.hashCode()) + (end == null ? 0 : end.hashCode());
    }

    private static boolean equal(LatLng a, LatLng b) {
        return a == null ? b == null : a.equals(b);
    }
}
