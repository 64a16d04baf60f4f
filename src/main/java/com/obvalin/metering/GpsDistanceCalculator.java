/*
 * Meters the distance travelled while tracking is on, from location fixes, through one shared
 * instance. Each fix reaches the static gpsLocationUpdate callback, which stores it, may send it
 * over UDP, and drops mock, inaccurate, near-duplicate or zero-coordinate fixes before
 * drawLocationChanged checks speed against the last accepted point. Short hops go straight into
 * totalDistance and the DatabaseMM path table; longer hops are first checked against a Google
 * Directions road distance. The total, last point and last good time are mirrored to preferences
 * (and the total to the database) so a trip survives restarts, while start and stop switch the
 * tracking flag, fetcher and check alarm.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.LatLngPair;
import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FileData;
import com.obvalin.plugin.FileWriterTask;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton whose instance fields and static fields (lastGoodLocationTime, gpsLocationUpdate,
 * LOCATION_REFRESH_INTERVAL) together hold the metering state, so getInstance has to run before
 * the callback or the save methods are used.
 */
public class GpsDistanceCalculator {

    private static final String TAG = GpsDistanceCalculator.class.getSimpleName();

    private static GpsDistanceCalculator instance;
    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    /**
     * Upper bound on getSpeed's result, in the distance units per second that the receive log
     * labels mps; a faster hop is discarded and the fetcher reconnected.
     */
    public static final double MAX_SPEED_THRESHOLD = 39;
    /**
     * Straight-line hops below this are counted at once; longer ones wait for a road-distance
     * check.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200;
    /**
     * Fixes with accuracy at or above this are not counted and trigger a fetcher reconnect.
     */
    public static final double MAX_ACCURACY = 25;

    /**
     * 30 s, used both as the first delay and as the repeat period of the check alarm.
     */
    private static final long ALARM_REPEAT_INTERVAL = 30 * 1000;
    /**
     * Fixed request code so that setting and cancelling the alarm build matching PendingIntents.
     */
    private static int METERING_PI_REQUEST_CODE = 112;
    /**
     * Fetcher interval in ms, set in the constructor from the location mode's refresh frequency in
     * seconds (e.g. 5 gives 5000); it reads 0 before the first instance is built.
     */
    private static long LOCATION_REFRESH_INTERVAL;

    private Context context;
    /**
     * Hops already counted; updateTotalDistance refuses a LatLngPair that contains() finds here,
     * and the list is kept for the life of the instance.
     */
    private ArrayList<LatLngPair> deltaLatLngPairs = new ArrayList<>();
    /**
     * Directions lookups in flight; a new lookup equal to one here is not started, and each task
     * removes itself when it finishes.
     */
    private ArrayList<DirectionsAsyncTask> directionsAsyncTasks = new ArrayList<>();

    /**
     * Running distance; -1 is the reset value written by start and stop, and drawLocationChanged
     * turns it into 0 on the next fix that reaches it.
     */
    public double totalDistance;
    /**
     * Last fix accepted by drawLocationChanged and the start of the next hop; when null, the point
     * saved in preferences is used instead.
     */
    public Location lastGPSLocation;
    public Location lastFusedLocation;
    public Location gsmLocation;
    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;
    /**
     * Time of the last accepted hop; getSpeed divides by the seconds elapsed since it.
     */
    public static long lastGoodLocationTime;

    //Listener for location updates
    public static GPSLocationUpdate gpsLocationUpdate;

    /**
     * Builds the instance only on the first call, but every call overwrites context, totalDistance
     * and lastGoodLocationTime with the caller's values, so passing -1 as the distance resets the
     * count on the next accepted fix.
     */
    public static GpsDistanceCalculator getInstance(Context context, double totalDistance, long lastGoodLocationTime, double totalHaversineDistance) {
        Log.e(TAG, "getInstance");
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        if (instance == null)
            instance = new GpsDistanceCalculator(context, totalDistance, lastGoodLocationTime, totalHaversineDistance);
        instance.context = context;
        instance.totalDistance = totalDistance;
        GpsDistanceCalculator.lastGoodLocationTime = lastGoodLocationTime;
        return instance;
    }

