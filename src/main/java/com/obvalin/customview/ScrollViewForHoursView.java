/*
 * A ScrollView that forwards each scroll-position change to one optional listener, so other code
 * can react to scrolling.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewForHoursView extends ScrollView {

    /**
     * Receives the view that scrolled, with its new and previous horizontal and vertical scroll
     * offsets in pixels.
     */
    public interface OnScrollChangedListener
    {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    public ScrollViewForHoursView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewForHoursView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public  ScrollViewForHoursView(Context context) {
        super(context);
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public void setOnScrollChangedListener(OnScrollChangedListener listener)
    {
        this.mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // The superclass runs first so its own scroll handling is done before the listener sees
        // the new offsets. With no listener set, the change is not forwarded.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
