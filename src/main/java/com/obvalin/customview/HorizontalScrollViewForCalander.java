/*
 * A horizontal scroll view whose touch scrolling can be turned off and which reports each scroll
 * change to one optional listener. When scrolling is disabled, it declines touch gestures itself
 * and does not intercept them, so its children still get the touches. Scrolling from code is not
 * blocked.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForCalander extends HorizontalScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;
    private boolean scrollable = true;

    public interface OnScrollChangedListener {
        void onScrollChanged(HorizontalScrollViewForCalander source, int l, int t, int oldl, int oldt);
    }

    public HorizontalScrollViewForCalander(Context context) {
        super(context);
    }

    public HorizontalScrollViewForCalander(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollViewForCalander(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }

    /**
     * Forwards the new and old offsets to the listener after the base class runs. Any exception
     * from either step is printed and swallowed.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        try {
            super.onScrollChanged(l, t, oldl, oldt);
            if (mOnScrollChangedListener != null) {
                mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enable/Disable scrolling by touch.
     *
     * @param enabled whether touch scrolling is allowed
     */
    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }


    /**
     * Return the scrolling status of this scrollview.
     *
     * @return true if touch scrolling is enabled
     */
    public boolean isScrollable() {
        return this.scrollable;
    }

    /**
     * When scrolling is disabled, ACTION_DOWN returns false, so this view does not claim the
     * gesture and never receives its later moves. All other actions go to the base class.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (scrollable)
                return super.onTouchEvent(ev);
            else
                return scrollable;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Returning false while disabled never steals a drag from child views.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (!scrollable)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

}
