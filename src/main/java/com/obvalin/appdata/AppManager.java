package com.obvalin.appdata;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.fugu.FuguConfig;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.database.NotificationOperations;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.NotificationDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.location.LocationAccess;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.Meter;
import com.obvalin.metering.MeteringAlarmReceiver;
import com.obvalin.metering.MeteringService;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.GeanieView;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppManager {
    private static final String TAG = "AppManager";

    private Constants.AppStatus appStatus;
    private static AppManager appManager;
    private AlertDialog dialogMockLocation;
    private AlertDialog timeDialogAlert;
    private Meter meter;
    private Activity activity;
    private TaskNotificationDialog.Listener taskNotificationListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static boolean isHitInProgress;
    private FleetInfo fleetInfo;
    private NewTaskData globalNewTaskData;
    private NotificationDialog notificationDialog;


    /**
     * Get Instance of App Manager class.
     *
     * @return <b>AppManager</b> class instance will be returned.
     */
    public static AppManager getInstance() {
        if (appManager == null) appManager = new AppManager();
        return appManager;
    }

    /**
     * Check if Date Settings value is automatic.
     *
     * @param context the calling Activity Context.
     */
    public static boolean isTimeAutomatic(final Context context) {
        // API 17 moved AUTO_TIME to Settings.Global; older versions read it from Settings.System.
        // A missing value counts as not automatic.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                (Settings.Global.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1) :
                (Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1);
    }

    /**
     * Check to see if user is logged in. Calling activity can be any class but cannot be null.
     *
     * @param activity the calling activity class used to retrieve shared preferences object to
     *                 check login status.
     * @return <b>true</b> if user is logged in else return <b>false</b>
     */
    public boolean isLoggedIn(Activity activity) {
        // Defaults to true when the flag has never been written, so only an explicit logout
        // reports false.
        return Prefs.with(activity).getBoolean("login_status", true);
    }

    /**
     * Method to get setting value from shared preferences.
     *
     * @param context the calling activity context that will be used to get Shared Preferences object to get setting.
     * @param setting any valid {@link com.obvalin.appdata.Keys.Setting}, corresponding setting value will be returned.
     * @return the setting value corresponding to a specific setting is valid from {@link com.obvalin.appdata.Keys.Setting}.
     */
    public boolean getSetting(Context context, Keys.Setting setting) {
        return Prefs.with(context).getBoolean(setting.getKey(), (Boolean) setting.getDefaultValue());
    }

    /**
     * Method to save setting value to shared preferences.
     *
     * @param context the calling activity context that will be used to get Shared Preferences object to save setting.
     * @param setting any valid {@link com.obvalin.appdata.Keys.Setting}.
     * @param state   setting state to be saved that can be either <b>true</b> or <b>false</b>.
     */
    public void saveSetting(Context context, Keys.Setting setting, boolean state) {
        Prefs.with(context).save(setting.getKey(), state);
    }

    /**
     * Method to notify {@link AppManager} when an activity is paused and will prepare the activity state to get desired output.
     *
     * @param activity the calling activity context that will set the variables of this activity to its variables.
     */
    public void pause(Activity activity) {
        this.activity = activity;
        appStatus = Constants.AppStatus.IN_BACKGROUND;
        if (getLocationMode(activity) == Constants.LocationMode.FOREGROUND_MODE) {
            stopFleetTracker(activity);
        }
        Log.e(TAG, activity.getClass().getSimpleName() + ": PAUSED");
    }

    /**
     * Method to notify {@link AppManager} when an activity is resumed and will prepare the activity state to get desired output.
     *
     * @param activity the calling activity context that will set the variables of this activity to its variables.
     */
    public void resume(Activity activity) {
        this.activity = activity;
        appStatus = Constants.AppStatus.IN_FOREGROUND;
        activity.stopService(new Intent(activity, GeanieView.class));
        Log.e(TAG, activity.getClass().getSimpleName() + ": RESUMED");
        setLanguage(activity, getLanguage(activity));

        if (!(activity instanceof LauncherActivity)) {
            checkForNotifications(activity);
            buildTimeSettingsAlertDialog(activity);
        }
        if (activity instanceof HomeActivity || activity instanceof TaskDetailsActivity || activity instanceof TaxiActivity) {
            validatePreRequisites(activity);
        }
        // Tracking restarts only when the driver is online and the app is in foreground mode,
        // mirroring the stop in pause.
        if (getFleetStatus(activity) && getLocationMode(activity) == Constants.LocationMode.FOREGROUND_MODE) {
            startFleetTracker(activity);
        }
        MyFirebaseMessagingService.clearNotification(activity);
    }

    /**
     * Method to validate location pre requisites, showing the improve accuracy dialog
     * if GPS or network location is not available as required.
     *
     * @param activity The activity context to be used to display alert dialog.
     */
    public void validatePreRequisites(final Activity activity) {
        boolean gps_enabled = LocationUtils.isGPSEnabled(activity);
        boolean network_enabled = LocationUtils.isNetworkEnabled(activity);
        boolean required_gps = getLocationMode(activity).requireGps();
        // The dialog appears when GPS is off but the current mode requires it, or when neither GPS
        // nor network location is available.
        if ((!gps_enabled && required_gps) || (!network_enabled && !gps_enabled)) {
            LocationAccess.showImproveAccuracyDialog(activity);
        }
    }

    /**
     * Method to show dialog if mock locations are detected.
     */
    public void showMockLocationDialog() {
        if (activity != null && !(activity instanceof LauncherActivity)) {
            // Only one mock-location dialog at a time; nothing is shown on LauncherActivity or
            // before any activity is known.
            if (dialogMockLocation != null && dialogMockLocation.isShowing()) return;
            String msg = activity.getString(R.string.fake_locations_text) + " " + activity.getString(R.string.app_name) + ". " +
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? activity.getString(R.string.mock_locations_setting_path) :
                            activity.getString(R.string.mock_locations_setting_path_below_m));
            dialogMockLocation = new AlertDialog.Builder(activity)
                    .message(msg)
                    .button(R.string.go_to_settings_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle data) {
                            // Developer settings may be unavailable on some devices, so the manual
                            // settings path is shown instead.
                            try {
                                activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            } catch (Exception e) {
                                Utils.snackBar(activity, e.getMessage() + " " + activity.getString(R.string.mock_locations_setting_path), 0);
                            }
                        }
                    })
                    .build();
            dialogMockLocation.show();
        }
    }

    /**
     * Method to show time alert dialog.
     *
     * @param activity context of activity
     */
    public void buildTimeSettingsAlertDialog(final Activity activity) {
        try {
            if (!isTimeAutomatic(activity)) {
                // Avoids stacking a second time dialog on every resume while one is showing; once
                // time is automatic again, any visible dialog is closed.
                if (timeDialogAlert == null || !timeDialogAlert.isShowing()) {
                    timeDialogAlert = new AlertDialog.Builder(activity).
                            message(activity.getString(R.string.app_needs_network_time)).
                            button(activity.getString(R.string.go_to_settings_text)).
                            listener(new AlertDialog.Listener() {
                                @Override
                                public void performPostAlertAction(int purpose, Bundle dataBundle) {
                                    activity.startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                }
                            }).build();
                    timeDialogAlert.show();
                }
            } else {
                if (timeDialogAlert != null && timeDialogAlert.isShowing()) {
                    timeDialogAlert.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that check if notification is locally saved, it will shown when activity will be resumed, cancelling
     * notification and handling App restart scenario.
     *
     * @param activity the calling activity context
     */
    private void checkForNotifications(Activity activity) {
        // A notification saved in preferences, for example one received while the app was not
        // running, is shown once and then cleared so it does not reappear on the next resume.
        if (!AppNotification.isAvailableInPrefs(activity)) return;
        AppNotification appNotification = AppNotification.fromSharedPreferences(activity);
        if (appNotification != null) {
            showNotification(appNotification);
        }
        AppNotification.resetNotification(activity);
    }

    /**
     * @return app's current activity.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Method to invalidate session if returned status code during a network call indicates an invalid access token,
     * returning user to {@link LauncherActivity} and clearing all data for regular User.
     *
     * @param activity         the calling activity context.
     * @param showMessageToAll to show the user a message if a Session is expired.
     */
    public synchronized void invalidateSession(final Activity activity, boolean showMessageToAll) {
        if (!isLoggedIn(activity)) return;
        if (showMessageToAll) showLogoutMessageToUser(activity);
        else {
            performPreLogoutAction(activity, showMessageToAll);
            performLogoutAction(activity);
        }
    }

    /**
     * Method to show message that will notify user that session is invalid and cancel all scheduled alarm or
     * job as part of post logout action. It will clear all data as well of the previous user.
     *
     * @param activity the calling activity context.
     */
    private void showLogoutMessageToUser(final Activity activity) {
        new AlertDialog.Builder(activity)
                .message(R.string.please_re_login_session_expired)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle data) {
                        performPreLogoutAction(activity, true);
                        performLogoutAction(activity);
                    }
                })
                .build()
                .show();
    }

    /**
     * Method show screen of {@link LauncherActivity} if session is invalidated for incoming request or request during session invalidation.
     *
     * @param activity the calling activity context.
     */
    private void performLogoutAction(Activity activity) {
        // LauncherActivity handles the failure itself; any other screen is replaced by
        // LauncherActivity in a cleared task with manual_logout set.
        if (activity instanceof LauncherActivity) {
            ((LauncherActivity) activity).onLoginFailed(Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode());
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("manual_logout", true);
            Intent launchIntent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchIntent.putExtras(bundle);
            activity.startActivity(launchIntent);
            activity.finish();
            activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            MeteringAlarmReceiver.cancelNotification(activity);
        }
    }


    /**
     * @param activity         the calling activity context.
     * @param showMessageToAll to show the user a message is session is expired.
     */
    public void performPreLogoutAction(Activity activity, boolean showMessageToAll) {
        Prefs.with(activity).save("login_status", false);
        Prefs.with(activity).save("is_session_expired", showMessageToAll);
        Prefs.with(activity).save("is_floating_tutorial_showed", false);
        Dependencies.saveDeviceType(activity, 656);
        Dependencies.setSignupEnable(activity, true);
        Dependencies.saveAccessToken(activity, "");
        Dependencies.saveLoginData(activity, null);
        Dependencies.saveFleetId(activity, null);
        MyFirebaseMessagingService.clearNotification(activity);
        NotificationOperations notificationOperations = new NotificationOperations(activity);
        notificationOperations.deleteAllNotifications();
        AppNotification.resetNotification(activity);
        stopFleetTracker(activity);
        Prefs.with(activity).save("filters", new Filters());
        Prefs.with(activity).save("hit_in_progress", false);
        Prefs.with(activity).save("path_summary_counts", 0);
        RealmOperations.clearOfflineData(activity);

        //Fugu
        FuguConfig.getInstance().clearFuguData(activity);
    }

    /**
     * Method to start meter.
     *
     * @param context the calling context that will be used to instantiate Meter class or start meter.
     */
    private void startFleetTracker(Context context) {
        Log.e(TAG, "startFleetTracker");
        // The Meter is created lazily with the first context seen and reused afterwards.
        if (meter == null) {
            meter = new Meter(context);
        }
        meter.start();
        Prefs.with(context).save("timestamp_battery_meter_started", System.currentTimeMillis());
    }


    public void stopFleetTracker(Context context) {
        Log.e(TAG, "stopFleetTracker");
        if (meter == null) {
            meter = new Meter(context);
        }
        meter.stop();
        // Uses the stored current activity rather than the passed context.
        MeteringAlarmReceiver.cancelNotification(activity);
    }

    /**
     * Method to get current status of application which can be in foreground or in background.
     *
     * @return {@link com.obvalin.appdata.Constants.AppStatus} value corresponding to app status.
     */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    /**
     * A method to show notifications that is received and handled according to the notification type and flags.
     *
     * @param notification the {@link AppNotification} object that contains notification data.
     */
    public void showNotification(final AppNotification notification) {
        // With no current activity the notification is dropped. All handling runs on the UI thread
        // because it shows dialogs, snackbars and may start activities.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int flag = notification.getFlag();

                // Flag 1 means new jobs offered to the driver; flag 7 is an availability change
                // pushed from the server; flag 8 only informs the current screen; every other flag
                // shows the notification dialog and asks screens other than HomeActivity to
                // refresh.
                if (flag != Constants.NotificationFlags.JOB_ASSIGN) {
                    switch (flag) {
                        case Constants.NotificationFlags.FLEET_STATUS_CHANGED:
                            // is_available equal to 1 means on duty; any other value is treated as
                            // off duty. setFleetStatus may still force offline if location
                            // permission is missing.
                            boolean available = notification.getIs_available() == 1;
                            setFleetStatus(activity, available);
                            if (activity instanceof HomeActivity) {
                                ((HomeActivity) activity).setFleetStatus(available);
                            }
                            String duty = activity.getString(available ? R.string.on_duty_text : R.string.off_duty_text);
                            // Falls back to the app notification title when the message is empty,
                            // and to the status-changed text when both are empty.
                            String notifyMsg = Utils.assign(Utils.assign(notification.getMessage(), activity.getString(R.string.obvalin_notification)),
                                    activity.getString(R.string.your_status_was_changed_to_text) + duty);
                            Utils.snackBar(activity, notifyMsg, 2);
                            break;

                        case Constants.NotificationFlags.SILENT_REFRESH:
                            if (activity instanceof TaskNotificationDialog.Listener) {
                                ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(notification.getFlag(), null);
                            }
                            break;

                        default:
                            showNotificationDialog(notification);
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(AppNotification.class.getName(), notification);
                                if (activity instanceof TaskNotificationDialog.Listener) {
                                    ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(notification.getFlag(), bundle);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!activity.getClass().getSimpleName().equals("HomeActivity")) {
                                Intent homeIntent = new Intent("refresh_data");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(homeIntent);
                            }
                            break;
                    }
                } else {
                    // accept button 2 only shows the dialog and refreshes; otherwise the jobs are queued as new tasks
                    if (notification.getAccept_button() == 2) {
                        showNotificationDialog(notification);
                        Intent homeIntent = new Intent("refresh_data");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(homeIntent);

                    } else {
                        try {
                            if (getGlobalNewTaskData() != null) {
                                for (NewTask newTaskObj : notification.getJobs()) {
                                    newTaskObj.setJust_now(1);
                                    newTaskObj.setJob_id(notification.getJob_id());
                                    newTaskObj.setTime_left_in_seconds(notification.getTimer());
                                    newTaskObj.setAccept_button(notification.getAccept_button());
                                    newTaskObj.setVertical(notification.isTaxiTask() ? 1 : 0);
                                    newTaskObj.setM(notification.getM());
                                    if (notification.getJob_type() == Constants.TaskType.APPOINTMENT || notification.getJob_type() == Constants.TaskType.MOBILE_WORKFORCE) {
                                        newTaskObj.job_pickup_datetime = notification.getStart_time();
                                        newTaskObj.job_delivery_datetime = notification.getEnd_time();
                                        newTaskObj.job_address = Utils.assign(notification.getEnd_address(), activity.getString(R.string.no_address_specified));
                                    }
                                }
                                getGlobalNewTaskData().getNewTasks().add(0, notification.getJobs());
                            } else {
                                List<List<NewTask>> taskList = new ArrayList<>();
                                for (NewTask newTaskObj : notification.getJobs()) {
                                    newTaskObj.setJust_now(1);
                                    newTaskObj.setJob_id(notification.getJob_id());
                                    newTaskObj.setTime_left_in_seconds(notification.getTimer());
                                    newTaskObj.setAccept_button(notification.getAccept_button());
                                    newTaskObj.setVertical(notification.isTaxiTask() ? 1 : 0);
                                    newTaskObj.setM(notification.getM());
                                    if (notification.getJob_type() == Constants.TaskType.APPOINTMENT || notification.getJob_type() == Constants.TaskType.MOBILE_WORKFORCE) {
                                        newTaskObj.job_pickup_datetime = notification.getStart_time();
                                        newTaskObj.job_delivery_datetime = notification.getEnd_time();
                                        newTaskObj.job_address = Utils.assign(notification.getEnd_address(), activity.getString(R.string.no_address_specified));
                                    }
                                }
                                taskList.add(notification.getJobs());
                                // A fresh NewTaskData is created only when none exists yet;
                                // otherwise offers accumulate in the shared instance until it is
                                // replaced elsewhere.
                                setGlobalNewTaskData(new NewTaskData());
                                getGlobalNewTaskData().setNewTasks(taskList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // NewTaskActivity is already showing the list, so it is only told to
                        // refresh; TaxiActivity is deliberately not interrupted by opening
                        // NewTaskActivity.
                        if (activity.getClass().getSimpleName().equals("NewTaskActivity")) {
                            if (activity instanceof TaskNotificationDialog.Listener) {
                                ((TaskNotificationDialog.Listener) activity).onTaskStatusChanged(notification.getFlag(), null);
                            }
                        } else if (!(activity instanceof TaxiActivity)) {
                            showNewTaskActivity();
                        }
                    }
                }
                MyFirebaseMessagingService.clearNotification(activity);
            }

        });
    }

    /**
     * Method to set online or offline status of driver.
     */
    public boolean setFleetStatus(Context context, boolean onlineStatus) {
        if (onlineStatus) {
            boolean hasPermission = false;
            String permissions[]={Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
            // Stops at the first denied permission so hasPermission stays false.
            for (String permission : permissions) {
                hasPermission = (ContextCompat.checkSelfPermission(context,
                        permission) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) break;
            }
            if (!hasPermission) {
                Utils.snackBar((Activity) context, context.getString(R.string.please_grant_permission_location_text), 0);
                onlineStatus = false;
            }
        }

        Prefs.with(context).save("obvalin_fleet_online_status", onlineStatus);

        if (onlineStatus) {
            startFleetTracker(context);
        } else {
            stopFleetTracker(context);
        }
        return onlineStatus;
    }

    /**
     * Method to get online or offline mode of driver which decides whether driver is available for task or not.
     */
    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean("obvalin_fleet_online_status", true);
    }

    public Constants.LocationMode getLocationMode(Context context) {
        return Constants.LocationMode.getLocationMode(Prefs.with(context).getInt("obvalin_location_mode", 1));
    }

    public void setLocationMode(Context context, int locationMode) {
        Prefs.with(context).save("obvalin_location_mode", locationMode);
    }


    /**
     * Method to notify about State Change such as Network Status or GPS status.
     *
     * @param stateChange any value corresponding to {@link com.obvalin.appdata.Constants.StateChange}.
     * @param changedState the state of the specified {@link com.obvalin.appdata.Constants.StateChange}.
     */
    public void notifyStateChange(Constants.StateChange stateChange, boolean changedState) {
        String msg = null;
        switch (stateChange) {
            case GPS_STATE_CHANGED:
                msg = "" + "Location settings changed: GPS " + (changedState ? "Enabled" : "Disabled");
                if (!changedState && activity != null && appStatus == Constants.AppStatus.IN_FOREGROUND) {
                    MeteringAlarmReceiver.sendNotification(activity);
                }
                break;
            case NETWORK_STATE_CHANGED:
                msg = "" + "Internet status: " + (changedState ? "Connected" : "Disconnected");
                break;
        }
        if (activity == null || appStatus != Constants.AppStatus.IN_FOREGROUND) return;
        switch (stateChange) {
            case NETWORK_STATE_CHANGED:
            default:
                Utils.snackBar(activity, msg, 2);
                break;
        }
    }


    /**
     * Method to register Task Notification listener that will be used to notify new task or changes in existing task.
     *
     * @param taskNotificationListener the {@link com.obvalin.dialog.TaskNotificationDialog.Listener} to notify about events received.
     */
    public void registerTaskNotificationListener(TaskNotificationDialog.Listener taskNotificationListener) {
        this.taskNotificationListener = taskNotificationListener;
    }

    /**
     * Method to save email for next login.
     *
     * @param context the calling context that will be used for saving email.
     * @param email   email of the user to be saved.
     */
    public void saveCredentials(Activity context, String email) {
        Prefs.with(context).save("obvalin_user_email", email);
    }

    /**
     * Method to get last entered email for login.
     *
     * @param activity    the calling context that will be used for saving email.
     * @param editTextEmail the {@link EditText} that will display the email.
     */
    public void loadCredentials(Activity activity, EditText editTextEmail) {
        editTextEmail.setText(Prefs.with(activity).getString("obvalin_user_email", ""));
        Utils.adjustCursor(editTextEmail);
    }

    /**
     * Method to set notification sound.
     *
     * @param context          the calling context will be used to save Notification Tone in Shared Preferences
     * @param notificationTone notification tone to be used to set Default Notification Tone
     */
    public void setNotificationTone(Context context, String notificationTone) {
        Prefs.with(context).save(Keys.Setting.NOTIFICATIONS_TONE.getKey(), notificationTone);
    }

    /**
     * Method to set notification tone name.
     *
     * @param context           the calling context will be used to save Notification Tone name in Shared Preferences.
     * @param notificationToneName notification tone name to be used to save to Shared Preferences.
     */
    public void setNotificationToneName(Context context, String notificationToneName) {
        Prefs.with(context).save(Keys.Setting.NOTIFICATIONS_TONE_NAME.getKey(), notificationToneName);
    }

    /**
     * Method to get notification tone name.
     *
     * @param context           the calling context will be used to fetch Notification Tone name in Shared Preferences.
     * @return the notification tone name saved in Shared Preferences.
     */
    public String getNotificationToneName(Context context) {
        Keys.Setting notification_tone_name = Keys.Setting.NOTIFICATIONS_TONE_NAME;
        return Prefs.with(context).getString(notification_tone_name.getKey(), (String) notification_tone_name.getDefaultValue());
    }

    /**
     * Method to get notification sound.
     *
     * @param context the calling context will be used to get the notification sound from Shared Preferences.
     * @return notification sound saved in Shared Preferences
     */
    public String getNotificationTone(Context context) {
        Keys.Setting notification_tone = Keys.Setting.NOTIFICATIONS_TONE;
        return Prefs.with(context).getString(notification_tone.getKey(), (String) notification_tone.getDefaultValue());
    }

    /**
     * Method to set notifications vibration level.
     *
     * @param context           the calling context will be used to save the vibration level in Shared Preferences
     * @param notificationLevel value of Notification level to set
     */
    public void setNotificationVibration(Context context, int notificationLevel) {
        Prefs.with(context).save(Keys.Setting.NOTIFICATIONS_VIBRATION_LEVEL.getKey(), notificationLevel);
    }

    /**
     * Method to get notifications vibration level.
     *
     * @param context the calling context will be used to get the vibration level from Shared Preferences
     * @return the notification vibration level stored in Shared Preferences.
     */
    public int getNotificationVibration(Context context) {
        Keys.Setting vibration_setting = Keys.Setting.NOTIFICATIONS_VIBRATION_LEVEL;
        return Prefs.with(context).getInt(vibration_setting.getKey(), (Integer) vibration_setting.getDefaultValue());
    }

    /**
     * Method to check whether permission is granted.
     *
     * @param activity   the calling activity.
     * @param permission the permission to check whether it is granted or not.
     * @return <b>true</b> if permission is granted else return <b>false</b>
     */
    public boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Method to check whether permission are granted to the app, otherwise ask user for the permission.
     * This method will check <b>Write External Storage</b> and additionally asked permission.
     *
     * @param activity          the calling activity.
     * @param permission        the permission to check whether it is granted or not.
     * @param rationale         the string to display to user in case a second attempt is made.
     * @param permissionRequest the request code that will be asked to grant
     * @return <b>true</b> if permission is granted else return <b>false</b>
     */
    public boolean askUserToGrantPermission(Activity activity, String permission, String rationale, int permissionRequest) {
        // Storage permission is always requested together with the given one.
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return askUserToGrantPermission(activity, new String[]{storagePermission, permission}, rationale, permissionRequest);
    }

    /**
     * Method to check whether permission are granted to the app, otherwise ask user for the permission.
     *
     * @param activity          the calling activity.
     * @param permissions       the permissions to check whether it is granted or not.
     * @param rationale         the string to display to user in case a second attempt is made.
     * @param permissionRequest the request code that will be asked to grant.
     * @return <b>true</b> if permission is granted else return <b>false</b>
     */
    public boolean askUserToGrantPermission(Activity activity, String permissions[], String rationale, int permissionRequest) {
        Log.e(TAG, "askUserToGrantPermission");
        String permission = null;
        for (String permission1 : permissions) {
            if (!isPermissionGranted(activity, permission1)) {
                permission = permission1;
                break;
            }
        }
        if (permission == null) return true;
        boolean explanationRequired = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        Log.e(TAG, "askUserToGrantPermission: explanationRequired(" + explanationRequired + "): " + permission);
        if (explanationRequired) {
            Utils.snackBar(activity, rationale != null ? rationale : "Please grant permission", 0);

        } else {
            Log.e(TAG, "Request permissions");
            ActivityCompat.requestPermissions(activity, permissions, permissionRequest);
        }
        return false;
    }


    /**
     * Method to save user's language in preferences and apply it to the app resources.
     *
     * @param context activity context
     * @param lang    language code to be applied
     */
    public void setLanguage(Context context, String lang) {
        Keys.Setting key = Keys.Setting.LANGUAGE;
        Prefs.with(context).save(key.getKey(), lang);
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());

    }

    /**
     * Method to get user's language.
     *
     * @param context context
     */

    public String getLanguage(Context context) {
        Keys.Setting language = Keys.Setting.LANGUAGE;
        return Prefs.with(context).getString(language.getKey(), (String) language.getDefaultValue());
    }

    /**
     * Method to check if app language is English.
     *
     * @param context context, to access resources from.
     * @return <b>true</b> is application language is English, otherwise return <b>false</b>
     */
    public boolean isEnglishLanguage(Context context) {
        String defaultLanguage = (String) Keys.Setting.LANGUAGE.getDefaultValue();
        return getLanguage(context).equals(defaultLanguage);
    }

    /**
     * Method to save selected Navigation applications in the Shared Preferences.
     *
     * @param context        the calling activity context that will be used to get app state of this activity.
     * @param navigationApp the navigation application to be saved and to be used further on.
     */
    public void setNavigationApp(Context context, int navigationApp) {
        Keys.Setting key = Keys.Setting.NAVIGATION_APP;
        Prefs.with(context).save(key.getKey(), navigationApp);
    }

    /**
     * Method to get saved Navigation applications in the Shared Preferences.
     *
     * @param context        the calling activity context that will be used to get app state of this activity.
     * @return the navigation application against which setting is saved
     */
    public int getNavigationApp(Context context) {
        Keys.Setting navigation_app = Keys.Setting.NAVIGATION_APP;
        return Prefs.with(context).getInt(navigation_app.getKey(), (Integer) navigation_app.getDefaultValue());
    }

    /**
     * Method to provide access setting of Map Style in the Shared Preferences.
     * @param context        the calling activity context that will be used to get app state of this activity.
     * @return type of Map Type associated in setting
     */
    public int getMapStyleApp(Context context) {
        Keys.Setting map_style = Keys.Setting.MAP_STYLE;
        return Prefs.with(context).getInt(map_style.getKey(), (Integer) map_style.getDefaultValue());
    }

    /**
     * Method to save type of Map Type in the Shared Preferences.
     * @param context       the calling activity context that will be used to get app state of this activity.
     * @param mapStyleApp        the Map Type  application to be saved and to be used further on.
     */
    public void setMapStyleApp(Context context, int mapStyleApp) {
        Keys.Setting map_style = Keys.Setting.MAP_STYLE;
        Prefs.with(context).save(map_style.getKey(), mapStyleApp);
    }
    /**
     * Method to save setting if user has Selected In Voicing module in the Shared Preferences.
     *
     * @param context     the calling activity context that will be used to get app state of this activity.
     * @param enableSetting the boolean value of setting saved in preference.
     */

    public void setInvoicingModule(Context context, boolean enableSetting) {
        Prefs.with(context).save("is_inVoice_enabled", enableSetting);
    }

    /**
     * Method to get setting if user has selected In Voicing module from the Shared Preferences.
     *
     * @param context the calling activity context that will be used to get app state of this activity.
     * @return <b>true</b> if In Voicing module is enabled otherwise return <b>false</b>
     */

    public boolean isInVoicingModuleEnabled(Context context) {
        return Prefs.with(context).getBoolean("is_inVoice_enabled", false);
    }

    /**
     * Method to save setting if user has selected Routing in the Shared Preferences.
     *
     * @param context     the calling activity context that will be used to get app state of this activity.
     * @param enableSetting the boolean value of setting saved in preference.
     */

    public void setRouting(Context context, boolean enableSetting) {
        Prefs.with(context).save("is_routing_enabled", enableSetting);
    }

    /**
     * Method to get setting if user has selected Routing from the Shared Preferences.
     *
     * @param context the calling activity context that will be used to get app state of this activity.
     * @return <b>true</b> if Routing module is enabled otherwise return <b>false</b>
     */
    public boolean isRoutingEnabled(Context context) {
        return Prefs.with(context).getBoolean("is_routing_enabled", false);
    }

    /**
     * Method to save setting if user has selected Caching in the Shared Preferences.
     *
     * @param context     the calling activity context that will be used to get app state of this activity.
     * @param enableSetting the boolean value of setting saved in preference.
     */

    public void setCaching(Context context, boolean enableSetting) {
        Prefs.with(context).save("is_caching_enabled", enableSetting);
    }

    /**
     * Method to get setting if user has selected Caching from the Shared Preferences.
     *
     * @param context the calling activity context that will be used to get app state of this activity.
     * @return <b>true</b> if Caching is enabled otherwise return <b>false</b>
     */
    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean("is_caching_enabled", false);
    }

    /**
     * Method to start Location Service.
     *
     * @param context Activity calling context.
     */
    public void restartLocationUpdateService(Context context) {
        if (getFleetStatus(context)) {
            boolean hasPermission = false;
            String permissions[]={Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
            for (String permission : permissions) {
                hasPermission = (ContextCompat.checkSelfPermission(context,
                        permission) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermission) break;
            }
            if (hasPermission) {
                context.stopService(new Intent(context, MeteringService.class));
                Intent mMeteringService = new Intent(context, MeteringService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(mMeteringService);
                } else {
                    context.startService(mMeteringService);
                }
                Log.i(TAG, "Service restart");
            } else {
                // Uses the stored activity for the snackbar, not the passed context.
                if (activity != null) Utils.snackBar(activity, activity.getString(R.string.please_grant_permission_location_text), 0);
            }
            sendOnlineStatus(context);
        }
    }

    /**
     * Method to send driver's current location and online status to the server.
     *
     * @param context the calling context that will used to send online status to server using access token stored in Shared Preferences.
     */
    public void sendOnlineStatus(final Context context) {
        JSONArray locationDataArr = null;
        try {
            if (LocationUtils.LATITUDE == 0.0 || LocationUtils.LONGITUDE == 0.0) {
                return;
            }
            locationDataArr = new JSONArray();
            JSONObject locationData = new JSONObject();
            locationData.put("lat", Double.toString(LocationUtils.LATITUDE));
            locationData.put("lng", Double.toString(LocationUtils.LONGITUDE));
            locationData.put("bat_lvl", Utils.getBatteryLevel(context));
            locationData.put("gps", LocationUtils.isGPSEnabled(context) ? 1 : 0);
            locationData.put("d_acc", 1);
            locationDataArr.put(locationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "locationDataArr" + locationDataArr.toString());
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("location", locationDataArr)
                .build();
        RestClient.getApiInterface(context).updateFleetLocation(params.getMap()).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                try {
                    int errorCode = response.body().getStatus();
                    // An invalid-token reply stops tracking and logs out with the session-expired
                    // message shown.
                    if (errorCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
                        AppManager appManager = AppManager.getInstance();
                        if (appManager != null) {
                            appManager.stopFleetTracker(context);
                            Activity mActivity = appManager.getActivity();
                            if (mActivity != null) {
                                appManager.invalidateSession(mActivity, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored; the next call sends fresh data.
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Method that returns the app's registered Task notification listener.
     *
     * @return the registered {@link com.obvalin.dialog.TaskNotificationDialog.Listener}.
     */
    public TaskNotificationDialog.Listener getTaskNotificationListener() {
        return taskNotificationListener;
    }

    /**
     * Check whether cached data must be used because caching is enabled and the device is offline.
     *
     * @param context the calling activity context, required to access app cache state and network state.
     * @return true, if cache is enabled and network is unavailable
     */
    public boolean isCachingRequired(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /**
     * Check in case cache is enable or internet connection is available or not
     *
     * @param lastActivity the calling activity context
     * @return true, if cache is enabled or connection is available
     */
    public boolean isNetworkOrCacheEnable(Activity lastActivity) {
        boolean isCachingRequired = isCachingEnable(lastActivity) || NetworkUtils.isDeviceOnline(lastActivity);
        if (isCachingRequired) return true;
        Utils.snackBar(lastActivity, lastActivity.getString(R.string.not_connected_to_internet_text), 0);
        return false;
    }

    /**
     * Check whether caching is enabled and the status code indicates a network error.
     *
     * @param context    the calling activity context
     * @param statusCode status code of the network request
     * @return true, if caching is enabled and the request failed with a network error
     * @see Codes.StatusCode#NETWORK_ERROR
     */
    public boolean isCachingRequired(Context context, int statusCode) {
        // Reads the caching setting through the stored activity, not the given context.
        return isCachingEnable(activity) && Codes.StatusCode.get(statusCode) == Codes.StatusCode.NETWORK_ERROR;
    }

    public FirebaseAnalytics getFirbaseInstance() {
        if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        return mFirebaseAnalytics;
    }

    /**
     * Events are logged only in release builds.
     */
    public void logFirebaseEvent(String name) {
        if (!Config.isRelease()) return;
        Bundle bundle = new Bundle();
        try {
            getFirbaseInstance().logEvent(name, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void logFirebaseEvent(String name,Bundle bundle) {
        if (!Config.isRelease()) return;
        try {
            getFirbaseInstance().logEvent(name, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FleetInfo getFleetInfo() {
        // Falls back to the stored fleet info when none was set in memory.
        return fleetInfo != null ? fleetInfo : Dependencies.getFleetInfo(getActivity());
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    /**
     * Method to get value of custom task or job.
     *
     * @param context the calling context used to get the task name from the fleet info, or the default task string.
     * @return the name of the task associated with Fleet ID such as Task, Job, Fare.
     */
    public String callTaskas(Context context) {
        // Falls back to the generic task string when fleet info is missing or lookup fails.
        try {
            if (getFleetInfo() != null) {
                return getFleetInfo().getTaskName(context);
            } else {
                return context.getString(R.string.task);
            }
        } catch (Exception e) {
            return context.getString(R.string.task);
        }
    }

    /**
     * Method to dismiss Mock Location Alert Dialog.
     */
    public void dismissMockLocationDialog() {
        try {
            if (dialogMockLocation != null && dialogMockLocation.isShowing()) {
                dialogMockLocation.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUdpMode(Context context, boolean enableSetting) {
        Prefs.with(context).save("is_udp_enabled", enableSetting);
    }

    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean("is_udp_enabled", false);
    }

    /**
     * An existing NewTaskActivity is refreshed instead of opening a second one; otherwise it is
     * opened with request code 540.
     */
    public void showNewTaskActivity() {
        if (activity != null) {
            if (activity.getClass().getSimpleName().equals("NewTaskActivity")) {
                try {
                    ((NewTaskActivity) activity).refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Intent newTaskIntent = new Intent(activity, NewTaskActivity.class);
                activity.startActivityForResult(newTaskIntent, 540);
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        }
    }


    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData globalNewTaskData) {
        this.globalNewTaskData = globalNewTaskData;
    }

    /**
     * Any open dialog is dismissed first so only the latest notification is shown, reusing one
     * NotificationDialog.
     */
    public void showNotificationDialog(AppNotification notification) {
        if (notificationDialog != null) {
            notificationDialog.dismissDialog();
            notificationDialog.showDialog(activity, notification);
        } else {
            notificationDialog = new NotificationDialog();
            notificationDialog.showDialog(activity, notification);
        }
    }

    public void dismissNotificationDialog() {
        if (notificationDialog != null) {
            notificationDialog.dismissDialog();
        }
    }

    /**
     * Method to inform user if background service is running, detected by its
     * active notification with id 1450 (Android O and above only).
     *
     * @return <b>true</b> if service is running else return <b>false</b>
     */
    public boolean isServiceRunning() {

        boolean isServiceStarted = false;

        // Before Android O this always reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    if (notification.getId() == 1450) isServiceStarted = true;
                }
            }
        }

        return isServiceStarted;
    }


    /**
     * Method to mark tasks as arrived automatically depending on distance of agent from the task location.
     *
     * @param currentLatLng the current location of driver on the map.
     */
    public void updateTaskStatus(LatLng currentLatLng) {
        // Auto-arrival applies to accepted taxi tasks, or to started non-taxi tasks that offer an
        // arrive option, and only when the task has a positive auto-arrival distance and the
        // driver is strictly inside it. A distance of 0 disables auto-arrival for that task.
        try {
            if (activity instanceof HomeActivity) {

                ArrayList<Task> timeSortedTaskList = ((HomeActivity) activity).getTimeSortedTaskList();
                if (timeSortedTaskList == null || timeSortedTaskList.size() == 0) return;

                for (Task task : timeSortedTaskList) {

                    Log.e(TAG, "Auto Arrival Distance ::" + task.getAutoArrivalDistance());
                    Log.e(TAG, "Current Distance ::" + MapUtils.distance(currentLatLng, task.getLatLng()));

                    if ((task.getTaskStatus() == Constants.TaskStatus.ACCEPTED && task.isTaxiTask()) || (task.hasArriveOption() && task.getTaskStatus() == Constants.TaskStatus.STARTED && !task.isTaxiTask())) {

                        // isHitInProgress is static and shared, so while one status change is
                        // pending, no other task in the list can be auto-marked even if it is also
                        // in range.
                        if (task.getAutoArrivalDistance() > 0 &&  MapUtils.distance(currentLatLng, task.getLatLng()) < task.getAutoArrivalDistance() && !AppManager.isHitInProgress) {
                            changeTaskStatus(task, timeSortedTaskList);
                        }
                    }
                }
            } else if (activity instanceof TaskDetailsActivity) {

                Task currentTask = ((TaskDetailsActivity) activity).getCurrentTask();

                Log.e(TAG, "Auto Arrival Distance ::" + currentTask.getAutoArrivalDistance());
                Log.e(TAG, "Current Distance ::" + MapUtils.distance(currentLatLng, currentTask.getLatLng()));

                if ((currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED && currentTask.isTaxiTask()) ||
                        (currentTask.hasArriveOption() && currentTask.getTaskStatus() == Constants.TaskStatus.STARTED && !currentTask.isTaxiTask())) {

                    if (currentTask.getAutoArrivalDistance() > 0 && MapUtils.distance(currentLatLng, currentTask.getLatLng()) < currentTask.getAutoArrivalDistance() && !AppManager.isHitInProgress) {

                        changeTaskStatus(currentTask, null);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Optimistically sets the task to ARRIVED before the request and raises the static
     * isHitInProgress flag so updateTaskStatus starts no second request while this one is pending.
     * On success the flag is cleared and the screen receives the updated task; on failure the
     * previous status is restored and the flag cleared.
     */
    public void changeTaskStatus(final Task currentTask, final ArrayList<Task> timeSortedTaskList){
        // Captured before the status is overwritten so the failure callback can roll the task
        // back, e.g. from STARTED back to STARTED's own value rather than ARRIVED.
        int previous_taskStatus=currentTask.getTaskStatus().value;
        int currentTaskStatus = Constants.TaskStatus.ARRIVED.value;
        currentTask.setJob_status(currentTaskStatus + "");
        AppManager.isHitInProgress = true;

        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", currentTaskStatus)
                .add("job_id", currentTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", getUpdatableCustomFields(currentTaskStatus, currentTask))
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity).changeJobStatus(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity) {
            @Override
            public void success(CommonResponse commonResponse) {
                RealmOperations.updateTaskIfExist(AppManager.this.activity, currentTask);
                AppManager.isHitInProgress = false;

                if (AppManager.this.activity instanceof TaskDetailsActivity) {
                    ((TaskDetailsActivity) AppManager.this.activity).setCurrentTask(currentTask);

                } else if (AppManager.this.activity instanceof HomeActivity && timeSortedTaskList != null) {

                    // indexOf relies on Task equality to find the same entry; the list is only
                    // non-null when the call came from the HomeActivity branch of
                    // updateTaskStatus, while the TaskDetailsActivity branch passes null and is
                    // skipped here.
                    int index = timeSortedTaskList.indexOf(currentTask);
                    if (index >= 0) {
                        timeSortedTaskList.set(index, currentTask);
                        ((HomeActivity) AppManager.this.activity).setTimeSortedTasksList(timeSortedTaskList);
                    }
                }
            }

            @Override
            public void failure(APIError error) {

                currentTask.setJob_status(previous_taskStatus + "");
                if (AppManager.this.activity instanceof TaskDetailsActivity)
                    ((TaskDetailsActivity) AppManager.this.activity).setCurrentTask(currentTask);

                AppManager.isHitInProgress = false;
            }
        });
    }

    /**
     * Method to get updatable {@link CustomField}s of a {@link Task}. These {@link CustomField}s will be sent
     * to the server as part of change Task request.
     *
     * @param state the state being sent to server.
     * @param task  the task associate with {@link CustomField}.
     */
    private JSONArray getUpdatableCustomFields(int state, Task task) {
        // Only a SUCCESSFUL status carries custom fields; any other state, including the ARRIVED
        // sent by changeTaskStatus, yields null. An empty result is also returned as null rather
        // than an empty array.
        Log.e(TAG, "getUpdatableCustomFields");
        if (state != Constants.TaskStatus.SUCCESSFUL.value) return null;
        JSONArray resultArray = new JSONArray();
        if (task.hasCustomFields()) {
            for (CustomField customField : task.getFields().getCustom_field()) {
                if (customField.needsUpdate()) {
                    try {
                        String label = customField.getLabel();
                        // The updated value is used unless it is empty, otherwise the fleet data,
                        // otherwise the field's own data.
                        String data = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("custom_field_label", label);
                        jsonObject.put("data", data);
                        // Writes the chosen value back into the field so later reads see what was
                        // sent.
                        customField.setFleet_data(data);
                        resultArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + resultArray);
        return resultArray.length() == 0 ? null : resultArray;
    }
}
