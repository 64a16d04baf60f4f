/*
 * Uploads pending recorded path points to a location-update endpoint and then reports the outcome
 * to an activity through changeTaskStatus. An alarm broadcast with the upload action, or a direct
 * call to retrievePaths, starts the work: a new thread reads items from DatabaseMM, turns them
 * into a JSON array and enqueues a Retrofit call, whose callback marks the items acknowledged on
 * success. The "hit_in_progress" preference flag keeps a new upload from starting while one is
 * running, and the last-send timestamp lets a flag left set be cleared after 80 seconds. Outside
 * release builds, battery levels and send or failure lines are also appended to log files.
 */
package com.obvalin.metering;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.datastructure.CurrentPathItem;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FileData;
import com.obvalin.plugin.FileWriterTask;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PathUploadReceiver extends BroadcastReceiver {

    private static final String TAG = PathUploadReceiver.class.getSimpleName();

    /**
     * isPositive and reason are only passed through to changeTaskStatus; hasFailed is true for a
     * non-success status, a network failure or an exception in the worker thread, and false for
     * success, an empty queue, caching mode or an exception while reading the response.
     */
    public static void retrievePaths(final Context context,
                                     final boolean isPositive,
                                     final String reason) {
        try {
            // In caching mode nothing is uploaded and the status change goes ahead at once as not
            // failed.
            if (AppManager.getInstance().isCachingRequired(context)) {
                changeTaskStatus(context, isPositive, reason, false);
                return;
            }
            // While another upload holds the flag this call returns without notifying any
            // activity. If the last send was more than 80 s ago (for example 90 000 ms > 80 000
            // ms), the flag is taken to be stuck and is cleared, but only the next call will
            // upload.
            if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                long lastLocationUpdated = getLastLocationUpdated(context);
                if (System.currentTimeMillis() - lastLocationUpdated > 80 * 1000) {
                    Prefs.with(context).save("hit_in_progress", false);
                }
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Prefs.with(context).save("hit_in_progress", true);
                        // The list is copied so that the callback acknowledges exactly the items
                        // read here, even if rows are added while the request is in flight.
                        final ArrayList<CurrentPathItem> currentPathItems = new ArrayList<>(
                                DatabaseMM.getInstance(context).getCurrentPathItemsToUpload());
                        JSONArray locations = new JSONArray();
                        Log.e(TAG, "Locations" + currentPathItems.size());
                        if (currentPathItems.size() > 0) {
                            CurrentPathItem currentPathItem = null;
                            LatLng lastLatlng = null;
                            for (int i = 0; i < currentPathItems.size(); i++) {
                                currentPathItem = currentPathItems.get(i);
                                // Items with googlePath equal to 1 are left out of the payload,
                                // yet their ids are still acknowledged on success because idsArray
                                // is built from the whole list.
                                if (1 != currentPathItem.googlePath) {
                                    try {
                                        LatLng dLatlng = null;
                                        // dLatlng only sets the anchor lastLatlng for the next
                                        // item; the payload itself uses only sLatLng. The first
                                        // item anchors at its own start.
                                        if (lastLatlng == null) {
                                            dLatlng = currentPathItem.sLatLng;
                                            lastLatlng = currentPathItem.sLatLng;
                                        }
                                        if (i < currentPathItems.size() - 1) {
                                            // If this item's end is within 2 of the next item's
                                            // start and within 50 of the anchor, dLatlng stays
                                            // null (except on the first pass), so the anchor
                                            // resets to the next item's start. If it is 50 or more
                                            // from the anchor, the anchor moves to this end;
                                            // across a gap of 2 or more it jumps to the next
                                            // item's start.
                                            if (MapUtils.distance(currentPathItem.dLatLng, currentPathItems
                                                    .get(i + 1).sLatLng) < 2.0) {
                                                if (!(MapUtils.distance(lastLatlng, currentPathItem
                                                        .dLatLng) < 50.0)) {
                                                    dLatlng = currentPathItem.dLatLng;
                                                }
                                            } else {
                                                dLatlng = currentPathItems.get(i + 1).sLatLng;
                                            }
                                        } else {
                                            dLatlng = currentPathItem.dLatLng;
                                        }
                                        // Each entry carries the item's start coordinate and
                                        // recorded columns; d_acc is the constant 1.
                                        JSONObject location = new JSONObject();
                                        location.put("lat", currentPathItem.sLatLng.latitude);
                                        location.put("lng", currentPathItem.sLatLng.longitude);
                                        location.put("tm_stmp", currentPathItem.colTimestamp);
                                        location.put("acc", currentPathItem.colAccuracy);
                                        location.put("alt", currentPathItem.colAltitude);
                                        location.put("spd", currentPathItem.colSpeed);
                                        location.put("mock", currentPathItem.colIsMock);
                                        location.put("gps", currentPathItem.colIsHighAccuracy);
                                        location.put("net", currentPathItem.colInternetAvailable);
                                        location.put("bat_lvl", currentPathItem.colBatteryLevels);
                                        location.put("d_acc", 1);
                                        location.put("bearing", currentPathItem.colBearings);
                                        locations.put(location);
                                        lastLatlng = dLatlng;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            Log.e(TAG, "Locations" + locations);
                            // This time is set before the request is enqueued, and it is what the
                            // 80 s stuck-flag check at the top compares against.
                            setLastLocationUpdated(context, System.currentTimeMillis());
                            CommonParams commonParams = new CommonParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("location", locations)
                                    .build();
                            RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation
                                    (commonParams.getMap()).enqueue(new Callback<CommonResponse>() {
                                @Override
                                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                                    try {
                                        // Retrofit's body() is null for a non-2xx response, so
                                        // such a response ends in the catch below and is reported
                                        // as not failed.
                                        int statusCode = response.body().getStatus();
                                        // On success every item read is marked acknowledged with
                                        // the value 1.
                                        if (statusCode == Codes.StatusCode.ACTION_COMPLETE.getStatusCode()) {
                                            ArrayList<Long> idsArray = new ArrayList<>();
                                            for (CurrentPathItem currentPathItemItem : currentPathItems)
                                                idsArray.add(currentPathItemItem.id);
                                            DatabaseMM.getInstance(context)
                                                    .updateCurrentPathItemAcknowledgedForArray(
                                                            idsArray, 1);
                                            changeTaskStatus(context, isPositive, reason, false);
                                        } else if (Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode() ==
                                                statusCode) {
                                            // With an invalid token the tracker is stopped and the
                                            // session invalidated, and no activity is told of a
                                            // status change; the flag is still cleared below.
                                            AppManager appManager = AppManager.getInstance();
                                            if (appManager != null) {
                                                appManager.stopFleetTracker(context);
                                                Activity activity =
                                                        appManager.getActivity();
                                                if (activity != null) {
                                                    appManager.invalidateSession
                                                            (activity, true);
                                                }
                                            }
                                        } else {
                                            // Any other status code is logged and reported as
                                            // failed.
                                            logLocationAPIFail(context, "status:" + statusCode);
                                            changeTaskStatus(context, isPositive, reason, true);
                                        }
                                        Prefs.with(context).save("hit_in_progress", false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        logLocationAPIFail(context, "status:" + e.getMessage());
                                        changeTaskStatus(context, isPositive, reason, false);
                                        Prefs.with(context).save("hit_in_progress", false);
                                    }
                                }

                                @Override
                                public void onFailure(Call<CommonResponse> call, Throwable t) {
                                    // Network or conversion failures are reported as failed, and
                                    // the flag is released so a later alarm can retry.
                                    changeTaskStatus(context, isPositive, reason, true);
                                    logLocationAPIFail(context, t.toString());
                                    Prefs.with(context).save("hit_in_progress", false);
                                }
                            });
                            // The payload is logged just after enqueueing, before any response has
                            // arrived.
                            logLocationSend(context, locations);
                        } else {
                            // With nothing to upload the status change goes ahead as not failed,
                            // here on the worker thread.
                            changeTaskStatus(context, isPositive, reason, false);
                            Prefs.with(context).save("hit_in_progress", false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        changeTaskStatus(context, isPositive, reason, true);
                        Prefs.with(context).save("hit_in_progress", false);
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch covers only the work before the thread starts; errors inside the thread
            // are handled in its own catch.
            Prefs.with(context).save("hit_in_progress", false);
            e.printStackTrace();
        }
    }

    /**
     * Only TaskDetailsActivity and TaxiActivity are notified; any other Context, such as the one
     * given to onReceive, is ignored. The method can be called from the worker thread or from the
     * Retrofit callback.
     */
    static void changeTaskStatus(Context context, boolean isPositive, String reason, boolean hasFailed) {
        if (context instanceof TaskDetailsActivity) {
            ((TaskDetailsActivity) context).performChangeTaskStatus(isPositive, reason, hasFailed);
        } else if (context instanceof TaxiActivity) {
            ((TaxiActivity) context).performChangeTaskStatus(isPositive, reason, hasFailed);
        }
    }

    public static void cancelUploadPathAlarm(Context context) {
        Intent intent = new Intent(context, PathUploadReceiver.class);
        intent.setAction("com.mapmeter.UPLOAD_PATH");
        // The action, component and request code 112 must match those of the scheduled alarm for
        // PendingIntent to resolve to the same intent, so both the alarm and the PendingIntent can
        // be cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 112, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void setLastLocationUpdated(Context context, long timestamp) {
        Prefs.with(context).save("last_location_update_timestamp", timestamp);
    }

    public static long getLastLocationUpdated(Context context) {
        // The default 0 makes a flag found with no recorded send look stale at once, so it gets
        // cleared.
        return Prefs.with(context).getLong("last_location_update_timestamp", 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Battery logging runs for every broadcast, before the action is checked.
        logBattery(context);
        if (!"com.mapmeter.UPLOAD_PATH".equals(intent.getAction())) return;
        // Alarm-driven uploads pass a non-activity context, so their result reaches no activity.
        retrievePaths(context, false, null);
    }

    /**
     * Writes at most one "HH:mm:ss,level" line per 60 s; a broadcast 30 000 ms after the last
     * entry returns early, and one after 61 000 ms records a new line.
     */
    private void logBattery(Context context) {
        if (Config.isRelease()) return;
        long currentTimeStamp = System.currentTimeMillis();
        long timestampBatteryMeterStarted = Prefs.with(context).getLong(
                "timestamp_battery_meter_started",
                currentTimeStamp);
        long timestampLastBatteryRecorded = Prefs.with(context).getLong(
                "timestamp_last_battery_recorded",
                0);
        if (currentTimeStamp - timestampLastBatteryRecorded < 60 * 1000) {
            return;
        }
        int batteryLevel = Utils.getBatteryLevel(context);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(currentTimeStamp);
        String log = simpleDateFormat.format(date) + "," + batteryLevel;
        // The timestamp is saved before the file write is queued, so the 60 s window counts from
        // when the entry is taken.
        Prefs.with(context).save("timestamp_last_battery_recorded", currentTimeStamp);

        FileData fileData = new FileData();
        fileData.content = log;
        fileData.name = "log_battery";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

    /**
     * Appends the full JSON payload with the local send time; skipped in release builds.
     */
    private static void logLocationSend(Context context, JSONArray locations) {
        if (Config.isRelease()) return;
        long currentTimeStamp = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(currentTimeStamp);
        String log = "Location array: " + locations + " timestamp:" + simpleDateFormat.format(date)
                + "\n";
        FileData fileData = new FileData();
        fileData.content = log;
        fileData.name = "log_location_send";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

    /**
     * Writes to the same "log_location_send" file as logLocationSend, so failure lines are
     * interleaved with send lines in time order.
     */
    private static void logLocationAPIFail(Context context, String message) {
        if (Config.isRelease()) return;
        long currentTimeStamp = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date(currentTimeStamp);
        long timestampLastLocHit = getLastLocationUpdated(context);
        String log = "Location API fail at:" + simpleDateFormat.format(date) + " Error: " + message
                + "\n";
        FileData fileData = new FileData();
        fileData.content = log;
        fileData.name = "log_location_send";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }
}
