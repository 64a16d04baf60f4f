/*
 * Static helpers that start slide animations on a view from the app's anim resources, one per
 * direction, all through runSimpleAnimation.
 */
package com.obvalin.utility;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obvalin.R;

public class AnimUtils {

    public static void slideInFromLeft(Context c, View v) {
        runSimpleAnimation(c, v, R.anim.left_in);
    }

    public static void slideOutToLeft(Context c, View v) {
        runSimpleAnimation(c, v, R.anim.left_out);
    }

    public static void slideInFromRight(Context c, View v) {
        runSimpleAnimation(c, v, R.anim.right_in);
    }

    public static void slideOutToRight(Context c, View v) {
        runSimpleAnimation(c, v, R.anim.right_out);
    }

    private static void runSimpleAnimation(Context c, View v, int animJson) {
        // The animation is loaded from its resource on every call. startAnimation replaces any
        // animation already running on the view.
        v.startAnimation(AnimationUtils.loadAnimation(c, animJson));
    }

    public static void startAniamtion(Context c, final Animation... animationList) {
        new AnimatorSet();
    }
}
