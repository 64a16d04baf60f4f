/*
 * Shows a dialog that cannot be cancelled and holds a progress bar, which callers move with
 * setProgress while a data sync runs. Builder stores text, purpose, backpack and listener in the
 * dialog's fields. build() fills the message and button defaults and calls init(), which creates
 * the window and keeps a reference to the bar. Callers then call show(), feed progress values, and
 * call dismiss(), which clears the dialog so later show() calls do nothing.
 */
package com.obvalin.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class DataSyncingDialog {

    private static final String TAG = "DataSyncingDialog";

    private Activity activity;
    private Dialog alertDialog;
    /**
     * Kept so setProgress can animate it. It stays null if init failed before the lookup.
     */
    private ProgressBar progressBar;
    private String title, message, actionButton;
    private int purpose;
    private Listener listener;
    private Bundle backpack;

    private DataSyncingDialog init() {
        try {
            new Handler();

            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_data_sync);
            Window mWindow = alertDialog.getWindow();
            // The dim amount is zero, so although FLAG_DIM_BEHIND is set below, the background is
            // not darkened.
            mWindow.getAttributes().dimAmount = 0.0f;
            mWindow.getAttributes().windowAnimations = R.style.CustomDialog;
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Back and outside touches are ignored, so the dialog closes only through dismiss().
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            TextView tvTitle = (TextView) alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) alertDialog.findViewById(R.id.tvMessage);
            progressBar = (ProgressBar) alertDialog.findViewById(R.id.progressBar);
        } catch (Exception e) {
            // Setup errors are printed and swallowed, and alertDialog may still be null, which
            // show() checks for.
            e.printStackTrace();
        }
        return this;
    }

    public void show() {
        if (activity != null && alertDialog != null) {

            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        // Acts only while the dialog is showing. The reference is then cleared, so the same
        // instance cannot be shown again.
        if (activity != null && alertDialog != null && alertDialog.isShowing()) {

            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setProgress(int progress) {
       Log.i("Progress","=="+progress);
        if (progressBar != null) {
        // With one target value, ObjectAnimator starts from the bar's current progress. For
        // example, going from 20 to 80 takes 300 ms, and the decelerating curve covers most of the
        // change early. ProgressBar clamps targets outside its range.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
        animation.setDuration (300); //in milliseconds
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
      }
    }

    public interface Listener {
        /**
         * Callback carrying the purpose and backpack set on the builder.
         */
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    public static class Builder {
        private DataSyncingDialog alertDialog;

        public Builder(Activity activity) {
            alertDialog = new DataSyncingDialog();
            alertDialog.activity = activity;
            // An activity that implements Listener is registered automatically, and listener() can
            // replace it.
            if (activity instanceof Listener)
                alertDialog.listener = (Listener) activity;
        }

        public Builder(Fragment fragment) {
            alertDialog = new DataSyncingDialog();
            alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener)
                alertDialog.listener = (Listener) fragment;
        }

        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            alertDialog.backpack = backpack;
            return this;
        }

        /**
         * The resource-id overloads resolve text through the activity at call time, then delegate
         * to the String setter.
         */
        public Builder title(int resId) {
            return title(alertDialog.activity.getString(resId));
        }

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(int resId) {
            return message(alertDialog.activity.getString(resId));
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(int resId) {
            return button(alertDialog.activity.getString(resId));
        }

        public Builder button(String actionButton) {
            alertDialog.actionButton = actionButton;
            return this;
        }

        public DataSyncingDialog build() {
            // The title has no default. Only the message and button label fall back to string
            // resources, chosen through Utils.assign.
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            return alertDialog.init();
        }

        /**
         * Resolves resources through the dialog's activity, so it must be non-null when build is
         * called.
         */
        private String getString(int resId) {
            return alertDialog.activity.getString(resId);
        }
    }
}
