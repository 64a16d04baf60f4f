package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Keys;
import com.obvalin.utility.Prefs;

/**
 * The agent's last known location, kept in LATITUDE/LONGITUDE and in Prefs so it outlives the
 * process, the last good (filtered) fix, and the state of the location providers.
 */
public class LocationUtils {

    public static double LATITUDE, LONGITUDE;

    /**
     * Loads the last saved location into LATITUDE and LONGITUDE.
     */
    public static void init(Context context) {
        LATITUDE = read(context, Keys.Prefs.LATITUDE);
        LONGITUDE = read(context, Keys.Prefs.LONGITUDE);
    }

    public static void saveLocation(Context context, Location location) {
        if (location == null) return;
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        Prefs prefs = Prefs.with(context);
        prefs.save(Keys.Prefs.LATITUDE, String.valueOf(LATITUDE));
        prefs.save(Keys.Prefs.LONGITUDE, String.valueOf(LONGITUDE));
    }

    /**
     * Keeps a fix that passed the distance calculator's speed and accuracy checks.
     */
    public static void saveGoodLocation(Context context, Location location) {
        if (location == null) return;
        Prefs prefs = Prefs.with(context);
        prefs.save(Keys.Prefs.GOOD_LATITUDE, String.valueOf(location.getLatitude()));
        prefs.save(Keys.Prefs.GOOD_LONGITUDE, String.valueOf(location.getLongitude()));
    }

    /**
     * The last latitude, from memory or else from Prefs; 0 when none is known.
     */
    public static double getLATITUDE(Context context) {
        return LATITUDE != 0 ? LATITUDE : read(context, Keys.Prefs.LATITUDE);
    }

    public static double getLONGITUDE(Context context) {
        return LONGITUDE != 0 ? LONGITUDE : read(context, Keys.Prefs.LONGITUDE);
    }

    public static LatLng getLastLatLng(Context context) {
        return new LatLng(getLATITUDE(context), getLONGITUDE(context));
    }

    public static Location getLastLocation(Context context) {
        return toLocation(getLastLatLng(context));
    }

    /**
     * The last good fix; 0,0 when there is none yet.
     */
    public static Location getLastGoodLocation(Context context) {
        return toLocation(new LatLng(read(context, Keys.Prefs.GOOD_LATITUDE), read(context, Keys.Prefs.GOOD_LONGITUDE)));
    }

    public static Location toLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the fix comes from a mock location app.
     */
    public static boolean isMockLocation(Context context, Location location) {
        return location != null && location.isFromMockProvider();
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager != null && manager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    private static double read(Context context, String key) {
        try {
            return Double.parseDouble(Prefs.with(context).getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
