package com.obvalin.listener;

/**
 * Steps of a voice recording made by holding the record button.
 */
public interface OnRecordListener {
    void onStart();

    void onCancel();

    /**
     * @param recordTime length of the recording in milliseconds
     */
    void onFinish(long recordTime);

    /**
     * The button was let go within the first second, so nothing was kept.
     */
    void onLessThanSecond();
}
