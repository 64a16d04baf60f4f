/*
 * Asks the user to turn on high-accuracy location, first through the Play services settings check
 * and otherwise by opening the system location settings. The check runs asynchronously; only its
 * failure listener acts, so when the settings already allow high accuracy nothing is shown.
 * Results come back to the activity's onActivityResult under request code 502 for the resolution
 * dialog or 503 for the settings screen.
 */
package com.obvalin.location;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.obvalin.utility.Log;

/**
 * Asks the agent to turn on precise location. Play services' "improve location accuracy" dialog
 * answers the activity with request code 502; without Play services, or where that dialog cannot
 * be shown, the system's location settings open with request code 503.
 */
public class LocationAccess {

    private static final String TAG = "LocationAccess";
    private static final int REQUEST_RESOLUTION = 502;
    private static final int REQUEST_SETTINGS = 503;

    public static void showImproveAccuracyDialog(final Activity activity) {
        // Without working Play services the settings check cannot run, so the system screen opens
        // directly.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            openLocationSettings(activity);
            return;
        }
        // setAlwaysShow(true) asks for the resolution dialog without a "never" choice, and the
        // high-accuracy request is what makes a network-only setting fail the check.
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .setAlwaysShow(true)
                .build();
        try {
            LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof ResolvableApiException) {
                                try {
                                    ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_RESOLUTION);
                                    // Returns so the settings screen is not opened on top of the
                                    // dialog; a SendIntentException falls through to the settings
                                    // screen instead.
                                    return;
                                } catch (IntentSender.SendIntentException sendException) {
                                    Log.e(TAG, "showImproveAccuracyDialog: " + sendException.getMessage());
                                }
                            }
                            openLocationSettings(activity);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "showImproveAccuracyDialog: " + e.getMessage());
            openLocationSettings(activity);
        }
    }

    private static void openLocationSettings(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openLocationSettings: " + e.getMessage());
        }
    }
}
