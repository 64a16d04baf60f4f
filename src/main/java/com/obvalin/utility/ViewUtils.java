package com.obvalin.utility;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Shows, hides and styles several views at once.
 */
public class ViewUtils {

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isGone(View view) {
        return view.getVisibility() == View.GONE;
    }

    public static void show(View... views) {
        Utils.setVisibility(View.VISIBLE, views);
    }

    public static void hide(View... views) {
        Utils.setVisibility(View.GONE, views);
    }

    /**
     * Drawable resources (0 for none) on the left, top, right and bottom of each field.
     */
    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    /**
     * Makes the fields editable by touch, or not; a field made read-only also drops its focus.
     */
    public static void setFocusableInTouchMode(boolean focusable, View... views) {
        for (View view : views) {
            view.setFocusable(focusable);
            view.setFocusableInTouchMode(focusable);
            if (!focusable) {
                view.clearFocus();
            }
        }
    }

    public static void setInputType(int inputType, TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setInputType(inputType);
        }
    }

    /**
     * Paddings in dp.
     */
    public static void setPadding(View view, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        view.setPadding(Utils.dpToPx(context, left), Utils.dpToPx(context, top), Utils.dpToPx(context, right), Utils.dpToPx(context, bottom));
    }
}
