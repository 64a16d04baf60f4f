package com.obvalin.mapfiles;

import com.google.android.gms.maps.model.LatLng;

/**
 * Told when a place search has picked a point, so the map can move there.
 */
public interface OnSearchResultSelected {

    void moveMapWithSearchResult(LatLng searchLatLng);
}
