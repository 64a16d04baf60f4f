package com.obvalin.listener;

/**
 * Told when the login data from the server cannot be used (codes 801, 802, 803).
 */
public interface OnLoginFailedListener {
    void onLoginFailed(int errorCode, String errorMessage);
}
