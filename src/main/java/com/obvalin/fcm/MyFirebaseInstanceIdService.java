package com.obvalin.fcm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.Log;

/**
 * Hands the device's push token to a screen that waits for it. The token is the saved one, the one
 * Firebase gives when asked, or a new one Firebase hands to MyFirebaseMessagingService.onNewToken.
 */
public class MyFirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIdService";
    private static FCMTokenInterface callback;

    /**
     * Gives the callback the token: at once when one is saved, else when Firebase gives one.
     */
    public static void setCallback(final Context context, FCMTokenInterface callback) {
        String token = Dependencies.getDeviceToken(context);
        if (!token.trim().isEmpty()) {
            callback.onTokenReceived(token);
            return;
        }
        MyFirebaseInstanceIdService.callback = callback;
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult result) {
                            onTokenRefresh(context, result.getToken());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "getInstanceId: " + e.getMessage());
                            FCMTokenInterface waiting = MyFirebaseInstanceIdService.callback;
                            MyFirebaseInstanceIdService.callback = null;
                            if (waiting != null) {
                                waiting.onFailure();
                            }
                        }
                    });
        } catch (IllegalStateException e) {
            // Firebase is not set up in this process; the token comes through onNewToken.
            Log.e(TAG, "setCallback: " + e.getMessage());
        }
    }

    /**
     * Saves a token from Firebase and hands it to the waiting callback, if any.
     */
    static void onTokenRefresh(Context context, String token) {
        if (token == null || token.trim().isEmpty()) return;
        Dependencies.saveDeviceToken(context, token);
        FCMTokenInterface waiting = callback;
        callback = null;
        if (waiting != null) {
            waiting.onTokenReceived(token);
        }
    }
}
