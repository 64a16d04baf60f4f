/*
 * Acts on periodic CHECK_LOCATION broadcasts to grade how long the GPS calculator has gone without
 * a good fix. It stores that grade as a GpsState ordinal under "gps_state" in preferences and
 * refreshes the location fetchers when a fix is overdue. Separately, it raises an ongoing error
 * notification once five minutes pass since the last cancelNotification call. The static
 * lastLocationTime is that shared clock: cancelNotification sets it and onReceive reads it.
 */
package com.obvalin.metering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringAlarmReceiver extends BroadcastReceiver {

    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    private static final long HALF_MINUTE = 30 * 1000;
    private static final long MINUTE = 2 * HALF_MINUTE;
    /**
     * 2 * MINUTE = 2 * (2 * 30000) = 120000 ms.
     */
    private static final long MAX_TIME_BEFORE_LOCATION_UPDATE = 2 * MINUTE;
    private static final int NOTIFICATION_ID = 2;
    /**
     * Stays 0 until cancelNotification first runs, so no notification can be sent before that.
     */
    private static long lastLocationTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts with any other action are ignored.
            if (CHECK_LOCATION.equals(intent.getAction())) {
                // Milliseconds since the calculator last recorded a good location, shared through
                // its static field.
                long timeDiffIsGpsReceiverUnregistered = (System.currentTimeMillis() - GpsDistanceCalculator.lastGoodLocationTime);

                if (lastLocationTime > 0) {
                    long dif = System.currentTimeMillis() - lastLocationTime;
                    Log.i("Time difference", "==" + dif);
                    // 300000 ms is five minutes since cancelNotification last ran; while no cancel
                    // happens, every later alarm re-posts the same notification id.
                    if (dif >= 300000) {
                        sendNotification(context);
                    }
                }

                // The bands are checked from the largest down, so a gap of exactly 360000 ms lands
                // here and not in the 3.5-minute branch.
                if (timeDiffIsGpsReceiverUnregistered >= 360000L) {// 6mins
                    Prefs.with(context).save("gps_state", GpsState.GREATER_SIX.getOrdinal());
                    // Resetting lastGoodLocationTime restarts the clock, so while no fix comes
                    // the following alarms go through the lower bands again and the location
                    // fetchers are refreshed once more in each such round.
                    GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis();
                    GpsDistanceCalculator.saveLastLocationTimeToSP(context, GpsDistanceCalculator.lastGoodLocationTime);
                }
                else if (timeDiffIsGpsReceiverUnregistered > 210000L) {// 3.5mins
                    // Skips the refresh when the previous alarm already refreshed in the 2-minute
                    // band. For example, a check at 2.5 minutes refreshes and stores
                    // TWO_LESS_FOUR, and the check at 4 minutes then only stores GREATER_FOUR. If
                    // the 2-minute band was never hit, the refresh happens here instead.
                    if (Prefs.with(context).getInt("gps_state", GpsState.ZERO_TWO
                            .getOrdinal()) != GpsState.TWO_LESS_FOUR.getOrdinal()) {
                        GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    }
                    Prefs.with(context).save("gps_state", GpsState.GREATER_FOUR.getOrdinal());
                } else if (timeDiffIsGpsReceiverUnregistered > 120000L) {// 2mins
                    GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    Prefs.with(context).save("gps_state", GpsState.TWO_LESS_FOUR.getOrdinal());
                } else {
                    // Under 2 minutes (120000 ms) the fix counts as fresh.
                    Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
                }

            }

        } catch (Exception e) {
            // Any exception is only printed, so a failure leaves "gps_state" at its previous
            // value.
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless fleet status is on. It also returns early in foreground location mode.
     */
    public static void sendNotification(Context mContext) {
        AppManager appManager = AppManager.getInstance();
        if (appManager.getFleetStatus(mContext)) {

            if(appManager.getLocationMode(mContext) == Constants.LocationMode.FOREGROUND_MODE){
                return;
            }
            String contentText = mContext.getString(R.string.error_in_fetching_locations_message);

            // Launching with MAIN/LAUNCHER and NEW_TASK opens the app as a home-screen launch
            // would, which a receiver context needs since it has no task.
            Intent intent = new Intent(mContext.getApplicationContext(), LauncherActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendIntent = PendingIntent.getActivity(mContext, 0,
                    intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setSmallIcon(R.mipmap.ic_notif)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText)).setColor(ContextCompat.getColor(mContext, R.color.caution_red))
                    .setContentText(contentText);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8.0 a notification without a channel is not shown, so the channel is
            // created first; older versions get a title instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("some_id", "notification", NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId("some_id");
            } else {
                builder.setContentTitle(mContext.getString(R.string.app_name));
            }
            builder.setContentIntent(pendIntent);
            Notification n = builder.build();
            // Assignment replaces any flags the builder set with just the ongoing flag, so the
            // user cannot swipe it away; only cancelNotification removes it.
            n.flags = Notification.FLAG_ONGOING_EVENT;
            // The fixed NOTIFICATION_ID makes each send replace the previous one rather than
            // stack.
            notificationManager.notify(NOTIFICATION_ID, n);
        }
    }

    public static void cancelNotification(Context mContext) {
        // Restarts the five-minute clock checked in onReceive.
        lastLocationTime = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
