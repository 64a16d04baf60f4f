/*
 * Callback pair for reporting a received push token, or a failure to get one.
 */
package com.obvalin.fcm;

public interface FCMTokenInterface {
    void onTokenReceived(String token);
    void onFailure();
}
