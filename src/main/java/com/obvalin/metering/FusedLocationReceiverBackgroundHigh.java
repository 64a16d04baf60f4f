/*
 * Turns each location broadcast into a single fix and passes it to the static listener held on
 * GpsDistanceCalculator. Nothing is kept here between broadcasts.
 */
package com.obvalin.metering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationResult;
import com.obvalin.utility.Log;

/**
 * Receives the fused location updates that FusedLocationFetcherBackgroundHigh requests through its
 * PendingIntent and hands each fix on to GpsDistanceCalculator's location listener.
 */
public class FusedLocationReceiverBackgroundHigh extends BroadcastReceiver {

    private static final String TAG = "FusedLocationReceiverBackgroundHigh";

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = null;
        // A LocationResult can hold several fixes, and only the newest (the last) goes on. The
        // older KEY_LOCATION_CHANGED extra is read only when no LocationResult is attached.
        if (LocationResult.hasResult(intent)) {
            location = LocationResult.extractResult(intent).getLastLocation();
        } else if (intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
            location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        }
        Log.e(TAG, "onReceive location = " + location);
        // A broadcast with neither form, or one that arrives while no listener is set, is logged
        // and then dropped.
        if (location != null && GpsDistanceCalculator.gpsLocationUpdate != null) {
            GpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
        }
    }
}
