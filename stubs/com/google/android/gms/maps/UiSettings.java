// Stand-in for play-services-maps' UiSettings (the served one needs Play services' renderer): keeps the map's settings as set.
package com.google.android.gms.maps;

/**
 * Zoom controls start off here, unlike the library's UiSettings, where they start on.
 */
public final class UiSettings {

    public boolean compassEnabled = true;
    public boolean myLocationButtonEnabled = true;
    public boolean tiltGesturesEnabled = true;
    public boolean zoomControlsEnabled;
    public boolean zoomGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
