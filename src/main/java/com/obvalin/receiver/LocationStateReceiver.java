/*
 * Reacts to a location-provider change by reading whether GPS is now on and forwarding that flag
 * to AppManager as a GPS state change.
 */
package com.obvalin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.location.LocationUtils;
import com.obvalin.utility.Log;

public class LocationStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; the current state is queried directly.
        boolean isGPSEnable = LocationUtils.isGPSEnabled(context);
        Log.e("GPS Online Status", isGPSEnable + "");

        AppManager.getInstance().notifyStateChange(Constants.StateChange.GPS_STATE_CHANGED, isGPSEnable);
    }
}
