/*
 * A horizontal scroll view that passes each scroll offset change to one optional listener. The
 * listener receives the new and old horizontal and vertical offsets.
 */
package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForDateView extends HorizontalScrollView {
	
	private OnScrollChangedListener mOnScrollChangedListener;

	public interface OnScrollChangedListener 
	{
		void onScrollChanged(HorizontalScrollViewForDateView source, int l, int t, int oldl, int oldt);
	}
	
	public HorizontalScrollViewForDateView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HorizontalScrollViewForDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HorizontalScrollViewForDateView(Context context) {
		super(context);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) 
	{
		this.mOnScrollChangedListener = onScrollChangedListener;
	}

	/**
	 * The base handling runs first, and the listener is called only if one is set. Unlike the
	 * calendar variant, exceptions are not caught here.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if( mOnScrollChangedListener != null ) 
		{
			mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
