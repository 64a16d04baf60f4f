/*
 * Receives the outcome of OpenTokPermission's camera and microphone request.
 */
package com.obvalin.utility.opentok;

public interface OpenTokPermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied(int requestCode, String[] perms);
}
