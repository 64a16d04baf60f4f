package com.obvalin.plugin;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import com.obvalin.R;
import com.obvalin.listener.OnRecordListener;

/**
 * Shows the running time of a recording and a "slide left to cancel" hint while its RecordButton
 * is held, and reports the recording's steps: started, cancelled by sliding, finished, or let go
 * within the first second.
 */
public class RecordView extends RelativeLayout {

    private static final long MIN_RECORD_TIME = 1000;

    private final Chronometer counterTime;
    private final View tvSlideToCancel;
    private OnRecordListener onRecordListener;
    private long startTime;
    private boolean recording;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_record_view, this, true);
        counterTime = findViewById(R.id.counter_time);
        tvSlideToCancel = findViewById(R.id.tvSlideToCancel);
        showRecording(false);
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    void onActionDown() {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        counterTime.setBase(startTime);
        counterTime.start();
        showRecording(true);
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    /**
     * @param distanceX how far the finger has moved sideways since it went down; sliding left past
     *                  a third of this view's width cancels the recording
     */
    void onActionMove(float distanceX) {
        if (recording && distanceX < 0 && -distanceX > Math.max(getWidth() / 3f, 1f)) {
            stop();
            if (onRecordListener != null) {
                onRecordListener.onCancel();
            }
        }
    }

    void onActionUp() {
        if (!recording) {
            return;
        }
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        stop();
        if (onRecordListener == null) {
            return;
        }
        if (recordTime < MIN_RECORD_TIME) {
            onRecordListener.onLessThanSecond();
        } else {
            onRecordListener.onFinish(recordTime);
        }
    }

    private void stop() {
        recording = false;
        counterTime.stop();
        showRecording(false);
    }

    private void showRecording(boolean show) {
        int visibility = show ? VISIBLE : INVISIBLE;
        counterTime.setVisibility(visibility);
        tvSlideToCancel.setVisibility(visibility);
    }
}
