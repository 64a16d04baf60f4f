/*
 * Starts and stops a metering ride. Both paths first clear the app cache, delete the stored
 * current-path items and stop the shared GPS distance calculator, then switch the metering state.
 * Starting marks the state "on" in the database and in preferences and launches MeteringService.
 * Stopping marks it "off" and stops the service.
 */
package com.obvalin.metering;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obvalin.R;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

public class Meter {

    private static final String TAG = "Meter";
    private Context context;


    public Meter(Context context) {
        this.context = context;
    }


    public void start() {
        initializeStartRideVariables(1);

    }

    public void stop() {
        displayFinalTotalDistance();
    }

    private void initializeStartRideVariables(int rideStatus) {
        Utils.deleteCache(context);
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems();
        MeteringService.gpsInstance(context).stop();
        startMeteringService(rideStatus);
    }


    private void startMeteringService(int rideStatus) {
        Log.e(TAG, "startMeteringService: "+rideStatus );
        // Any status other than 1 takes the stop branch; stop() passes 0.
        if (rideStatus == 1) {
            // Save "is ride in progress" in DB
            String meteringstate = DatabaseMM.getInstance(context).getMetringState();
            String meteringstatefromsp = Prefs.with(context).getString("meteringstate", "off");
            // The saved tracking value is reset to 0 only when neither store already says "on", so
            // a second start during a running ride keeps it.
            if(!"on".equalsIgnoreCase(meteringstate) && !"on".equalsIgnoreCase(meteringstatefromsp)) {
                GpsDistanceCalculator.saveTrackingToSP(context, 0);
            }
            int rows = DatabaseMM.getInstance(context).updateMetringState("on");
            // Preferences get "on" even when the database update changed no rows.
            Prefs.with(context).save("meteringstate","on");
            if(rows > 0) {
                Intent intent = new Intent(context, MeteringService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    context.startForegroundService(intent);
                else
                    context.startService(intent);
                Prefs.with(context).save("meter_start", 1);
            } else
                Toast.makeText(context, context.getString(R.string.some_error_occurred), Toast.LENGTH_SHORT).show();
        }
        else {
            // The state must be "off" before stopService, so that the service's onDestroy sees
            // "off" in restartServiceViaAlarm and cleans up instead of scheduling a restart.
            int rows = DatabaseMM.getInstance(context).updateMetringState("off");
            Prefs.with(context).save("meteringstate", "off");
            if(rows > 0) {
                context.stopService(new Intent(context, MeteringService.class));
                Prefs.with(context).save("meter_start", 0);

            } else {
                Toast.makeText(context, context.getString(R.string.some_error_occurred), Toast.LENGTH_SHORT).show();

            }
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());//On Stop Ride Set GPS_STATE.ZERO_TWO
        }

    }

    private void displayFinalTotalDistance() {
        initializeStartRideVariables(0);
    }

 }
