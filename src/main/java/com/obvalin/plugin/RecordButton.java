/*
 * Button that, once a RecordView is attached and the button is enabled, turns its own touch stream
 * into that view's down, move and up calls instead of normal click handling.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Hold-to-record button: pressing starts its RecordView's recording, sliding sideways is passed on
 * so a slide left can cancel, and letting go ends it.
 */
public class RecordButton extends AppCompatButton {

    private RecordView recordView;
    private float downX;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a RecordView, or while disabled, ordinary button touch handling applies.
        if (recordView == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The raw screen X is used, so distance is measured on the screen and not relative
                // to the button; a press at 500 that moves to 380 reports -120.
                downX = event.getRawX();
                setPressed(true);
                recordView.onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event.getRawX() - downX);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the recording the same way as lifting the finger.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                recordView.onActionUp();
                break;
        }
        // Consuming every event keeps the move and up events coming to this button.
        return true;
    }
}
