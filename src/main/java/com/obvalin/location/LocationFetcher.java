package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the device's location fixes to its owner while connected, through Android's location
 * providers: GPS and network for Constants.LocationPriority.BEST, network for BALANCED, and
 * other apps' fixes (passive) for LOW. The last known fix is handed over first on connecting.
 */
public class LocationFetcher implements LocationListener {

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location, int priority);
    }

    private static final String TAG = "LocationFetcher";
    private final Context context;
    private final OnLocationChangedListener listener;
    private final long interval;
    private final int priority;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;

    /**
     * Connects at once.
     *
     * @param owner    the context that gets the fixes
     * @param interval the least time between two fixes, in ms
     * @param priority one of Constants.LocationPriority
     */
    public <T extends Context & OnLocationChangedListener> LocationFetcher(T owner, long interval, int priority) {
        this.context = owner;
        this.listener = owner;
        this.interval = interval;
        this.priority = priority;
        connect();
    }

    public void connect() {
        destroy();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;
        Location lastKnown = null;
        try {
            for (String provider : getProviders()) {
                if (!locationManager.getAllProviders().contains(provider)) continue;
                locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "connect: no location permission");
            return;
        }
        if (lastKnown != null) {
            final Location location = lastKnown;
            // Handed over after the constructor returns, so the owner already holds this fetcher.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationManager != null) {
                        onLocationChanged(location);
                    }
                }
            });
        }
    }

    /**
     * Stops the fixes until connect is called again.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    private List<String> getProviders() {
        List<String> providers = new ArrayList<>();
        switch (priority) {
            case Constants.LocationPriority.BEST:
                providers.add(LocationManager.GPS_PROVIDER);
                providers.add(LocationManager.NETWORK_PROVIDER);
                break;
            case Constants.LocationPriority.BALANCED:
                providers.add(LocationManager.NETWORK_PROVIDER);
                break;
            default:
                providers.add(LocationManager.PASSIVE_PROVIDER);
                break;
        }
        return providers;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location, priority);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
