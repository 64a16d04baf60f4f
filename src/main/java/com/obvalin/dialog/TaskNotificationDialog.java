package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Modal dialog for an incoming task notification. It is built through Builder, shows the task
 * details and an optional countdown, and turns the button taps into job status changes on the
 * server.
 */
public class TaskNotificationDialog {

    private final String TAG = getClass().getSimpleName();
    private Handler handler = new Handler();
    private TextView tvTimer;
    private Listener listener;
    private Activity activity;
    private AppNotification appNotification;
    private Bundle backpack;

    private Dialog notificationDialog;
    private long timeInSeconds;
    private String positiveButton, negativeButton;
    private int purposeCode;

    /**
     * Fluent builder. Each setter writes straight into the dialog under construction, and build()
     * finishes it by running init().
     */
    public static class Builder {

        private TaskNotificationDialog dialog;

        /**
         * If the activity implements Listener, it becomes the default listener. A later listener()
         * call replaces it.
         */
        public Builder(@NonNull Activity activity) {
            this.dialog = new TaskNotificationDialog();
            dialog.activity = activity;
            if (activity instanceof Listener)
                dialog.listener = (Listener) activity;
        }

        public Builder(@NonNull Fragment fragment) {
            this.dialog = new TaskNotificationDialog();
            // fragment.getActivity() is null when the fragment is not attached, and every later
            // getString or view call uses this activity.
            dialog.activity = fragment.getActivity();
            if (fragment instanceof Listener)
                dialog.listener = (Listener) fragment;
        }

        public Builder purpose(int purpose) {
            dialog.purposeCode = purpose;
            return this;
        }

        public Builder listener(TaskNotificationDialog.Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            dialog.backpack = backpack;
            return this;
        }

        public Builder notification(AppNotification notification) {
            dialog.appNotification = notification;
            return this;
        }

        public Builder positiveButton(String positiveText) {
            dialog.positiveButton = positiveText;
            return this;
        }

        public Builder negativeButton(String negativeText) {
            dialog.negativeButton = negativeText;
            return this;
        }

        /**
         * Button texts left unset fall back to accept and decline. init() then overwrites both
         * fields with the texts from the notification.
         */
        public TaskNotificationDialog build() {

            dialog.positiveButton = Utils.assign(dialog.positiveButton, getString(R.string.accept_text));
            dialog.negativeButton = Utils.assign(dialog.negativeButton, getString(R.string.decline_text));

            return dialog.init();
        }

        private String getString(@StringRes int id) {
            return dialog.activity.getString(id);
        }
    }

