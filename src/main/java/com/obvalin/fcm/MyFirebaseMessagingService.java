/*
 * Receives Firebase Cloud Messaging pushes and routes each one. Payloads that the Fugu library
 * recognizes are shown by that library. All other payloads are parsed from the "message" data
 * field into an AppNotification and dispatched on its flag. Control flags restart location
 * tracking, update team settings, refresh the signup screen, or hand call events to
 * OpenTokNotificationConfig. Any other flag may first be saved for the home badge and is then
 * shown according to AppManager's app status: in-app with a ringtone, or as a system notification
 * built by sendNotification. When routing finishes without an exception and AppManager enables
 * UDP, the raw message is also sent as one datagram. The notification manager and the Android 8+
 * channel are held in static fields shared by sendNotification and clearNotification.
 */
package com.obvalin.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fugu.FuguNotificationConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokNotificationConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Public static copy of the status last read from AppManager in resolvePushNotification. It
     * holds only the latest value.
     */
    public static Constants.AppStatus appStatus;
    private static String channelId = "notification_channel";
    /**
     * The channel object is built once per process in sendNotification and registered again on
     * every post. The manager is reassigned there and reused by clearNotification once set.
     */
    private static NotificationChannel notificationChannel;
    private static NotificationManager notificationManager;
    private static final String TAG = MyFirebaseMessagingService.class.getName();
    /**
     * One config per service instance. It is given icons, sound and priority just before each Fugu
     * push is shown.
     */
    private FuguNotificationConfig fuguNotificationConfig = new FuguNotificationConfig();

    /**
     * Cancels all of this app's notifications. It uses the cached manager once sendNotification
     * has set it, and otherwise fetches one from the given context. Errors are printed and
     * ignored.
     */
    public static void clearNotification(Context context) {
        try {
            if (null != notificationManager) {
                notificationManager.cancelAll();
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        MyFirebaseInstanceIdService.onTokenRefresh(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Routing runs first. If it throws, for example on a "message" that Gson cannot parse,
            // the catch also skips the UDP send.
            resolvePushNotification(remoteMessage);
            String message = remoteMessage.getData().get("message");

            informServerViaUDP(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These logs sit outside the try, so they run even when routing failed.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        Log.e(TAG, "Received a GCM: " + remoteMessage.getData().get("message"));
    }

    /**
     * Sends the push payload to a relay as one datagram, but only when AppManager.isUdpEnable
     * allows it. The message must be JSON text, because it is nested as an object under "data".
     * Any failure is printed and dropped.
     */
    private void informServerViaUDP(final String message) {
        if (!AppManager.getInstance().isUdpEnable(this)) {
            return;
        }

        DatagramSocket clientSocket = null;
        try {
            JSONObject jsonObjectMessageInfo = new JSONObject();
            jsonObjectMessageInfo.put("device_type", Dependencies.getDeviceType(this));
            jsonObjectMessageInfo.put("fleet_id", Dependencies.getFleetId(getApplicationContext()));
            jsonObjectMessageInfo.put("flag", 1);
            // new JSONObject(message) throws for null or non-JSON text. That lands in the catch
            // before any socket is opened.
            jsonObjectMessageInfo.put("data", new JSONObject(message));
            String messageStr = jsonObjectMessageInfo.toString();

            clientSocket = new DatagramSocket();
            String hostname = "udp.relay.example";
            InetAddress address = InetAddress.getByName(hostname);
            int Port = 8015;
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] messagebyte = messageStr.getBytes();
            int msg_length = messagebyte.length;
            DatagramPacket p = new DatagramPacket(messagebyte, msg_length, address, Port);

            // UDP is fire-and-forget: no reply is awaited, so reaching the next line only means
            // the packet was handed to the socket.
            clientSocket.send(p);

            Log.i("Message", "==" + messageStr);// success

        } catch (Exception e) {
            e.printStackTrace();
            // failure
        } finally {
            // The socket is closed in finally, so it is released whether the send succeeded or
            // threw.
            if (clientSocket != null)
                clientSocket.close();
        }
    }

    /**
     * A Fugu push stops here after the library shows it. Everything else must carry a "message"
     * JSON matching AppNotification. Otherwise parsing throws, or returns null and fails on the
     * next line, and the caller's catch ends handling.
     */
    private void resolvePushNotification(RemoteMessage remoteMessage) throws Exception {
        String message = remoteMessage.getData().get("message");
        Log.e(TAG, "Message: " + message);

        if (fuguNotificationConfig.isFuguNotification(remoteMessage.getData())) {
            fuguNotificationConfig.setSmallIcon(R.mipmap.ic_notif);
            fuguNotificationConfig.setLargeIcon(R.mipmap.ic_launcher);
            fuguNotificationConfig.setNotificationSoundEnabled(true);
            fuguNotificationConfig.setPriority(NotificationCompat.PRIORITY_HIGH);
            fuguNotificationConfig.showNotification(getApplicationContext(), remoteMessage.getData());
            return;
        }

        AppNotification appNotification = new Gson().fromJson(message, AppNotification.class);
        // Arrival is stamped as the decimal string of System.currentTimeMillis().
        appNotification.setArrived_at(Long.toString(System.currentTimeMillis()));
        int flag = appNotification.getFlag();
        Log.e(TAG, "flag: " + flag);

        AppManager appManager;
        OpenTokNotificationConfig openTokNotificationConfig;
        switch (flag) {
            case Constants.NotificationFlags.WAKEFUL_NOTIFICATION:
                // A wakeful push does nothing here beyond the UDP send done by onMessageReceived.
                break;

            case Constants.NotificationFlags.RESTART_LOCATION_SERVICES:
                AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
                break;

            case Constants.NotificationFlags.UPDATE_TEAM_SETTINGS:
                appManager = AppManager.getInstance();
                // battery_usage is stored as the location mode first. The service is restarted
                // only for modes other than FOREGROUND_MODE.
                appManager.setLocationMode(getApplicationContext(), appNotification.getBattery_usage());
                Constants.LocationMode locationMode = Constants.LocationMode.getLocationMode(appNotification.getBattery_usage());
                if (locationMode != Constants.LocationMode.FOREGROUND_MODE) {
                    appManager.restartLocationUpdateService(getApplicationContext());
                }
                break;

            case Constants.NotificationFlags.UPDATE_SIGNUP_STATUS:
                // Acts only when AppManager's current activity is the verification screen.
                // Otherwise the status update is dropped.
                if (AppManager.getInstance().getActivity() instanceof VerificationActivity) {
                    VerificationActivity verificationActivity = (VerificationActivity) AppManager.getInstance().getActivity();
                    verificationActivity.updateRegistrationStatus(appNotification);
                }
                break;

            case Constants.NotificationFlags.FLAG_OPENTOK_INITIATE_CALL:
            case Constants.NotificationFlags.FLAG_OPENTOK_MISSED_CALL:
            case Constants.NotificationFlags.FLAG_OPENTOK_DECLINE_CALL:
            case Constants.NotificationFlags.FLAG_OPENTOK_END_CALL:
            case Constants.NotificationFlags.FLAG_FORCE_DISCONNECT:
                // All five call-related flags share one handler, which receives the whole
                // RemoteMessage rather than the parsed AppNotification.
                openTokNotificationConfig = new OpenTokNotificationConfig(remoteMessage);
                openTokNotificationConfig.handlePush(getApplicationContext());
                break;

            default:
                Log.e(TAG, "not return: " + flag);
                // Reassign, task-update and job-deleted notices are saved to the database, and the
                // home badge is refreshed if the home screen is current. They then go through the
                // same display logic as every other unlisted flag.
                if (appNotification.getFlag() == Constants.NotificationFlags.REASSIGN || appNotification.getFlag() == Constants.NotificationFlags.TASK_UPDATE || appNotification.getFlag() == Constants.NotificationFlags.JOB_DELETED) {
                    appNotification.saveToDatabase(getApplicationContext());
                    if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
                        HomeActivity homeActivity = (HomeActivity) AppManager.getInstance().getActivity();
                        homeActivity.manageNotificationBadge();
                    }
                }

                appStatus = AppManager.getInstance().getAppStatus();

                // A null status goes through resolveNotificationAction, which can apply a fleet
                // status change without posting anything. Foreground shows the notice in-app,
                // background posts a system notification, and any other status shows nothing.
                if (appStatus == null) {
                    resolveNotificationAction(appNotification);
                } else {
                    switch (appStatus) {
                        case IN_FOREGROUND:
                            analyseNotification(appNotification);
                            break;
                        case IN_BACKGROUND:
                            sendNotification(appNotification);
                            break;
                        default:
                            break;
                    }
                }
                break;

        }
    }

    /**
     * In the foreground, the launcher screen still gets a system notification. Any other screen
     * gets an in-app notice through AppManager, with a ringtone unless the flag is SILENT_REFRESH.
     */
    private void analyseNotification(AppNotification appNotification) {
        //manage current activities
        AppManager appManager = AppManager.getInstance();

        if (appManager.getActivity() instanceof LauncherActivity) {
            sendNotification(appNotification);
        } else {
            if (appNotification.getFlag() != Constants.NotificationFlags.SILENT_REFRESH) {
                ringtone();
            }

            appManager.showNotification(appNotification);
        }
    }

    private void resolveNotificationAction(AppNotification appNotification) {
        int flag = appNotification.getFlag();
        switch (flag) {
            case Constants.NotificationFlags.FLEET_STATUS_CHANGED:
                // Only is_available == 1 counts as available. Any other value, including 0, sets
                // the fleet status to false.
                boolean fleetStatus = appNotification.getIs_available() == 1;
                AppManager.getInstance().setFleetStatus(getApplicationContext(), fleetStatus);
                break;

            case Constants.NotificationFlags.SILENT_REFRESH:
                break;

            default:
                sendNotification(appNotification);
                break;
        }
    }

    /**
     * Builds the three NotificationReceiver intents first. It then stops for silent refreshes,
     * saves the notice, and broadcasts and posts only when the NOTIFICATIONS setting is on.
     */
    public void sendNotification(AppNotification appNotification) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(NotificationReceiver.class.getName(), appNotification);

        final Intent intent = getNotificationIntent();
        intent.putExtras(bundle);

        Intent declineIntent = getNotificationIntent();
        declineIntent.setAction("decline");
        declineIntent.putExtras(bundle);

        Intent openIntent = getNotificationIntent();
        openIntent.setAction("open");
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        openIntent.putExtras(bundle);

        // accept_button selects the main action: 0 acknowledge, 1 accept, 2 ok. Any other value
        // leaves the intent without an action, so a job assignment then gets no main button.
        if (appNotification.getAccept_button() == 0) {
            intent.setAction("acknowledge");
        } else if (appNotification.getAccept_button() == 1) {
            intent.setAction("accept");
        } else if (appNotification.getAccept_button() == 2) {
            intent.setAction("ok");
        }

        // This return comes after the intents are built, so a silent refresh neither saves,
        // broadcasts nor posts anything.
        if (appNotification.getFlag() == Constants.NotificationFlags.SILENT_REFRESH) {
            return;
        }

        final Context applicationContext = getApplicationContext();
        // Job assignments are not saved to shared preferences. All other flags that reach this
        // point are saved.
        if (appNotification.getFlag() != Constants.NotificationFlags.JOB_ASSIGN) {
            appNotification.saveToSharedPreferences(getApplicationContext());
        }
        if (appNotification.getFlag() == Constants.NotificationFlags.ALERT_MESSAGE) {
            AppNotification.resetNotification(getApplicationContext());
        }

        // With notifications turned off, the notice has already been saved, but nothing is
        // broadcast or posted.
        if (!AppManager.getInstance().getSetting(applicationContext, Keys.Setting.NOTIFICATIONS)) {
            return;
        }
        String message = Utils.assign(appNotification.getMessage(), getString(R.string.obvalin_notification));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, LauncherActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);

        // The local "refresh_data" broadcast goes out only on this enabled path, before the
        // notification is built.
        Intent intent1 = new Intent("refresh_data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);

        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT means every posted notification shares one
        // content PendingIntent that opens the launcher.
        PendingIntent intent2 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from Android 8 (API 26). Registering the same channel id again does
        // not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationChannel) {
                notificationChannel = new NotificationChannel(channelId, "notification", NotificationManager.IMPORTANCE_DEFAULT);
            }
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(applicationContext.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setChannelId(channelId);
        notificationCompatBuilder.setContentIntent(intent2);
        // A new task's answers go to NotificationReceiver: the main one, decline where the task may be
        // declined, and view; the job id keeps each notification's actions apart.
        if (appNotification.getFlag() == Constants.NotificationFlags.JOB_ASSIGN) {
            if (intent.getAction() != null) {
                // The label follows accept_button: 1 gives the accepted text, 2 the ok text, and
                // anything else the acknowledged text.
                String answer = appNotification.getAccept_button() == 1 ? Constants.TaskStatus.ACCEPTED.getActive(this)
                        : appNotification.getAccept_button() == 2 ? Constants.TaskStatus.OK.getActive(this)
                        : Constants.TaskStatus.ACKNOWLEDGED.getActive(this);
                // All three actions use the job id as their request code, but their different
                // intent actions keep the PendingIntents distinct from one another.
                notificationCompatBuilder.addAction(0, answer, PendingIntent.getBroadcast(this, appNotification.getJob_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            if (appNotification.getAccept_button() == 1) {
                notificationCompatBuilder.addAction(0, Constants.TaskStatus.DECLINED.getActive(this), PendingIntent.getBroadcast(this, appNotification.getJob_id(), declineIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            notificationCompatBuilder.addAction(0, getString(R.string.view_text), PendingIntent.getBroadcast(this, appNotification.getJob_id(), openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // A vibration setting of 0 uses a custom pattern: no delay, then 3000 ms of vibration. Any
        // other value uses the system default vibration.
        if (AppManager.getInstance().getNotificationVibration(applicationContext) == 0) {
            notificationCompatBuilder.setVibrate(new long[]{0, 3000});
        } else {
            notificationCompatBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        Uri tone = null;
        String mTone = AppManager.getInstance().getNotificationTone(applicationContext);

        // fall back to the bundled raw sound resource
        if (null == mTone) {
            tone = Uri.parse("android.resource://" + getPackageName() + "/2131689475");
        } else {
            tone = Uri.parse(mTone);
        }

        notificationCompatBuilder.setSound(tone);
        Notification notification = notificationCompatBuilder.build();

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (AppManager.getInstance().getSetting(applicationContext, Keys.Setting.REPEAT_NOTIFICATIONS)) {
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Posted under the job id, which NotificationReceiver and setTimer cancel it by.
        notificationManager.notify(appNotification.getJob_id(), notification);
    }

    /**
     * Plays the notification tone for in-app notices. It vibrates and starts a MediaPlayer with
     * the stored tone or the bundled fallback, then after NOTIFICATION_RINGTONE ms stops and
     * releases the player and cancels the vibration. Errors are printed and ignored.
     */
    public void ringtone() {
        try {
            // This work is posted to the main looper because the delayed stop below uses new
            // Handler(), which binds to the current thread's looper.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(Constants.Number.VIBRATION_TIME);
                        }
                        Log.v("Start play", "Play");
                        String ringtone = AppManager.getInstance().getNotificationTone(getApplicationContext());
                        if (null == ringtone) {
                            ringtone = "android.resource://" + getPackageName() + "/2131689475";
                        }
                        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(ringtone));
                        mp.start();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mp.stop();
                                mp.release();
                                if (vibrator != null) {
                                    vibrator.cancel();
                                }
                            }
                        }, Constants.Number.NOTIFICATION_RINGTONE);
                        Log.v("Play", "Play");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every action intent targets NotificationReceiver with the same flags. Callers set the action
     * and extras themselves.
     */
    private Intent getNotificationIntent() {
        final Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Cancels the notification posted under the job id after the notice's timer, in seconds, runs
     * out. A timer of 0 means no auto-cancel. The CountDownTimer is created on the main looper so
     * its callbacks have a looper thread to run on.
     */
    private void setTimer(final AppNotification appNotification) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appNotification.getTimer() == 0) {
                        return;
                    }
                    // Example: a timer of 30 counts down 30 * 1000 = 30000 ms with 1 s ticks that
                    // do nothing. Only onFinish acts.
                    CountDownTimer timer = new CountDownTimer(appNotification.getTimer() * 1000, 1000) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(appNotification.getJob_id());
                        }
                    };

                    timer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
