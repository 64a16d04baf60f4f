package com.obvalin.plugin;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Ride timer shown as HH:mm:ss. It counts on from eclipsedTime, the milliseconds already elapsed,
 * so a ride reopened later continues from its stored time, and tells its listener on every
 * second.
 */
public class PausableChronometer extends AppCompatTextView {

    /**
     * Milliseconds elapsed; set before start() to continue from an earlier time.
     */
    public long eclipsedTime;
    private Listener listener;
    private boolean running;
    private long base;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            eclipsedTime = SystemClock.elapsedRealtime() - base;
            showTime();
            if (listener != null) {
                listener.updateFare();
            }
            postDelayed(this, 1000);
        }
    };

    public PausableChronometer(Context context) {
        super(context);
    }

    public PausableChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PausableChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts counting from eclipsedTime; a second call while running does nothing.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        base = SystemClock.elapsedRealtime() - eclipsedTime;
        showTime();
        postDelayed(tick, 1000);
    }

    private void showTime() {
        long seconds = eclipsedTime / 1000;
        setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        running = false;
        super.onDetachedFromWindow();
    }

    public interface Listener {
        /**
         * Called once a second while the timer runs.
         */
        void updateFare();
    }
}