    /**
     * Returns null only when a timed notification has already expired. Any exception inside is
     * logged and swallowed, and the partly built dialog is still returned, so callers must check
     * for null before calling show().
     */
    private TaskNotificationDialog init() {
        try {
            // A multi-task notification is displayed as a pickup, which changes the notification
            // object passed in.
            if (appNotification.isMultiTask())
                appNotification.setJob_type(String.valueOf(Constants.TaskType.PICK_UP.value));

            notificationDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            notificationDialog.setContentView(R.layout.dialog_task_notification);
            Window window = notificationDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            notificationDialog.setCancelable(true);
            notificationDialog.setCanceledOnTouchOutside(true);

            TextView messageView = notificationDialog.findViewById(R.id.tvMessage);
            String message = Utils.assign(appNotification.getMessage(), activity.getString(R.string.obvalin_notification));
            messageView.setText(appNotification.getJob_id() + ": " + message);

            tvTimer = notificationDialog.findViewById(R.id.tvTimer);

            TextView dateTimeView = notificationDialog.findViewById(R.id.tvDateTime);
            TextView taskTypeView = notificationDialog.findViewById(R.id.tvTaskType);
            TextView customerNameView = notificationDialog.findViewById(R.id.tvCustomerName);
            TextView taskAddressView = notificationDialog.findViewById(R.id.tvTaskAddress);


            // Only the part before the first comma is kept. For example "12 Mar, 2019" becomes "12
            // Mar".
            String date = Utils.assign(appNotification.getDate()).split(",")[0];
            String dateTime = Utils.assign(appNotification.getTime()).toUpperCase() + ", " + date;
            // When there is a delivery leg, the first block shows the pickup name and the customer
            // name moves to the second block.
            String pick_name = appNotification.hasDelivery() ? appNotification.getPick_name() : appNotification.getCust_name();
            String taskAddress = Utils.assign(appNotification.getTaskAddress());

            dateTimeView.setText(dateTime);
            customerNameView.setText(pick_name);
            taskAddressView.setText(taskAddress);

            if (!appNotification.getAdditionalFields().isEmpty()) {

                LinearLayout layout = notificationDialog.findViewById(R.id.llTaskLayout);
                // Additional fields arrive as "label|value|label|value..."
                String[] additionalFields = appNotification.getAdditionalFields().split("\\|");

                Log.i(TAG, "additionalFields length=" + additionalFields.length);

                // Fields are read in label/value pairs. An odd trailing token has no value and is
                // dropped, so 5 tokens give 2 rows.
                for (int i = 0; i < additionalFields.length / 2; i++) {
                    TextView labelView = new TextView(activity);
                    labelView.setTextColor(ContextCompat.getColor(activity, R.color.app_text_color));

                    TextView valueView = new TextView(activity);
                    valueView.setTextAppearance(activity, R.style.CustomTextAppearance_Regular);
                    labelView.setTextAppearance(activity, R.style.CustomTextAppearance_Regular);
                    labelView.setPadding(0, 10, 0, 0);

                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    valueView.setTextColor(ContextCompat.getColor(activity, R.color.app_text_color_99));

                    // The key "t_d" is shown with the label "Description". Every other label is
                    // shown as it arrived.
                    labelView.setText(additionalFields[i * 2].equalsIgnoreCase("t_d") ? "Description" : additionalFields[i * 2]);
                    valueView.setText(additionalFields[i * 2 + 1]);

                    layout.addView(labelView);
                    layout.addView(valueView);

                }

                final ScrollView scrollview = notificationDialog.findViewById(R.id.scrollView);
                // The scroll is posted so it runs after the new rows have been laid out, so the
                // view ends up scrolled to the bottom.
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }



            if (appNotification.hasDelivery()) {
                taskTypeView.setText(R.string.pickup_text);
                Utils.setVisibility(View.VISIBLE, (LinearLayout) notificationDialog.findViewById(R.id.llSecondTaskLayout),
                        notificationDialog.findViewById(R.id.vFirstSecondTaskDivider));

                TextView secondDateTimeView = notificationDialog.findViewById(R.id.tvSecondDateTime);
                TextView secondTaskTypeView = notificationDialog.findViewById(R.id.tvSecondTaskType);
                TextView secondCustomerNameView = notificationDialog.findViewById(R.id.tvSecondCustomerName);
                TextView secondTaskAddressView = notificationDialog.findViewById(R.id.tvSecondTaskAddress);

                String secondDate = Utils.assign(appNotification.getDate()).split(",")[0];
                String secondDateTime = Utils.assign(appNotification.getEndTime()).toUpperCase() + ", " + secondDate;
                String cust_name = appNotification.getCust_name();
                String endAddress = Utils.assign(appNotification.getEnd_address(), activity.getString(R.string.no_address_specified));

                secondDateTimeView.setText(secondDateTime);
                secondCustomerNameView.setText(cust_name);
                secondTaskTypeView.setText(R.string.delivery_text);
                secondTaskAddressView.setText(endAddress);

            }

            // dateTime always contains ", ", so this check never matches and the date row is never
            // hidden here.
            if (dateTime.isEmpty())
                dateTimeView.setVisibility(View.GONE);

            // pick_name is not passed through Utils.assign. A null name would throw here, and the
            // catch block would leave the dialog only half set up.
            if (pick_name.isEmpty())
                customerNameView.setVisibility(View.GONE);

            if (taskAddress.isEmpty())
                taskAddressView.setVisibility(View.GONE);

            long timer = appNotification.getTimer();

            // Elapsed time since arrival, in seconds. For example, a timer of 30 that arrived 10 s
            // ago leaves 20 s.
            long expiryTime = (System.currentTimeMillis() - appNotification.getArrived_at()) / 1000;
            long timeRemaining = timer - expiryTime;

            // A timed notification whose timer has already run out is not shown
            if (timeRemaining > 0) {
                timeInSeconds = timeRemaining;
                tvTimer.setVisibility(View.VISIBLE);
                handler.post(runnableLogic);
            } else if (timer > 0) {
                return null;
            }

            // These values replace whatever texts the Builder set.
            positiveButton = appNotification.getPositiveButtonText(activity);
            negativeButton = appNotification.getNegativeButtonText(activity);

            Button positiveBtn = notificationDialog.findViewById(R.id.btnPositive);
            positiveBtn.setText(positiveButton);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    changeTaskStatus(appNotification.getJob_id(), appNotification.getNextPositiveStatus(), null);
                }
            });

            Button negativeBtn = notificationDialog.findViewById(R.id.btnNegative);
            negativeBtn.setText(negativeButton);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkForReason();
                }
            });

            View.OnClickListener exitClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    notifyListener();
                }
            };

            RelativeLayout rlExit = notificationDialog.findViewById(R.id.rlExit);
            rlExit.setOnClickListener(exitClickListener);

            // The button rules below run in order, and each later rule overrides the earlier ones.
            // Accept_button 0 gives a single acknowledge button that still sends the positive
            // status.
            if (appNotification.getAccept_button() == 0) {
                negativeBtn.setVisibility(View.GONE);
                positiveBtn.setText(R.string.acknowledge_text);
            }

            // Only flags 1 and 2 keep the accept/decline actions. Any other flag turns the dialog
            // into an OK button that just closes it.
            if (appNotification.getFlag() == Constants.NotificationFlags.REASSIGN || appNotification.getFlag() == Constants.NotificationFlags.JOB_ASSIGN) {

            } else {
                negativeBtn.setVisibility(View.GONE);
                positiveBtn.setText(R.string.ok_text);
                positiveBtn.setOnClickListener(exitClickListener);

            }

            // Accept_button 3 forces the OK-only mode even for flags 1 and 2.
            if (appNotification.getAccept_button() == 3) {
                negativeBtn.setVisibility(View.GONE);
                positiveBtn.setText(R.string.ok_text);
                positiveBtn.setOnClickListener(exitClickListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }

        return this;
    }


    /**
     * Also stops the countdown, so a dismissed dialog can never fire the ignored status later.
     */
    private void dismiss() {
        try {
            if (notificationDialog != null && notificationDialog.isShowing() && activity != null)
                notificationDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    /**
     * Taxi tasks are fetched again so the app can jump to the taxi screen, unless it is already
     * there. Without a listener, a refresh broadcast is sent, but only while HomeActivity is in
     * front.
     */
    private void notifyListener() {
        if (appNotification.isTaxiTask()) {
            Activity activity = AppManager.getInstance().getActivity();
            if (activity != null && !(activity instanceof TaxiActivity))
                getTaskFromServer("" + appNotification.getJob_id(), activity);
        }
        if (listener == null) {
            if (AppManager.getInstance().getActivity() instanceof HomeActivity) {
                Intent intent = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } else {
            if (backpack == null)
                backpack = new Bundle();
            // The notification is stored in the backpack under its class name, so the listener can
            // read it back.
            backpack.putParcelable(AppNotification.class.getName(), appNotification);
            listener.onTaskStatusChanged(purposeCode, backpack);
        }
    }

    private void getTaskFromServer(String jobId,final Activity activity) {

        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id",jobId)
                .build();
        RestClient.getApiInterface(activity).viewTaskViaId(params.getMap()).
                enqueue(new ResponseResolver<CommonResponse>(activity,true,false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] tasks = commonResponse.toResponseModel(Task[].class);
                        // The screen changes only for a task that is in progress. finishAffinity
                        // clears the back stack, which leaves the taxi screen as the root.
                        if(tasks.length>0 && tasks[0].isInProgress()){
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Task.class.getName(), tasks[0]);
                            Intent taxiIntent;
                            taxiIntent = new Intent(activity, TaxiActivity.class);
                            taxiIntent.putExtras(bundle);
                            taxiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(taxiIntent);
                            ActivityCompat.finishAffinity(activity);
                            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * The listener is notified whether the call succeeds or fails. Only a success removes the
     * stored notification.
     */
    public void changeTaskStatus(final int jobId, int jobStatus, String reason) {
        CommonParams commonParams = new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                .add("job_status", jobStatus)
                .add("job_id", jobId)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        RestClient.getApiInterface(activity)
                .changeJobStatus(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, true,true) {


                    @Override
                    public void success(CommonResponse commonResponse) {
                        if (appNotification != null && activity != null)
                            appNotification.removeFromDatabase(activity);

                        notifyListener();
                    }

                    @Override
                    public void failure(APIError error) {
                        notifyListener();
                    }
                });

    }

    // Counts down once per second; when it reaches zero the task is marked as ignored
    private final Runnable runnableLogic = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (timeInSeconds == 0) {
                        appNotification.removeFromDatabase(activity);
                        dismiss();
                        changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.IGNORED.value, null);
                    } else {
                        tvTimer.setText(Utils.getTimeAsCounter(timeInSeconds));
                        timeInSeconds--;
                        handler.postDelayed(runnableLogic, 1000);
                    }
                }
            });
        }
    };

    /**
     * Shows the dialog only if the delay between the server timestamp and the local arrival is
     * within the limit. Otherwise it skips the dialog and notifies the listener directly.
     */
    public void show() {

        try {

            // If the timestamp cannot be parsed, this stays 0. The delay then equals the arrival
            // time itself and the dialog is not shown.
            long notifiedAtMillis = 0;
            long currentMillis = appNotification.getArrived_at();

            try {
                String dateTime = DateUtils.getInstance().convertToLocal(appNotification.getTimeStamp(), "yyyy-MM-dd HH:mm:ss");
                String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                Date dateNotifiedAt = sdf.parse(dateTime);
                notifiedAtMillis = dateNotifiedAt.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long timeDelay = (currentMillis - notifiedAtMillis);
            Log.e(TAG, "Current: " + currentMillis);
            Log.e(TAG, "Notified At: " + notifiedAtMillis);
            Log.e(TAG, "Delay: " + timeDelay + "ms");
            Log.e(TAG, "TimeInSeconds: " + (timeInSeconds) + "s");

            // The left side is in milliseconds, while timeInSeconds is in seconds. For example,
            // with 20 s left the limit is 120020 ms.
            if (timeDelay < timeInSeconds + 120 * 1000) {
                try {
                    if (activity != null && notificationDialog != null)
                        notificationDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                notifyListener();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A cancel requires a typed reason, and the dialog stays open if the reason prompt is
     * discarded. Any other negative status is sent at once with no reason.
     */
    public void checkForReason(){
        final int intendedStatus = appNotification.getNextNegativeStatus();

        if (intendedStatus == Constants.TaskStatus.CANCELED.value) {
            new TextInputDialog.Builder(activity)
                    .hint(activity.getString(R.string.add_a_reason_text))
                    .positiveButton(activity.getString(R.string.submit))
                    .negativeButton(activity.getString(R.string.discard_text))
                    .listener(new TextInputDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            dismiss();
                            String reason = backpack.getString("message");
                            changeTaskStatus(appNotification.getJob_id(), intendedStatus, reason);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {

                        }
                    }).build()
                    .show();

        } else {
            dismiss();
            changeTaskStatus(appNotification.getJob_id(), intendedStatus, null);
        }
    }


    public interface Listener {
        void onTaskStatusChanged(int purpose, Bundle backpack);
    }
}