    /**
     * Reads the refresh interval before creating the fetcher, because the fetcher is built with
     * LOCATION_REFRESH_INTERVAL, and also registers the shared location callback.
     */
    private GpsDistanceCalculator(Context context, double totalDistance, long lastGoodLocationTime, double totalHaversineDistance) {
        Log.e(TAG, "GpsDistanceCalculator constructor");
        LOCATION_REFRESH_INTERVAL = AppManager.getInstance().getLocationMode(context).getLocationRefreshFrequency() * 1000;
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        this.context = context;
        this.totalDistance = totalDistance;
        this.lastGPSLocation = null;
        this.lastFusedLocation = null;
        GpsDistanceCalculator.lastGoodLocationTime = lastGoodLocationTime;
        deltaLatLngPairs = new ArrayList<>();
        directionsAsyncTasks = new ArrayList<>();
        disconnectGPSListener();
        gpsForegroundLocationFetcher = null;
        initializeGPSForegroundLocationFetcher(context);
        Log.e("GpsDistanceCalculator constructor", "=totalDistance=" + totalDistance);
    }

    /**
     * Stored as strings; getSavedLatLngFromSP parses them back.
     */
    public synchronized static void saveLatLngToSP(final Context context, final double latitude, final double longitude) {
        Log.e(TAG, "saveLatLngToSP");
        Prefs.with(context).save("location_lat", "" + latitude);
        Prefs.with(context).save("location_lng", "" + longitude);
    }

    /**
     * Missing keys read as "0", giving (0,0), which drawLocationChanged treats as having no
     * previous point.
     */
    public synchronized static LatLng getSavedLatLngFromSP(final Context context) {
        Log.e(TAG, "getSavedLatLngFromSP");
        return new LatLng(Double.parseDouble(Prefs.with(context).getString("location_lat", "0")), Double.parseDouble(Prefs.with(context).getString("location_lng", "0")));
    }

