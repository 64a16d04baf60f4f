/*
 * Restarts the location update service after the device finishes booting, but only when a stored
 * access token is non-blank, so tracking resumes only for a signed-in user.
 */
package com.obvalin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

    final static String TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w(TAG, "====starting service...");
        try {
            // trim() makes a token of only whitespace count as absent; any exception from the
            // lookup or restart is caught and printed.
            if (!Dependencies.getAccessToken(context).trim().isEmpty()) {
                AppManager.getInstance().restartLocationUpdateService(context);
                Log.w(TAG, "==== service started");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
