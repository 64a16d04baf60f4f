package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Moves between screens with the app's slide animations: forward slides in from the right, back
 * slides out to the right.
 */
public class Transition {

    /**
     * Opens the screen on top of this one.
     */
    public static void startActivity(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Opens the screen in place of this one.
     */
    public static void transit(Activity activity, Class<? extends Activity> screen, Bundle extras) {
        transit(activity, screen, false, extras);
    }

    public static void transit(Activity activity, Class<? extends Activity> screen, boolean clearStack) {
        transit(activity, screen, clearStack, null);
    }

    /**
     * Opens the screen in place of this one; with clearStack every other screen of the app closes
     * too, so the new one starts a fresh stack.
     */
    public static void transit(Activity activity, Class<? extends Activity> screen, boolean clearStack, Bundle extras) {
        Intent intent = new Intent(activity, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Opens the screen on top of this one; its result comes back with the request code.
     */
    public static void transitForResult(Activity activity, Class<? extends Activity> screen, int requestCode, Bundle extras) {
        Intent intent = new Intent(activity, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Closes this screen, sliding back.
     */
    public static void exit(Activity activity) {
        exit(activity, true);
    }

    /**
     * Closes this screen, sliding back when animate is set and at once otherwise.
     */
    public static void exit(Activity activity, boolean animate) {
        activity.finish();
        if (animate) {
            activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }
}
