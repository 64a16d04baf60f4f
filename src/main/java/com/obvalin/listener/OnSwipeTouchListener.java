/*
 * A touch listener that feeds every event to a GestureDetector and turns a tap into onClick and a
 * mostly horizontal fling into onSwipeLeft or onSwipeRight. Subclasses override the three empty
 * hooks they need.
 */
package com.obvalin.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells horizontal swipes and taps apart on the view it listens to.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes the detector keep the rest of the
                // gesture, without which no tap or fling would be reported.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) return false;
                float distanceX = end.getX() - start.getX();
                float distanceY = end.getY() - start.getY();
                // The fling must be more horizontal than vertical and cover over 100 pixels at
                // over 100 pixels per second; for example, dx -150, dy 40 and vx -300 calls
                // onSwipeLeft.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE
                        && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (distanceX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whether the detector used the event, so a view under a slow or vertical drag can
        // still see it as unused.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onClick() {
    }
}
