/*
 * Keeps the intent that started the service. When the user swipes the app's task away, it shows a
 * disconnect toast and sends the ids carried in that intent to the server as an OpenTok status
 * change. It stops itself once the request ends, whether the request succeeds or fails.
 */
package com.obvalin.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForceDisconnectionService extends Service {
    private Intent intent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onTaskRemoved reads every extra from this stored intent, so the service must be started
        // with startService before its task can be removed.
        this.intent = intent;
        // START_NOT_STICKY tells the system not to recreate the service after killing it, so no
        // replay happens with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Toast.makeText(this, getString(R.string.text_disconnected), Toast.LENGTH_SHORT).show();
        CommonParams data = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("user_id", intent.getStringExtra("user_id"))
                .add("call_log_id", intent.getStringExtra("call_log_id"))
                .add("job_id", intent.getStringExtra("job_id"))
                .add("opentok_status", intent.getStringExtra("opentok_status"))
                .build();
        RestClient.getApiInterface(this).changeOpenTokStatus(data.getMap())
                  .enqueue(new Callback<CommonResponse>() {
                      @Override
                      public void onResponse(@NonNull Call<CommonResponse> call, @NonNull Response<CommonResponse> response) {
                          // The service stops on both outcomes, so it never lingers waiting for a
                          // retry.
                          stopSelf();
                      }
                      @Override
                      public void onFailure(@NonNull Call<CommonResponse> call, @NonNull Throwable t) {
                          stopSelf();
                      }
                  });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }
}
