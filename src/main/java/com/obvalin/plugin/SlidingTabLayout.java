/*
 * Horizontally scrolling tab row kept in step with a ViewPager. setViewPager builds one TextView
 * per adapter page inside the private TabStrip and registers a PageListener. From then on, page
 * scrolls and selections call TabStrip.onPageChanged, which recolours the titles and moves the
 * indicator, and scrollToTab, which scrolls the row. The pager needs its adapter before
 * setViewPager, because the tabs are built only from the adapter present at that moment.
 * setDistributeEvenly is read while the tabs are built, so it must be called first.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

/**
 * A row of tab titles for a ViewPager, taken from its adapter's page titles. Tapping a title opens
 * its page and a coloured strip under the selected title follows the pages as they scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private MyTabClickListener tabClickListener;
    /**
     * The last state the pager reported; onPageSelected acts only while this is idle.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the strip stretch to the full width when the tabs are
        // narrower, which the equal weights depend on.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * With true, every tab gets an equal share of the width; call it before setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The colours are used in turn, one per tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setOnMyTabClickListener(MyTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old titles are removed first, so a repeated call does not leave tabs from an earlier
        // pager.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // The same 14 dp padding is applied on every side of each title.
        int padding = Utils.dpToPx(getContext(), 14);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            // Copied into a final local so that each click listener keeps its own index.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager change moves the highlight through PageListener; the click
                    // listener only hears the position.
                    viewPager.setCurrentItem(position);
                    if (tabClickListener != null) {
                        tabClickListener.onTabClicked(position);
                    }
                }
            });
            // Even distribution gives each tab zero width and weight 1, so LinearLayout splits the
            // width equally; otherwise each tab takes its text width.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tabView, params);
        }
        // Marks the pager's current page as selected straight away, before any scroll event
        // arrives.
        tabStrip.onPageChanged(viewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int positionOffset) {
        View tabView = tabStrip.getChildAt(position);
        if (tabView != null) {
            // The target is the tab's left edge plus how far the page has scrolled; for example,
            // tab 2 with its left edge at 300 px and offset 0 scrolls to 300 px minus 24 dp.
            int targetScrollX = tabView.getLeft() + positionOffset;
            // Leaves a little of the previous tab in view so the row reads as scrollable.
            if (position > 0 || positionOffset > 0) {
                targetScrollX -= Utils.dpToPx(getContext(), 24);
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a tab view are ignored.
            if (position >= tabStrip.getChildCount()) {
                return;
            }
            tabStrip.onPageChanged(position, positionOffset);
            View tabView = tabStrip.getChildAt(position);
            // The page offset is turned into pixels of the current tab's width: 0.5 over a 200 px
            // tab gives 100.
            scrollToTab(position, tabView == null ? 0 : (int) (positionOffset * tabView.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already tracks the strip, so this handles
            // only selections made while the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }

    /**
     * Holds the tab titles and draws the selection strip under them.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final Paint borderPaint = new Paint();
        private final int indicatorHeight;
        private final int borderHeight;
        private final int selectedTextColor;
        private final int otherTextColor;
        private int[] indicatorColors;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so that the border and
            // indicator appear.
            setWillNotDraw(false);
            indicatorHeight = Utils.dpToPx(context, 3);
            borderHeight = Utils.dpToPx(context, 1);
            indicatorColors = new int[]{ContextCompat.getColor(context, R.color.accent)};
            borderPaint.setColor(ContextCompat.getColor(context, R.color.separator));
            selectedTextColor = ContextCompat.getColor(context, R.color.app_text_color);
            otherTextColor = ContextCompat.getColor(context, R.color.app_text_color_99);
        }

        void onPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // setSelected lets state-based drawables on each tab follow the selection as well.
                child.setSelected(i == position);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(i == position ? selectedTextColor : otherTextColor);
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            // A thin border runs under the full width; the indicator is drawn after it, so it
            // covers the border under the selected tab.
            canvas.drawRect(0, height - borderHeight, getWidth(), height, borderPaint);
            View selectedTab = getChildAt(selectedPosition);
            if (selectedTab == null) {
                return;
            }
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            // While a page scrolls, the strip slides toward the next tab by the scroll offset.
            View nextTab = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && nextTab != null) {
                // Blends linearly between the two tabs: with offset 0.25, the current tab at 0 to
                // 200 and the next at 200 to 350, the strip spans 50 to 237.
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }
            // Colours repeat by position; with three colours, tab 4 uses the second one.
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }
    }

    public interface MyTabClickListener {
        void onTabClicked(int position);
    }
}
