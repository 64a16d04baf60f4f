/*
 * Extends ScrollView so that every scroll change, after ScrollView's own handling, is passed on to
 * one optional listener together with the view itself and the new and old x and y offsets.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller of the availability grid that reports its scroll offsets to one listener, so
 * the hours column can follow it.
 */
public class ScrollViewForCalander extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollViewForCalander scrollView, int x, int y, int oldX, int oldY);
    }

    /**
     * Only one listener is held; a later setter call replaces it, and null stops forwarding.
     */
    private OnScrollChangedListener mOnScrollChangedListener;

    /**
     * All three standard View constructors are kept, so the view can be built in code or inflated
     * from XML with attributes and a style.
     */
    public ScrollViewForCalander(Context context) {
        super(context);
    }

    public ScrollViewForCalander(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewForCalander(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // ScrollView's handling runs before the listener hears of the change.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