    /**
     * Written to both preferences and DatabaseMM; getTotalDistanceFromSP takes the larger of the
     * two.
     */
    public synchronized static void saveTotalDistanceToSP(final Context context, final double totalDistance) {
        Log.e(TAG, "saveTotalDistanceToSP");
        Prefs.with(context).save("total_distance", "" + totalDistance);
        DatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    /**
     * Returns the larger of the two stored copies, so a low value in one store never lowers the
     * result; e.g. unset preferences (-1) and a database value of 1234.5 give 1234.5.
     */
    public synchronized static double getTotalDistanceFromSP(final Context context) {
        Log.e(TAG, "getTotalDistanceFromSP");
        double totalDistanceFromSP = Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));
        double totalDistanceFromDB = DatabaseMM.getInstance(context).getTotalDistance();
        return (totalDistanceFromSP >= totalDistanceFromDB) ? totalDistanceFromSP : totalDistanceFromDB;
    }

    /**
     * Returns -1 when the key has never been written.
     */
    public synchronized static double getTotalHaversineDistanceFromSP(final Context context) {
        Log.e(TAG, "getTotalHaversineDistanceFromSP");
        return Double.parseDouble(Prefs.with(context).getString("total_haversine_distance", "-1"));
    }

    public synchronized static void saveLastLocationTimeToSP(final Context context, final long locationTime) {
        Log.e(TAG, "saveLastLocationTimeToSP");
        Prefs.with(context).save("location_time", "" + locationTime);
    }

    /**
     * Defaults to the current time when no time has been stored.
     */
    public synchronized static long getLastLocationTimeFromSP(final Context context) {
        Log.e(TAG, "getLastLocationTimeFromSP");
        return Long.parseLong(Prefs.with(context).getString("location_time", "" + System.currentTimeMillis()));
    }

    public synchronized static void saveTrackingToSP(final Context context, final int tracking) {
        Log.e(TAG, "saveTrackingToSP");
        Prefs.with(context).save("tracking", tracking);
    }

    /**
     * On any read failure the key is rewritten as 0 and 0 is returned, so later reads find a plain
     * int.
     */
    public synchronized static int getTrackingFromSP(final Context context) {
        Log.e(TAG, "getTrackingFromSP");
        try {
            return Prefs.with(context).getInt("tracking", 0);
        } catch (Exception e) {
            e.printStackTrace();
            saveTrackingToSP(context, 0);
        }
        return 0;
    }

    /**
     * The tracking int decides first: 1 is active and any other stored value is inactive. Only
     * when the key is absent does it fall back to the meteringstate in DatabaseMM or in
     * preferences, and an "on" there is copied into tracking=1 so later calls take the first
     * branch.
     */
    public synchronized static boolean isMeteringStateActive(final Context context) {
        Log.e(TAG, "isMeteringStateActive");
        if (1 == getTrackingFromSP(context)) {
            return true;
        } else if (Prefs.with(context).contains("tracking")) {
            return false;
        } else {
            String meteringstate = DatabaseMM.getInstance(context).getMetringState();
            String meteringstateFromPrefs = Prefs.with(context).getString("meteringstate", "off");
            if ("on".equalsIgnoreCase(meteringstate) || "on".equalsIgnoreCase(meteringstateFromPrefs)) {
                saveTrackingToSP(context, 1);
                return true;
            }
        }
        return false;
    }


    /**
     * If metering was not already active, resets the stored trip: total -1 (zeroed on the first
     * accepted fix), time now and GpsGsmDistanceCount 0. An active trip keeps its stored values,
     * so calling start after a restart resumes it. In both cases it reconnects the fetcher and
     * arms the check alarm.
     */
    public void start() {
        Log.e(TAG, "start");
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            saveTotalDistanceToSP(context, -1);
            saveLastLocationTimeToSP(context, System.currentTimeMillis());
            Prefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        connectGPSListener(context);
        setLocationCheckAlarm(true);
        Log.e("GpsDistanceCalculator start", "=totalDistance=" + totalDistance);
    }

    /** Sets or cancels the repeating CHECK_LOCATION alarm, on which MeteringAlarmReceiver checks how old the last good fix is. */
    private void setLocationCheckAlarm(boolean on) {
        Intent intent = new Intent(context, MeteringAlarmReceiver.class).setAction(CHECK_LOCATION);
        // Same request code, action and target on both branches, so cancel finds the intent that
        // setRepeating registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (on) {
            // Elapsed-realtime wakeup alarm: first fires 30 s from now, then repeats every 30 s,
            // and can wake the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_REPEAT_INTERVAL, ALARM_REPEAT_INTERVAL, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Persists the last accepted fix and time; when no fix has been accepted since the last reset,
     * saveData gets null and writes nothing.
     */
    public void saveState() {
        Log.e(TAG, "saveState");
        saveData(context, lastGPSLocation, lastGoodLocationTime);
    }

    /**
     * Undoes start: stops fixes and the alarm, then writes the reset values (point 0,0, total -1,
     * time now, tracking 0) both to storage and to the instance, so the next start begins a new
     * trip.
     */
    public void stop() {
        Log.e(TAG, "stop");
        disconnectGPSListener();
        setLocationCheckAlarm(false);
        saveLatLngToSP(context, 0, 0);
        saveTotalDistanceToSP(context, -1);
        saveLastLocationTimeToSP(context, System.currentTimeMillis());
        saveTrackingToSP(context, 0);
        instance.totalDistance = -1;
        lastGoodLocationTime = System.currentTimeMillis();
        instance.lastGPSLocation = null;
        instance.lastFusedLocation = null;
        Log.e("stop instance=", "=" + instance);
    }

    /*FusedLocation Fetching Related Methods*/
    private void initializeGPSForegroundLocationFetcher(Context context) {
        Log.e(TAG, "initializeGPSForegroundLocationFetcher");
        if (gpsForegroundLocationFetcher == null)
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, LOCATION_REFRESH_INTERVAL);
        initializeGpsLocationUpdate();
    }

    private void initializeGpsLocationUpdate() {
        Log.e(TAG, "initializeFusedLocationUpdate");
        // Created once per process; the anonymous listener keeps the instance that built it, and
        // every later fix works on that instance's fields.
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate = new GPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // Every raw fix is stored before any filtering.
                    LocationUtils.saveLocation(context, location);
                    try {
                        boolean isMockLocation = LocationUtils.isMockLocation(context, location);
                        // The mock dialog is shown or dismissed on every fix, whatever the filters
                        // below decide.
                        if (isMockLocation) AppManager.getInstance().showMockLocationDialog();
                        else AppManager.getInstance().dismissMockLocationDialog();

                        // Without automatic time, or in foreground mode, the fix is only stored:
                        // no UDP send, no metering, and the return also skips the receive log
                        // after the try.
                        if (!AppManager.isTimeAutomatic(context) || (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE)) {
                            return;
                        }

                        sendLocationViaUDP(location);

                        // Mock fixes, or those with accuracy 25 or worse, restart the fetcher
                        // instead of being counted.
                        if (isMockLocation || location.getAccuracy() >= MAX_ACCURACY) {
                            reconnectGPSHandler();
                        } else {
                            // A usable fix clears the MeteringAlarmReceiver notification.
                            MeteringAlarmReceiver.cancelNotification(context);
                            if (lastGPSLocation != null) {
                                // Only fixes more than 50 from the last accepted one go on, so
                                // jitter around a stationary point is not summed; e.g. a fix 30
                                // away is dropped, and the next one is measured from the same old
                                // point.
                                if (MapUtils.distance(lastGPSLocation, location) > 50) {
                                    // A zero latitude or longitude is treated as an invalid fix
                                    // and ignored.
                                    if (Utils.compareDouble(location.getLatitude(), 0.0) != 0 && Utils.compareDouble(location.getLongitude(), 0.0) != 0)
                                        drawLocationChanged(location);
                                }
                            } else {
                                // Before any fix has been accepted, the first non-zero fix goes
                                // on, and its start point comes from preferences.
                                if (Utils.compareDouble(location.getLatitude(), 0.0) != 0 && Utils.compareDouble(location.getLongitude(), 0.0) != 0)
                                    drawLocationChanged(location);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try block even when processing threw.
                    logLocationReceive(context, location);
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    reconnectGPSHandler();
                }
            };
        }
    }

    /**
     * Fire-and-forget: each fix gets its own thread and socket, send errors are only printed, and
     * the socket is closed in finally.
     */
    private void sendLocationViaUDP(final Location location) {
        // Nothing is sent unless UDP is enabled for the app.
        if (!AppManager.getInstance().isUdpEnable(context))
            return;
        new Thread() {
            @Override
            public void run() {
                DatagramSocket s = null;
                try {
                    //Get JSONObject:
                    JSONObject json = new JSONObject();
                    json.put("lat", location.getLatitude());
                    json.put("lng", location.getLongitude());
                    // The timestamp is the send time, not the fix time.
                    json.put("tm_stmp", System.currentTimeMillis());
                    json.put("acc", location.getAccuracy());
                    json.put("alt", location.getAltitude());
                    json.put("spd", location.getSpeed());
                    json.put("mock", LocationUtils.isMockLocation(context, location));
                    json.put("gps", LocationUtils.isGPSEnabled(context));
                    json.put("net", LocationUtils.isNetworkEnabled(context));
                    json.put("bat_lvl", Utils.getBatteryLevel(context));
                    json.put("d_acc", 1);
                    //Get JSONObject:
                    JSONObject parent = new JSONObject();
                    parent.put("device_type", Dependencies.getDeviceType(context));
                    parent.put("fleet_id", Dependencies.getFleetId(context));
                    parent.put("flag", 0);
                    parent.put("data", json);

                    String message = parent.toString();

                    s = new DatagramSocket();
                    InetAddress server = InetAddress.getByName("udp.tracker.example");
                    int msg_length = message.length();
                    byte[] msg = message.getBytes();
                    DatagramPacket p = new DatagramPacket(msg, msg_length, server, 8015);
                    s.send(p);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (s != null)
                        s.close();
                }
            }

        }.start();
    }

    /**
     * Disconnects first so the old fetcher is destroyed before a new connect; a failure while
     * connecting is printed and leaves the fetcher unconnected.
     */
    private void connectGPSListener(Context context) {
        Log.e(TAG, "connectGPSListener");
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroy errors are swallowed so that stop and reconnect carry on.
     */
    private void disconnectGPSListener() {
        Log.e(TAG, "disconnectGPSListener");
        try {
            if (gpsForegroundLocationFetcher != null)
                gpsForegroundLocationFetcher.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the speed filter to a fix that passed the listener's checks and moves the last
     * accepted point. Speed is the straight-line distance from the start point divided by the
     * whole seconds since lastGoodLocationTime.
     */
    private synchronized void drawLocationChanged(Location location) {
        Log.e(TAG, "drawLocationChanged");
        try {
            LatLng endLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The -1 reset value from start or stop: zero the total, forget the last fix and
            // restart the clock, so the start point becomes the point saved in preferences.
            if (Utils.compareDouble(totalDistance, -1) == 0) {
                totalDistance = 0;
                this.lastGPSLocation = null;
                lastGoodLocationTime = System.currentTimeMillis();
            }
            // The start is the last accepted fix, or the point saved in preferences after a
            // restart or reset.
            LatLng startLatLng = (this.lastGPSLocation != null) ? new LatLng(this.lastGPSLocation.getLatitude(), this.lastGPSLocation.getLongitude()) : getSavedLatLngFromSP(context);
            Double speed = getSpeed(startLatLng, endLatLng);
            // E.g. 300 apart after 10 s gives 30 and is accepted; after 5 s it gives 60 and is
            // rejected. Under 1 s, timeSec is 0, speed is 0, and the fix passes.
            if (speed <= MAX_SPEED_THRESHOLD) {
                // A (0,0) start means no stored point, so the fix only becomes the baseline, with
                // its time and position saved, and no distance is added.
                if (Utils.compareDouble(startLatLng.latitude, 0.0) != 0 && Utils.compareDouble(startLatLng.longitude, 0.0) != 0)
                    addLatLngPathToDistance(startLatLng, endLatLng, location, speed);
                else {
                    lastGoodLocationTime = System.currentTimeMillis();
                    saveData(context, location, lastGoodLocationTime);
                }
                // Becomes the next start point whether or not distance was added.
                this.lastGPSLocation = location;
                LocationUtils.saveGoodLocation(context, this.lastGPSLocation);
            } else {
                // Too fast: the fix is dropped, lastGPSLocation keeps the old point, and the
                // fetcher restarts.
                reconnectGPSHandler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fetcher is destroyed at once and reconnected 5 s later; new Handler() binds to the
     * calling thread's Looper, so the caller's thread must have one.
     */
    public void reconnectGPSHandler() {
        Log.e(TAG, "reconnectGPSHandler");
        disconnectGPSListener();
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectGPSListener(context);
                    }
                }, 5000);
    }

    /**
     * Sends a hop one of two ways by straight-line length: under 200 it is counted at once, and
     * 200 or more is stored as a flagged row and settled later by a Directions lookup. Accuracy,
     * altitude and bearing columns come from lastGPSLocation, which here is still the previous
     * fix.
     */
    private synchronized void addLatLngPathToDistance(LatLng startLatLng, LatLng endLatLng, Location location, double speed) {
        Log.e(TAG, "addLatLngPathToDistance");
        try {
            double displacement = MapUtils.distance(startLatLng, endLatLng);
            // The task status gets the new point for every hop, before any distance check.
            AppManager.getInstance().updateTaskStatus(endLatLng);
            boolean isMockLocation = LocationUtils.isMockLocation(context, location);
            boolean isWorking = NetworkUtils.isDeviceOnline(context);
            boolean isGpsEnabled = LocationUtils.isGPSEnabled(context);
            int batteryLevel = Utils.getBatteryLevel(context);
            // Here -1 is the less-than case, so a displacement of exactly 200 takes the Directions
            // branch.
            if (Utils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                // Small displacement: add it directly to the distance
                if (updateTotalDistance(startLatLng, endLatLng, displacement, location)) {
                    // Parent id -1 and both flags 0 mark a complete straight-line row.
                    DatabaseMM.getInstance(context).insertCurrentPathItem(-1, startLatLng.latitude, startLatLng.longitude, endLatLng.latitude, endLatLng.longitude, displacement, 0, 0, System.currentTimeMillis(), (isMockLocation) ? 1 : 0, (this.lastGPSLocation != null && this.lastGPSLocation.hasAccuracy()) ? this.lastGPSLocation.getAccuracy() : -1, (isGpsEnabled) ? 1 : 0, speed, (this.lastGPSLocation != null && this.lastGPSLocation.hasAltitude()) ? this.lastGPSLocation.getAltitude() : -1.0, (isWorking) ? 1 : 0, batteryLevel, (this.lastGPSLocation != null && this.lastGPSLocation.hasBearing()) ? this.lastGPSLocation.getBearing() : 0);
                    PathUploadReceiver.retrievePaths(context, false, null);
                    logLocationInsert(context);
                    logFilteredLatLng(context, startLatLng.latitude, startLatLng.longitude);
                }
            } else {
                // Large displacement: check the road distance with the Directions API
                callGoogleDirectionsAPI(startLatLng, endLatLng, displacement, location, DatabaseMM.getInstance(context).insertCurrentPathItem(-1, startLatLng.latitude, startLatLng.longitude, endLatLng.latitude, endLatLng.longitude, displacement, 1, 1, System.currentTimeMillis(), (isMockLocation) ? 1 : 0, (this.lastGPSLocation != null && this.lastGPSLocation.hasAccuracy()) ? this.lastGPSLocation.getAccuracy() : -1, (isGpsEnabled) ? 1 : 0, speed, (this.lastGPSLocation != null && this.lastGPSLocation.hasAltitude()) ? this.lastGPSLocation.getAltitude() : -1.0, (isWorking) ? 1 : 0, batteryLevel, (this.lastGPSLocation != null && this.lastGPSLocation.hasBearing()) ? this.lastGPSLocation.getBearing() : 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a hop only if 0 < distance < 20001, the pair is not already recorded, and the total
     * is still below 200001; it then adds the distance, records the pair, restarts the speed clock
     * and persists. E.g. a total of 199990 plus 50 is accepted to 200040, and every hop after that
     * is refused.
     */
    private synchronized boolean updateTotalDistance(LatLng startLatLng, LatLng endLatLng, double distance, Location location) {
        Log.e(TAG, "updateTotalDistance");
        // Return true if we successfully updated distance, else false
        boolean isDistanceUpdate = false;
        if (distance > 0 && distance < 20001) {
            LatLngPair latLngPair = new LatLngPair(startLatLng, endLatLng, distance);
            if (deltaLatLngPairs == null)
                deltaLatLngPairs = new ArrayList<>();
            if (!deltaLatLngPairs.contains(latLngPair) && totalDistance < 200001) {
                totalDistance += distance;
                deltaLatLngPairs.add(latLngPair);
                isDistanceUpdate = true;
                lastGoodLocationTime = System.currentTimeMillis();
                saveData(context, location, lastGoodLocationTime);
            }
        }
        return isDistanceUpdate;
    }

    /**
     * Starts a lookup unless an equal task is in flight; a skipped hop keeps its flagged row and
     * adds no distance.
     */
    private synchronized void callGoogleDirectionsAPI(LatLng startLatLng, LatLng endLatLng, double displacement, Location location, long row_id) {
        Log.e(TAG, "callGoogleDirectionsAPI");
        if (directionsAsyncTasks == null)
            directionsAsyncTasks = new ArrayList<>();
        DirectionsAsyncTask directionsAsyncTask = new DirectionsAsyncTask(startLatLng, endLatLng, displacement, location, row_id);
        if (!directionsAsyncTasks.contains(directionsAsyncTask)) {
            directionsAsyncTasks.add(directionsAsyncTask);
            directionsAsyncTask.execute();
        }
    }

    /**
     * Runs one road-distance lookup for a long hop: the HTTP call runs in doInBackground and the
     * result is applied on the main thread in onPostExecute.
     */
    private class DirectionsAsyncTask extends AsyncTask<Void, Void, String> {

        String url;
        LatLng source, destination;
        double displacementToCompare;
        Location currentLocation;
        long row_id;

        public DirectionsAsyncTask(LatLng source, LatLng destination, double displacement, Location location, long row_id) {
            Log.e(TAG, "DirectionsAsycTask");
            this.source = source;
            this.destination = destination;
            // The URL is built once, here, from the two points.
            url = MapUtils.makeDirectionsURL(source, destination);
            this.displacementToCompare = displacement;
            this.currentLocation = location;
            this.row_id = row_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return new HttpRequester().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result leaves the hop uncounted and its row flagged, but still starts an
            // upload pass.
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + url);
                updateGAPIDistance(result, displacementToCompare, source, destination, currentLocation, row_id);
            } else PathUploadReceiver.retrievePaths(context, false, null);
            // Removal goes through the equals below.
            directionsAsyncTasks.remove(this);
        }

        // Tasks match when either their sources or their destinations are the same
        @Override
        public boolean equals(Object o) {
            try {
                DirectionsAsyncTask directionsAsyncTask = (DirectionsAsyncTask) o;
                // One matching endpoint is enough: two hops from the same start to different ends
                // are equal, so the second is not started while the first runs. An argument that
                // is not a task fails the cast and gives false.
                return !(Utils.compareDouble(directionsAsyncTask.source.latitude, source.latitude) != 0 || Utils.compareDouble(directionsAsyncTask.source.longitude, source.longitude) != 0) || !(Utils.compareDouble(directionsAsyncTask.destination.latitude, destination.latitude) != 0 || Utils.compareDouble(directionsAsyncTask.destination.longitude, destination.longitude) != 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Compares the road distance in the Directions response with 1.5 times the straight-line
     * displacement. If the road is no longer than that, the road distance is counted and the
     * route's decoded overview polyline is stored as child rows of row_id; otherwise, or on a
     * non-OK status or any parse error, the straight-line displacement is counted instead.
     */
    private synchronized void updateGAPIDistance(String result, double displacementToCompare, LatLng startLatLng, LatLng endLatLng, Location location, long row_id) {
        Log.e(TAG, "updateGAPIDistance");
        // Stays at MAX_VALUE when the status is not OK, which forces the fallback below.
        double distanceOfPath = Double.MAX_VALUE;
        try {
            JSONObject distanceObject = new JSONObject(result);
            if ("OK".equalsIgnoreCase(distanceObject.getString("status"))) {
                // First route, first leg; the Directions API gives this value in meters.
                distanceOfPath = distanceObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getDouble("value");
            }
            Log.e(TAG, "distanceOfPath:" + distanceOfPath);
            Log.e(TAG, "displacementToCompare:" + displacementToCompare);
            Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distanceOfPath, displacementToCompare * 1.5));
            // E.g. displacement 300: a road of 420 is within 450 and 420 is counted; a road of 500
            // exceeds 450, throws into the fallback, and 300 is counted.
            if (Utils.compareDouble(distanceOfPath, displacementToCompare * 1.5) > 0) {
                throw new Exception();
            } else {
                if (updateTotalDistance(startLatLng, endLatLng, distanceOfPath, location)) {
                    // Route rows are written only if the road distance was accepted, so a refused
                    // pair adds neither distance nor rows.
                    String stepsArray = distanceObject.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                    List<LatLng> latLngs = MapUtils.decodeDirectionsPolyline(stepsArray);
                    PolylineOptions polylineOptions = new PolylineOptions();
                    // One row per consecutive pair of decoded points, each with its own
                    // straight-line length, so n points give n-1 rows.
                    for (int i = 0; i < latLngs.size() - 1; i++) {
                        LatLng startLatLng1 = latLngs.get(i), endLatLng1 = latLngs.get(i + 1);
                        polylineOptions.add(new LatLng(startLatLng1.latitude, startLatLng1.longitude), new LatLng(endLatLng1.latitude, endLatLng1.longitude));
                        boolean isWorking = NetworkUtils.isDeviceOnline(context);
                        boolean isGpsEnabled = LocationUtils.isGPSEnabled(context);
                        int batteryLevel = Utils.getBatteryLevel(context);
                        // Child rows carry row_id as parent and fixed values for mock, accuracy,
                        // speed and altitude in place of fix data.
                        DatabaseMM.getInstance(context).insertCurrentPathItem(row_id, startLatLng1.latitude, startLatLng1.longitude, endLatLng1.latitude, endLatLng1.longitude, MapUtils.distance(startLatLng1, endLatLng1), 0, 0, System.currentTimeMillis(), 0, 10, (isGpsEnabled) ? 1 : 0, 14.0, 10.0, (isWorking) ? 1 : 0, batteryLevel, (this.lastGPSLocation != null && this.lastGPSLocation.hasBearing()) ? this.lastGPSLocation.getBearing() : 0);
                        logFilteredLatLng(context, startLatLng1.latitude, startLatLng1.longitude);
                    }
                    // Clears the parent row's incomplete flag once all of the route rows exist.
                    DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(row_id, 0);
                    PathUploadReceiver.retrievePaths(context, false, null);
                    logLocationInsert(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback: count the straight-line displacement and clear both flags on the parent
            // row; if this is refused as well, the row keeps its flags.
            if (updateTotalDistance(startLatLng, endLatLng, displacementToCompare, location)) {
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(row_id, 0, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
            }
        }
    }

    /**
     * Persists point, total and time, but never lowers the stored total: if the in-memory total is
     * below the stored one, memory is raised to it instead (e.g. 800 in memory and 1500 stored
     * leaves both at 1500). A null location writes nothing.
     */
    public void saveData(Context context, Location location, long locationTime) {
        Log.e(TAG, "saveData");
        if (location != null) {
            saveLatLngToSP(context, location.getLatitude(), location.getLongitude());
            // do not save very less distance to SP if SP has large distance
            double totalDistance_SP = getTotalDistanceFromSP(context);
            if (totalDistance < totalDistance_SP) {
                totalDistance = totalDistance_SP;
            } else {
                saveTotalDistanceToSP(context, totalDistance);
            }
            saveLastLocationTimeToSP(context, locationTime);
        }
    }

    /**
     * Debug-only file log of each fix with its accuracy and the speed getSpeed would give; it does
     * nothing in release builds.
     */
    private void logLocationReceive(Context context, Location location) {
        if (Config.isRelease())
            return;
        long currentTime = System.currentTimeMillis();
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date dt = new Date(currentTime);
        String strDt = df.format(dt);
        LatLng endLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng startLatLng = (this.lastGPSLocation != null) ? new LatLng(this.lastGPSLocation.getLatitude(), this.lastGPSLocation.getLongitude()) : getSavedLatLngFromSP(context);
        String data = "Location receive at:" + strDt + " with Accuracy:" + location.getAccuracy() + " Speed: " + getSpeed(startLatLng, endLatLng) + "mps Distance: " + MapUtils.distance(this.lastGPSLocation, location) + "\n";
        FileData fileData = new FileData();
        fileData.content = data;
        fileData.name = "log_location_recieve";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

    /**
     * Debug-only: appends the time at which a path row was written.
     */
    private void logLocationInsert(Context context) {
        if (Config.isRelease())
            return;
        long currentTime = System.currentTimeMillis();
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        Date dt = new Date(currentTime);
        String strDt = df.format(dt);
        String data = "Location insert at:" + strDt + "\n";
        FileData fileData = new FileData();
        fileData.content = data;
        fileData.name = "log_location_insert";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

    /**
     * Uses whole seconds since lastGoodLocationTime, truncated, so 1999 ms counts as 1 s and
     * anything under one second gives a speed of 0.
     */
    public double getSpeed(LatLng startLatLng, LatLng endLatLng) {
        long timeMillis = System.currentTimeMillis() - lastGoodLocationTime;
        long timeSec = timeMillis / 1000;
        double distance = MapUtils.distance(startLatLng, endLatLng);
        return (timeSec > 0) ? (distance / timeSec) : 0;
    }

    /**
     * Debug-only: appends the raw coordinates of a fix.
     */
    private void logUnfilteredLatLng(Context context, Location location) {
        if (Config.isRelease())
            return;
        String data = location.getLatitude() + "," + location.getLongitude() + "\n";
        FileData fileData = new FileData();
        fileData.content = data;
        fileData.name = "log_unfiltered_latlng";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

    /**
     * Debug-only: appends a stored point as one lat,lng line.
     */
    private void logFilteredLatLng(Context context, double latitude, double longitude) {
        if (Config.isRelease())
            return;
        String data = latitude + "," + longitude + "\n";
        FileData fileData = new FileData();
        fileData.content = data;
        fileData.name = "log_filtered_latlng";
        fileData.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(fileData);
    }

}
