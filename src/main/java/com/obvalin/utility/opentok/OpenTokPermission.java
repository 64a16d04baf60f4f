/*
 * Wraps the camera and microphone runtime permission request for video calls in one shared
 * instance. A caller registers an OpenTokPermissionCallback, calls requestPermission with a
 * message, and forwards the activity's permission result to OnRequestPermissionResult. That method
 * then calls onPermissionGranted, or shows the message in a dialog and calls onPermissionDenied.
 * The callback and message live on the shared instance, so the last caller's values win.
 */
package com.obvalin.utility.opentok;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.obvalin.dialog.AlertDialog;

public final class OpenTokPermission {
    private static final int REQUEST_PERMISSION_CODE_VIDEO_CALL = 0x48;
    private final String[] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    private String permissionMessage;
    private OpenTokPermissionCallback callback;
    /**
     * Created lazily by getInstance; every caller shares it.
     */
    private static OpenTokPermission singleton = null;

    private OpenTokPermission() {
    }

    public static OpenTokPermission getInstance() {
        if (singleton == null) {
            singleton = new OpenTokPermission();
        }
        return singleton;
    }

    /**
     * Writes to the shared instance and returns it for chaining, so getInstance must run first to
     * create it.
     */
    public OpenTokPermission setPermissionCallback(OpenTokPermissionCallback callback) {
        singleton.callback = callback;
        return singleton;
    }

    public boolean hasPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, perms[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, perms[1]) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests both permissions together, issuing a single request when any permission is
     * missing.
     */
    public void requestPermission(Activity activity, String permissionMessage) {
        // Kept for the denial dialog, so it must be set before the result arrives.
        this.permissionMessage = permissionMessage;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, perms, REQUEST_PERMISSION_CODE_VIDEO_CALL);
                break;
            }
        }
    }

    /**
     * Ignores result codes other than its own; an empty grantResults, as when the request is
     * cancelled, counts as denied.
     */
    public void OnRequestPermissionResult(final Activity activity, final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_VIDEO_CALL:
                // Starts true only if results exist, then ANDs each entry. Example: {GRANTED,
                // DENIED} gives false and shows the dialog.
                boolean permissionGranted = grantResults.length > 0;
                for (int i = 0; i < permissions.length && grantResults.length > 0; i++) {
                    int grantResult = grantResults[i];
                    permissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (permissionGranted) {
                    if (callback != null)
                        callback.onPermissionGranted();
                } else {
                    new AlertDialog.Builder(activity).message(permissionMessage).listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int actionCode, Bundle data) {
                            // The denial callback fires only after the user acts on the dialog.
                            if (callback != null)
                                callback.onPermissionDenied(requestCode, perms);
                        }
                    }).build().show();
                }
                break;
        }
    }
}
