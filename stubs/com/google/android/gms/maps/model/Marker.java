// Stand-in for play-services-maps' Marker (the served one needs Play services' renderer): a marker's title, position and icon, as given.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final LatLng position;
    public BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        title = options.getTitle();
        position = options.getPosition();
        icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
