package com.obvalin.listener;

/**
 * Steps of playing a recording: preparing, playing, and whether playing could go on.
 */
public interface OnAudioListener {
    void onStartListener();

    void onMediaPlayerStarted();

    /**
     * @param status false when playing stopped or failed
     */
    void onStatusListener(boolean status);
}
