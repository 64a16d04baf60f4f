/*
 * Draws a draggable floating widget over other apps for as long as the service runs. onCreate
 * inflates the layout and adds it at the left edge, halfway down the screen. It attaches one touch
 * listener that feeds a gesture detector first and then the drag logic. A single tap stops the
 * service and reopens the app, using the activity that AppManager currently tracks or
 * LauncherActivity if there is none. A drag moves the widget, and on release it snaps back to the
 * left edge. onDestroy removes the view.
 */
package com.obvalin.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;

public class GeanieView extends Service {
    private View convertView;
    private WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        convertView = layoutInflater.inflate(R.layout.layout_floating_widget, null);

        final GestureDetector gestureDetector = new GestureDetector(this, new SingleTapConfirm());

        final float scale = getResources().getDisplayMetrics().density;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The width is 88dp converted to pixels and rounded; at density 2.0 that is 88*2+0.5 =
        // 176.5, stored as 176. Android O and later require TYPE_APPLICATION_OVERLAY for app
        // overlays. FLAG_NOT_FOCUSABLE leaves key input to whatever window lies underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (int) (88 * scale + 0.5f), WindowManager.LayoutParams.WRAP_CONTENT,
                Config.DEVICE_API_LEVEL >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        // With gravity TOP, y counts down from the top, so on a 1920px-high display the widget
        // starts at y = 960.
        params.y = display.getHeight() / 2;
        convertView.setOnTouchListener(new View.OnTouchListener() {
            // These fields record the window position and the raw pointer position at ACTION_DOWN,
            // and each MOVE adds the pointer's offset to them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the detector first. It returns true only for a confirmed
                // single tap, because SingleTapConfirm handles nothing else, so a tap never
                // reaches the drag switch.
                if (gestureDetector.onTouchEvent(event)) {
                    try {
                        stopSelf();
                        Activity activity = AppManager.getInstance().getActivity();
                        Intent launchIntent = new Intent(GeanieView.this, activity != null ? activity.getClass() : LauncherActivity.class);
                        // NEW_TASK is required to start an activity from a Service context.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                        AppManager.getInstance().logFirebaseEvent("back_using_floating_widget");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;

                        case MotionEvent.ACTION_UP:
                            // Only x is reset, so the widget keeps the height it was dragged to.
                            params.x = 0;
                            windowManager.updateViewLayout(convertView, params);
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Raw screen coordinates are used because view-relative ones shift as
                            // the window moves. For example, with params.x = 0 at a press at raw x
                            // 100, a move to raw x 160 gives params.x = 60.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(convertView, params);
                            return true;
                    }
                }
                // Any action not listed, such as ACTION_CANCEL, is left unhandled.
                return false;
            }
        });
        windowManager.addView(convertView, params);
    }

    @Override
    public void onDestroy() {
        GeanieView.this.stopSelf();
        // The overlay is removed at once, so it does not outlive the service.
        windowManager.removeViewImmediate(convertView);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This listener marks only single-tap-up as handled, which makes GestureDetector.onTouchEvent
     * return true for taps alone.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
