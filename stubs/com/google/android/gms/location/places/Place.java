// Stand-in for the old Places API's Place (com.google.android.gms.location.places, no longer served): a place the user picked.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();

    CharSequence getAddress();
}
