/*
 * Turns a connectivity broadcast into a single available or unavailable flag and forwards it to
 * AppManager as a network state change.
 */
package com.obvalin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.utility.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("app","Network connectivity change");
        // A broadcast without extras produces no state change notification.
        if(intent.getExtras()!=null) {
            NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean isNetworkAvailable = false;
            // Only a CONNECTED state counts as available; connecting, disconnected or a missing
            // NetworkInfo all leave the flag false, and the no-connectivity branch below only logs
            // without changing it.
            if(ni != null && ni.getState()==NetworkInfo.State.CONNECTED) {
                isNetworkAvailable = true;
                Log.i("app","Network "+ni.getTypeName()+" connected");
            }
            else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)){
                Log.d("app","There's no network connectivity");
            }

            AppManager.getInstance().notifyStateChange(Constants.StateChange.NETWORK_STATE_CHANGED, isNetworkAvailable);
        }
    }
}
