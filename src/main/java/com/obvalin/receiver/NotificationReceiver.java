/*
 * Handles the actions of a task notification: a status action sends the matching task status for
 * the notification's job to the server, and any other action dismisses the notification and opens
 * HomeActivity. The job data travels as a parcelable AppNotification stored in the extras under
 * this class's name. onReceive stores the context and notification in fields before
 * changeTaskStatus reads them, so that order must hold.
 */
package com.obvalin.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.obvalin.HomeActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and read later by changeTaskStatus and by the failure callback.
     */
    private Context context;
    private AppNotification appNotification;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Returning early when the payload is absent lets every branch below use appNotification.
        if (intent.getExtras() == null || intent.getExtras().getParcelable(NotificationReceiver.class.getName()) == null) {
            return;
        }
        appNotification = intent.getExtras().getParcelable(NotificationReceiver.class.getName());

        // An action string other than the four status names falls to default, which opens the app
        // instead of reporting a status.
        switch (intent.getAction()) {
            case "accept":
                changeTaskStatus(appNotification.getJob_id(),
                        Constants.TaskStatus.ACCEPTED.value, null);
                break;

            case "ok":
                changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.OK.value, null);
                break;

            case "acknowledge":
                changeTaskStatus(appNotification.getJob_id(), Constants.TaskStatus.ACKNOWLEDGED.value, null);
                break;

            case "decline":
                changeTaskStatus(appNotification.getJob_id(),
                        Constants.TaskStatus.DECLINED.value, null);
                break;

            default: {
                // Cancel Notification
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The job id doubles as the notification id, so this removes the notification for
                // this job.
                nMgr.cancel(appNotification.getJob_id());

                //close notification bar
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);

                Intent i = new Intent(context, HomeActivity.class);
                // NEW_TASK is needed because a receiver's context is not an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            }
        }
    }

    private void changeTaskStatus(int job_id, int job_status, String reason) {
        Log.e("changeTaskStatus: ", "" + job_status);
        // The notification is cancelled before the request is sent, so it disappears even if the
        // request later fails.
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(appNotification.getJob_id());

        // reason is null for every call made from this class; latitude and longitude come from
        // LocationUtils at the moment the action is handled.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("job_status", job_status)
                .add("job_id", job_id)
                .add("reason", reason)
                .add("lat", LocationUtils.getLATITUDE(context))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(context))
                .build();

        // The request runs asynchronously; success does nothing, while failure logs the status
        // code and shows the server message as a toast through the stored context.
        RestClient.getApiInterface(context).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(
                null, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {
                com.obvalin.utility.Log.e("FAILURE", error.getStatusCode() + "\t" + error.getMessage());
                Toast.makeText(NotificationReceiver.this.context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
