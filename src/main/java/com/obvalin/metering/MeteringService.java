/*
 * A sticky, foreground-capable service that keeps metering alive. On start it holds a partial wake
 * lock and cancels any pending self-restart alarm. It then starts the shared GpsDistanceCalculator
 * and schedules a repeating PathUploadReceiver broadcast. On destroy or task removal it saves the
 * calculator state and reads the metering state from the database and preferences. If either says
 * "on", it schedules its own restart one second later; otherwise it stops GPS, deletes the current
 * path items and cancels the upload alarm. The restart alarm and its cancellation must build
 * matching PendingIntents, same class, package and request code 1, or the cancel will miss.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringService extends Service {

    private static final String TAG = "MeteringService";
    private PowerManager.WakeLock pWakeLock;

    public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";
    public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;

    /**
     * 30 * 1000 = 30000 ms.
     */
    public static final long ALARM_REPEAT_INTERVAL = 30 * 1000; // every 30
    // seconds

    private static NotificationChannel notificationChannel;

    public MeteringService() {
        Log.e("MeteringService"," instance created");
    }

    /**
     * Each call seeds the calculator with the total distance, last location time and haversine
     * distance saved in preferences. This lets a restarted service resume the ride's totals.
     */
    public static GpsDistanceCalculator gpsInstance(Context context) {
        return GpsDistanceCalculator.getInstance(context, GpsDistanceCalculator.getTotalDistanceFromSP(context),
                GpsDistanceCalculator.getLastLocationTimeFromSP(context),
                GpsDistanceCalculator.getTotalHaversineDistanceFromSP(context));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onStart(Intent intent, int startId) {

        Log.e(TAG, "onStart");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The lock is created once per service instance and acquired only if not already held, so
        // repeated starts do not stack acquisitions.
        if (pWakeLock == null)
            pWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");

        if (!pWakeLock.isHeld())
            pWakeLock.acquire();

        // Clears a pending restart from restartServiceViaAlarm, since the service is already
        // running.
        cancelAlarm();
        gpsInstance(this).start();
        startUploadPathAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        super.onStartCommand(intent, flags, startId);

        startForegroundService();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        restartServiceViaAlarm();
    }

    /****
     * Sets the alarm job for uploading path. Remove previous set alarms
     */
    public void startUploadPathAlarm() {
        Log.e(TAG, "startUploadPathAlarm");
        // FLAG_NO_CREATE returns null instead of creating, so this only tests whether a matching
        // upload alarm exists.
        boolean alarmUp = (PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, new Intent(this,
                PathUploadReceiver.class).setAction(UPLOAD_PATH), PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp)
            cancelUploadPathAlarm();

        Intent alarmIntent = new Intent(this, PathUploadReceiver.class);
        alarmIntent.setAction(UPLOAD_PATH);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try{
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The location mode's update frequency is in seconds; a frequency of 30 gives 30000 ms
            // between uploads.
            long alarm_interval = (AppManager.getInstance().getLocationMode(this).getLocationUpdateFrequency()) * 1000;
            // The first broadcast fires immediately, and the WAKEUP type wakes the device for each
            // repeat.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), alarm_interval, pendingIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels the alarm job for uploading path
     */
    public void cancelUploadPathAlarm() {
        Log.e(TAG, "cancelUploadPathAlarm");
        Intent alarmIntent = new Intent(this, PathUploadReceiver.class);
        alarmIntent.setAction(UPLOAD_PATH);
        // The same action, receiver class and request code as in startUploadPathAlarm make this
        // PendingIntent match the scheduled one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself also makes the FLAG_NO_CREATE check in
        // startUploadPathAlarm return null afterwards.
        pendingIntent.cancel();
    }

    public void restartServiceViaAlarm() {
        Log.e(TAG, "restartServiceViaAlarm");
        try{
            // Saved first and in its own try, so a save failure does not block the restart
            // decision.
            gpsInstance(this).saveState();
        }catch(Exception e){
            e.printStackTrace();
        }
        try{
            // Check whether user actually stopped the service or killed the app
            //by app killer,task remover or softreset

            String meterinDBRide = DatabaseMM.getInstance(this).getMetringState();
            String meterinSPRide =  Prefs.with(this).getString("meteringstate", "off");
            // Either store saying "on" keeps the ride alive, so one stale or failed write does not
            // end it.
            if ("on".equalsIgnoreCase(meterinDBRide) || "on".equalsIgnoreCase(meterinSPRide)) {
                Intent alarmIntent = new Intent(getApplicationContext(), getClass());
                alarmIntent.setPackage(getPackageName());
                // From Android 8.0 a background-started service must come through
                // getForegroundService; FLAG_ONE_SHOT lets the PendingIntent fire only once.
                PendingIntent pi3 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(getApplicationContext(), 1,
                        alarmIntent, PendingIntent.FLAG_ONE_SHOT)
                        : PendingIntent.getService(getApplicationContext(), 1,
                        alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager am3 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                // ELAPSED_REALTIME fires one second later but does not wake a sleeping device.
                am3.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi3);
            } else {
                gpsInstance(this).stop();
                DatabaseMM.getInstance(this).deleteAllCurrentPathItems();
                cancelUploadPathAlarm();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void cancelAlarm(){
        Log.e(TAG, "cancelAlarm");
        try{
            //Cancel pending alarms
            Intent alarmIntent = new Intent(getApplicationContext(), getClass());
            alarmIntent.setPackage(getPackageName());

            PendingIntent pi3 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(getApplicationContext(), 1,
                    alarmIntent, PendingIntent.FLAG_ONE_SHOT)
                    : PendingIntent.getService(getApplicationContext(), 1,
                    alarmIntent, PendingIntent.FLAG_ONE_SHOT);

            AlarmManager am3 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (am3 != null)
                am3.cancel(pi3);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        Log.e(TAG, "onDestroy");

        if (pWakeLock != null)
            pWakeLock.release();

        // true also removes the foreground notification.
        stopForeground(true);
        // This runs after the lock is released, so the restart decision and cleanup follow the
        // final metering state.
        restartServiceViaAlarm();
    }

    public void startForegroundService() {

        // Below Android 8.0 no notification is posted and the service runs as an ordinary started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent notificationIntent = new Intent(this, LauncherActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);


            // The static channel object is reused across service instances.
            if(notificationChannel == null)
                notificationChannel = new NotificationChannel("notification_metering", "notification", NotificationManager.IMPORTANCE_HIGH);

            // The sound is cleared before createNotificationChannel, since a registered channel
            // keeps the sound it was first created with.
            notificationChannel.setSound(null, null);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
            Notification mNotification;
            String title = getString(R.string.is_fetching_your_location);
            mNotification = new NotificationCompat.Builder(this, "notification_metering")
                    .setSmallIcon(R.mipmap.ic_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setContentText(title)
                    .setContentIntent(pendingIntent)
                    .setChannelId("notification_metering")
                    .build();
            // The notification id 1450 differs from the receiver's id 2, so the two notifications
            // do not replace each other.
            startForeground(1450, mNotification);
        }


    }

}
