/*
 * Turns an OpenTok call push from Firebase into app actions. The constructor parses the JSON held
 * under the "message" data key into fields. handlePush then acts on the numeric flag, on the main
 * thread: a fresh incoming call opens OpenTokActivity with the session credentials, and a missed
 * call sends a local "opentok" broadcast with its status and posts a system notification. A
 * decline, end or forced disconnect only sends the broadcast. The notification manager and channel
 * are kept in fields once a notification is posted, which lets the later cancel step reach them.
 */
package com.obvalin.utility.opentok;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.activities.OpenTokActivity;
import com.obvalin.utility.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OpenTokNotificationConfig {
    /**
     * Push age limit in milliseconds; an incoming call whose timestamp is further than this from
     * the device clock, in either direction, is not shown.
     */
    private static final int PUSH_EXPIRED_TIME = 20000;   // 20 seconds
    private String flag, message, date;
    private String jobId, sessionId, token, apiKey, vendorId, name, image, callLogId, userId, status;

    private NotificationManager mNotificationManager;
    private NotificationChannel notificationChannel;

    /**
     * getString throws JSONException when a key is missing, so an incoming call needs every call
     * field and any other flag needs "status". Fields of the branch not taken stay null, so status
     * is null for an incoming call and the call fields are null otherwise.
     */
    public OpenTokNotificationConfig(RemoteMessage remoteMessage) throws JSONException {
        String jsonData = remoteMessage.getData().get("message");
        JSONObject data = new JSONObject(jsonData);
        flag = data.getString("flag");
        message = data.getString("message");
        date = data.getString("date");
        jobId = data.getString("job_id");
        date = data.getString("date");
        if (isIncomingCall()) {
            sessionId = data.getString("session_id");
            token = data.getString("token");
            apiKey = data.getString("api_key");
            vendorId = data.getString("vendor_id");
            name = data.getString("name");
            image = data.getString("image");
            callLogId = data.getString("call_log_id");
            userId = data.getString("user_id");
        } else {
            status = data.getString("status");
        }
    }

    /**
     * Inclusive range test on the numeric flag, so each OpenTok flag constant must lie between the
     * initiate-call and force-disconnect values; a non-numeric flag throws NumberFormatException.
     */
    public static boolean isOpenTokNotification(String flag) {
        int notificationFlag = Integer.parseInt(flag);
        return notificationFlag >= Constants.NotificationFlags.FLAG_OPENTOK_INITIATE_CALL && notificationFlag <= Constants.NotificationFlags.FLAG_FORCE_DISCONNECT;
    }

    /**
     * Converts the UTC ISO-8601 "date" to local time, parses it and compares it with now. Example:
     * a push stamped 25 s ago gives 25000 > 20000, so it is expired; one stamped 5 s ago gives
     * 5000, so it is not. Math.abs also expires a stamp 25 s ahead of the device clock.
     */
    private boolean isIncomingPushExpired() {
        String string = DateUtils.getInstance().convertToLocal(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss");
        Date convertDate = DateUtils.getInstance().getDate(string);
        long differenceTime = Math.abs(convertDate.getTime() - Calendar.getInstance().getTimeInMillis());
        return differenceTime > PUSH_EXPIRED_TIME;
    }

    /**
     * Starts from "in background" and clears it only on a match. From Lollipop (API 21) on, a
     * match is a foreground-importance process whose package list holds this package; older
     * versions check the top activity of the most recent task instead.
     */
    private boolean isAppIsInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInBackground = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }

    public void handlePush(final Context context) {
        // Posting to the main looper runs the activity start, broadcast and notification work on
        // the UI thread, whatever thread delivered the push.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isAppIsInBackground(context);
                // An expired incoming call matches none of these branches, since its flag is the
                // initiate-call value, so nothing happens for it. getStatus is only reached for
                // flags whose constructor path read "status".
                if (isIncomingCall() && !isIncomingPushExpired()) {
                    showOpenTokActivity(context);
                } else if (isMissedCall()) {
                    broadcastToOpenTokActivity(context, getStatus());
                    makeNotification(context, HomeActivity.class);
                } else if (isCallDecline() || isCallEnded() || isCallDisconnected()) {
                    broadcastToOpenTokActivity(context, getStatus());
                }
            }
        });
    }

    /**
     * Reaches only receivers in this process registered with LocalBroadcastManager for the
     * "opentok" action; the int extra "status" carries the parsed status.
     */
    private void broadcastToOpenTokActivity(Context context, int status) {
        Intent intent = new Intent("opentok");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Throws NumberFormatException when status is null or non-numeric, as it is for an incoming
     * call.
     */
    public int getStatus() {
        return Integer.parseInt(status);
    }

    private boolean isIncomingCall() {
        return Integer.parseInt(flag) == Constants.NotificationFlags.FLAG_OPENTOK_INITIATE_CALL;
    }

    private boolean isMissedCall() {
        return Integer.parseInt(flag) == Constants.NotificationFlags.FLAG_OPENTOK_MISSED_CALL;
    }

    private boolean isCallDecline() {
        return Integer.parseInt(flag) == Constants.NotificationFlags.FLAG_OPENTOK_DECLINE_CALL;
    }

    private boolean isCallEnded() {
        return Integer.parseInt(flag) == Constants.NotificationFlags.FLAG_OPENTOK_END_CALL;
    }

    private boolean isCallDisconnected() {
        return Integer.parseInt(flag) == Constants.NotificationFlags.FLAG_FORCE_DISCONNECT;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as a
     * messaging service; CLEAR_TOP reuses an OpenTokActivity already in the task by closing the
     * activities above it.
     */
    private void showOpenTokActivity(Context context) {
        Intent intent = new Intent(context, OpenTokActivity.class);
        intent.putExtra("job_id", jobId);
        intent.putExtra("flag", flag);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("token", token);
        intent.putExtra("api_key", apiKey);
        intent.putExtra("name", name);
        intent.putExtra("image", image);
        intent.putExtra("call_log_id", callLogId);
        intent.putExtra("user_id", userId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * mNotificationManager is set only by makeNotification, so this does nothing before a
     * notification has been posted; cancelAll removes every notification this app has posted, not
     * only id 100.
     */
    private void clearNotification() {
        try {
            if (mNotificationManager != null)
                mNotificationManager.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts down 5000 ms with 1000 ms ticks that log the time left, then clears all
     * notifications; CountDownTimer must be started on a thread with a Looper.
     */
    private void dismissNotificationDelay() {
        new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("TICK", "" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                clearNotification();
            }
        }.start();
    }

    /**
     * Builds a notification whose tap opens cls with the call extras. Both branches post under id
     * 100 with PendingIntent request code 0 and FLAG_UPDATE_CURRENT, so a newer missed call
     * replaces the shown notification and its extras. Any exception is printed and swallowed,
     * leaving the broadcast already sent as the only effect.
     */
    private void makeNotification(Context context, Class cls) {
        try {
            String message = this.message;
            Intent intent = new Intent(context, cls);
            // Lollipop and later also get auto-cancel and, on Oreo, a channel; the older branch
            // sets an accent color instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
                intent.putExtra("job_id", jobId);
                intent.putExtra("flag", flag);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("token", token);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("name", name);
                intent.putExtra("image", image);
                intent.putExtra("call_log_id", callLogId);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);


                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Oreo on, a notification without a registered channel is not shown, so the
                // channel is created before notify. Creating a channel whose id already exists
                // adds no duplicate, and the channel object is cached in the field for later calls
                // on this instance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (notificationChannel == null)
                        notificationChannel = new NotificationChannel("notification_channel", "notification", NotificationManager.IMPORTANCE_DEFAULT);


                    if (mNotificationManager != null)
                        mNotificationManager.createNotificationChannel(notificationChannel);
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText("" + message)
                        .setAutoCancel(true)
                        .setStyle(style);

                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setVibrate(new long[]{1000, 1000});
                builder.setContentIntent(pendingIntent);
                // Must match the id of the channel created above; versions before Oreo ignore it.
                builder.setChannelId("notification_channel");
                mNotificationManager.notify(100, builder.build());

            } else {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
                intent.putExtra("job_id", jobId);
                intent.putExtra("flag", flag);
                intent.putExtra("session_id", sessionId);
                intent.putExtra("token", token);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("vendor_id", vendorId);
                intent.putExtra("name", name);
                intent.putExtra("image", image);
                intent.putExtra("call_log_id", callLogId);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText("" + message)
                        .setColor(Color.rgb(255, 153, 255))
                        .setStyle(style);

                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setVibrate(new long[]{1000, 1000});
                builder.setContentIntent(pendingIntent);
                mNotificationManager.notify(100, builder.build());
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
