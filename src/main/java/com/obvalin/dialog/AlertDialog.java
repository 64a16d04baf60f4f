/*
 * Builds a one-button message dialog: the Builder fills in texts, a purpose code and a listener,
 * build() applies defaults and calls init() to create the Android Dialog. Back presses and outside
 * touches are ignored, so the action button is the only user path to close it, and its click
 * passes the purpose code with a null bundle to the listener. show, dismiss and isShowing do
 * nothing, or return false, when the activity or the Dialog is missing, for example if init()
 * failed before creating it.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * Message dialog with a single action button; the listener is told when the button closes it.
 */
public class AlertDialog {

    private static final String TAG = "AlertDialog";

    private Activity activity;
    private Dialog alertDialog;
    private String title, message, actionButton;
    private int purpose;
    private Listener listener;

    private AlertDialog init() {
        try {
            // The translucent no-title theme lets dialog_alert draw its own card over the
            // activity, dimmed by 0.6 through FLAG_DIM_BEHIND.
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_alert);
            Window window = alertDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With both off, back and outside touches leave the dialog open until the button is
            // pressed or dismiss() is called.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            TextView tvTitle = (TextView) alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) alertDialog.findViewById(R.id.tvMessage);
            Button btnAction = (Button) alertDialog.findViewById(R.id.btnAction);

            // An empty string is treated like null, so title("") also leaves the title view in its
            // layout state.
            if (title != null && !title.isEmpty()) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
            tvMessage.setText(Utils.fromHtml(message));
            btnAction.setText(actionButton);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, so the listener may open another dialog
                    // straight away.
                    alertDialog.dismiss();
                    if (listener != null)
                        listener.performPostAlertAction(purpose, null);
                }
            });
        } catch (Exception e) {
            // A failure here is only logged; init still returns this, and alertDialog may then be
            // null, which makes show() a no-op.
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    public void show() {
        // show() does not check isShowing, so a second call shows the same Dialog again.
        if (activity != null && alertDialog != null) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void dismiss() {
        // Nothing happens when the dialog is not on screen.
        if (activity != null && alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return activity != null && alertDialog != null && alertDialog.isShowing();
    }

    /**
     * The purpose code lets one listener, often the Activity, tell its dialogs apart; this class
     * always passes a null bundle.
     */
    public interface Listener {
        void performPostAlertAction(int purpose, Bundle backpack);
    }

    public static class Builder {
        private AlertDialog alertDialog;

        /**
         * An Activity that implements Listener is picked up automatically; listener() can replace
         * it later.
         */
        public Builder(Activity activity) {
            alertDialog = new AlertDialog();
            alertDialog.activity = activity;
            if (activity instanceof Listener)
                alertDialog.listener = (Listener) activity;
        }

        /**
         * Unset, the purpose stays at the int default 0.
         */
        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder listener(Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        /**
         * Resource overloads resolve the text at once through the Builder's activity.
         */
        public Builder message(int resId) {
            return message(getString(resId));
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }

        public Builder button(int resId) {
            return button(getString(resId));
        }

        public Builder button(String actionButton) {
            alertDialog.actionButton = actionButton;
            return this;
        }

        /**
         * The title stays hidden when unset; message and button fall back to resource defaults.
         */
        public AlertDialog build() {
            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));
            // init() runs on the same AlertDialog the Builder has been filling, so calling build()
            // again creates a fresh Dialog on that object.
            return alertDialog.init();
        }

        /**
         * A null activity makes this throw, so every resource overload and build() need a non-null
         * activity.
         */
        private String getString(int resId) {
            return alertDialog.activity.getString(resId);
        }
    }
}
