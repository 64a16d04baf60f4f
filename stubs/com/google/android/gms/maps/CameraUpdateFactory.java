// Stand-in for play-services-maps' CameraUpdateFactory (the served one needs Play services' renderer): the camera changes the app asks for, on a Web Mercator world 256·2^zoom pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition camera) {
                return position;
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition camera) {
                return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition camera) {
                return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
            }
        });
    }

    /** The bounds' centre at the current zoom. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Ignores padding and keeps the current zoom; the Maps SDK picks the zoom that fits the
        // bounds in the view, less the padding.
        return newLatLng(bounds.getCenter());
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition from(CameraPosition camera) {
                // Moves on the north-up map, ignoring bearing and tilt, where the Maps SDK scrolls
                // in screen pixels.
                double world = 256 * Math.pow(2, camera.zoom);
                double x = (camera.target.longitude + 180) / 360 * world + xPixel;
                double y = (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2)) / (2 * Math.PI)) * world + yPixel;
                LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
                return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
            }
        });
    }
}
